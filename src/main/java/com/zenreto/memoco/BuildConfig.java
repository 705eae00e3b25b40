package com.zenreto.memoco;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
