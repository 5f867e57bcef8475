package com.cyraren.antitheft;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
