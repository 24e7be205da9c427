package com.samsung.android.camerasdkservice.data;

parcelable SharedMemoryInfo;
