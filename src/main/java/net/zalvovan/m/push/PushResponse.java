/*
 * Parsed server reply handed to OnPushRequestListener; getMessageId returns the fixed id of the
 * response type.
 */
package net.zalvovan.m.push;

public interface PushResponse {
	public String getMessageId();
	public String toString();
}
