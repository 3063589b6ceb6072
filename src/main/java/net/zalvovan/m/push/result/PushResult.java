/*
 * Holds the outcome of a push operation as a response code and message behind the Result
 * interface; the constants name the four codes defined here.
 */
package net.zalvovan.m.push.result;

import net.zalvovan.m.common.Result;

public class PushResult implements Result {
	public final static int RESPONSE_OK = 0;
	public final static int ERROR_ON_FRONT_END_SERVER = 1;
	public final static int ERRPR_ON_SIGN_SERVER = 2;
	public final static int UNKNOWN_ERROR_OCCURED = 3;

	private int response;
	private String message;

	public PushResult(int response_, String message_)
	{
		response = response_;
		message = message_;
	}

	@Override
	public int getResponse() {
		return response;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public boolean isSuccess() {
		// Success is exactly code 0; codes 1 to 3 and any unlisted value all report failure.
		return (response == RESPONSE_OK);
	}
}
