package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obmefen.lib.THCommon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.ralnomex.theplayer.ThePlayerAndroid;

import platform.PlatformServer;

/**
 * The program's start, playing the host's part: mvn -q test -Dtest=Start -Dcalls="kakaoLogin() ..."
 * [-DsignedIn=true].
 * It starts the platform server stand-in, creates, starts and resumes ThePlayerAndroid under
 * Robolectric with the native game library's stand-in (GameLibrary), then plays the game's part:
 * it calls the static methods named in the calls property, in order, each as name(arg, ...) of
 * ThePlayerAndroid or THCommon.name(arg, ...), prints what each returns, and lets the UI thread and
 * the background work run after each. GameLibrary prints every callback the game receives. With
 * signedIn the device keeps the Kakao session of an earlier run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Throwable {
		PlatformServer.start();
		device();
		if (Boolean.getBoolean("signedIn")) {
			session();
		}
		Robolectric.buildActivity(ThePlayerAndroid.class).setup();
		settle();
		Matcher call = Pattern.compile("([\\w.]+)(?:\\(([^)]*)\\))?").matcher(System.getProperty("calls", ""));
		while (call.find()) {
			String name = call.group(1);
			Class<?> owner = name.startsWith("THCommon.") ? THCommon.class : ThePlayerAndroid.class;
			name = name.substring(name.indexOf('.') + 1);
			String[] args = call.group(2) == null || call.group(2).trim().isEmpty() ? new String[0] : call.group(2).split(",", -1);
			Method method = find(owner, name, args.length);
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				args[i] = args[i].trim();
				values[i] = value(method.getParameterTypes()[i], args[i]);
			}
			System.out.println("game -> " + owner.getSimpleName() + "." + name + "(" + String.join(", ", args) + ")");
			try {
				Object result = method.invoke(null, values);
				if (method.getReturnType() != void.class) {
					System.out.println("game -> " + name + " returned " + result);
				}
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			settle();
		}
	}

	/** The host's device: it has OpenGL ES 2.0, which the game needs, and WebView's cookie syncing. */
	public static void device() {
		ConfigurationInfo configuration = new ConfigurationInfo();
		configuration.reqGlEsVersion = 0x20000;
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(configuration);
		// On Android, building any WebView allows CookieSyncManager.getInstance(); Robolectric's WebView does not.
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
	}

	/** The Kakao session a person signed in to on an earlier run: its tokens, saved where the game keeps them. */
	public static void session() {
		RuntimeEnvironment.getApplication().getSharedPreferences("test.kakao.auth.pref.key", Context.MODE_PRIVATE).edit()
				.putString("access_token", "access-saved").putString("refresh_token", "refresh-saved").commit();
	}

	private static Method find(Class<?> owner, String name, int arity) {
		for (Method method : owner.getMethods()) {
			if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == arity) {
				return method;
			}
		}
		throw new IllegalArgumentException("no static " + owner.getSimpleName() + "." + name + " with " + arity + " arguments");
	}

	private static Object value(Class<?> type, String text) {
		if (type == int.class) {
			return Integer.parseInt(text);
		} else if (type == float.class) {
			return Float.parseFloat(text);
		} else if (type == boolean.class) {
			return Boolean.parseBoolean(text);
		}
		return text;
	}

	/** Lets the UI thread and the clock run until half a second passes with nothing to do. */
	private static void settle() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int quiet = 0, round = 0; quiet < 5 && round < 100; round++) {
			boolean idle = main.isIdle();
			int seen = GameLibrary.count();
			main.idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
			quiet = idle && seen == GameLibrary.count() ? quiet + 1 : 0;
		}
	}
}
