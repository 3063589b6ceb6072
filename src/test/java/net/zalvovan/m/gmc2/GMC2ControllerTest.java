/*
 * Tests GMC2Controller.getGMC2 against a local PlatformServer. The call must return true at once,
 * and its callback's Result and map are captured through a latch. A known service answers its
 * constants, which DataManager then returns, and the request carries the version from
 * SettingConfig. An unknown service answers 20001 with a null map, and the stored constants are
 * then empty.
 */
package net.zalvovan.m.gmc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalvovan.m.common.Result;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class GMC2ControllerTest {
	private static PlatformServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = PlatformServer.start();
	}

	@Test
	public void getGMC2AnswersTheServicesConstantsAndKeepsThem() throws Exception {
		Object[] answer = getGMC2("coupon");
		assertTrue(((Result) answer[0]).isSuccess());
		assertEquals(server.base + "/coupon/main", ((Map<?, ?>) answer[1]).get("coupon_url"));
		assertEquals(server.base + "/coupon/main", DataManager.loadGMC2(RuntimeEnvironment.getApplication()).get("coupon_url"));
		// The last /gmc2 request is this call's; its version comes from the third SettingConfig
		// argument.
		assertEquals("1.2.1", server.requests("/gmc2").get(server.requests("/gmc2").size() - 1).params.get("version"));
	}

	@Test
	public void anUnknownServiceIsAnError() throws Exception {
		Object[] answer = getGMC2("nosuchservice");
		assertEquals(20001, ((Result) answer[0]).getResponse());
		assertNull(answer[1]);
		assertTrue(DataManager.loadGMC2(RuntimeEnvironment.getApplication()).isEmpty());
	}

	private static Object[] getGMC2(String service) throws Exception {
		// Index 0 holds the Result and index 1 the map; the final array lets the lambda write
		// them.
		final Object[] answer = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		assertTrue(GMC2Controller.getGMC2(RuntimeEnvironment.getApplication(), new SettingConfig(service, "ko_kr", "1.2.1", "real"), (result, map) -> {
			answer[0] = result;
			answer[1] = map;
			done.countDown();
		}));
		// Waits at most 10 seconds for the callback; a timeout fails the test.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return answer;
	}
}
