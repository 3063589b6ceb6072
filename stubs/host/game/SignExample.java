package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnomex.theplayer.R;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalvovan.m.common.Result;
import net.zalvovan.m.gmc2.SettingConfig;
import net.zalvovan.m.sign.Sign;
import net.zalvovan.m.sign.SignActivity;
import net.zalvovan.m.sign.impl.SignImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;
import platform.SignTokens;

/**
 * A short example of the sign-in SDK in another app's activity, playing the host's part:
 * mvn -q test -Dtest=SignExample. Host is what a caller writes; the rest opens the sign screens
 * the way Android opens what Host starts, and does the sign page's own part, which a WebView
 * does not fetch under Robolectric, with the platform server stand-in's SignTokens.
 */
@RunWith(RobolectricTestRunner.class)
public class SignExample {
	/** A plain host activity that signs in with the SDK. */
	public static class Host extends Activity {
		final Sign sign = new SignImpl();

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			sign.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Test
	public void start() throws Exception {
		PlatformServer.start();
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		CountDownLatch initialized = new CountDownLatch(1);
		host.sign.initialize(host, new SettingConfig("sign", "ko_kr", "1.0.0", "real"), "theplayer", result -> {
			print("initialize", result);
			initialized.countDown();
		});
		initialized.await(10, TimeUnit.SECONDS);

		host.sign.signIn(host, result -> print("signIn", result));
		Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
		SignActivity screen = Robolectric.buildActivity(SignActivity.class, started).setup().get();
		signInPage(screen, "1001");
		shadowOf(host).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

		System.out.println("isSigned -> " + host.sign.isSigned(host));
		System.out.println("getCn -> " + host.sign.getCn());
		System.out.println("getCookies -> " + host.sign.getCookies());
		host.sign.showPolicy(host);
		screen = Robolectric.buildActivity(SignActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		System.out.println("showPolicy -> shows " + shadowOf((WebView) screen.findViewById(R.id.nm_sign_activity_web_view)).getLastLoadedUrl());
		host.sign.signOut(host, result -> print("signOut", result));
		System.out.println("isSigned -> " + host.sign.isSigned(host));
	}

	/** The sign page's own part at its end: it sets the cookies of a new sign-in, then goes to the exit address. */
	public static Map<String, String> signInPage(SignActivity screen, String userNumber) {
		Intent intent = screen.getIntent();
		Map<String, String> cookies = SignTokens.signIn(userNumber);
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			CookieManager.getInstance().setCookie(intent.getStringExtra("start_url"), cookie.getKey() + "=" + cookie.getValue() + "; path=/");
		}
		WebView webView = (WebView) screen.findViewById(R.id.nm_sign_activity_web_view);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, intent.getStringExtra("exit_url") + "?result=0");
		return cookies;
	}

	private static void print(String call, Result result) {
		System.out.println(call + " -> " + result.getResponse() + " " + result.getMessage());
	}
}
