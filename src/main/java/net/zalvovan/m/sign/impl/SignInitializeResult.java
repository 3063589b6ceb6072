/*
 * Holds the code and message that `SignImpl.initialize` passes to its `InitializeListener`;
 * `isSuccess` is true only when the code equals `RESPONSE_OK`, which is 0.
 */
package net.zalvovan.m.sign.impl;

import net.zalvovan.m.common.Result;

public class SignInitializeResult implements Result {

	public static final int RESPONSE_OK = 0;
	public static final int FAIL_TO_CREATE = 1;
	
	private int response;
	private String message;
	
	public SignInitializeResult(int response, String message) {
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
		return (response == RESPONSE_OK);
	}
	
}
