package com.fennonia.sanguo.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
