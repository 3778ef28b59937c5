package com.fennenor.systemappsupdater;

public final class BuildConfig {
    public final static boolean DEBUG = true;

}
