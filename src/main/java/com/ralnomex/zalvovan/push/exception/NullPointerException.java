package com.ralnomex.zalvovan.push.exception;

/**
 * Thrown by NSP2HttpConnector when a value a request needs is missing.
 */
public class NullPointerException extends Exception {
	/**
	 * Checked, unlike java.lang.NullPointerException, which this name hides wherever it is
	 * imported.
	 */
	public NullPointerException(String message) {
		super(message);
	}
}
