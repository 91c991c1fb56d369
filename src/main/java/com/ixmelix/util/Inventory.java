/*
 * Holds purchases by sku as IabHelper's inventory query adds them. A repeated sku replaces the
 * earlier purchase, and an unknown sku gives null.
 */
package com.ixmelix.util;

import java.util.HashMap;
import java.util.Map;

/** The products that the player owns, by sku. */
public class Inventory
{
	private final Map<String, Purchase> m_purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku)
	{
		return this.m_purchases.get(sku);
	}

	public void erasePurchase(String sku)
	{
		this.m_purchases.remove(sku);
	}

	void addPurchase(Purchase purchase)
	{
		this.m_purchases.put(purchase.getSku(), purchase);
	}
}
