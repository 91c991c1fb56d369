package com.ixmelix.zombieslash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Play billing service. It answers unpaid: nothing is owned and the purchase
 * screen comes back cancelled, unless a test's own call says otherwise. It signs nothing.
 */
public class PlayBillingService extends IInAppBillingService.Stub
{
	// purchase data of the owned products, by purchase token
	private final Map<String, String> m_owned = new LinkedHashMap<String, String>();
	private String m_pendingSku = null;
	private boolean m_nextPurchaseBought = false;

	/** A test's own call: the player owns this product; gives its purchase data. */
	public String own(String sku)
	{
		final String token = sku + "-" + this.m_owned.size();
		// Purchase data holds only productId and purchaseToken, while real Play purchase data also
		// carries orderId, packageName, purchaseTime, purchaseState and developerPayload.
		this.m_owned.put(token, "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}");
		return this.m_owned.get(token);
	}

	/** A test's own call: the next purchase screen comes back bought. */
	public void buyNextPurchase()
	{
		this.m_nextPurchaseBought = true;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// 3: billing unavailable
		return ((apiVersion == 3) && "inapp".equals(type)) ? 0 : 3;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		// Always hands out a buy intent, even for a product already owned, where Play answers 7
		// (item already owned), and the developerPayload is dropped.
		this.m_pendingSku = sku;
		final Bundle bundle = new Bundle();
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
			new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		final Bundle bundle = new Bundle();
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(this.m_owned.values()));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(this.m_owned.size(), "")));
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		// 8: item not owned
		return (this.m_owned.remove(purchaseToken) != null) ? 0 : 8;
	}

	/** The purchase screen that the activity started comes back: cancelled, or bought (unsigned). */
	public void finishPurchaseScreen(Activity activity)
	{
		final boolean bought = this.m_nextPurchaseBought;
		this.m_nextPurchaseBought = false;
		final Intent result = new Intent().putExtra("RESPONSE_CODE", bought ? 0 : 1);
		if (bought)
			result.putExtra("INAPP_PURCHASE_DATA", this.own(this.m_pendingSku)).putExtra("INAPP_DATA_SIGNATURE", "");
		shadowOf(activity).internalCallDispatchActivityResult(null, shadowOf(activity).getLastIntentSenderRequest().requestCode,
			bought ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
	}
}
