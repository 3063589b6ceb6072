package platform;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the popup (MarblePop) servers, from stubs/data/marblepop.json:
 * GET /marblepop/info?gameCode= answers that game's popups and exit view (an error object for an
 * unknown game); POST /marblepop/mobileNotice/{gameCode}/getNoticeCount counts that game's notices
 * for the posted marketType; GET /marblepop/page/{name} answers a popup page; GET
 * /marblepop/image/{name}.png|.jpg draws a plain placeholder picture whose colour comes from the
 * name; POST /marblepop/checkInfo takes the user (d or cn) of a game.
 */
final class Popups {
	static final int UNKNOWN_GAME = 100;

	private Popups() {
	}

	static void register(final PlatformServer server) {
		server.handle("/marblepop/info", new PlatformServer.Handler() {
			@Override
			public PlatformServer.Response handle(PlatformServer.Request request) throws Exception {
				JSONObject game = game(server, request.params.get("gameCode"));
				if (game == null) {
					return PlatformServer.Response.json(new JSONObject().put("errorCode", UNKNOWN_GAME)
							.put("errorMessage", "unknown game: " + request.params.get("gameCode")));
				}
				return PlatformServer.Response.json(new JSONObject()
						.put("webView", new JSONObject().put("webViews", game.getJSONArray("webViews")))
						.put("exitView", game.getJSONObject("exitView")));
			}
		});
		server.handle("/marblepop/mobileNotice/", new PlatformServer.Handler() {
			@Override
			public PlatformServer.Response handle(PlatformServer.Request request) throws Exception {
				String[] path = request.path.split("/");
				if (!request.path.endsWith("/getNoticeCount")) {
					return new PlatformServer.Response(404, "text/plain", ("no such address: " + request.path).getBytes(StandardCharsets.UTF_8));
				}
				JSONObject game = game(server, path[path.length - 2]);
				if (game == null) {
					return PlatformServer.Response.json(new JSONObject().put("rtnCode", UNKNOWN_GAME).put("totalCount", 0));
				}
				int count = 0;
				JSONArray notices = game.getJSONArray("notices");
				for (int i = 0; i < notices.length(); i++) {
					JSONArray markets = notices.getJSONObject(i).getJSONArray("markets");
					for (int j = 0; j < markets.length(); j++) {
						if (markets.getString(j).equals(request.params.get("marketType"))) {
							count++;
						}
					}
				}
				return PlatformServer.Response.json(new JSONObject().put("rtnCode", 0).put("totalCount", count));
			}
		});
		server.handle("/marblepop/page/", new PlatformServer.Handler() {
			@Override
			public PlatformServer.Response handle(PlatformServer.Request request) throws Exception {
				JSONObject pages = new JSONObject(server.data("marblepop.json")).getJSONObject("pages");
				String name = request.path.substring("/marblepop/page/".length());
				if (!pages.has(name)) {
					return new PlatformServer.Response(404, "text/plain", ("no such page: " + name).getBytes(StandardCharsets.UTF_8));
				}
				return new PlatformServer.Response(200, "text/html; charset=utf-8", pages.getString(name).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.handle("/marblepop/image/", new PlatformServer.Handler() {
			@Override
			public PlatformServer.Response handle(PlatformServer.Request request) throws Exception {
				String name = request.path.substring("/marblepop/image/".length());
				String format = name.endsWith(".png") ? "png" : name.endsWith(".jpg") ? "jpg" : null;
				if (format == null) {
					return new PlatformServer.Response(404, "text/plain", ("no such image: " + name).getBytes(StandardCharsets.UTF_8));
				}
				return PlatformServer.Response.picture(240, 160, name.hashCode(), format);
			}
		});
		server.handle("/marblepop/checkInfo", new PlatformServer.Handler() {
			@Override
			public PlatformServer.Response handle(PlatformServer.Request request) throws Exception {
				boolean known = game(server, request.params.get("gameCode")) != null
						&& (request.params.containsKey("d") || request.params.containsKey("cn"));
				return PlatformServer.Response.json(new JSONObject().put("resultCode", known ? 0 : UNKNOWN_GAME));
			}
		});
	}

	/** The game's entry of marblepop.json, or null. */
	private static JSONObject game(PlatformServer server, String gameCode) throws Exception {
		JSONObject games = new JSONObject(server.data("marblepop.json")).getJSONObject("games");
		return gameCode != null && games.has(gameCode) ? games.getJSONObject(gameCode) : null;
	}
}
