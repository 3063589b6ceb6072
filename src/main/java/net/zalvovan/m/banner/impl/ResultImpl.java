package net.zalvovan.m.banner.impl;

import net.zalvovan.m.common.Result;

/**
 * Response code with a message. isSuccess is true only for code 0; every other code means failure.
 */
public class ResultImpl implements Result {
	
	private int response;
	private String message;
	
	public ResultImpl(int response, String message) {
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
		return (response == 0);
	}
}
