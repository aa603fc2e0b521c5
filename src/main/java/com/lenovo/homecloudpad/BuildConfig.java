package com.lenovo.homecloudpad;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
