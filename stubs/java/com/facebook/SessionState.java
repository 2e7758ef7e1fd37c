/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): a session's states.
 */
package com.facebook;

public enum SessionState {
	OPENING,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
