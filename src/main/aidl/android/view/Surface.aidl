// Declares the framework's Surface for the service's own .aidl files; no Java is generated from it.
package android.view;

parcelable Surface;
