/*
 * Robolectric tests of CopyOfTouchScreen, built inside a set-up MainActivity and laid out at
 * 500x500 px. One test saves page 1 while storage is removed and then again once it is mounted,
 * and checks that undo after paging back leaves page 1's line. The other checks that two fingers
 * scroll without drawing, and that a view bigger than the paper cannot scroll. Every touch goes
 * through touch(), which places finger i 50 px right of the first finger.
 */
package com.zenreto.memoco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The bitmap pad, laid out in MainActivity's window with mounted storage: its pages are PNG files,
 * its paper is 0xffdcc8ac and its pen black.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CopyOfTouchScreenTest {

	/**
	 * These are the colours expected in the pad's bitmap for untouched paper and for a drawn line.
	 */
	private static final int PAPER = 0xffdcc8ac;
	private static final int INK = 0xff000000;

	private CopyOfTouchScreen pad;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is marked mounted before the pad is built, and layout gives the pad its size
		// before any touch reaches it.
		pad = new CopyOfTouchScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
		pad.layout(0, 0, 500, 500);
	}

	private void touch(int action, int fingers, float x, float y) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + 50 * i;
			coords[i].y = y;
		}
		// The pointer count matches the two arrays, with ids 0 to n-1. For a pointer-up, the
		// caller must pack the pointer index into the action.
		MotionEvent event = MotionEvent.obtain(0, 0, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		pad.dispatchTouchEvent(event);
		event.recycle();
	}

	private void line(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, 1, x, y);
		// Only a down and a move 50 px to the right are sent, with no up. So line(10,10) covers x
		// 10 to 60 at y 10, and (35,10) lies on it.
		touch(MotionEvent.ACTION_MOVE, 1, x + 50, y);
	}

	@Test
	public void undoAfterChangingPageKeepsThatPageAndAFailedSaveIsTriedAgain() {
		line(10, 10);
		// The first next() runs with storage removed and the second with it mounted. Page 1's file
		// exists afterwards only if the failed save is tried again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pad.next();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pad.next();
		assertEquals(2, pad.getPage());
		assertTrue(new File(pad.getFileName(1)).exists());

		line(10, 100);
		pad.prev();
		// Paging back shows page 1's line, which passes through (35,10). Page 2's line was drawn
		// last, but undo here must leave page 1's line in place.
		assertEquals(INK, pad.getBitmap().getPixel(35, 10));
		pad.undo();
		assertEquals(INK, pad.getBitmap().getPixel(35, 10));
	}

	@Test
	public void twoFingersScrollWithinThePaperAndDrawNothing() {
		touch(MotionEvent.ACTION_DOWN, 1, 100, 100);
		// One finger at x 100 becomes two fingers at 50 and 100, and this gives the scroll of 50
		// asserted next.
		touch(MotionEvent.ACTION_MOVE, 2, 50, 100);
		assertEquals(50, pad.getScrollX());
		// After finger index 1 is lifted, the following one-finger move must draw nothing, so the
		// bitmap keeps its paper colour at (225,200).
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 50, 100);
		touch(MotionEvent.ACTION_MOVE, 1, 300, 300);
		assertEquals(PAPER, pad.getBitmap().getPixel(225, 200));

		// a view larger than the 1000 px paper cannot scroll at all
		pad.layout(0, 0, 1200, 1200);
		// Scroll is reset to 0, so any scroll caused by the two-finger move would show up as a
		// non-zero value.
		pad.scrollTo(0, 0);
		touch(MotionEvent.ACTION_DOWN, 1, 300, 300);
		touch(MotionEvent.ACTION_MOVE, 2, 200, 200);
		assertEquals(0, pad.getScrollX());
		assertEquals(0, pad.getScrollY());
	}
}
