/*
 * Application subclass with no startup work of its own; getActivity returns the activity
 * AEActivity stored, or null until AEActivity's onCreate has run.
 */
package com.ixmelix;

import android.app.Activity;
import android.app.Application;

import com.ixmelix.zombieslash.AEActivity;

public class AEApplication extends Application 
{
    @Override
    public void onCreate() 
    {
        super.onCreate();
    }
    
    public static Activity getActivity() 
    {
    	return (Activity) AEActivity.getActivity();
    }
}
