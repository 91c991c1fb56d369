package com.google.android.gms.common;

/** Stand-in for Google Play services' ConnectionResult: handed to a client's listener when a connection fails. */
public class ConnectionResult
{
}
