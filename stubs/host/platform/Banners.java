package platform;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the banner ad server. GET /banner/list?gameCode=&osType=&market=&version= answers
 * the banners of that game offered in that market (probability, horizontalPartBannerUrl, linkUrl)
 * from stubs/data/banners.json; an unknown game or market gets an empty list. GET
 * /banner/image/<name>.png answers a plain placeholder picture whose colour follows the name.
 */
final class Banners implements PlatformServer.Handler {
	private final PlatformServer server;

	private Banners(PlatformServer server) {
		this.server = server;
	}

	static void register(PlatformServer server) {
		server.handle("/banner/list", new Banners(server));
		server.handle("/banner/image/", new PlatformServer.Handler() {
			@Override
			public PlatformServer.Response handle(PlatformServer.Request request) throws Exception {
				return PlatformServer.Response.picture(320, 50, request.path.substring("/banner/image/".length()).hashCode(), "png");
			}
		});
	}

	@Override
	public PlatformServer.Response handle(PlatformServer.Request request) throws Exception {
		JSONArray answer = new JSONArray();
		JSONArray banners = new JSONObject(server.data("banners.json")).optJSONArray(String.valueOf(request.params.get("gameCode")));
		for (int i = 0; banners != null && "android".equals(request.params.get("osType")) && i < banners.length(); i++) {
			JSONObject banner = banners.getJSONObject(i);
			JSONArray markets = (JSONArray) banner.remove("markets");
			if (markets.toString().contains("\"" + request.params.get("market") + "\"")) {
				answer.put(banner);
			}
		}
		return PlatformServer.Response.json(answer);
	}

}
