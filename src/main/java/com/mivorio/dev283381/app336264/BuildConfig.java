package com.mivorio.dev283381.app336264;

/**
 * Build flags. The Maven build has no debug variant, so DEBUG is false.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
