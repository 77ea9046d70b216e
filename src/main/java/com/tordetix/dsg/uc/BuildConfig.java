package com.tordetix.dsg.uc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
