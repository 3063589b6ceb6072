package com.ralnomex.zalvovan.push.exception;

/**
 * Thrown by NSP2HttpConnector when a value is present but cannot be used, such as an empty key.
 */
public class InvalidParameterException extends Exception {
	/**
	 * Checked, so callers of NSP2HttpConnector must catch or declare it.
	 */
	public InvalidParameterException(String message) {
		super(message);
	}
}
