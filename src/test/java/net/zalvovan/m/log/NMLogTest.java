/*
 * Tests NMLog against a local PlatformServer. After Session.clear, getTrackingId must give 32
 * lowercase hex digits and the same id on a second call. sendGameLog must post the map as a JSON
 * body to /log/game, with the nested description map kept as a nested object.
 */
package net.zalvovan.m.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NMLogTest {
	@Test
	public void sendGameLogPostsTheLogAsJsonWithTheTrackingId() throws Exception {
		PlatformServer server = PlatformServer.start();
		// Requests recorded before this test are skipped, so await finds this test's log.
		int seen = server.requests("/log/game").size();
		Session.clear();

		String trackingId = NMLog.getTrackingId();
		assertTrue(trackingId.matches("[0-9a-f]{32}"));
		// The id stays the same until the session is cleared again.
		assertEquals(trackingId, NMLog.getTrackingId());

		Map<String, Object> description = new HashMap<String, Object>();
		description.put("TID", trackingId);
		Map<String, Object> log = new HashMap<String, Object>();
		log.put("I_LogId", 102);
		log.put("I_LogDes", description);
		NMLog.sendGameLog(RuntimeEnvironment.getApplication(), log);

		JSONObject body = new JSONObject(server.await("/log/game", seen).params.get("body"));
		assertEquals(102, body.getInt("I_LogId"));
		assertEquals(trackingId, body.getJSONObject("I_LogDes").getString("TID"));
	}
}
