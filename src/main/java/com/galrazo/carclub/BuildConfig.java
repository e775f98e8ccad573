package com.galrazo.carclub;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
