package platform;

import org.json.JSONObject;

/**
 * Stand-in for the GMC2 constants server: answers the constants of the asked service from
 * stubs/data/gmc2.json; an unknown service is an error.
 */
final class Constants implements PlatformServer.Handler {
	static final int UNKNOWN_SERVICE = 20001;

	private final PlatformServer server;

	private Constants(PlatformServer server) {
		this.server = server;
	}

	static void register(PlatformServer server, String path) {
		server.handle(path, new Constants(server));
	}

	@Override
	public PlatformServer.Response handle(PlatformServer.Request request) throws Exception {
		JSONObject services = new JSONObject(server.data("gmc2.json"));
		String service = request.params.get("service");
		JSONObject answer = new JSONObject();
		if (service == null || !services.has(service)) {
			answer.put("resultCode", UNKNOWN_SERVICE).put("resultMessage", "unknown service: " + service);
		} else {
			answer.put("resultCode", 0).put("resultMessage", "success").put("constants", services.getJSONObject(service));
		}
		return PlatformServer.Response.json(answer);
	}
}
