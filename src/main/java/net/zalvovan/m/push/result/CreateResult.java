/*
 * Carries the outcome of a create operation as an integer response code plus a message, read back
 * through the Result interface.
 */
package net.zalvovan.m.push.result;

import net.zalvovan.m.common.Result;

public class CreateResult implements Result {
	public final static int RESPONSE_OK = 0;
	public final static int FAIL_TO_CREATE = 1;

	private int response;
	private String message;

	public CreateResult(int response, String message) {
		this.response = response;
		this.message = message;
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
		// Only code 0 counts as success; FAIL_TO_CREATE or any other value gives false.
		return (response == RESPONSE_OK);
	}
}
