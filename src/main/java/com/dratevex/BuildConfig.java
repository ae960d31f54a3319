package com.dratevex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
