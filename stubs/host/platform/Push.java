package platform;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the NSP2 push server (POST token, forwardurl, forwarddata): keeps registrations by
 * device key and answers {"forwardResult":{"msginfo":{...}}} built from the query, with errorCode 0,
 * or UNKNOWN_DEVICE for a device it does not know. Also the NCM token server (POST ck, dk, gameCode,
 * answered with an NCMToken derived from them) and the image server of the push banner picture,
 * reached through the JVM's http.proxyHost/http.proxyPort, which serves a placeholder picture.
 */
final class Push implements PlatformServer.Handler {
	static final int UNKNOWN_DEVICE = 30001;
	private static final String[] DEVICE_FIELDS = {"deviceFirmwareVersion", "deviceKey", "deviceModelName", "deviceOSVersion", "macAddress", "simOperatorName"};
	private static final String[] PUSH_FIELDS = {"CN", "pushRegistrationID", "serviceCode", "userKey", "version"};

	/** device key to {"mobileDeviceInfo":..., "pushInfo":..., "read":...} */
	private final Map<String, JSONObject> devices = new HashMap<>();
	private int requestKey;

	static void register(PlatformServer server) {
		server.handle("/push/nsp2", new Push());
		server.handle("/push/ncm", new PlatformServer.Handler() {
			@Override
			public PlatformServer.Response handle(PlatformServer.Request request) throws Exception {
				String token = UUID.nameUUIDFromBytes((request.params.get("ck") + "|" + request.params.get("dk") + "|"
						+ request.params.get("gameCode")).getBytes("UTF-8")).toString();
				return new PlatformServer.Response(200, "text/xml; charset=utf-8",
						("<?xml version=\"1.0\" encoding=\"utf-8\"?><Result><NCMToken>" + token + "</NCMToken></Result>").getBytes("UTF-8"));
			}
		});
		server.handle("/Live/Banner/", new PlatformServer.Handler() {
			@Override
			public PlatformServer.Response handle(PlatformServer.Request request) throws Exception {
				return PlatformServer.Response.picture(320, 160, 0x2060C0, "png");
			}
		});
	}

	@Override
	public synchronized PlatformServer.Response handle(PlatformServer.Request request) throws Exception {
		JSONObject forward = new JSONObject(request.params.get("forwarddata"));
		String msgid = forward.getString("msgid");
		JSONObject query = forward.getJSONObject("query");
		JSONObject msginfo = new JSONObject().put("requestKey", ++requestKey);

		if (msgid.equals("NSP2::MS::RegisterPushInfo_Req")) {
			JSONObject device = stored(query.getJSONObject("mobileDeviceInfo"), DEVICE_FIELDS);
			JSONObject push = stored(query.getJSONObject("pushInfo"), PUSH_FIELDS);
			devices.put(device.getString("deviceKey"), new JSONObject().put("mobileDeviceInfo", device).put("pushInfo", push).put("read", false));
			msginfo.put("errorCode", 0).put("mobileDeviceInfo", device).put("pushInfo", push);
		} else if (msgid.equals("NSP2::MS::UpdatePushInfo_Req")) {
			JSONObject push = stored(query.getJSONObject("pushInfo"), PUSH_FIELDS);
			JSONObject known = devices.get(query.getString("deviceKey"));
			if (known != null) {
				known.put("pushInfo", push);
			}
			msginfo.put("errorCode", known == null ? UNKNOWN_DEVICE : 0).put("deviceKey", query.getString("deviceKey")).put("pushInfo", push);
		} else if (msgid.equals("NSP2::MS::UpdateMobileDeviceInfo_Req")) {
			JSONObject device = stored(query.getJSONObject("mobileDeviceInfo"), DEVICE_FIELDS);
			JSONObject known = devices.get(device.getString("deviceKey"));
			if (known != null) {
				known.put("mobileDeviceInfo", device);
			}
			msginfo.put("errorCode", known == null ? UNKNOWN_DEVICE : 0).put("mobileDeviceInfo", device);
		} else if (msgid.equals("NSP2::MS::AllReadPushData_Req")) {
			JSONObject known = devices.get(query.getString("deviceKey"));
			if (known != null) {
				known.put("read", true);
			}
			msginfo.put("errorCode", known == null ? UNKNOWN_DEVICE : 0).put("serviceCode", query.getString("serviceCode"))
					.put("deviceKey", query.getString("deviceKey")).put("CN", query.getString("CN")).put("userKey", query.getString("userKey"));
		} else {
			return PlatformServer.Response.json(new JSONObject().put("errorResult", "unknown msgid: " + msgid));
		}
		return PlatformServer.Response.json(new JSONObject().put("forwardResult", new JSONObject().put("msginfo", msginfo)));
	}

	/** What the server keeps of a sent record: every field, empty where the app sent none. */
	private static JSONObject stored(JSONObject sent, String[] fields) throws Exception {
		JSONObject record = new JSONObject(sent.toString());
		for (String field : fields) {
			if (!record.has(field)) {
				record.put(field, "");
			}
		}
		return record;
	}
}
