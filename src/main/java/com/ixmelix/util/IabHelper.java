/*
 * Wraps Play's in-app billing service. startSetup binds it and reports whether in-app items are
 * supported. m_service is set only on that connection, so every other call needs setup to have
 * connected first. Inventory queries and consumption are posted to the main thread through
 * runAsync. A purchase starts at once and ends when the host activity passes its onActivityResult
 * to handleActivityResult. Every purchase outcome, early failures included, reaches the saved
 * listener through finishPurchase. mAsyncInProgress stays true from the start of an operation
 * until just before its listener runs.
 */
package com.ixmelix.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing through the Play billing service (API 3). A purchase counts only when its
 * signature verifies against the game's key. Async calls answer later on the main thread.
 */
public class IabHelper
{
	private static final String LOG_TAG = "IabHelper";

	// Play billing's response codes, and the helper's own
	static final int RESPONSE_OK = 0;
	private static final int RESPONSE_USER_CANCELED = 1;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes fall by one from -1001, in the order HELPER_DESCS lists them, so the
	 * text for a code sits at index -1001 minus that code.
	 */
	private static final int REMOTE_EXCEPTION = -1001;
	private static final int BAD_RESPONSE = -1002;
	private static final int VERIFICATION_FAILED = -1003;
	private static final int SEND_INTENT_FAILED = -1004;
	public static final int USER_CANCELLED = -1005;

	private static final String[] BILLING_DESCS = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/"
		+ "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
	private static final String[] HELPER_DESCS = ("-1001:Remote exception/-1002:Bad response/"
		+ "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled").split("/");

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	// true while a purchase flow, an inventory query or a consumption is under way
	public boolean mAsyncInProgress = false;

	private final Context m_context;
	private final String m_publicKey;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private boolean m_debugLogging = false;
	private IInAppBillingService m_service = null;
	/**
	 * Set by launchPurchaseFlow and left set after the flow ends. handleActivityResult answers
	 * only results that carry this code.
	 */
	private int m_purchaseRequestCode = -1;
	private OnIabPurchaseFinishedListener m_purchaseListener = null;

	public IabHelper(Context context, String base64PublicKey)
	{
		this.m_context = context;
		this.m_publicKey = base64PublicKey;
	}

	/**
	 * Codes 0 to 8 index BILLING_DESCS, and -1001 down to -1005 index HELPER_DESCS. For -1003 the
	 * index is -1001 - (-1003) = 2, which gives "-1003:Purchase signature verification failed". A
	 * code of 9 gives "9:Unknown", and -1006 gives "-1006:Unknown".
	 */
	public static String getResponseDesc(int code)
	{
		if ((code >= 0) && (code < BILLING_DESCS.length))
			return BILLING_DESCS[code];
		if ((code <= REMOTE_EXCEPTION) && (code > REMOTE_EXCEPTION - HELPER_DESCS.length))
			return HELPER_DESCS[REMOTE_EXCEPTION - code];
		return code + ":Unknown";
	}

	public void enableDebugLogging(boolean enable)
	{
		this.m_debugLogging = enable;
	}

