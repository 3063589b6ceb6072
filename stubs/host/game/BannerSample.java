package game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.ralnomex.theplayer.R;

import net.zalvovan.m.banner.sample.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

/**
 * The banner sample screen's start, playing the host's part: mvn -q test -Dtest=BannerSample
 * -Dmarket=tstore. It starts the platform server stand-in and opens the sample screen under
 * Robolectric as Android would, picks the named market in its spinner and presses its button, then
 * prints what the screen shows: the banner's picture address and, on a tap, its link.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerSample {
	@Test
	public void start() throws Exception {
		PlatformServer server = PlatformServer.start();
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		Spinner spinner = (Spinner) screen.findViewById(R.id.activity_main_spinner);
		String market = System.getProperty("market", "google");
		int position = 0;
		while (!spinner.getItemAtPosition(position).toString().equalsIgnoreCase(market)) {
			if (++position == spinner.getCount()) {
				throw new IllegalArgumentException("no market " + market + " in the spinner");
			}
		}
		spinner.setSelection(position);
		System.out.println("screen -> market " + spinner.getSelectedItem() + ", button pressed");
		int logs = server.requests("/log/tracking").size();
		screen.findViewById(R.id.activity_main_button).performClick();

		// the banner comes from background threads, through the main looper
		RelativeLayout layout = (RelativeLayout) screen.findViewById(R.id.activity_main_layout);
		int views = layout.getChildCount();
		for (int i = 0; i < 100 && layout.getChildCount() == views; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (layout.getChildCount() == views) {
			System.out.println("screen <- no banner: the sample shows nothing when the banner cannot be made");
			return;
		}
		// as it shows, the banner sends its picture's address in an impression log
		System.out.println("screen <- banner " + server.await("/log/tracking", logs).params.get("trackingDesc"));
		ViewGroup panel = (ViewGroup) ((ViewGroup) ((ViewGroup) layout.getChildAt(views)).getChildAt(0)).getChildAt(0);
		panel.getChildAt(0).performClick();
		System.out.println("screen <- a tap on it opens " + shadowOf(screen).getNextStartedActivity().getData());
	}
}
