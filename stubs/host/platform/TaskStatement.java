package platform;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the achievement task statement server: POST achievementCode and userId records that
 * the user reached an achievement of stubs/data/achievements.json. An unknown code, or one this
 * user has already reported, is refused with its own resultCode.
 */
final class TaskStatement implements PlatformServer.Handler {
	static final int UNKNOWN_ACHIEVEMENT = 11;
	static final int ALREADY_REPORTED = 12;

	private final PlatformServer server;
	private final Set<String> reported = new HashSet<>();

	private TaskStatement(PlatformServer server) {
		this.server = server;
	}

	static void register(PlatformServer server) {
		server.handle("/achievement/taskStatement", new TaskStatement(server));
	}

	@Override
	public PlatformServer.Response handle(PlatformServer.Request request) throws Exception {
		String code = request.params.get("achievementCode");
		String user = request.params.get("userId");
		JSONObject answer = new JSONObject();
		if (!contains(new JSONArray(server.data("achievements.json")), code) || user == null || user.isEmpty()) {
			answer.put("resultCode", UNKNOWN_ACHIEVEMENT).put("resultMessage", "unknown achievement: " + code);
		} else if (!record(user, code)) {
			answer.put("resultCode", ALREADY_REPORTED).put("resultMessage", "already reported: " + code);
		} else {
			answer.put("resultCode", 0).put("resultMessage", "success");
		}
		return PlatformServer.Response.json(answer);
	}

	private synchronized boolean record(String user, String code) {
		return reported.add(user + "\n" + code);
	}

	private static boolean contains(JSONArray codes, String code) {
		for (int i = 0; i < codes.length(); i++) {
			if (codes.optString(i).equals(code)) {
				return true;
			}
		}
		return false;
	}
}
