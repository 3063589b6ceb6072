/*
 * Drives BannerImpl.loadBanner directly, building each instance with a fresh activity and fixed
 * settings. load waits on a latch for the listener's Result, then sleeps briefly so that a
 * duplicate callback would fail the count of one. One test points the list address at a loopback
 * port with nothing listening, and the other reuses a single instance and changes its gameCode
 * between two loads.
 */
package net.zalvovan.m.banner.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalvovan.m.banner.Banner;
import net.zalvovan.m.common.Result;
import net.zalvovan.m.gmc2.SettingConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class BannerImplTest {
	@Test
	public void anUnreachableBannerServerIsReportedOnceAsAnException() throws Exception {
		assertEquals(69634, load(banner("http://127.0.0.1:1/banner/list")).getResponse());
	}

	@Test
	public void aSecondLoadPicksOnlyFromItsOwnList() throws Exception {
		BannerImpl banner = banner(PlatformServer.start().base + "/banner/list");
		assertEquals(0, load(banner).getResponse());
		// the game's list is empty now: nothing of the first load is picked again
		banner.gameCode = "nosuchgame";
		assertEquals(65537, load(banner).getResponse());
	}

	private static BannerImpl banner(String url) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		return new BannerImpl(activity, new SettingConfig("zalvovanS", "ko_kr", "1.0.0", "real"),
				Banner.BannerLocation.TOP_PORTRAIT, new RelativeLayout(activity), url, "theplayer",
				0, 0, 0, Banner.BannerDefaultImage.BLACK, "google");
	}

	/** Loads the banner and returns the one answer its listener hears. */
	private static Result load(BannerImpl banner) throws Exception {
		final List<Result> results = new ArrayList<Result>();
		final CountDownLatch done = new CountDownLatch(1);
		banner.loadBanner(result -> {
			synchronized (results) {
				results.add(result);
			}
			done.countDown();
		});

		assertTrue(done.await(10, TimeUnit.SECONDS));
		Thread.sleep(300);
		synchronized (results) {
			assertEquals(1, results.size());
			return results.get(0);
		}
	}
}
