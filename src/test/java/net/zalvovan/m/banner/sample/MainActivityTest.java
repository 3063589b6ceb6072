/*
 * Starts the sample MainActivity against a local PlatformServer, chooses the second of its five
 * spinner markets and presses its button. It then checks the banner list request, the banner view
 * added to the layout, the impression log and the panel's white default image.
 */
package net.zalvovan.m.banner.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.ralnomex.theplayer.R;

import java.util.Map;

import net.zalvovan.m.banner.layout.BannerLayoutTop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void theButtonShowsTheBannerOfTheChosenMarketInWhite() throws Exception {
		PlatformServer server = PlatformServer.start();
		int lists = server.requests("/banner/list").size();
		int logs = server.requests("/log/tracking").size();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Spinner spinner = (Spinner) activity.findViewById(R.id.activity_main_spinner);
		assertEquals(5, spinner.getCount());
		assertEquals("uplus", spinner.getItemAtPosition(4));
		spinner.setSelection(1);

		activity.findViewById(R.id.activity_main_button).performClick();
		Map<String, String> list = server.await("/banner/list", lists).params;
		assertEquals("chachacha", list.get("gameCode"));
		assertEquals("tStore", list.get("market"));

		// the listener shows the banner from a worker thread, through the main looper
		RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.activity_main_layout);
		// The layout starts with two children, so this polls up to 200 times, 50 ms apart,
		// draining the main looper each time, until the banner arrives as a third child.
		for (int i = 0; i < 200 && layout.getChildCount() == 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View banner = layout.getChildAt(2);
		assertTrue(banner instanceof BannerLayoutTop);
		assertEquals(server.base + "/banner/image/chachacha_store.png", server.await("/log/tracking", logs).params.get("trackingDesc"));
		// The panel is the first child of the banner's strip, and its white image starts with
		// 0xFFF0F0F0.
		ViewGroup panel = (ViewGroup) ((ViewGroup) ((ViewGroup) banner).getChildAt(0)).getChildAt(0);
		assertEquals(0xFFF0F0F0, ((BitmapDrawable) panel.getBackground()).getBitmap().getPixel(0, 0));
	}
}
