/*
 * Tests the Banner facade under Robolectric against a local PlatformServer. create fetches a
 * game's banner list and picked image and then answers a listener, showBanner adds a banner view
 * and logs an impression, a tap logs a click and opens the link, and closeBanner removes the view.
 * Each test hosts a fresh activity whose content is an empty RelativeLayout, so the banner becomes
 * its first child. Settings go through static setters, so the test that changes them restores the
 * defaults at its end. The main looper is advanced by hand with idle so that slide animations and
 * posted work run at controlled times.
 */
package net.zalvovan.m.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalvovan.m.banner.layout.BannerLayoutBottom;
import net.zalvovan.m.banner.layout.BannerLayoutTop;
import net.zalvovan.m.common.Result;
import net.zalvovan.m.gmc2.SettingConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	private static PlatformServer server;
	private Activity activity;
	private RelativeLayout layout;

	@BeforeClass
	public static void startServer() throws Exception {
		server = PlatformServer.start();
	}

	@Before
	public void host() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new RelativeLayout(activity);
		activity.setContentView(layout);
	}

	@Test
	public void createFetchesTheGamesBannerListAndLoadsThePickedImage() throws Exception {
		int seen = server.requests("/banner/list").size();
		assertTrue(create("theplayer", "zalvovanS").isSuccess());

		// The entry after the seen ones is this test's list request, which carries the game, the
		// OS type, the market and the version.
		Map<String, String> list = server.requests("/banner/list").get(seen).params;
		assertEquals("theplayer", list.get("gameCode"));
		assertEquals("android", list.get("osType"));
		assertEquals("google", list.get("market"));
		assertEquals("1.0.0", list.get("version"));
		// Only the picked banner's image is fetched, and the ended one is never requested.
		assertFalse(server.requests("/banner/image/theplayer_event.png").isEmpty());
		assertTrue(server.requests("/banner/image/theplayer_ended.png").isEmpty());
	}

	@Test
	public void createReportsEachFailureOnce() throws Exception {
		final List<Result> sync = new ArrayList<Result>();
		// A null game code fails at once: create returns false and the listener has already heard
		// 86017.
		assertFalse(Banner.create(activity, Banner.BannerLocation.TOP_PORTRAIT, layout, null, "zalvovanS", null,
				config("zalvovanS"), result -> sync.add(result), Banner.MarketValuesType.MVT_GOOGLE));
		assertEquals(86017, sync.get(0).getResponse());

		// Each unusable service or game code gives exactly one failure code through the listener,
		// which create checks.
		assertEquals(65537, create("theplayer", "coupon").getResponse());
		assertEquals(20001, create("theplayer", "nosuchservice").getResponse());
		assertEquals(65537, create("nosuchgame", "zalvovanS").getResponse());
		// as on a device, a picture that cannot be decoded gives no bitmap
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		assertEquals(69633, create("brokenplayer", "zalvovanS").getResponse());
	}

	@Test
	public void showBannerAddsTheBannerWithItsImageAndLogsAnImpression() throws Exception {
		create("theplayer", "zalvovanS");
		int seen = server.requests("/log/tracking").size();
		Banner.showBanner();
		// Drains the main looper without moving time, so the posted add runs before the view is
		// read.
		idle(Duration.ZERO);

		BannerLayoutTop banner = (BannerLayoutTop) layout.getChildAt(0);
		Bitmap image = ((BitmapDrawable) bannerButton(banner).getBackground()).getBitmap();
		assertEquals(320, image.getWidth());
		// behaviorType 0 marks an impression here, and the next test sees 1 for a click.
		Map<String, String> impression = server.await("/log/tracking", seen).params;
		assertEquals("0", impression.get("behaviorType"));
		assertEquals("cms", impression.get("logType"));
		assertEquals("theplayer", impression.get("appId"));
		assertEquals("zalvovanS", impression.get("channel"));
		assertEquals(server.base + "/banner/image/theplayer_event.png", impression.get("trackingDesc"));
		// No client id has been set, so none is sent.
		assertNull(impression.get("clientId"));

		// it slides in, and its tab slides it out again
		idle(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, panel(banner).getVisibility());
		toggle(banner).performClick();
		idle(Duration.ofMillis(500));
		assertEquals(View.GONE, panel(banner).getVisibility());
	}

	@Test
	public void aTapOnTheBannerLogsAClickAndOpensTheLink() throws Exception {
		create("theplayer", "zalvovanS");
		int seen = server.requests("/log/tracking").size();
		Banner.showBanner();
		idle(Duration.ZERO);
		server.await("/log/tracking", seen);

		bannerButton(layout.getChildAt(0)).performClick();
		Map<String, String> click = server.await("/log/tracking", seen + 1).params;
		assertEquals("1", click.get("behaviorType"));
		assertEquals(server.base + "/banner/image/theplayer_event.png", click.get("trackingDesc"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.ralnomex.example/theplayer/event", intent.getDataString());
	}

	@Test
	public void closeBannerAndTheSettersChangeWhatIsShown() throws Exception {
		create("theplayer", "zalvovanS");
		Banner.setBannerDefaultImage(Banner.BannerDefaultImage.WHITE);
		Banner.setBannerUpButtonResource(android.R.drawable.arrow_up_float);
		Banner.setClientId("client-7");
		int seen = server.requests("/log/tracking").size();
		Banner.showBanner();
		idle(Duration.ofMillis(500));

		View banner = layout.getChildAt(0);
		// The WHITE default image fills the panel, starting with 0xFFF0F0F0.
		assertEquals(0xFFF0F0F0, ((BitmapDrawable) panel(banner).getBackground()).getBitmap().getPixel(0, 0));
		Bitmap up = ((BitmapDrawable) toggle(banner).getBackground()).getBitmap();
		// Once a custom up resource is set, the tab's bitmap must not be 70 by 25.
		assertFalse(up.getWidth() == 70 && up.getHeight() == 25);
		assertEquals("client-7", server.await("/log/tracking", seen).params.get("clientId"));
		Banner.closeBanner();
		idle(Duration.ZERO);
		assertEquals(0, layout.getChildCount());

		// The location setter makes the next show use the bottom layout.
		Banner.setBannerLocation(Banner.BannerLocation.BOTTOM_PORTRAIT);
		Banner.showBanner();
		idle(Duration.ZERO);
		assertTrue(layout.getChildAt(0) instanceof BannerLayoutBottom);
		Banner.closeBanner();
		idle(Duration.ZERO);
		assertEquals(0, layout.getChildCount());

		// Puts the static settings back so that later tests see the defaults.
		Banner.setBannerDefaultImage(Banner.BannerDefaultImage.BLACK);
		Banner.setBannerUpButtonResource(0);
	}

	static SettingConfig config(String service) {
		return new SettingConfig(service, "ko_kr", "1.0.0", "real");
	}

	/** Creates the banner and returns the one answer its listener hears. */
	private Result create(String gameCode, String service) throws Exception {
		final List<Result> results = new ArrayList<Result>();
		final CountDownLatch done = new CountDownLatch(1);
		assertTrue(Banner.create(activity, Banner.BannerLocation.TOP_PORTRAIT, layout, gameCode, "zalvovanS", null,
				config(service), result -> {
					synchronized (results) {
						results.add(result);
					}
					done.countDown();
				}, Banner.MarketValuesType.MVT_GOOGLE));
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Sleeps briefly after the first answer so that a second, unwanted callback would fail the
		// size check.
		Thread.sleep(300);
		synchronized (results) {
			assertEquals(1, results.size());
			return results.get(0);
		}
	}

	static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** The strip under the banner view holds the panel (with the banner image) and the tab. */
	static RelativeLayout panel(View banner) {
		ViewGroup strip = (ViewGroup) ((ViewGroup) banner).getChildAt(0);
		// The panel and the tab can be in either order in the strip, so the child that is a
		// RelativeLayout is taken.
		return (RelativeLayout) (strip.getChildAt(0) instanceof RelativeLayout ? strip.getChildAt(0) : strip.getChildAt(1));
	}

	static Button toggle(View banner) {
		ViewGroup strip = (ViewGroup) ((ViewGroup) banner).getChildAt(0);
		return (Button) (strip.getChildAt(0) instanceof Button ? strip.getChildAt(0) : strip.getChildAt(1));
	}

	static Button bannerButton(View banner) {
		return (Button) panel(banner).getChildAt(0);
	}
}
