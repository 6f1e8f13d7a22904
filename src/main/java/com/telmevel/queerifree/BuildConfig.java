package com.telmevel.queerifree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
