package com.ixmelix.zombieslash;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the game's C++ half: AEActivity's native methods. It gives no billing key,
 * lists the products that a run puts here beforehand, and keeps what the game is told, in order.
 */
@Implements(AEActivity.class)
public class ShadowAEActivity extends ShadowActivity
{
	private static final String LOG_TAG = "Game";

	public static final List<String> consumables = new ArrayList<String>();
	public static final List<String> nonconsumables = new ArrayList<String>();
	public static final List<String> told = new ArrayList<String>();

	@Implementation
	protected static String getIABKey()
	{
		// the key lives in the game's native code, and none is made here
		return null;
	}

	@Implementation
	protected static void getProducts()
	{
		final AEActivity activity = (AEActivity) AEActivity.getActivity();
		for (String product : consumables)
			activity.addConsumableProduct(product);
		for (String product : nonconsumables)
			activity.addNonconsumableProduct(product);
	}

	@Implementation
	protected static void failTransaction(String purchase)
	{
		ShadowAEActivity.tell("failTransaction(" + purchase + ")");
	}

	@Implementation
	protected static void completeTransaction(String purchase)
	{
		ShadowAEActivity.tell("completeTransaction(" + purchase + ")");
	}

	@Implementation
	protected static void interstitialAdDismissed()
	{
		ShadowAEActivity.tell("interstitialAdDismissed()");
	}

	private static void tell(String call)
	{
		Log.i(LOG_TAG, call);
		told.add(call);
	}
}
