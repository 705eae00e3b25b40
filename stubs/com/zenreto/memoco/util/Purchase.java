/*
 * Stand-in for the in-app billing helper's purchase record: the SKU and the developer payload.
 */
package com.zenreto.memoco.util;

public class Purchase {

	private final String sku;
	private final String developerPayload;

	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + sku;
	}
}
