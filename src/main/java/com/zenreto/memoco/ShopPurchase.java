/*
 * Wraps the in-app billing helper for one activity. startHelper sets the helper up and queries the
 * inventory, the buy methods launch purchase flows, and both listeners record what is owned in
 * isRemoveAds and purchasedPaperSet. After each change, updatePurchase copies that state into the
 * activity's intent and calls the activity, which must implement Purchasable, so it can redraw.
 * The helper must be started before any buy call and disposed when the activity ends, and the
 * activity must pass its results to getHelper().handleActivityResult for the purchase listener to
 * fire.
 */
package com.zenreto.memoco;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.zenreto.memoco.util.IabHelper;
import com.zenreto.memoco.util.IabResult;
import com.zenreto.memoco.util.Inventory;
import com.zenreto.memoco.util.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShopPurchase {
	// In-app Billing constants
    static final String TAG = "ShopPurchase";
    // SKU for removing ads
    static final String SKU_REMOVE_ADS = "remove_ads";
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

	/**
	 * Host activity; used for resources, dialogs, the purchase flow and its intent, and cast to
	 * Purchasable on every update.
	 */
	private Activity act;
	// The helper object
    IabHelper mHelper;
    private boolean isRemoveAds = false;
    /**
     * Names added by the inventory query are the resource names from R.array.paperSet, while a
     * finished purchase adds the purchase's SKU as returned.
     */
    private ArrayList<String> purchasedPaperSet = new ArrayList<String>();

	public ShopPurchase(Activity activity) {
		act = activity;
	}
	
	// Called when the inventory query is finished
    IabHelper.QueryInventoryFinishedListener 
    		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
       // Runs once setup succeeds; on a failed query it returns without calling updatePurchase.
       public void onQueryInventoryFinished(IabResult result,
          Inventory inventory) {         
          Log.d(TAG, "Query inventory finished.");
          // Is it a failure?
          if (result.isFailure()) {
        	  Log.d(TAG, "Failed to query inventory: " + result);
              return;
          }         
          Log.d(TAG, "Query inventory was successful.");         
          // verify all holdings
          Purchase removeAdsPurchase = inventory.getPurchase(SKU_REMOVE_ADS);
    	  isRemoveAds = (removeAdsPurchase != null && verifyDeveloperPayload(removeAdsPurchase));
          Log.d(TAG, "User is " + (isRemoveAds ? "remove ads" : "NOT remove ads"));
          List<String> paperSetList = Arrays.asList(
  				act.getResources().getStringArray(R.array.paperSet));
          for (String paperSetName : paperSetList) {
        	  // SKUs are the lowercased set names, so a set "Forest" is looked up as "forest".
        	  Purchase paperSetPurchase = inventory.getPurchase(paperSetName.toLowerCase());
        	  Boolean purchased = (paperSetPurchase != null && verifyDeveloperPayload(paperSetPurchase));
              Log.d(TAG, paperSetName+"="+purchased);
        	  if (purchased) {
        		  purchasedPaperSet.add(paperSetName);
        	  }
          }
          
          updatePurchase();
          
          Log.d(TAG, "Initial inventory query finished; enabling main UI.");         
       }
    };
 // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = 
    	new IabHelper.OnIabPurchaseFinishedListener() {
        // Reached through handleActivityResult after the flow launched with RC_REQUEST returns.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) { 
            	// -1005: the user cancelled the purchase flow
            	if (result.getResponse() == -1005) {
                	Log.d(TAG, "user cancelled.");
            	} else {
                	complain("Error purchasing: " + result);
            	}
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }
            Log.d(TAG, "Purchase successful.");
            
            // Any SKU other than the remove-ads one is taken as a paper set.
            String sku = purchase.getSku();
            if (sku.equals(SKU_REMOVE_ADS)) {
            	Log.d(TAG, "Purchase is remove ads. ");
            	isRemoveAds = true;
            } else {
        		purchasedPaperSet.add(sku);
            }
            
            //Purchase successfully and stop wait
            updatePurchase();
        }
    };
	/**
	 * Setup runs asynchronously and the inventory query starts only from its success callback, so
	 * isRemoveAds and purchasedPaperSet keep their defaults until then.
	 */
	public void startHelper() {
    	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    	// Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(act, base64EncodedPublicKey);
        
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
           public void onIabSetupFinished(IabResult result) {
              Log.d(TAG, "Setup finished.");
              if (!result.isSuccess()) {
                 // Oh noes, there was a problem.
                  Log.d(TAG, "Problem setting up in-app billing: " + result);
                 return;
              }                
              
              Log.d(TAG, "Setup successful. Querying inventory.");
              mHelper.queryInventoryAsync(mGotInventoryListener);
           }
        });
    }
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // The payload is not verified
        return true; 
    } 
    
    public void disposeHelper() {
        Log.d(TAG, "Destroying helper.");
        // The null check lets this run before startHelper or a second time.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

	public boolean isRemoveAds() {
		return isRemoveAds;
	}

	public void setIsRemoveAds(boolean isRemoveAds) {
		this.isRemoveAds = isRemoveAds;
	}

	public void updatePurchase() {
		Log.d(TAG, "update purchase");
        Log.d(TAG, "purchased paper set list");
        for (String paperSet : purchasedPaperSet) {
        }
        // The extras go on the activity's own intent, which the activity reads back in its
        // updatePurchase; the same intent is then set as its result with RESULT_CANCELED.
        act.getIntent().putStringArrayListExtra("purchasedPaperSet", purchasedPaperSet);
        act.getIntent().putExtra("isRemoveAds", this.isRemoveAds);
        act.setResult(Activity.RESULT_CANCELED, act.getIntent());
        
		((Purchasable) act).updatePurchase();
	}

	/**
	 * Logs at error level and shows the message in a dialog prefixed "Error: ".
	 */
	void complain(String message) {
       Log.e(TAG, "**** memoco Error: " + message);
       alert("Error: " + message);
    }
    
    void alert(String message) {
       // Builds a dialog on the host activity with one OK button that only dismisses it.
       AlertDialog.Builder bld = new AlertDialog.Builder(act);
       bld.setMessage(message);
       bld.setNeutralButton("OK", null);
       Log.d(TAG, "Showing alert dialog: " + message);
       bld.create().show();
    }
    /**
     * Refuses with a dialog when remove-ads is already owned; otherwise mHelper must already
     * exist, so startHelper has to have run.
     */
    public void onBuyRemoveAdsButtonClicked() {
       if (isRemoveAds) {
           complain("No need! You are purchased.");
           return;
       }
       
       // The developer payload is left empty
       String payload = "";
       mHelper.launchPurchaseFlow(act, SKU_REMOVE_ADS, RC_REQUEST, 
    		   mPurchaseFinishedListener, payload);
    }

	public void onBuyPaperSetButtonClicked(String paperSetName) {
		// Checks the list against the name as passed, but launches the flow with the lowercased
		// SKU.
		if (purchasedPaperSet.contains(paperSetName)) {
	        complain("No need! You are purchased.");
	        return;
		}
	       // The developer payload is left empty
	       String payload = "";
       mHelper.launchPurchaseFlow(act, paperSetName.toLowerCase(), RC_REQUEST, 
    		   mPurchaseFinishedListener, payload);
		
	}
	
	public IabHelper getHelper() {
		return mHelper;
	}
}
