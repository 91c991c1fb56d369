/*
 * Keeps sent hits. send here only logs and stores them, where the library dispatches them.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Google Analytics' Tracker: it keeps the hits it is sent, in order, each with the screen it was set. */
public class Tracker
{
	private static final String LOG_TAG = "Tracker";

	public final String m_trackingId;
	public final List<Map<String, String>> m_hits = new ArrayList<Map<String, String>>();
	private String m_screenName = null;

	Tracker(String trackingId)
	{
		this.m_trackingId = trackingId;
	}

	public void setScreenName(String screenName)
	{
		this.m_screenName = screenName;
	}

	public void send(Map<String, String> params)
	{
		final Map<String, String> hit = new HashMap<String, String>(params);
		if (this.m_screenName != null)
			hit.put(HitBuilders.SCREEN, this.m_screenName);
		Log.d(LOG_TAG, this.m_trackingId + " sent " + hit);
		this.m_hits.add(hit);
	}
}
