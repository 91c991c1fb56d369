/*
 * Hands out trackers. setLocalDispatchPeriod only logs here, where the library sets how often
 * queued hits are sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Analytics: one instance per application, which makes the trackers. */
public class GoogleAnalytics
{
	private static final String LOG_TAG = "GoogleAnalytics";

	private static GoogleAnalytics instance = null;

	private final Context m_application;
	// the trackers made, in order
	public final List<Tracker> m_trackers = new ArrayList<Tracker>();

	private GoogleAnalytics(Context application)
	{
		this.m_application = application;
	}

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if ((GoogleAnalytics.instance == null) ||
			(GoogleAnalytics.instance.m_application != context.getApplicationContext()))
		{
			GoogleAnalytics.instance = new GoogleAnalytics(context.getApplicationContext());
		}
		return GoogleAnalytics.instance;
	}

	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds)
	{
		Log.d(LOG_TAG, "Local dispatch period: " + dispatchPeriodInSeconds + " s");
	}

	public Tracker newTracker(String trackingId)
	{
		final Tracker tracker = new Tracker(trackingId);
		this.m_trackers.add(tracker);
		return tracker;
	}
}