	/**
	 * Answers the listener in one of two ways. From onServiceConnected it passes
	 * isBillingSupported's code, 0 when supported, or -1001 if that call throws. When bindService
	 * returns false, it posts 3 (Billing Unavailable).
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		final ServiceConnection connection = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				IabHelper.this.m_service = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service)
			{
				IabHelper.this.m_service = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try
				{
					result = new IabResult(IabHelper.this.m_service.isBillingSupported(API_VERSION,
						IabHelper.this.m_context.getPackageName(), ITEM_TYPE_INAPP), "Checking for in-app billing.");
				}
				catch (RemoteException e)
				{
					result = new IabResult(REMOTE_EXCEPTION, null);
				}
				listener.onIabSetupFinished(result);
			}
		};

		final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the com.android.vending package makes the intent explicit, which bindService
		// requires from Android 5.0 on.
		intent.setPackage("com.android.vending");
		if (!this.m_context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
		{
			// Posted rather than called, so the listener never runs inside startSetup and answers
			// on the main thread, as onServiceConnected does.
			this.m_handler.post(new Runnable()
			{
				public void run()
				{
					listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
				}
			});
		}
	}

	/**
	 * The listener gets whatever queryPurchases added before it stopped, so on a failed result the
	 * inventory may be empty or partial.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		this.runAsync(new Runnable()
		{
			public void run()
			{
				final Inventory inventory = new Inventory();
				listener.onQueryInventoryFinished(IabHelper.this.queryPurchases(inventory), inventory);
			}
		});
	}

	/**
	 * Consumes by the purchase's token and passes the service's code through unchanged. For
	 * example, 8 (Item not owned) comes back when the service no longer holds the item. A
	 * RemoteException gives -1001.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		this.runAsync(new Runnable()
		{
			public void run()
			{
				IabResult result;
				try
				{
					result = new IabResult(IabHelper.this.m_service.consumePurchase(API_VERSION,
						IabHelper.this.m_context.getPackageName(), purchase.getToken()), "Consuming " + purchase.getSku() + ".");
				}
				catch (RemoteException e)
				{
					result = new IabResult(REMOTE_EXCEPTION, null);
				}
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * Saves the request code and listener and raises the flag before calling the service, so every
	 * failure path can end through finishPurchase. A non-zero getBuyIntent code or a failed call
	 * answers at once with a null purchase. Otherwise the flow stays in progress until
	 * handleActivityResult. extraData travels as the developer payload.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
		OnIabPurchaseFinishedListener listener, String extraData)
	{
		this.mAsyncInProgress = true;
		this.m_purchaseRequestCode = requestCode;
		this.m_purchaseListener = listener;
		try
		{
			final Bundle buyIntent = this.m_service.getBuyIntent(API_VERSION, this.m_context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			final int response = buyIntent.getInt(RESPONSE_CODE);
			if (response != RESPONSE_OK)
			{
				this.finishPurchase(new IabResult(response, null), null);
				return;
			}
			if (this.m_debugLogging)
				Log.d(LOG_TAG, "Launching the purchase flow for " + sku);
			final PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
			// The purchase screen's result returns to the activity's onActivityResult under
			// requestCode, which must call handleActivityResult to end the flow.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (SendIntentException e)
		{
			this.finishPurchase(new IabResult(SEND_INTENT_FAILED, null), null);
		}
		catch (RemoteException e)
		{
			this.finishPurchase(new IabResult(REMOTE_EXCEPTION, null), null);
		}
	}

	/** Answers the purchase flow's listener from the purchase screen's result: false for another request. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != this.m_purchaseRequestCode)
			return false;

		// Missing data, or data without a response code, counts as -1002 unless the cancel check
		// below overrides it. For example, a null intent with RESULT_OK ends as -1002.
		int response = (data == null) ? BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BAD_RESPONSE);
		final String purchaseData = (data == null) ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		Purchase purchase = null;
		// Cancellation is checked first, so RESULT_CANCELED or service code 1 become -1005
		// whatever else came back. Any other non-zero code, such as 7, passes through with no
		// purchase.
		if ((resultCode == Activity.RESULT_CANCELED) || (response == RESPONSE_USER_CANCELED))
			response = USER_CANCELLED;
		else if ((response == RESPONSE_OK) && ((resultCode != Activity.RESULT_OK) || (purchaseData == null)))
			response = BAD_RESPONSE;
		else if (response == RESPONSE_OK)
		{
			try
			{
				// Parsing comes before verifying, so a signature failure (-1003) still hands the
				// listener the parsed purchase. Only unparsable JSON leaves it null, with -1002.
				purchase = new Purchase(purchaseData);
				if (!this.verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE")))
					response = VERIFICATION_FAILED;
			}
			catch (JSONException e)
			{
				response = BAD_RESPONSE;
			}
		}
		this.finishPurchase(new IabResult(response, null), purchase);
		return true;
	}

	/**
	 * The flag is cleared before the listener runs, so the listener may start the next operation.
	 */
	private void finishPurchase(IabResult result, Purchase purchase)
	{
		this.mAsyncInProgress = false;
		this.m_purchaseListener.onIabPurchaseFinished(result, purchase);
	}

	/** Runs an operation later on the main thread, flagged as under way until then. */
	private void runAsync(final Runnable operation)
	{
		this.mAsyncInProgress = true;
		this.m_handler.post(new Runnable()
		{
			public void run()
			{
				IabHelper.this.mAsyncInProgress = false;
				operation.run();
			}
		});
	}

	/**
	 * Reads one getPurchases answer, pairing the data and signature lists by index. The first item
	 * that fails verification stops the loop with -1003, and items added before it stay in the
	 * inventory.
	 */
	private IabResult queryPurchases(Inventory inventory)
	{
		try
		{
			final Bundle owned = this.m_service.getPurchases(API_VERSION, this.m_context.getPackageName(), ITEM_TYPE_INAPP, null);
			final int response = owned.getInt(RESPONSE_CODE);
			if (response != RESPONSE_OK)
				return new IabResult(response, "Error querying owned items.");

			final List<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			final List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < purchases.size(); i++)
			{
				final Purchase purchase = new Purchase(purchases.get(i));
				if (!this.verifyPurchase(purchases.get(i), signatures.get(i)))
					return new IabResult(VERIFICATION_FAILED, "Owned item " + purchase.getSku() + " failed verification.");
				inventory.addPurchase(purchase);
			}
			return new IabResult(RESPONSE_OK, "Inventory refreshed.");
		}
		catch (RemoteException e)
		{
			return new IabResult(REMOTE_EXCEPTION, null);
		}
		catch (JSONException e)
		{
			return new IabResult(BAD_RESPONSE, null);
		}
	}

	/** True only when the signature of the purchase data verifies (SHA1withRSA) against the game's key. */
	private boolean verifyPurchase(String purchaseData, String signature)
	{
		// With a null key, every purchase fails verification, so an otherwise good purchase
		// reports -1003.
		if ((this.m_publicKey == null) || (signature == null))
		{
			Log.e(LOG_TAG, "No key or no signature: the purchase is not verified.");
			return false;
		}
		try
		{
			final Signature verifier = Signature.getInstance("SHA1withRSA");
			// The key is Base64 of an X.509 public key. Bad Base64 throws IllegalArgumentException
			// and a bad key throws GeneralSecurityException; both are caught below and read as
			// unverified.
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(this.m_publicKey, Base64.DEFAULT))));
			verifier.update(purchaseData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			Log.e(LOG_TAG, "The purchase is not verified: " + e);
			return false;
		}
	}
}
