package com.zenreto.memoco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenreto.memoco.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The settings and the shop, started from MainActivity's menu as the app starts them, with their
 * results handed back to it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAndShopTest {

	private ActivityController<MainActivity> mainController;
	private MainActivity main;
	/**
	 * This is the last intent started from the menu, and it is the request that backToMain
	 * answers.
	 */
	private Intent request;

	@Before
	public void start() {
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
	}

	@After
	public void unpaid() {
		IabHelper.setPaid(false);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> ActivityController<T> startFromMenu(int itemId, Class<T> type) {
		shadowOf(main).clickMenuItem(itemId);
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), request.getComponent().getClassName());
		// The main activity is paused before the child is built, as happens when one activity
		// covers another.
		mainController.pause();
		return Robolectric.buildActivity(type, request).create().start().resume();
	}

	private void backToMain(Activity child) {
		shadowOf(main).receiveResult(request, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		mainController.resume();
		idle();
	}

	private static AlertDialog choose(ListView list, int position) {
		// The position also serves as the row id. After idling, the latest alert dialog is
		// returned, which is the one the click opened, if it opened one.
		list.performItemClick(null, position, position);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static ListAdapter paperList(PreferenceActivity settings) {
		// Row 0 of the settings list opens the paper dialog, so the adapter returned is the
		// ImageListPreference's.
		AlertDialog dialog = choose(settings.getListView(), 0);
		return dialog.getListView().getAdapter();
	}

	private static View row(ShopActivity shop, int position) {
		ListView list = shop.findViewById(R.id.list_paperset);
		// Each call builds a new row from the adapter rather than reusing the one on screen, so
		// the row shows the adapter's current state.
		return list.getAdapter().getView(position, null, list);
	}

	private static String buy(ShopActivity shop, int position) {
		row(shop, position).findViewById(R.id.buttonBuyPaperSet).performClick();
		idle();
		// The outcome of the purchase is read from the latest alert dialog's message.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private View banner() {
		return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(1);
	}

	@Test
	public void settingsChoosePaperPenAndMemoSizeForMain() {
		MemoPreferenceActivity settings = startFromMenu(R.id.item_pref,
				MemoPreferenceActivity.class).visible().get();
		idle();
		assertTrue(settings.findPreference("bgimage").isEnabled());

		ListAdapter papers = paperList(settings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Every entry has an icon, and with nothing bought only the first two entries are enabled.
		for (int i = 0; i < papers.getCount(); i++) {
			TextView entry = (TextView) papers.getView(i, null, dialog.getListView());
			assertNotNull(entry.getCompoundDrawables()[0]);
			assertEquals(i < 2, papers.isEnabled(i));
		}
		// Row 2 is disabled, so the tap is ignored: the dialog stays open and the value is still
		// bg_plain1.
		choose(dialog.getListView(), 2);
		assertTrue(dialog.isShowing());
		ImageListPreference bgimage = (ImageListPreference) settings.findPreference("bgimage");
		assertEquals("bg_plain1", bgimage.getValue());
		// Row 1 is enabled, so its value is stored, the dialog closes and the summary shows its
		// entry.
		choose(dialog.getListView(), 1);
		assertFalse(dialog.isShowing());
		assertEquals("bg_plain2", bgimage.getValue());
		assertEquals("Plain grey", bgimage.getSummary());

		// This picks item 2 in the second preference's dialog and item 0 in the third's.
		// Afterwards the pensize summary reads Bold.
		choose(choose(settings.getListView(), 1).getListView(), 2);
		choose(choose(settings.getListView(), 2).getListView(), 0);
		assertEquals("Bold", settings.findPreference("pensize").getSummary());
		backToMain(settings);

		TouchScreen ts = main.findViewById(R.id.touchScreen1);
		assertEquals("bg_plain2", ts.getBgImage());
		main.findViewById(R.id.btn_move_right).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// With the chosen memo size, the move-right press leaves scrollX at 0.
		assertEquals(0, ts.getScrollX());
		for (int x : new int[] {50, 150, 250}) {
			// A stroke along y 100: a down at x 50, a move to 150 and an up at 250.
			ts.dispatchTouchEvent(MotionEvent.obtain(0, 0,
					x == 50 ? MotionEvent.ACTION_DOWN : x == 150 ? MotionEvent.ACTION_MOVE
							: MotionEvent.ACTION_UP, x, 100, 0));
		}
		Bitmap frame = Bitmap.createBitmap(320, 420, Bitmap.Config.ARGB_8888);
		ts.draw(new Canvas(frame));
		// (10,10) shows bg_plain2's colour. (150,105) lies 5 px off the stroke's line and is still
		// black at the chosen pen size.
		assertEquals(0xffe8e8e8, frame.getPixel(10, 10));
		assertEquals(0xff000000, frame.getPixel(150, 105));
	}

	@Test
	public void shopListsSetsAndAnswersUnpaidWithAnError() {
		ShopActivity shop = startFromMenu(R.id.item_shop, ShopActivity.class).visible().get();
		idle();
		// Once idled, the billing answers have arrived and the shop's wait bar is hidden.
		assertEquals(View.INVISIBLE, shop.findViewById(R.id.progressBarShopWait).getVisibility());
		ListView list = shop.findViewById(R.id.list_paperset);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Lined paper", ((TextView) row(shop, 1).findViewById(
				R.id.textViewPaperSetSummary)).getText().toString());
		assertEquals("Grid paper", ((TextView) row(shop, 2).findViewById(
				R.id.textViewPaperSetSummary)).getText().toString());
		assertEquals("Error: Error purchasing: IabResult: Billing unavailable (response: 3)",
				buy(shop, 1));
		assertEquals("Error: Error purchasing: IabResult: Billing unavailable (response: 3)",
				buy(shop, 0));
	}

	@Test
	public void paidPurchasesRemoveTheBannerAndEnableTheBoughtPaper() {
		ShopActivity shop = startFromMenu(R.id.item_shop, ShopActivity.class).visible().get();
		idle();
		// From here on purchases succeed. Both purchases are answered on the next idle.
		IabHelper.setPaid(true);
		row(shop, 0).findViewById(R.id.buttonBuyPaperSet).performClick();
		row(shop, 1).findViewById(R.id.buttonBuyPaperSet).performClick();
		idle();
		// The buttons of the bought sets are disabled, and set 2 is still for sale.
		assertFalse(row(shop, 0).findViewById(R.id.buttonBuyPaperSet).isEnabled());
		assertFalse(row(shop, 1).findViewById(R.id.buttonBuyPaperSet).isEnabled());
		assertTrue(row(shop, 2).findViewById(R.id.buttonBuyPaperSet).isEnabled());
		backToMain(shop);
		// The purchase in row 0 removes the banner, which gives the pad the whole 470 px.
		assertEquals(View.GONE, banner().getVisibility());
		assertEquals(470, main.findViewById(R.id.touchScreen1).getHeight());
		mainController.pause().resume();
		idle();
		assertEquals(View.GONE, banner().getVisibility());
		assertEquals(Arrays.asList("lined"),
				((TouchScreen) main.findViewById(R.id.touchScreen1)).getPurchasedPaperSet());

		MemoPreferenceActivity settings = startFromMenu(R.id.item_pref,
				MemoPreferenceActivity.class).visible().get();
		idle();
		ListAdapter papers = paperList(settings);
		// With lined paper bought, the first four paper entries are enabled and the last two are
		// not.
		assertEquals(Arrays.asList(true, true, true, true, false, false), Arrays.asList(
				papers.isEnabled(0), papers.isEnabled(1), papers.isEnabled(2),
				papers.isEnabled(3), papers.isEnabled(4), papers.isEnabled(5)));

		// a row shown before billing answered still offers what is owned by then
		ShopActivity again = Robolectric.buildActivity(ShopActivity.class, new Intent(main,
				ShopActivity.class)).create().start().resume().get();
		// The row is built before billing has answered, and the click after idling must still see
		// that row 0 is owned.
		View removeAds = row(again, 0).findViewById(R.id.buttonBuyPaperSet);
		idle();
		removeAds.performClick();
		idle();
		assertEquals("Error: No need! You are purchased.", shadowOf(
				ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
