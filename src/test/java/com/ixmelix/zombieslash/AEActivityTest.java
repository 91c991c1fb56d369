/*
 * Robolectric tests of AEActivity. Each test launches the activity through Launcher after clearing
 * the static lists in ShadowAEActivity and Games.Leaderboards.m_scores. Work posted to the main
 * looper, such as sign-in and billing setup, runs only when idle() drains it. Assertions before
 * and after idle() therefore separate what happens at once from what waits for a connection.
 * Messages to the game are read from ShadowAEActivity.told, and dialogs from ShadowAlertDialog.
 */
package com.ixmelix.zombieslash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.Games;
import com.ixmelix.AEApplication;
import com.ixmelix.util.IabHelper;
import com.ixmelix.util.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AEActivityTest
{
	private static final String VERIFICATION_FAILED = "-1003:Purchase signature verification failed";

	/**
	 * One billing service object per test. Relaunches reuse it, so items it owns carry into the
	 * next launch.
	 */
	private final PlayBillingService m_billing = new PlayBillingService();
	/**
	 * These lists are static and shared across tests, which is why setUp clears them.
	 */
	private final Map<String, Long> m_scores = Games.Leaderboards.m_scores;
	private final List<String> m_told = ShadowAEActivity.told;
	private AEActivity m_activity;

	@Before
	public void setUp()
	{
		ShadowAEActivity.consumables.clear();
		ShadowAEActivity.nonconsumables.clear();
		this.m_told.clear();
		this.m_scores.clear();
		this.m_activity = Launcher.launch(this.m_billing);
	}

	/**
	 * Sign-in callbacks and IabHelper's posted work run only here.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialog()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private Tracker tracker()
	{
		return GoogleAnalytics.getInstance(this.m_activity).m_trackers.get(0);
	}

	@Test
	public void startShowsTheEngineView()
	{
		assertTrue(this.m_activity.getApplication() instanceof AEApplication);
		assertSame(this.m_activity, AEApplication.getActivity());
		assertTrue(((ViewGroup) this.m_activity.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
	}

	@Test
	public void screenSleepTogglesKeepScreenOn()
	{
		this.m_activity.disableScreenSleep();
		assertNotEquals(0, this.m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.m_activity.enableScreenSleep();
		assertEquals(0, this.m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void interstitialAdClosesOnBackAndHide()
	{
		// Chartboost must have been started with the app's own id and signature from its
		// resources.
		assertEquals(this.m_activity.getString(R.string.chartboost_app_id), Chartboost.appId);
		assertEquals(this.m_activity.getString(R.string.chartboost_app_signature), Chartboost.appSignature);
		this.m_activity.showInterstitialAd();
		assertTrue(this.m_activity.isInterstitialAdVisible());
		// Back first closes a showing interstitial without finishing the activity. Each close, by
		// back or by hide, tells the game interstitialAdDismissed().
		this.m_activity.onBackPressed();
		assertFalse(this.m_activity.isInterstitialAdVisible());
		assertFalse(this.m_activity.isFinishing());
		this.m_activity.showInterstitialAd();
		this.m_activity.hideInterstitialAd();
		assertFalse(this.m_activity.isInterstitialAdVisible());
		assertEquals(List.of("interstitialAdDismissed()", "interstitialAdDismissed()"), this.m_told);
	}

	@Test
	public void backWithNoAdLeaves()
	{
		this.m_activity.onBackPressed();
		assertTrue(this.m_activity.isFinishing());
		assertTrue(this.m_told.isEmpty());
	}

	@Test
	public void signIn()
	{
		assertFalse(this.m_activity.areLeaderboardsAvailable());
		this.m_activity.gameServicesSignIn();
		idle();
		assertTrue(this.m_activity.areLeaderboardsAvailable());
	}

	@Test
	public void scoreSignsInFirstWhenSignedOut()
	{
		// While signed out, submitScore returns false but keeps the score and signs in, so 120
		// lands after idle(). Once signed in, 250 goes straight through and returns true.
		assertFalse(this.m_activity.submitScore("board", 120));
		idle();
		assertEquals(Long.valueOf(120), this.m_scores.get("board"));
		assertTrue(this.m_activity.submitScore("board", 250));
		assertEquals(Long.valueOf(250), this.m_scores.get("board"));
	}

	@Test
	public void leaderboardsOpenAfterSignIn()
	{
		// Both requests fail while signed out but are kept, and after sign-in both screens open
		// with request code 100.
		assertFalse(this.m_activity.showLeaderboard("board"));
		assertFalse(this.m_activity.showLeaderboards());
		idle();
		// the last started comes first
		final IntentForResult all = shadowOf(this.m_activity).getNextStartedActivityForResult();
		assertEquals(100, all.requestCode);
		assertEquals(Games.Leaderboards.ACTION_SHOW_LEADERBOARDS, all.intent.getAction());
		final IntentForResult one = shadowOf(this.m_activity).getNextStartedActivityForResult();
		assertEquals(100, one.requestCode);
		assertEquals("board", one.intent.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
	}

	@Test
	public void refusedSignInAndRefusedScores()
	{
		// With connections refused, the pending score, the leaderboard request and the sign-in all
		// come to nothing.
		this.m_activity.getApiClient().refuseConnections(true);
		assertFalse(this.m_activity.submitScore("board", 5));
		assertFalse(this.m_activity.showLeaderboards());
		idle();
		assertFalse(this.m_activity.areLeaderboardsAvailable());
		assertTrue(this.m_scores.isEmpty());
		assertNull(shadowOf(this.m_activity).getNextStartedActivity());

		// a sign-in may start again, and the pending score then goes in
		this.m_activity.getApiClient().refuseConnections(false);
		this.m_activity.gameServicesSignIn();
		idle();
		// The pending 5 arrives after sign-in. A zero score and an empty board id are rejected,
		// which leaves only board = 5.
		assertFalse(this.m_activity.submitScore("board", 0));
		assertFalse(this.m_activity.submitScore("", 5));
		assertEquals(Map.of("board", 5L), this.m_scores);
	}

	@Test
	public void analyticsTrackAfterSignIn()
	{
		// This event comes before sign-in and never appears among the hits below.
		this.m_activity.trackEvent("Level Up");
		this.m_activity.gameServicesSignIn();
		idle();
		assertEquals(this.m_activity.getString(R.string.google_analytics_id), this.tracker().m_trackingId);
		this.m_activity.trackScreen("Main Menu");
		// "Score: Best" splits into category Score and action Best. 42.7 is sent as 42, with the
		// fraction dropped. The screen set just before rides along.
		this.m_activity.trackEvent("Score: Best", 42.7f);
		assertEquals(List.of(Map.of("type", "screenview", "screen", "Main Menu"),
			Map.of("type", "event", "screen", "Main Menu", "category", "Score", "action", "Best", "value", "42")), this.tracker().m_hits);
	}

	@Test
	public void eventCategories()
	{
		this.m_activity.gameServicesSignIn();
		idle();
		// "Popup Opened: Shop" gives category Popup. Text with no separator gives category Misc.
		// Only the first ": " splits, so "Back: Twice" stays whole as the action.
		this.m_activity.trackEvent("Popup Opened: Shop");
		this.m_activity.trackEvent("Level Up");
		this.m_activity.trackEvent("Menu: Back: Twice");
		assertEquals(List.of(Map.of("type", "event", "category", "Popup", "action", "Shop"),
			Map.of("type", "event", "category", "Misc", "action", "Level Up"),
			Map.of("type", "event", "category", "Menu", "action", "Back: Twice")), this.tracker().m_hits);
	}

	@Test
	public void billingAtStartAddsProductsAndOwnsNothing()
	{
		// Products must be registered before launching, so this test relaunches with its own lists
		// and reads the app's log.
		ShadowAEActivity.consumables.add("gems");
		ShadowAEActivity.nonconsumables.add("noads");
		Launcher.launch(this.m_billing);
		final String log = ShadowLog.getLogsForTag("ZombieSlash").toString();
		assertTrue(log.contains("Adding consumable product: gems"));
		assertTrue(log.contains("Adding non-consumable product: noads"));
		assertTrue(log.contains("Query inventory was successful."));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(this.m_told.isEmpty());
	}

	@Test
	public void billingAtStartComplains()
	{
		ShadowAEActivity.nonconsumables.add("noads");
		// An item the service owns fails verification at start-up, which shows a dialog and tells
		// the game nothing.
		this.m_billing.own("noads");
		Launcher.launch(this.m_billing);
		assertTrue(dialog().startsWith("Failed to query inventory: "));
		assertTrue(dialog().contains(VERIFICATION_FAILED));
		assertTrue(this.m_told.isEmpty());

		// An unbindable service ends setup with 3 (Billing Unavailable), which IabHelper posts.
		Launcher.launch(null);
		assertTrue(dialog().startsWith("Problem setting up in-app billing: "));
		assertTrue(dialog().contains("3:Billing Unavailable"));
	}

	@Test
	public void buyingFailsWhenCancelledOrUnverified()
	{
		this.m_activity.buyProduct("gems");
		// The purchase screen is sent with request code 4. A second buy before it returns is
		// refused with a dialog.
		assertEquals(4, shadowOf(this.m_activity).getLastIntentSenderRequest().requestCode);
		this.m_activity.buyProduct("gems");
		assertEquals("Purchase in progress, please try again later.", dialog());
		// Finishing the screen before buyNextPurchase reads as a cancel and tells the game
		// failTransaction() with no sku.
		this.m_billing.finishPurchaseScreen(this.m_activity);
		assertEquals("Purchase cancelled.", dialog());

		// The bought purchase still fails signature verification, and this time the game hears
		// failTransaction(gems).
		this.m_billing.buyNextPurchase();
		this.m_activity.buyProduct("gems");
		this.m_billing.finishPurchaseScreen(this.m_activity);
		assertTrue(dialog().startsWith("Error purchasing product: "));
		assertTrue(dialog().contains(VERIFICATION_FAILED));
		assertEquals(List.of("failTransaction()", "failTransaction(gems)"), this.m_told);
	}

	@Test
	public void purchaseResultBranchesAndConsumption() throws Exception
	{
		final List<Integer> responses = new ArrayList<Integer>();
		// With no key, no purchase could verify. The listeners collect codes in order, checked at
		// the end.
		final IabHelper helper = new IabHelper(this.m_activity, null);
		helper.startSetup(result -> responses.add(result.getResponse()));
		idle();
		helper.launchPurchaseFlow(this.m_activity, "gems", 4, (result, purchase) -> responses.add(result.getResponse()), "");
		// Request code 100 is not the flow's 4, so nothing is answered. The next three give -1002
		// for a null intent, 7 passed through, and -1005 for code 1.
		assertFalse(helper.handleActivityResult(100, Activity.RESULT_OK, null));
		assertTrue(helper.handleActivityResult(4, Activity.RESULT_OK, null));
		assertTrue(helper.handleActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7)));
		assertTrue(helper.handleActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1)));
		assertFalse(helper.mAsyncInProgress);

		final Purchase owned = new Purchase(this.m_billing.own("gems"));
		helper.consumeAsync(owned, (purchase, result) -> responses.add(result.getResponse()));
		// The flag stays true until idle() runs the posted consumption. Consuming the same
		// purchase again then gets 8 (Item not owned).
		assertTrue(helper.mAsyncInProgress);
		idle();
		helper.consumeAsync(owned, (purchase, result) -> responses.add(result.getResponse()));
		idle();
		assertEquals(List.of(0, -1002, 7, -1005, 0, 8), responses);
	}
}
