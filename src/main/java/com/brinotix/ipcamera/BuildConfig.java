package com.brinotix.ipcamera;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
