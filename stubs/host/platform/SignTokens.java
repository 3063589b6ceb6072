package platform;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the sign-in service's token server. Its sign pages are shown in a WebView, which does
 * not fetch under Robolectric: signIn() does the server part of a page's sign-in and hands back the
 * cookies that page sets. GET .../sign/refreshToken?publicToken=&secureToken= swaps a pair it issued
 * for a new one; a pair it does not know gets 401.
 */
public final class SignTokens implements PlatformServer.Handler {
	static final int UNKNOWN_TOKEN = 401;

	/** Public token to secure token, for every pair still valid. */
	private static final Map<String, String> pairs = new HashMap<>();

	static void register(PlatformServer server) {
		server.handle("/sign/refreshToken", new SignTokens());
	}

	/** Issues a new sign-in for the user: the six cookies the sign page sets, by name. */
	public static Map<String, String> signIn(String userNumber) {
		Map<String, String> cookies = new LinkedHashMap<>();
		cookies.put("UserNumber", userNumber);
		String[] pair = issue();
		cookies.put("PublicToken", pair[0]);
		cookies.put("SecureToken", pair[1]);
		cookies.put("PersistentToken", "persistent-" + UUID.randomUUID());
		cookies.put("UserToken", "user-" + userNumber + "-" + UUID.randomUUID());
		cookies.put("ExtraInformation", "extra-" + userNumber);
		return cookies;
	}

	/** The secure token that goes with a valid public token, or null. */
	public static synchronized String secureToken(String publicToken) {
		return pairs.get(publicToken);
	}

	private static synchronized String[] issue() {
		String[] pair = { "public-" + UUID.randomUUID(), "secure-" + UUID.randomUUID() };
		pairs.put(pair[0], pair[1]);
		return pair;
	}

	@Override
	public PlatformServer.Response handle(PlatformServer.Request request) throws Exception {
		String publicToken = request.params.get("publicToken");
		String secureToken = request.params.get("secureToken");
		JSONObject answer = new JSONObject();
		synchronized (SignTokens.class) {
			if (publicToken == null || secureToken == null || !secureToken.equals(pairs.remove(publicToken))) {
				answer.put("resultCode", "INVALID_TOKEN");
				return new PlatformServer.Response(UNKNOWN_TOKEN, "application/json; charset=utf-8",
						new JSONObject().put("refreshToken", answer).toString().getBytes("UTF-8"));
			}
		}
		String[] pair = issue();
		answer.put("resultCode", "SUCCESS").put("publicToken", pair[0]).put("secureToken", pair[1]);
		return PlatformServer.Response.json(new JSONObject().put("refreshToken", answer));
	}
}
