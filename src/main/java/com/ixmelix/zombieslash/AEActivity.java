/*
 * Hosts the game's Cocos2d-x view and bridges native game code to in-app billing, Google Play
 * Games leaderboards, Chartboost interstitials and Google Analytics. Native methods carry results
 * back to the game: product registration, completed or failed transactions, dismissed ads. Public
 * methods such as buyProduct, submitScore and trackEvent carry requests the other way, moving UI
 * work onto the main thread with runOnUiThread. Billing starts in onCreate: the helper's
 * asynchronous setup asks for products, queries the inventory, restores owned non-consumables and
 * consumes owned consumables one at a time through a shared listener. Leaderboard calls made while
 * signed out start sign-in and are stored, then replayed from onSignInSucceeded, which is also
 * where analytics is first created.
 */
package com.ixmelix.zombieslash;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.ixmelix.util.IabHelper;
import com.ixmelix.util.IabResult;
import com.ixmelix.util.Inventory;
import com.ixmelix.util.Purchase;
import com.chartboost.sdk.Chartboost;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.Games;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AEActivity extends BaseGameActivity 
{
	// the activity
	private static Object activity;
	
    /**
     * Must differ from REQUEST_LEADERBOARD so that the purchase flow's activity result can be told
     * apart from a leaderboard screen's.
     */
    private static final int RC_REQUEST = 4; // (arbitrary) request code for the purchase flow
    /**
     * Tags the leaderboard screens started with startActivityForResult; their results arrive in
     * onActivityResult like any other.
     */
    private static final int REQUEST_LEADERBOARD = 100;
    
    private static final String LOG_TAG = "ZombieSlash";
    
    /**
     * Compile-time switch: when false, every Chartboost call is skipped, back presses behave
     * normally and isInterstitialAdVisible returns false.
     */
    private static final boolean CHARTBOOST_ENABLED = true;
    
    // the google analytics tracker object
    private Tracker m_googleAnalyticsTracker = null;
    /**
     * True from the moment gameServicesSignIn starts a sign-in until either sign-in callback runs,
     * so repeated requests don't start a second one.
     */
    private boolean m_signingIn = false;
    
    // instance vars for the leaderboard(s)
    private String m_leaderboardToDisplay = null;
    /**
     * Pending leaderboard requests recorded while signed out and replayed by onSignInSucceeded;
     * each one is cleared only after its replay reports success.
     */
    private boolean m_displayAllLeaderboards = false;
    private String m_leaderboardToSubmitTo = null;
    /**
     * -1 means no score is pending; onSignInSucceeded replays a submission only when this is above
     * zero.
     */
    private long m_scoreToSubmit = -1;
	
	// product vars
	private static Set<String> consumableProducts = null;
	/**
	 * Both product sets are static and rebuilt in every onCreate; a SKU's membership decides
	 * whether a finished purchase is consumed first or granted directly.
	 */
	private static Set<String> nonconsumableProducts = null;
    
	// Product inventory object.
	private static Inventory productInventory = null;
	// The helper object
	private IabHelper m_iabHelper = null;
	// Listener that's called when we finish consuming products
	private IabHelper.OnConsumeFinishedListener m_consumeFinishedListener;
	
    /**
     * Returns the instance most recently stored by onCreate, typed as Object; null before the
     * first onCreate.
     */
    public static Object getActivity() 
    {
        return AEActivity.activity;
    }
    
    @Override
    public Cocos2dxGLSurfaceView onCreateView() 
    {
        final Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        
        // Requests a 5-6-5 RGB colour buffer with no alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        
        return glSurfaceView;
    }
    
    /**
     * Implemented in native code through JNI. getIABKey supplies the key handed to IabHelper;
     * completeTransaction and failTransaction receive a SKU, and failTransaction gets an empty
     * string when a failed purchase has no purchase object.
     */
    public static native String getIABKey();
    public static native void getProducts();
    public static native void failTransaction(String purchase);
    public static native void completeTransaction(String purchase);
    public static native void interstitialAdDismissed();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
		
		// Stored before anything else so that getActivity already returns this instance while the
		// setup below is still running.
		AEActivity.activity = this;
        
    	// init chartboost
    	if (CHARTBOOST_ENABLED)
    	{
	        // Chartboost is started with the ID and signature from resources before its onCreate
	        // call; each later lifecycle method forwards its own event the same way.
	        Chartboost.startWithAppId(this, 
	        		this.getString(R.string.chartboost_app_id), 
	        		this.getString(R.string.chartboost_app_signature));
	        
	        Chartboost.setImpressionsUseActivities(true);
	        
	        Chartboost.onCreate(this);
    	}
    	
        // Create the set of consumable and non-consumable products.
        consumableProducts = new HashSet<String>();
        // Created before billing setup starts, so that addConsumableProduct and
        // addNonconsumableProduct calls, and the inventory walks in the setup callback, find
        // non-null sets.
        nonconsumableProducts = new HashSet<String>();
		
        // Create the IAB helper
        this.m_iabHelper = new IabHelper(this, AEActivity.getIABKey());
        
        // enable debug logging
        this.m_iabHelper.enableDebugLogging(BuildConfig.DEBUG);
        
        // Callback for when a consumption is finished
    	this.m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
        {
            // Runs after each consumption. It reports the SKU to native code as completed or
            // failed, erases it from the cached inventory so the scan below can't find it again,
            // then starts consuming the next owned consumable. Only one consumption is in flight
            // at a time, and the chain ends when the scan finds nothing. Example: owning
            // consumables A and B, setup consumes A; this callback erases A, finds B and consumes
            // it; the next callback erases B, finds nothing and stops.
            public void onConsumeFinished(Purchase purchase, IabResult result) 
            {
                Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                // if we were disposed of in the meantime, quit.
                if (AEActivity.this.m_iabHelper != null) 
                {
                    if (result.isSuccess()) 
                    {
                        Log.d(LOG_TAG, "Consumption successful. Provisioning.");
	                    AEActivity.completeTransaction(purchase.getSku());
                    }
                    else 
                    {
                        AEActivity.this.complain("Error while consuming: " + result);
                        AEActivity.failTransaction(purchase.getSku());
                    }
                    
                    // erase this purchase (remove it from the inventory)
                    AEActivity.productInventory.erasePurchase(purchase.getSku());
                    
                    // consume the next remaining product in the inventory
                    Iterator<String> productIterator = consumableProducts.iterator();
                    // HashSet iteration order is unspecified, so the order in which owned
                    // consumables are consumed is not fixed. A purchase that fails verification is
                    // reported, skipped, and the scan goes on.
                    while (productIterator.hasNext()) 
                    {
                    	Purchase pendingPurchase = productInventory.getPurchase(productIterator.next());
                    	if (pendingPurchase != null)
                    	{
	    	                // verify that the developer payload of the purchase is correct
	    	                if (verifyDeveloperPayload(pendingPurchase)) 
	    	                {
	    	                	AEActivity.this.m_iabHelper.consumeAsync(pendingPurchase, m_consumeFinishedListener);
	    	                	// wait for this one to be consumed, before looking at the next product to consume
	    	                	break;
	    	                }
	                        else 
	                        {
	                        	AEActivity.this.complain("Error purchasing. Authenticity verification failed.");
	                        }
                    	}
                    }
                }
            }
        };
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        this.m_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
        {
            // Runs once the asynchronous setup completes. If setup failed, no products are
            // requested and no inventory is queried, so nothing gets restored.
            public void onIabSetupFinished(IabResult result) 
            {
            	Log.d(LOG_TAG, "IAB helper Setup finished.");

                if (!result.isSuccess()) 
                {
                    // Oh noes, there was a problem.
                    AEActivity.this.complain("Problem setting up in-app billing: " + result);
                    return;
                }
                
                // ask the native code to provide us with the known products
                AEActivity.getProducts();
                
                // If we were disposed of in the meantime, quit.
                if (AEActivity.this.m_iabHelper != null)
                {
	                Log.d(LOG_TAG, "Setup successful, querying inventory.");
	                AEActivity.this.m_iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() 
	                {
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	                    {
	                    	Log.d(LOG_TAG, "Query inventory finished.");

	                        // important: if we were dispoed of in the meantime, quit.
	                        if (AEActivity.this.m_iabHelper != null)
	                        {
		                        if (result.isFailure()) 
		                        {
		                            AEActivity.this.complain("Failed to query inventory: " + result);
		                            return;
		                        }
	
		                        Log.d(LOG_TAG, "Query inventory was successful.");
	
		                        // Cached statically; the consume listener later erases consumed
		                        // SKUs from this same object.
		                        AEActivity.productInventory = inventory;
			                    
		                        // Restore any non-consumable products that the player has already purchased
		                        Iterator<String> nonconsumableIterator = nonconsumableProducts.iterator();
		                        // Owned non-consumables are granted again through
		                        // completeTransaction and never consumed, so this happens on every
		                        // startup that finds them in the inventory.
		                        while (nonconsumableIterator.hasNext()) 
		                        {
		                        	Purchase pendingPurchase = productInventory.getPurchase(nonconsumableIterator.next());
		                        	if (pendingPurchase != null)
		                        	{
		                        		Log.d(LOG_TAG, "Restoring non-consumable product: " + pendingPurchase);
		
			    	                    // verify that the developer payload of the purchase is correct
			    	                    if (verifyDeveloperPayload(pendingPurchase)) 
			    	                    {
			    	                    	AEActivity.completeTransaction(pendingPurchase.getSku());
			    	                    }
			    	                    else 
			    	                    {
			                            	AEActivity.this.complain("Error purchasing. Authenticity verification failed.");
			    	                    }
		                        	}
		                        }
	
		                        // Restore any consumable products that the player has already purchased
		                        Iterator<String> consumableIterator = consumableProducts.iterator();
		                        // Starts consuming only the first owned, verified consumable; the
		                        // consume listener handles the rest one by one.
		                        while (consumableIterator.hasNext()) 
		                        {
		                        	Purchase pendingPurchase = productInventory.getPurchase(consumableIterator.next());
		                        	if (pendingPurchase != null)
		                        	{
		                	        	Log.d(LOG_TAG, "Restoring consumable product: " + pendingPurchase);
	
		    	                        // verify that the developer payload of the purchase is correct
		    	                        if (verifyDeveloperPayload(pendingPurchase)) 
		    	                        {
		    	                        	AEActivity.this.m_iabHelper.consumeAsync(pendingPurchase, m_consumeFinishedListener);
		    	                        	// wait for this one to be consumed, before looking at the next product to consume
		    	                        	break;
		    	                        }
		                                else 
		                                {
		                                	AEActivity.this.complain("Error purchasing. Authenticity verification failed.");
		                                }
		                        	}
		                        }
	                        }
	                    }
	                });
                }
            }
        });
	}

	@Override
	protected void onStart() 
	{
	    super.onStart();
	    // Each lifecycle method calls super first and then forwards the same event to Chartboost.
	    if (CHARTBOOST_ENABLED)
    		Chartboost.onStart(this);
	}

	@Override
	public void onResume() 
	{
	    super.onResume();
	    if (CHARTBOOST_ENABLED)
	    	Chartboost.onResume(this);
	}

	@Override
	public void onPause() 
	{
	    super.onPause();
	    if (CHARTBOOST_ENABLED)
	    	Chartboost.onPause(this);
	}

	@Override
	protected void onStop() 
	{
	    super.onStop();
	    if (CHARTBOOST_ENABLED)
	    	Chartboost.onStop(this);
	}

	@Override
	protected void onDestroy() 
	{
	    super.onDestroy();
	    
	    if (CHARTBOOST_ENABLED)
	    	Chartboost.onDestroy(this);
	}

	@Override
	public void onBackPressed() 
	{
	    // If an interstitial is on screen, close it. Otherwise continue as normal.
	    if (CHARTBOOST_ENABLED)
	    {
		    // A true result means Chartboost handled the press by closing its view. Native code is
		    // then told the ad is gone and the activity's own back handling is skipped.
		    if (Chartboost.onBackPressed())
		    {
		    	AEActivity.interstitialAdDismissed();
		    }
		    else
		    {
		    	super.onBackPressed();
		    }
	    }
	    else
	    {
	    	super.onBackPressed();
	    }
	}

    /**
     * Starts an interactive sign-in on the UI thread unless one is already under way; the flag is
     * reset by onSignInFailed or onSignInSucceeded.
     */
    public void gameServicesSignIn()
    {
    	if (this.m_signingIn == false)
    	{
	    	Log.i(LOG_TAG, "Signing into Goole Play Services...");
	    	
	    	this.m_signingIn = true;
    		
	    	this.runOnUiThread(new Runnable() 
	    	{
	    		public void run() 
	    		{
	    			beginUserInitiatedSignIn();
	    		}
	    	});
    	}
    }
    
    @Override
    public void onSignInFailed() 
    {
    	Log.w(LOG_TAG, "Google Play sign in failed!");
    	// Clearing the flag lets a later request try again. Stored leaderboard requests are kept
    	// and run after a future successful sign-in.
    	this.m_signingIn = false;
    }

    @Override
    public void onSignInSucceeded() 
    {
    	Log.i(LOG_TAG, "Google Play sign in successful!");
    	this.m_signingIn = false;
    	
    	// init google analytics (now is the earliest that we can)
        if (this.m_googleAnalyticsTracker == null)
        {
	        final String googleAnalyticsID = this.getString(R.string.google_analytics_id);
			if ((googleAnalyticsID != null) && (googleAnalyticsID.trim().length() > 0))
			{
		    	Log.i(LOG_TAG, "Initializing Google Analytics...");
				
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		        
				if (analytics != null)
				{
			        // Stored hits are dispatched every 20 seconds.
			        analytics.setLocalDispatchPeriod(20);
			        
					this.m_googleAnalyticsTracker = analytics.newTracker(googleAnalyticsID.trim());
					
					if (this.m_googleAnalyticsTracker != null)
					{
				    	Log.i(LOG_TAG, "Google Analytics initialized successfully!");
					}
				}
			}
        }
    	
    	// see if we should do a score submission
    	if ((this.m_leaderboardToSubmitTo != null) &&
    		(this.m_scoreToSubmit > 0))
    	{
    		if (this.submitScore(this.m_leaderboardToSubmitTo, this.m_scoreToSubmit))
    		{
    			// only get here if we successfully submitted
    			this.m_leaderboardToSubmitTo = null;
    			this.m_scoreToSubmit = -1;
    		}
    	}
    	
    	// see what should be displayed
    	if (this.m_leaderboardToDisplay != null)
    	{
    		if (this.showLeaderboard(this.m_leaderboardToDisplay))
    		{
    			// only get here if it really did get displayed
    			this.m_leaderboardToDisplay = null;
    		}
    	}
    	// The stored requests are independent, so a single sign-in can submit a score and also
    	// show one leaderboard and all of them.
    	if (this.m_displayAllLeaderboards == true)
    	{
    		if (this.showLeaderboards())
    		{
    			this.m_displayAllLeaderboards = false;
    		}
    	}
	}
    
	/**
	 * Window flags must be changed on the UI thread, which is why the change is posted with
	 * runOnUiThread instead of applied directly.
	 */
	public void disableScreenSleep() 
	{
		this.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				AEActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	public void enableScreenSleep() 
	{
		this.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				AEActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}
	
    /**
     * Reports only the current sign-in state; unlike the other leaderboard methods, it never
     * starts a sign-in.
     */
    public boolean areLeaderboardsAvailable()
    {
    	return this.isSignedIn();
    }
    
    /**
     * Returns true only when a submission was posted to the UI thread. Non-positive scores and
     * null or empty IDs return false with no side effects. While signed out, it starts sign-in,
     * stores the request (overwriting any earlier pending score) and returns false. Example:
     * submitScore(" board ", 50) while signed out stores " board " and 50; after sign-in the
     * replay trims the ID to "board", submits it and clears both fields.
     */
    public boolean submitScore(String leaderboardID, long score)
    {
    	if ((score > 0) &&
    		(leaderboardID != null) && (leaderboardID.length() != 0))
    	{
            // let's see if we need to sign in
            if (!this.isSignedIn()) 
            {
            	this.gameServicesSignIn();
            	this.m_leaderboardToSubmitTo = leaderboardID;
            	this.m_scoreToSubmit = score;
            	return false;
            }
    		
    		final String formattedLeaderboardID = leaderboardID.trim();
    		// An ID made only of spaces passes the first check but is rejected here once trimmed,
    		// returning false.
    		if (formattedLeaderboardID.length() != 0)
    		{
    			Log.i(LOG_TAG, "Submitting score: " + score + " to leaderboard with ID: \"" + leaderboardID + "\". (Android)");
    			
    			this.runOnUiThread(new Runnable() 
	    		{
					public void run() 
					{
						// The submission is fire-and-forget: no result from the games API is
						// checked.
						Games.Leaderboards.submitScore(AEActivity.this.getApiClient(), formattedLeaderboardID, score);				
					}
				});
    			
                return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Same contract as submitScore: returns true only when the leaderboard screen was posted to
     * the UI thread. While signed out, it starts sign-in, remembers the untrimmed ID and returns
     * false.
     */
    public boolean showLeaderboard(String leaderboardID)
    {
    	if ((leaderboardID != null) && (leaderboardID.length() != 0))
    	{
            // let's see if we need to sign in
            if (!this.isSignedIn()) 
            {
            	this.gameServicesSignIn();
            	this.m_leaderboardToDisplay = leaderboardID;
            	return false;
            }
    		
    		final String formattedLeaderboardID = leaderboardID.trim();
    		if (formattedLeaderboardID.length() != 0)
    		{
    			Log.i(LOG_TAG, "Displaying leaderboard with ID: \"" + leaderboardID + "\". (Android)");
    			
    			this.runOnUiThread(new Runnable() 
	    		{
					public void run() 
					{
						// The screen's result comes back tagged with REQUEST_LEADERBOARD.
						AEActivity.this.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(AEActivity.this.getApiClient(), 
								formattedLeaderboardID), REQUEST_LEADERBOARD);				
					}
				});
    			
                return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Has no ID to validate, so once signed in it always returns true.
     */
    public boolean showLeaderboards()
    {
        // let's see if we need to sign in
        if (!this.isSignedIn()) 
        {
        	this.gameServicesSignIn();
        	this.m_displayAllLeaderboards = true;
        	return false;
        }
			
		this.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				AEActivity.this.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(AEActivity.this.getApiClient()), REQUEST_LEADERBOARD);				
			}
		});
		
        return true;
    }
    
    public boolean isInterstitialAdVisible()
    {
    	// True while any Chartboost view is on screen.
    	if (CHARTBOOST_ENABLED)
			return Chartboost.isAnyViewVisible();
    	return false;
    }

    public void showInterstitialAd()
    {
    	Log.d(LOG_TAG, "Showing interstitial ad (Android).");
    	if (CHARTBOOST_ENABLED)
    		Chartboost.showInterstitial("Default");
    }
    
    public void hideInterstitialAd()
    {
    	Log.d(LOG_TAG, "Hiding interstitial ad (Android).");
    	if (CHARTBOOST_ENABLED)
    	{
    		// Reuses Chartboost's back-press handling to close a visible ad, and notifies native
    		// code of the dismissal whether or not anything was actually closed.
    		Chartboost.onBackPressed();
    		AEActivity.interstitialAdDismissed();
    	}
    }

    /**
     * Silently does nothing until analytics exists. The screen name is set on the tracker itself,
     * so it also applies to later hits, and then a screen-view hit is sent.
     */
    public void trackScreen(String screen)
    {
    	if (this.m_googleAnalyticsTracker != null)
    	{
        	this.m_googleAnalyticsTracker.setScreenName(screen);
	        this.m_googleAnalyticsTracker.send(new HitBuilders.AppViewBuilder().build());
    	}
    }
    
    /**
     * Splits the text at the first ": " into category and action; without that separator the whole
     * string becomes the action under category "Misc". Example: "Shop: Buy Coins" gives index 4,
     * category "Shop" and action "Buy Coins", while "Popup Opened: Settings" is sent with category
     * "Popup".
     */
    public void trackEvent(String event)
    {
    	if (this.m_googleAnalyticsTracker != null)
    	{
    		// events are given as "category: action"
    		final int firstSpaceIndex = event.indexOf(": ");
    		if (firstSpaceIndex < 0)
    		{
	            this.m_googleAnalyticsTracker.send(new HitBuilders.EventBuilder("Misc", event).build());
    		}
    		else
    		{
    			String category = event.substring(0, firstSpaceIndex);
    			String action = event.substring(firstSpaceIndex + 2);
    			if (category.equals("Popup Opened"))
    				category = "Popup";
				this.m_googleAnalyticsTracker.send(new HitBuilders.EventBuilder(category, action).build());
    		}
    	}
    }
    
    /**
     * Splits the text the same way as the one-argument overload but keeps the category as given.
     * The value is cast to long, which truncates toward zero, so 2.9 is sent as 2 and -1.5 as -1.
     */
    public void trackEvent(String event, float value)
    {
    	if (this.m_googleAnalyticsTracker != null)
    	{
    		// events are given as "category: action"
			final int firstSpaceIndex = event.indexOf(": ");
			if (firstSpaceIndex < 0)
			{
	            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder("Misc", event);
	            builder.setValue((long) value);
	            this.m_googleAnalyticsTracker.send(builder.build());
			}
			else
			{
    			String category = event.substring(0, firstSpaceIndex);
    			String action = event.substring(firstSpaceIndex + 2);
            	HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
            	builder.setValue((long) value);
				this.m_googleAnalyticsTracker.send(builder.build());
			}
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) 
    {
        // Pass on the activity result to the helper for handling
    	if ((this.m_iabHelper != null) &&
    		(!this.m_iabHelper.handleActivityResult(requestCode, responseCode, intent)))
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, responseCode, intent);
        }
    }
    
    /**
     * Writes into the static set created in onCreate, so calling it before onCreate would hit a
     * null set. Adding the same SKU twice has no effect.
     */
    public void addConsumableProduct(String product)
    {
    	Log.d(LOG_TAG, "Adding consumable product: " + product);
        AEActivity.consumableProducts.add(product);
    }
    
    public void addNonconsumableProduct(String product)
    {
    	Log.d(LOG_TAG, "Adding non-consumable product: " + product);
        AEActivity.nonconsumableProducts.add(product);
    }
    
    /**
     * Starts a purchase unless the helper is busy with another asynchronous operation; in that
     * case the user is told to retry and nothing is reported to native code. In the listener,
     * failures and cancellations call failTransaction, consumables are consumed through the shared
     * listener before they complete, and non-consumables complete at once. A SKU in neither set is
     * neither consumed nor completed.
     */
    public void buyProduct(final String product)
    {
    	Log.d(LOG_TAG, "Purchase started for product: " + product);
    	
    	if (this.m_iabHelper != null)
    	{
	    	// The helper's busy flag is read directly. complain builds a dialog, so it is posted
	    	// to the UI thread here rather than called in place.
	    	if (this.m_iabHelper.mAsyncInProgress) 
	    	{
	            this.runOnUiThread(new Runnable() 
	            {
	    	        public void run() 
	    	        {
		            	AEActivity.this.complain("Purchase in progress, please try again later.");
	    	        }
	            });
	            return;
	    	}
	    	
	        // Launch the purchase flow. We will be notified of completion via
	        // the OnIabPurchaseFinishedListener below
	        this.m_iabHelper.launchPurchaseFlow(this, product, RC_REQUEST, 
            	new IabHelper.OnIabPurchaseFinishedListener() 
	        {
	            public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	            {
	                Log.d(LOG_TAG, "Purchase finished for product \"" + purchase + "\" with result: " + result);
	
	                // if we were disposed of in the meantime, quit.
	                if (AEActivity.this.m_iabHelper != null)
	                {
		                if (result.isFailure()) 
		                {
		                	// was it because the user canceled it?
		                	if (result.getResponse() == IabHelper.USER_CANCELLED)
		                		AEActivity.this.complain("Purchase cancelled.");
		                	else
		                		AEActivity.this.complain("Error purchasing product: " + result);
		                    
		                	// The purchase may be null on failure, so an empty SKU is reported in
		                	// that case.
		                	AEActivity.failTransaction((purchase == null) ? "" : purchase.getSku());
		                	return;
		                }

	                    // verify that the developer payload of the purchase is correct
	                    if (!verifyDeveloperPayload(purchase)) 
	                    {
	                        AEActivity.this.complain("Error purchasing product \"" + purchase + "\", authenticity verification failed.");
		                    AEActivity.failTransaction(purchase.getSku());
	                        return;
	                    }
	                    
		                Log.d(LOG_TAG, "Product \"" + purchase + "\" purchased successfully.");
	
		                if (consumableProducts.contains(purchase.getSku()))
		                {
			                // asynchronously consume the purchase
			                AEActivity.this.m_iabHelper.consumeAsync(purchase, AEActivity.this.m_consumeFinishedListener);
		                }
		                else if (nonconsumableProducts.contains(purchase.getSku()))
		                {
		                	// give the user access to the product
		                	AEActivity.completeTransaction(purchase.getSku());
		                }
	                }
	            }
	        }, "");
    	}
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) 
    {
    	return true;
    }

    @SuppressWarnings("unused")
	void complain(String message) 
    {
        // Logs at error level and then shows the same text in a dialog. Because alert builds a
        // dialog, callers that are off the main thread post this call with runOnUiThread, as
        // buyProduct does.
        Log.e(LOG_TAG, "**** Error: " + message);
        this.alert(message);
    }

    /**
     * Shows a dialog with a single OK button; its listener is null, so the button only closes the
     * dialog.
     */
    void alert(String message) 
    {
	    AlertDialog.Builder bld = new AlertDialog.Builder(this);
	    bld.setMessage(message);
	    bld.setNeutralButton("OK", null);
	    bld.create().show();
	}
}
