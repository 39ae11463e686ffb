package com.brarirel.xrs;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
