/*
 * Keeps start data and a visibility flag. showInterstitial counts as shown at once after
 * startWithAppId, while the SDK loads and displays a real ad.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the Chartboost ad SDK: remembers its start and whether an interstitial shows; logs the lifecycle. */
public final class Chartboost
{
	private static final String LOG_TAG = "Chartboost";

	public static String appId = null;
	public static String appSignature = null;
	private static boolean interstitialVisible = false;

	public static void startWithAppId(Activity activity, String appId, String appSignature)
	{
		Log.d(LOG_TAG, "Started with app id " + appId);
		Chartboost.appId = appId;
		Chartboost.appSignature = appSignature;
		Chartboost.interstitialVisible = false;
	}

	public static void setImpressionsUseActivities(boolean useActivities)
	{
		Log.d(LOG_TAG, "Impressions use activities: " + useActivities);
	}

	public static void onCreate(Activity activity)
	{
		Log.d(LOG_TAG, "onCreate");
	}

	public static void onStart(Activity activity)
	{
		Log.d(LOG_TAG, "onStart");
	}

	public static void onResume(Activity activity)
	{
		Log.d(LOG_TAG, "onResume");
	}

	public static void onPause(Activity activity)
	{
		Log.d(LOG_TAG, "onPause");
	}

	public static void onStop(Activity activity)
	{
		Log.d(LOG_TAG, "onStop");
	}

	public static void onDestroy(Activity activity)
	{
		Log.d(LOG_TAG, "onDestroy");
	}

	public static void showInterstitial(String location)
	{
		Log.d(LOG_TAG, "Interstitial at " + location);
		Chartboost.interstitialVisible = (Chartboost.appId != null);
	}

	public static boolean isAnyViewVisible()
	{
		return Chartboost.interstitialVisible;
	}

	/** Closes a showing interstitial: true when one was closed. */
	public static boolean onBackPressed()
	{
		final boolean closed = Chartboost.interstitialVisible;
		Chartboost.interstitialVisible = false;
		return closed;
	}
}
