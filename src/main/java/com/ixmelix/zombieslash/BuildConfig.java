package com.ixmelix.zombieslash;

public final class BuildConfig 
{
    public final static boolean DEBUG = false;
}
