/*
 * Parses the billing service's purchase JSON, keeping productId as the sku and purchaseToken as
 * the token. optString turns a missing field into an empty string. Malformed JSON throws
 * JSONException, which IabHelper reports as -1002.
 */
package com.ixmelix.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from the purchase data that the billing service gives. */
public class Purchase
{
	private final String m_originalJson;
	private final String m_sku;
	private final String m_token;

	public Purchase(String jsonPurchaseInfo) throws JSONException
	{
		final JSONObject json = new JSONObject(jsonPurchaseInfo);
		this.m_originalJson = jsonPurchaseInfo;
		this.m_sku = json.optString("productId");
		this.m_token = json.optString("purchaseToken");
	}

	public String getSku()
	{
		return this.m_sku;
	}

	String getToken()
	{
		return this.m_token;
	}

	@Override
	public String toString()
	{
		return "PurchaseInfo: " + this.m_originalJson;
	}
}
