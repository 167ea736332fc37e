/*
 * Launches each of the two screens as the launcher does, each in its own Host so that static state
 * starts empty. It waits until every adapter item has a row view, then prints the screen's title
 * with each row's title and description. It also draws the window's decor view into a bitmap and
 * writes it as target/<simple name>.png. NATIVE graphics mode makes that drawing produce real
 * pixels.
 */
package com.teldedor.laguputihabuabu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Starts the app in its host, Robolectric: launches each screen as the launcher does, prints the
 * tracks that it lists and saves a screenshot of it as target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		for (Class<? extends AudioplayerActivity> type : Arrays.asList(Audioplayer_1595873376_2bb878ad63.class,
				Audioplayer_1595874037_1613bcde29.class)) {
			try (Host host = new Host(AudioCacheService.class)) {
				ActivityController<? extends AudioplayerActivity> controller = Robolectric.buildActivity(type,
						new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
				RecyclerView list = controller.get().findViewById(R.id.track_list);
				// The child count matches the item count only once every row is laid out; printing
				// any earlier would list only part of the tracks.
				host.await(() -> list.getChildCount() > 0 && list.getChildCount() == list.getAdapter().getItemCount());
				System.out.println(controller.get().getTitle() + ":");
				for (int n = 0; n < list.getChildCount(); n++) {
					View row = list.getChildAt(n);
					System.out.println("  " + ((TextView) row.findViewById(R.id.track_title)).getText()
							+ " - " + ((TextView) row.findViewById(R.id.track_description)).getText());
				}
				View decor = controller.get().getWindow().getDecorView();
				// The bitmap takes the decor view's laid-out size, so the image covers the whole
				// window.
				Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				decor.draw(new Canvas(screenshot));
				// The path is relative to the working directory, and opening the stream fails if
				// the target folder does not exist.
				try (FileOutputStream out = new FileOutputStream("target/" + type.getSimpleName() + ".png")) {
					screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				controller.destroy();
			}
		}
	}
}
