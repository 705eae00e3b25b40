package com.zenreto.memoco;

/**
 * Implemented by both activities that create a ShopPurchase with themselves. updatePurchase
 * refreshes their UI from purchase info.
 */
public interface Purchasable {

	/**
	 * update preference or main activity from purchase information.
	 */
	public void updatePurchase();

}
