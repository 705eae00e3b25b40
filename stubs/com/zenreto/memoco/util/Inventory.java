/*
 * Stand-in for the in-app billing helper's inventory: the purchases owned, by SKU.
 */
package com.zenreto.memoco.util;

import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = purchases;
	}

	/**
	 * @return the purchase of sku, or null when it is not owned.
	 */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
