/*
 * Builds hits keyed by plain names, while the library's builders key them by Measurement Protocol
 * parameters such as &t.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Analytics' HitBuilders: each build() gives the hit's fields. */
public class HitBuilders
{
	public static final String TYPE = "type";
	public static final String SCREEN = "screen";
	public static final String CATEGORY = "category";
	public static final String ACTION = "action";
	public static final String VALUE = "value";

	public static class AppViewBuilder
	{
		public Map<String, String> build()
		{
			final Map<String, String> hit = new HashMap<String, String>();
			hit.put(TYPE, "screenview");
			return hit;
		}
	}

	public static class EventBuilder
	{
		private final Map<String, String> m_hit = new HashMap<String, String>();

		public EventBuilder(String category, String action)
		{
			this.m_hit.put(TYPE, "event");
			this.m_hit.put(CATEGORY, category);
			this.m_hit.put(ACTION, action);
		}

		public EventBuilder setValue(long value)
		{
			this.m_hit.put(VALUE, Long.toString(value));
			return this;
		}

		public Map<String, String> build()
		{
			return new HashMap<String, String>(this.m_hit);
		}
	}
}
