package com.norrelio.easyPlay;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
