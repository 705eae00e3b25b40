/*
 * Robolectric tests of MainActivity and its TouchScreen covering drawing, scrolling by two fingers
 * and by buttons, fit mode, paging, undo, clear, delete, saving, and restoring after the activity
 * is destroyed. Helpers send MotionEvents straight to the pad or to a button, click menu items
 * through the activity's shadow, and read the page counter and the pad's stroke records. reopen()
 * destroys the activity and builds a fresh one on the same stored preferences, so state that
 * survives it must have been saved and read back.
 */
package com.zenreto.memoco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The drawing pad's jobs on the default screen: 320x470 px at density 1, the banner taking 50,
 * memo size 3 (a 960x1410 page).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * open() replaces all three fields, so after reopen() a test must use the new ts and activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private TouchScreen ts;

	@Before
	public void start() {
		open();
	}

	private void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		ts = activity.findViewById(R.id.touchScreen1);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Robolectric draws no frame by itself; fit mode learns its scale when it is drawn. */
	private void showFrame() {
		// 320x420 is the pad's size on this screen: 470 px less the 50 px banner.
		ts.draw(new Canvas(Bitmap.createBitmap(320, 420, Bitmap.Config.ARGB_8888)));
	}

	private static void touch(View view, int action, float x, float y) {
		// A single-pointer event at (x,y), with its times and meta state set to 0.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private void press(int buttonId) {
		// Only a down is sent, and the tests rely on the buttons acting on it alone. (1,1) lies
		// inside any button.
		touch(activity.findViewById(buttonId), MotionEvent.ACTION_DOWN, 1, 1);
	}

	private void stroke(float x, float y) {
		touch(ts, MotionEvent.ACTION_DOWN, x, y);
		// Each stroke gives three records, moving 10 px on each axis per step: stroke(10,20)
		// records (10,20), (20,30) and (30,40).
		touch(ts, MotionEvent.ACTION_MOVE, x + 10, y + 10);
		touch(ts, MotionEvent.ACTION_UP, x + 20, y + 20);
	}

	private void twoFingers(int action, float x) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// The fingers sit at x and x+50 on y 100, so calls with a new x move both fingers
			// together.
			coords[i].x = x + 50 * i;
			coords[i].y = 100;
		}
		MotionEvent event = MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		ts.dispatchTouchEvent(event);
		event.recycle();
	}

	private void menu(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
	}

	private String counter() {
		return ((TextView) activity.findViewById(R.id.tv_page)).getText().toString();
	}

	private int strokes(int page) {
		// Callers count pages from 1 while getPageData keys them from 0. A page with no key counts
		// as 0 strokes.
		return ts.getPageData().containsKey(page - 1) ? ts.getPageData().get(page - 1).size() : 0;
	}

	private View banner() {
		// The banner is the content frame's second child, after the main layout.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
	}

	private void reopen() {
		// The activity is taken all the way to destroy, so whatever the new activity shows must
		// come from what was stored.
		controller.pause().stop().destroy();
		open();
	}

	@Test
	public void opensWithCounterBannerAndWaitBarShownUntilBillingAnswers() {
		assertEquals("1/1", counter());
		assertEquals(View.VISIBLE, banner().getVisibility());
		assertEquals(50, banner().getHeight());
		// The pad is 420 px high: the 470 px screen less the 50 px banner.
		assertEquals(420, ts.getHeight());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBarWait).getVisibility());

		MainActivity second = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		assertEquals(View.VISIBLE, second.findViewById(R.id.progressBarWait).getVisibility());
		idle();
		assertEquals(View.INVISIBLE, second.findViewById(R.id.progressBarWait).getVisibility());
	}

	@Test
	public void oneFingerDrawsAStrokeOnTheCurrentPage() {
		stroke(10, 20);
		assertEquals(1, strokes(1));
		// Each record reads page,action,x,y, with the page counted from 1.
		assertEquals(Arrays.asList("1,down,10.0,20.0", "1,move,20.0,30.0", "1,up,30.0,40.0"),
				ts.getPageDataStr());
	}

	@Test
	public void twoFingerDragScrollsClampedAtTheEdges() {
		twoFingers(MotionEvent.ACTION_DOWN, 300);
		// Both fingers move 100 px left, which scrolls the view 100 px right.
		twoFingers(MotionEvent.ACTION_MOVE, 200);
		assertEquals(100, ts.getScrollX());
		// A further 1100 px drag would overshoot, so scrollX stops at the page width less the view
		// width: 960 - 320 = 640.
		twoFingers(MotionEvent.ACTION_MOVE, -900);
		assertEquals(960 - 320, ts.getScrollX());
		// A 1400 px drag back would go below 0, so scrollX stops at 0. The gesture leaves no
		// stroke records.
		twoFingers(MotionEvent.ACTION_MOVE, 500);
		assertEquals(0, ts.getScrollX());
		assertTrue(ts.getPageDataStr().isEmpty());
	}

	@Test
	public void moveButtonsScrollHalfAScreenClamped() {
		// Each press moves half a screen: 160 across and 235 down.
		press(R.id.btn_move_right);
		press(R.id.btn_move_down);
		assertEquals(160, ts.getScrollX());
		assertEquals(235, ts.getScrollY());
		for (int i = 0; i < 5; i++) {
			press(R.id.btn_move_right);
			press(R.id.btn_move_down);
		}
		assertEquals(960 - 320, ts.getScrollX());
		// After six presses each way the scroll is clamped at its maxima: 960 - 320 = 640 across
		// and 1410 - 470 = 940 down.
		assertEquals(1410 - 470, ts.getScrollY());
		press(R.id.btn_move_left);
		press(R.id.btn_move_up);
		// One step back from the maxima gives 640 - 160 = 480 and 940 - 235 = 705.
		assertEquals(480, ts.getScrollX());
		assertEquals(705, ts.getScrollY());
		for (int i = 0; i < 5; i++) {
			press(R.id.btn_move_left);
			press(R.id.btn_move_up);
		}
		assertEquals(0, ts.getScrollX());
		assertEquals(0, ts.getScrollY());
	}

	@Test
	public void fitShowsThePageAndATouchReturnsToThatSpot() {
		press(R.id.btn_fit);
		showFrame();
		ImageButton fit = activity.findViewById(R.id.btn_fit);
		assertTrue(ts.getFit());
		assertEquals(R.drawable.btn_fiton, shadowOf(fit.getDrawable()).getCreatedFromResId());
		// In fit mode the move buttons are disabled, and a press leaves the scroll at 0.
		assertFalse(activity.findViewById(R.id.btn_move_right).isEnabled());
		press(R.id.btn_move_right);
		assertEquals(0, ts.getScrollX());

		// the page is shown at a third: (100,100) is (300,300) on the page, centred on screen
		touch(ts, MotionEvent.ACTION_DOWN, 100, 100);
		// Only the up leaves fit mode. Centring page point (300,300) gives a scroll of 300 - 160 =
		// 140 across and 300 - 235 = 65 down, and no stroke is recorded.
		touch(ts, MotionEvent.ACTION_UP, 100, 100);
		assertFalse(ts.getFit());
		assertEquals(R.drawable.btn_fit, shadowOf(fit.getDrawable()).getCreatedFromResId());
		assertTrue(activity.findViewById(R.id.btn_move_right).isEnabled());
		assertEquals(300 - 160, ts.getScrollX());
		assertEquals(300 - 235, ts.getScrollY());
		assertTrue(ts.getPageDataStr().isEmpty());
	}

	@Test
	public void fitTouchPointIsClampedToThePage() {
		press(R.id.btn_fit);
		showFrame();
		// Centring the point under the bottom-right corner would pass the page's edges, so the
		// scroll stops at its maxima of 640 and 940.
		touch(ts, MotionEvent.ACTION_UP, 319, 419);
		assertEquals(960 - 320, ts.getScrollX());
		assertEquals(1410 - 470, ts.getScrollY());
		press(R.id.btn_fit);
		showFrame();
		// Near the top-left corner, centring would go below 0, so both scrolls are clamped to 0.
		touch(ts, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(0, ts.getScrollX());
		assertEquals(0, ts.getScrollY());
	}

	@Test
	public void nextAndPrevChangeThePageAndPrevStopsAtOne() {
		press(R.id.btn_next);
		// Going next from the last page adds a page, so the counter, which reads current/total,
		// shows 2/2.
		assertEquals("2/2", counter());
		press(R.id.btn_prev);
		assertEquals("1/2", counter());
		// Prev on page 1 changes nothing.
		press(R.id.btn_prev);
		assertEquals("1/2", counter());
		assertEquals(1, ts.getPage());
	}

	@Test
	public void undoRemovesOnlyThePagesLastStroke() {
		stroke(10, 10);
		press(R.id.btn_next);
		stroke(50, 50);
		press(R.id.btn_prev);
		stroke(90, 90);
		// Undo acts on the current page, page 1, and removes only its latest stroke, the one at
		// (90,90). Page 2's stroke stays.
		menu(R.id.item_undo);
		assertEquals(1, strokes(1));
		assertEquals(1, strokes(2));
		assertEquals("1,down,10.0,10.0", ts.getPageDataStr().get(0));
		// Two strokes of three records each remain.
		assertEquals(6, ts.getPageDataStr().size());
		menu(R.id.item_undo);
		// The second undo empties page 1. The third finds nothing on page 1 and leaves page 2's
		// three records untouched.
		menu(R.id.item_undo);
		assertEquals(0, strokes(1));
		assertEquals(3, ts.getPageDataStr().size());
	}

	@Test
	public void undoAfterATwoFingerScrollRemovesTheStrokeForGood() {
		stroke(10, 10);
		// the scroll's first finger leaves a down record with no up
		touch(ts, MotionEvent.ACTION_DOWN, 300, 100);
		// Undo must remove the drawn stroke even though a down record without an up follows it,
		// and the removal must still hold after a reopen.
		twoFingers(MotionEvent.ACTION_MOVE, 200);
		menu(R.id.item_undo);
		reopen();
		assertEquals(0, strokes(1));
	}

	@Test
	public void clearEmptiesThePageEvenWhenAnEarlierPageIsEmpty() {
		press(R.id.btn_next);
		stroke(10, 10);
		// Page 1 has no entry in the page data, yet clear must still empty page 2.
		menu(R.id.item_clear);
		assertEquals(0, strokes(2));
		assertTrue(ts.getPageDataStr().isEmpty());
	}

	@Test
	public void deleteDropsThePageAndMovesLaterPagesDown() {
		stroke(10, 10);
		press(R.id.btn_next);
		stroke(20, 20);
		// Page 2 gets grid paper and page 3 lined paper, while page 1 keeps the default.
		ts.setBgImage("bg_grid1");
		press(R.id.btn_next);
		stroke(30, 30);
		ts.setBgImage("bg_lined1");
		press(R.id.btn_prev);
		// Deleting page 2 moves page 3 down. Its records become page 2's, starting at index 3
		// after page 1's three, and its paper comes with it.
		menu(R.id.item_delete);
		assertEquals("2/2", counter());
		assertEquals(1, strokes(1));
		assertEquals("2,down,30.0,30.0", ts.getPageDataStr().get(3));
		assertEquals("bg_lined1", ts.getBgImage());

		// deleting the last page steps back to the one before
		menu(R.id.item_delete);
		assertEquals("1/1", counter());
		// Only page 1's three records remain.
		assertEquals(3, ts.getPageDataStr().size());
	}

	@Test
	public void deleteOnTheOnlyPageOnlyClearsIt() {
		stroke(10, 10);
		// With a single page, delete keeps the counter at 1/1 and removes the page's strokes.
		menu(R.id.item_delete);
		assertEquals("1/1", counter());
		assertEquals(0, strokes(1));
		assertTrue(ts.getPageDataStr().isEmpty());
	}

	@Test
	public void saveWritesTheJpegWhenStorageIsMounted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		stroke(10, 10);
		menu(R.id.item_save);
		File dir = new File(ts.getDirectory());
		// The loop sleeps and idles until a toast appears, waiting at most about 2 seconds.
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		String[] files = dir.list();
		assertEquals(1, files.length);
		// The file name is the page number followed by a four-digit field and five two-digit
		// fields.
		assertTrue(files[0].matches("1-\\d{4}(-\\d\\d){5}\\.jpg"));
		assertEquals("Saved to " + new File(dir, files[0]).getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveShowsTheErrorWhenStorageIsRemoved() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		menu(R.id.item_save);
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("It does not recognize an SD card.", ShadowToast.getTextOfLatestToast());
		// With the card removed, the save directory is never created.
		assertFalse(new File(ts.getDirectory()).exists());
	}

	@Test
	public void pauseAndResumeRestoreTheMemo() {
		stroke(10, 10);
		press(R.id.btn_next);
		press(R.id.btn_next);
		ts.setBgImage("bg_grid1");
		press(R.id.btn_prev);
		stroke(20, 20);
		press(R.id.btn_move_right);
		reopen();
		// After the reopen, page 2 of 3 is current, both strokes are kept, and the scroll of 160
		// is back. Page 2 shows the default paper, while page 3 keeps its grid.
		assertEquals("2/3", counter());
		assertEquals(1, strokes(1));
		assertEquals(1, strokes(2));
		assertEquals(160, ts.getScrollX());
		assertEquals("bg_plain1", ts.getBgImage());
		press(R.id.btn_next);
		assertEquals("bg_grid1", ts.getBgImage());

		press(R.id.btn_fit);
		reopen();
		// Fit mode and its button image are restored too.
		assertTrue(ts.getFit());
		ImageButton fit = activity.findViewById(R.id.btn_fit);
		assertEquals(R.drawable.btn_fiton, shadowOf(fit.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void menuButtonOpensTheOptionsMenu() {
		press(R.id.btn_menu);
		idle();
		String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
		// The options menu opens as a second window, and one of its views shows the text "Shop".
		assertEquals(2, windows.length);
		ArrayList<View> found = new ArrayList<View>();
		WindowManagerGlobal.getInstance().getRootView(windows[1])
				.findViewsWithText(found, "Shop", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
	}

	@Test
	public void strokeRecordsWithoutUpAreNotDrawnAndBadRecordsThrow() {
		controller.pause();
		// Records are written while the activity is paused, so resume reads them. A down that is
		// followed by another down with no up in between is not drawn, so only the second down,
		// closed by its up, becomes a stroke.
		activity.saveArray("pageDataStr", new ArrayList<String>(Arrays.asList(
				"1,down,1.0,1.0", "1,move,2.0,2.0", "1,down,5.0,5.0", "1,up,6.0,6.0")));
		controller.resume();
		assertEquals(1, strokes(1));

		controller.pause();
		// A record with fewer than four fields makes resume throw ArrayIndexOutOfBoundsException.
		activity.saveArray("pageDataStr", new ArrayList<String>(Arrays.asList("1,down,1.0")));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> controller.resume());
	}

	@Test
	public void paperFallsBackToThePreviousPageThenToTheDefault() {
		controller.pause();
		// Only page 1 has a paper entry. Page 2 takes page 1's grid, while page 3, whose previous
		// page has no entry either, gets the default bg_plain1.
		activity.saveArray("bgImageListStr", new ArrayList<String>(Arrays.asList("1,bg_grid1")));
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putInt("page", 3).putInt("maxpage", 3).commit();
		controller.resume();
		assertEquals("bg_plain1", ts.getBgImage());
		press(R.id.btn_prev);
		assertEquals("bg_grid1", ts.getBgImage());
	}

	@Test
	public void waitBarHidesOnlyWhenEveryShowIsEnded() {
		View waitBar = activity.findViewById(R.id.progressBarWait);
		activity.showWait(true);
		// Shows are counted, so two shows need two ends before the bar hides.
		activity.showWait(true);
		activity.showWait(false);
		assertEquals(View.VISIBLE, waitBar.getVisibility());
		activity.showWait(false);
		assertEquals(View.INVISIBLE, waitBar.getVisibility());
	}

	@Test
	public void arraysRoundTripThroughPreferences() {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
		assertTrue(activity.saveArray("list", list));
		assertEquals(list, activity.getArray("list"));
		// A key that was never saved reads back as an empty list.
		assertTrue(activity.getArray("missing").isEmpty());
	}

	@Test
	@Config(qualifiers = "w600dp-h880dp-mdpi")
	public void aTabletReservesNoBannerHeight() {
		// At 600x880 dp and mdpi the pad keeps all 880 px, even though the banner is still
		// visible.
		assertTrue(activity.isTablet());
		assertEquals(880, ts.getHeight());
		assertEquals(View.VISIBLE, banner().getVisibility());
	}
}
