/*
 * A single JUnit test stands in for an app launch. setup() takes MainActivity from create to
 * visible, idleMainLooper runs the tasks still queued, and only then is the decor view's size used
 * to size the bitmap it is drawn into.
 */
package com.zenreto.memoco;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app on its host, Robolectric: launches MainActivity as Android would, lets the main
 * looper run until the billing answer and the layout have settled, and writes the window to
 * target/memoco-start.png. Not part of the test run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without this, the posted billing answers would not have run, and the wait bar could
		// still appear in the picture.
		ShadowLooper.idleMainLooper();
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. A size of 0 would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/memoco-start.png")) {
			// PNG is lossless, so compress ignores the quality of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
