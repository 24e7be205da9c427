// Declares the framework's Bundle for the service's own .aidl files; no Java is generated from it.
package android.os;

parcelable Bundle;
