/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): the player canceled.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
