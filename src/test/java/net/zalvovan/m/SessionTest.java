/*
 * Checks session start-up against a local PlatformServer that is started once for the whole class.
 * Session.initialize reads the app's configuration, fetches each service's constants and answers
 * its callback with an error code and a status. Session.clear runs before each test so that state
 * from an earlier test does not carry over. The helper requestConstants drives Configuration and
 * ConstantsManager directly with a hand-built JSON settings object, so failure codes can be
 * checked without going through Session. Latches with a ten-second limit turn each asynchronous
 * callback into a blocking wait.
 */
package net.zalvovan.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.zalvovan.m.common.Result;
import net.zalvovan.m.crypto.SimpleCrypto;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	/**
	 * Shared by every test in the class; the constants the session receives are expected to point
	 * at paths under its base address.
	 */
	private static PlatformServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = PlatformServer.start();
	}

	@Before
	public void clear() {
		Session.clear();
	}

	@Test
	public void initializeReadsTheConfigurationAndFetchesEveryServicesConstants() throws Exception {
		// Slot 0 holds the error code and slot 1 the status, so the lambda can hand both back to
		// the test thread once the latch opens.
		final int[] answer = new int[2];
		final CountDownLatch done = new CountDownLatch(1);
		Session.initialize(RuntimeEnvironment.getApplication(), (errorCode, status) -> {
			answer[0] = errorCode;
			answer[1] = status;
			done.countDown();
		});
		// Fails the test instead of hanging if the callback has not come within ten seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));

		assertEquals(0, answer[0]);
		assertEquals(Session.CONSTANTS, answer[1]);
		assertEquals("theplayer", Session.getGameCode());
		assertEquals("kakao", Session.getSignType());
		// The two-argument lookup finds a key inside one service and the one-argument lookup finds
		// a key outside any service; both must resolve to paths on the local server.
		assertEquals(server.base + "/achievement/taskStatement", Session.getConstants("achievement", "task_statement_url"));
		assertEquals(server.base + "/log/game", Session.getConstants("game_log_url"));

		// Decrypts independently with the key and IV from the served gmc2.json fixture, as
		// AES/CBC/PKCS5Padding over their UTF-8 bytes, to prove that SimpleCrypto used the cipher
		// options the session received; the ciphertext is decoded with Base64 NO_WRAP.
		JSONObject security = new JSONObject(server.data("gmc2.json")).getJSONObject("security");
		String encrypted = SimpleCrypto.encrypt("kakao-access-token", Session.getCipherOption());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(security.getString("key").getBytes("UTF-8"), "AES"),
				new IvParameterSpec(security.getString("iv").getBytes("UTF-8")));
		assertEquals("kakao-access-token", new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8"));
	}

	@Test
	public void constantsFailuresReachTheCallback() throws Exception {
		// The services map names a service the server does not know, so the constants request must
		// come back unsuccessful with 20001.
		JSONObject settings = new JSONObject("{gameCode:theplayer, locale:ko_kr, market:google, signType:kakao, zone:real,"
				+ " gmc2Url:'" + server.base + "/gmc2', services:{netmarbles:'1.0.0', nosuchservice:'1.0.0'}}");
		Result unknown = requestConstants(settings);
		assertFalse(unknown.isSuccess());
		assertEquals(20001, unknown.getResponse());

		// Nothing listens at this loopback port, so the request fails in transport and the
		// callback gets -1.
		settings.put("gmc2Url", "http://127.0.0.1:9/gmc2");
		assertEquals(-1, requestConstants(settings).getResponse());
	}

	@Test
	public void configurationWithoutItsServerAddressIsRefused() throws Exception {
		// The same kind of settings but without gmc2Url, for which initialize must return a
		// non-zero code.
		JSONObject settings = new JSONObject("{gameCode:theplayer, locale:ko_kr, market:google, signType:kakao, zone:real, services:{}}");
		assertNotEquals(0, new Configuration().initialize(RuntimeEnvironment.getApplication(), settings));
	}

	/**
	 * Asserts that the configuration initializes with 0 before it asks ConstantsManager for
	 * constants, then blocks until the single Result arrives; the AtomicReference carries it from
	 * the callback thread to the caller.
	 */
	private static Result requestConstants(JSONObject settings) throws Exception {
		Configuration configuration = new Configuration();
		assertEquals(0, configuration.initialize(RuntimeEnvironment.getApplication(), settings));
		final AtomicReference<Result> answer = new AtomicReference<>();
		final CountDownLatch done = new CountDownLatch(1);
		new ConstantsManager().requestConstants(RuntimeEnvironment.getApplication(), configuration, result -> {
			answer.set(result);
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return answer.get();
	}
}
