package platform;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game information server: GET .../extend?gameCode= answers that game's packages
 * and store addresses from stubs/data/games.json; an unknown game gets an empty list.
 */
final class GameInfo implements PlatformServer.Handler {
	private final PlatformServer server;

	private GameInfo(PlatformServer server) {
		this.server = server;
	}

	static void register(PlatformServer server) {
		server.handle("/gameinfo/extend", new GameInfo(server));
	}

	@Override
	public PlatformServer.Response handle(PlatformServer.Request request) throws Exception {
		JSONObject games = new JSONObject(server.data("games.json"));
		JSONArray answer = new JSONArray();
		String gameCode = request.params.get("gameCode");
		if (gameCode != null && games.has(gameCode)) {
			answer.put(games.getJSONObject(gameCode));
		}
		return PlatformServer.Response.json(new JSONObject().put("games", answer));
	}
}
