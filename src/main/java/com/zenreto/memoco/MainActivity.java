/*
 * Hosts the drawing surface (the TouchScreen view ts) in a full-screen window, with a top banner
 * ad and image buttons that fit the view, pan, change pages and open the options menu. Nearly all
 * state lives in ts. This activity writes it to the default SharedPreferences in onPause through
 * saveData and reads it back in onResume through loadData, storing lists with the
 * saveArray/getArray key scheme. Menu items act on ts or open the preference and shop screens,
 * whose results onActivityResult feeds back into ts. Each onResume also starts a new ShopPurchase
 * helper, whose updatePurchase callback applies the purchase state and clears the wait indicator.
 */
package com.zenreto.memoco;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class MainActivity extends Activity implements Purchasable {

	static final String TAG = "memoco";

	/**
	 * Request codes given to startActivityForResult; onActivityResult uses them to tell a return
	 * from the preference screen apart from a return from the shop.
	 */
	private final int REQUEST_CODE_PREFERENCE = 0;
	private final int REQUEST_CODE_SHOP = 1;

	private TouchScreen ts = null;
	private AdView adView;

	private ProgressBar waitBar;
	/**
	 * Number of outstanding showWait(true) calls; the progress bar hides only when matching
	 * showWait(false) calls bring it to zero or below.
	 */
	private int waitCount = 0;

	private ShopPurchase shopPurchase;

	/**
	 * Created along with the activity, so it posts to the main thread's looper; the save menu item
	 * uses it to run ts.save() on that thread.
	 */
	private Handler mHandler = new Handler();

	private String bgImage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: setWindow requests a window feature, which Android accepts only before
		// any content is set; prepareAd hands the ad to ts, so ts must already be found by
		// setContentView; initButtons then loads preferences into ts.
		super.onCreate(savedInstanceState);
		Log.d(TAG, "on create");
		setWindow();
		setContentView();
		prepareAd();
		initButtons();
	}

	@TargetApi(11)
	public void hideNavigationBar() {
	}

	private void setContentView() {
		setContentView(R.layout.activity_main);
		waitBar = (ProgressBar) findViewById(R.id.progressBarWait);
		ts = (TouchScreen) findViewById(R.id.touchScreen1);
	}

	private void setWindow() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	private void prepareAd() {
		/* get adview and show */
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);

		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);

		// The ad view is laid over the existing content rather than placed in the layout, anchored
		// to the top at wrap-content size.
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		para.gravity = Gravity.TOP;
		addContentView(adView, para);
		ts.setAdView(adView);
	}

	private void initButtons() {
		// Preferences are applied before the first page is set, so pen size, memo scale and
		// background are in place for the first draw.
		readPreferences();
		ts.setPage(1);
		ts.invalidate();
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		this.ts.setDisplaySize(disp.getWidth(), disp.getHeight());

		ImageButton fitButton = (ImageButton) findViewById(R.id.btn_fit);
		fitButton.setOnTouchListener(new View.OnTouchListener() {
			// Acts only on ACTION_DOWN and returns true there to claim the gesture; up and cancel
			// return false. The buttons below follow the same pattern, each with a different ts
			// call.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					ts.fit();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				}
				return ret;
			}
		});

		ImageButton moveRightButton = (ImageButton) findViewById(R.id.btn_move_right);
		moveRightButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					ts.moveRight();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					break;
				}
				return ret;
			}
		});

		ImageButton moveLeftButton = (ImageButton) findViewById(R.id.btn_move_left);
		moveLeftButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					ts.moveLeft();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					break;
				}
				return ret;
			}
		});

		ImageButton moveDownButton = (ImageButton) findViewById(R.id.btn_move_down);
		moveDownButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					ts.moveDown();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					break;
				}
				return ret;
			}
		});

		ImageButton moveUpButton = (ImageButton) findViewById(R.id.btn_move_up);
		moveUpButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					ts.moveUp();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					break;
				}
				return ret;
			}
		});

		ImageButton nextButton = (ImageButton) findViewById(R.id.btn_next);
		nextButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					ts.next();
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				}
				return ret;
			}
		});

		ImageButton prevButton = (ImageButton) findViewById(R.id.btn_prev);
		prevButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					ts.prev();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				}
				return ret;
			}
		});

		ImageButton menuButton = (ImageButton) findViewById(R.id.btn_menu);
		menuButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					((Activity) v.getContext()).openOptionsMenu();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				}
				return ret;
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.memu_touch_screen, menu);
		ts.setMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_save:
			// The worker thread does nothing itself: it posts ts.save() to mHandler, so the file
			// write runs on the main thread.
			new Thread(new Runnable() {
				public void run() {

					mHandler.post(new Runnable() {
						public void run() {
							// file io.
							ts.save();
						}
					});
				}
			}).start();
			break;
		case R.id.item_undo:
			ts.undo();
			break;
		case R.id.item_clear:
			ts.clear();
			break;
		case R.id.item_delete:
			ts.delete();
			break;
		case R.id.item_pref:
			// The preference screen receives the purchased paper sets and the current background,
			// so it can enable only the allowed images and preselect the current one.
			Intent intent_pref = new Intent(MainActivity.this,
					MemoPreferenceActivity.class);

			ArrayList<String> purchasedPaperSet = ts.getPurchasedPaperSet();
			intent_pref.putStringArrayListExtra("purchasedPaperSet",
					purchasedPaperSet);

			intent_pref.putExtra("bgImage", ts.getBgImage());
			this.startActivityForResult(intent_pref, REQUEST_CODE_PREFERENCE);
			break;
		case R.id.item_shop:
			Intent intent_shop = new Intent(MainActivity.this, ShopActivity.class);
			this.startActivityForResult(intent_shop, REQUEST_CODE_SHOP);
			break;
		default:
			break;
		}
		// true is returned for every item, unknown ids included, so the selection is always
		// treated as handled.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "requestcode=" + requestCode + ",resultCode=" + resultCode);

		if (requestCode == REQUEST_CODE_PREFERENCE) {
			// The preference screen writes to the same default SharedPreferences, so reading them
			// again applies any change; the background list from ts is then stored at once rather
			// than at the next pause.
			readPreferences();
			saveArray("bgImageListStr", ts.getBgImageListStr());
		} else if (requestCode == REQUEST_CODE_SHOP) {
			Log.d(TAG, "return from shop");
			// The shop reports isRemoveAds; the banner is shown exactly when that flag is false,
			// and updateSizeChange then lets ts react to the new banner state and paper sets.
			boolean isRemoveAds = data.getExtras().getBoolean("isRemoveAds");
			boolean isBanner = true;
			if (isRemoveAds) {
				isBanner = false;
			}
			ts.setIsBanner(isBanner);

			// update paper set list.
			ArrayList<String> purchasedPaperSet = data
					.getStringArrayListExtra("purchasedPaperSet");

			ts.setPurchasedPaperSet(purchasedPaperSet);

			ArrayList<String> pps = ts.getPurchasedPaperSet();
			Log.d(TAG, "purchased paper set list.");
			for (String ps : pps) {
				Log.d(TAG, ps);
			}

			ts.updateSizeChange();
		}
	}

	private void readPreferences() {
		Log.d(TAG, "read preference");
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Values are kept as strings; a stored pensize or memosize that is not an integer makes
		// Integer.parseInt throw NumberFormatException. Missing keys fall back to an empty
		// background name and the TouchScreen defaults.
		String bgImage = preferences.getString("bgimage", "");
		String pensize = preferences.getString("pensize",
				Integer.toString(TouchScreen.PEN_SIZE_DEFAULT));
		String memosize = preferences.getString("memosize",
				Integer.toString(TouchScreen.MEMO_SIZE_DEFAULT));

		ts.setBgImage(bgImage);
		ts.setPensize(Integer.parseInt(pensize));
		ts.setVirtualScale(Integer.parseInt(memosize));
		ts.invalidate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "save instance");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "restore instance");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "on pause");
		// Ads are paused first; saveData runs on every pause, so everything ts holds is written
		// out each time the activity leaves the foreground.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
		saveData();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "on resume");
		super.onResume();

		// A helper left from an earlier resume is disposed before a new one is created, so only
		// one is active at a time.
		if (shopPurchase != null) {
			shopPurchase.disposeHelper();
		}

		// Raises the wait count before the helper starts; updatePurchase lowers it again once
		// purchase information arrives.
		showWait(true);
		shopPurchase = new ShopPurchase(this);
		shopPurchase.startHelper();

		// try to read load
		loadData();

		if (adView != null) {
			adView.resume();
		}
	}

	public void saveData() {

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		// save page array
		ArrayList<String> pgs = ts.getPageDataStr();
		// Each list goes through saveArray, which commits by itself; each scalar below is also
		// committed in its own edit, so each write finishes before the next begins.
		saveArray("pageDataStr", pgs);

		int page = ts.getPage();
		int maxpage = ts.getMaxPage();
		boolean fit = ts.getFit();
		int scrollX = ts.getScrollX();
		int scrollY = ts.getScrollY();
		boolean isBanner = ts.isBanner();

		// paper set list
		ArrayList<String> purchasedPaperSet = ts.getPurchasedPaperSet();
		saveArray("purchasedPaperSet", purchasedPaperSet);
		// bgImage list
		saveArray("bgImageListStr", ts.getBgImageListStr());

		// save setting value
		sp.edit().putInt("page", page).commit();
		sp.edit().putInt("maxpage", maxpage).commit();
		sp.edit().putBoolean("fit", fit).commit();
		sp.edit().putBoolean("isBanner", isBanner).commit();
		sp.edit().putInt("scrollX", scrollX).commit();
		sp.edit().putInt("scrollY", scrollY).commit();
	}

	public void loadData() {
		Log.d(TAG, "load data");
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		// load page array.
		ArrayList<String> pds = getArray("pageDataStr");
		// Page data must be set before restorePageData rebuilds the pages from it.
		ts.setPageDataStr(pds);
		ts.restorePageData();

		// load purchased paper list
		ArrayList<String> purchasedPaperSet = getArray("purchasedPaperSet");
		ts.setPurchasedPaperSet(purchasedPaperSet);

		// read setting value.
		int page = sp.getInt("page", 1);
		// These defaults apply when nothing has been stored yet: page 1, max page 1, fit off,
		// scroll 0,0 and banner on.
		int maxpage = sp.getInt("maxpage", 1);
		boolean fit = sp.getBoolean("fit", false);
		int scrollX = sp.getInt("scrollX", 0);
		int scrollY = sp.getInt("scrollY", 0);
		boolean isBanner = sp.getBoolean("isBanner", true);
		// load list
		ArrayList<String> bgImageList = getArray("bgImageListStr");
		ts.restoreBgImageList(bgImageList);

		// Page, max page and fit are stored in ts and also pushed to its page display and fit
		// button; the scroll offset is applied after the page is set.
		ts.setPage(page);
		Log.d(TAG, "bgImage=" + bgImage);
		ts.setBgImage(ts.getBgImage());
		ts.setMaxPage(maxpage);
		ts.setFit(fit);
		ts.updateSheetPage(page, maxpage);
		ts.changeFitButton(fit);
		ts.scrollTo(scrollX, scrollY);
		ts.setIsBanner(isBanner);
	}

	/**
	 * to preferences.
	 */
	public boolean saveArray(String key, ArrayList list) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		SharedPreferences.Editor mEdit = sp.edit();
		// Stores the list as key_size plus one string per index; for key pageDataStr with three
		// entries that is pageDataStr_size=3 and pageDataStr_0 to pageDataStr_2. Entries beyond a
		// shorter new size stay in storage but are ignored, because getArray reads only size
		// entries. Every element must be a String, or the cast throws ClassCastException.
		mEdit.putInt(key + "_size", list.size());
		Log.d(TAG, "saveArray:" + key);
		Log.d(TAG, "size=" + list.size());

		for (int i = 0; i < list.size(); i++) {
			mEdit.remove(key + "_" + i);
			mEdit.putString(key + "_" + i, ((String) list.get(i)));
		}

		// Returns whether the commit succeeded.
		return mEdit.commit();
	}

	/**
	 * from preferences
	 */
	public ArrayList<String> getArray(String key) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		ArrayList<String> list = new ArrayList<String>();
		// A key that was never saved has no size entry, so the result is an empty list; a missing
		// index entry yields a null element.
		int size = sp.getInt(key + "_size", 0);
		Log.d(TAG, "getArray:" + key);
		Log.d(TAG, "size=" + size);

		int i;
		for (i = 0; i < size; i++)
			list.add(sp.getString(key + "_" + i, null));

		return list;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}

		// unregister from in app billing service.
		shopPurchase.disposeHelper();
	}

	@Override
	public void updatePurchase() {
		Log.d(TAG, "update purchase");
		// update from purchase information.

		boolean isRemoveAds = getIntent().getBooleanExtra("isRemoveAds", false);
		ArrayList<String> purchasedPaperSet = getIntent()
				.getStringArrayListExtra("purchasedPaperSet");

		// update a banner
		boolean isBanner = true;
		// Purchase state is read from this activity's intent extras; the banner is shown unless
		// isRemoveAds is true.
		if (isRemoveAds) {
			isBanner = false;
		}
		Log.d(TAG, "is banner=" + isBanner + ",ts is banner=" + ts.isBanner());

		// The old banner state is captured before it is overwritten, so updateSizeChange runs only
		// when the state actually flips.
		boolean tsIsBanner = ts.isBanner();
		ts.setIsBanner(isBanner);

		ts.setPurchasedPaperSet(purchasedPaperSet);

		if (isBanner != tsIsBanner) {
			Log.d(TAG, "update size change");
			ts.updateSizeChange();
		}

		// Balances the showWait(true) made in onResume.
		this.showWait(false);
	}

	/**
	 * the wait indicator is displayed when show is true.
	 *
	 * @param show
	 */
	public void showWait(boolean show) {
		// Example: two showWait(true) calls and then one showWait(false) leave the count at 1 and
		// the bar visible; a second showWait(false) brings it to 0 and hides it. A show call
		// always makes the bar visible.
		if (show) {
			waitCount++;
		} else {
			waitCount--;
		}

		if (show) {
			Log.d(TAG, "wait visible");
			waitBar.setVisibility(ProgressBar.VISIBLE);
		} else {
			if (waitCount <= 0) {
				Log.d(TAG, "wait invisible");
				waitBar.setVisibility(ProgressBar.INVISIBLE);
			}
		}
	}

	public double getInch() {
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		// Each side in inches is pixels divided by dots per inch, and the diagonal follows from
		// Pythagoras: 1080 by 1920 pixels at 480 dpi gives 2.25 and 4.0 inches and a diagonal of
		// about 4.59.
		double x = displayMetrics.widthPixels / displayMetrics.xdpi;
		double y = displayMetrics.heightPixels / displayMetrics.ydpi;
		double inch = Math.sqrt(x * x + y * y);
		Log.v("inch", inch + ":" + x + ":" + y);
		return inch;
	}

	public boolean isTablet() {
		// A diagonal of 6.5 inches or more counts as a tablet, so the 4.59-inch example above does
		// not.
		if (this.getInch() >= 6.5) {
			return true;
		}
		return false;
	}

}
