/*
 * Starts the chosen screen the same way ScreenTest does, with AudioCacheService bound first. It
 * waits until the list shows at least one row, prints every item, then draws the decor view into
 * an ARGB bitmap and saves it as a PNG. NATIVE graphics mode makes the draw produce actual pixels.
 */
package com.mideno.girlsgenerationsong;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command: starts the screen that -Dscreen names (Audio421130, the default, Audio421152
 * or Audio421194) under Robolectric, the app's host, with the services it starts and binds. Prints
 * the titles it lists and writes a PNG of its window to target/SCREEN.png.
 * <pre>mvn -q test -Dtest=Start -Dscreen=Audio421152</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio421130");
		Host host = new Host();
		host.bind(AudioCacheService.class);
		Activity activity = Robolectric.buildActivity(
				Class.forName("com.mideno.girlsgenerationsong." + screen).asSubclass(Activity.class)).setup().get();
		ListView list = activity.findViewById(R.id.playlist);
		// Waiting for child rows rather than an adapter means the list has been laid out, so the
		// window has a size; createBitmap rejects a width or height of zero.
		host.runUntil(() -> list.getChildCount() > 0);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println(list.getItemAtPosition(i));
		}
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and its "target" directory must already
		// exist.
		try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
