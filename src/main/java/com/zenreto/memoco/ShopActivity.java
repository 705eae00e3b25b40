/*
 * Shows the shop list of paper sets that are not free and keeps it in step with the purchase state
 * held by ShopPurchase. onCreate shows the wait bar, starts the billing helper and builds the list
 * with nothing marked bought. When the inventory query or a purchase ends, ShopPurchase writes the
 * state into this activity's intent extras and calls updatePurchase, which reads them back,
 * rebuilds the list and lowers the wait count.
 */
package com.zenreto.memoco;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShopActivity extends Activity implements Purchasable{
	private static final String TAG = "Shop";
	private ShopPurchase shopPurchase = null;
	private boolean isRemoveAds = false;
	private ArrayList<String> purchasedPaperSet = new ArrayList<String>();
	/**
	 * Number of open waits; every show makes the bar visible, but it hides only when this drops to
	 * zero or below.
	 */
	private int waitCount = 0;
	private ProgressBar waitBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle(R.string.welcome_shop);
		setContentView(R.layout.activity_shop);
		
		waitBar = (ProgressBar) findViewById(R.id.progressBarShopWait);
		// Balanced by the showWait(false) in updatePurchase once the inventory query ends.
		showWait(true);
		
		shopPurchase = new ShopPurchase(this);
		shopPurchase.startHelper();
		updateSizeChange();
	}
	
	/**
	 * Rebuilds the adapter from scratch on each call, decoding every bitmap again. Each non-free
	 * set name doubles as resource names: a set "Forest" needs an array "Forest" listing drawable
	 * names and a string "shop_item_title_Forest". If one is missing, getIdentifier returns 0 and
	 * the array or string lookup throws.
	 */
	public void updateSizeChange(){
		Log.d(TAG, "update size change");
		Resources res = getResources();
		List<String> paperSetList = Arrays.asList(
				getResources().getStringArray(R.array.paperSet));
		List<String> paperSetFreeList = Arrays.asList(
				getResources().getStringArray(R.array.paperSetFree));
		List<PaperSetData> objects = new ArrayList<PaperSetData>();
		for (String paperSetName : paperSetList) {
			if (!paperSetFreeList.contains(paperSetName)) {
				List<String> paperSetImages = Arrays.asList(
						res.getStringArray(res.getIdentifier(
								paperSetName, "array", getPackageName())));
				PaperSetData item = new PaperSetData();
				for (String paperSetImage : paperSetImages) {
					Bitmap image = BitmapFactory.decodeResource(res, 
							res.getIdentifier(paperSetImage, "drawable", getPackageName()));
					item.addImage(image);
				}
				item.setIsPurchased(purchasedPaperSet.contains(paperSetName));
				item.setName(paperSetName);
				item.setText(res.getString(
						res.getIdentifier("shop_item_title_"+paperSetName,
						"string", getPackageName())));
				objects.add(item);
			}
		}
		
        PaperSetArrayAdapter customAdapter = new PaperSetArrayAdapter(
                this,
                0, objects);
        customAdapter.setIsRemoveAds(isRemoveAds);
        customAdapter.setShopPurchase(shopPurchase);

        ListView lv = (ListView) findViewById(R.id.list_paperset);
        lv.setAdapter(customAdapter);
	}
	
	public ShopPurchase getShopPurchase() {
		return shopPurchase;
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        shopPurchase.disposeHelper();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper consumes only results from its own purchase flow; others go to the
		// superclass, and the list is rebuilt either way.
		if (!shopPurchase.getHelper().handleActivityResult(requestCode,
				resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		updateSizeChange();
	}

	@Override
	public void updatePurchase() {
        // These extras were put on this same intent by ShopPurchase.updatePurchase just before it
        // called this method.
        isRemoveAds = getIntent().getBooleanExtra("isRemoveAds", false);
        purchasedPaperSet = getIntent().getStringArrayListExtra("purchasedPaperSet");
        updateSizeChange();
        showWait(false);
	}

	public void showWait(boolean show) {
		if (show) {
			waitCount++;
		} else {
			waitCount--;
		}
		if (show) {
			waitBar.setVisibility(ProgressBar.VISIBLE);				
		} else if (waitCount <= 0) {
			waitBar.setVisibility(ProgressBar.INVISIBLE);				
		}
	}
}
