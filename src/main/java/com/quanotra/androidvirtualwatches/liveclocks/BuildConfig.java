package com.quanotra.androidvirtualwatches.liveclocks;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
