package net.zalvovan.m.billing.raven.refer;

/**
 * Stand-in for the billing library's result: a response code (0 is success, the others as in the
 * Google Play store) and its message.
 */
public class IAPResult {
	public static final int OK = 0;
	public static final int USER_CANCELED = 1;
	public static final int DEVELOPER_ERROR = 5;
	public static final int ITEM_NOT_OWNED = 8;

	private final int response;
	private final String message;

	IAPResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}
}
