package com.sytenia.systeminfolivewallpaper;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
