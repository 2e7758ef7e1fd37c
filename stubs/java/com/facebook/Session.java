/*
 * Stand-in for the Facebook SDK 3 session (a sign-in service, not rebuilt here). Opening a session
 * starts the login screen for result; its answer, handed to onActivityResult, opens the session as
 * the player it names (extras EXTRA_USER_ID, EXTRA_USER_NAME, EXTRA_FRIEND_IDS) when it is
 * RESULT_OK, and closes it otherwise. Every change of state calls the status callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
	public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
	public static final String ACTION_PERMISSIONS = "com.facebook.stand_in.PERMISSIONS";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_USER_NAME = "user_name";
	public static final String EXTRA_FRIEND_IDS = "friend_ids";
	static final int REQUEST_CODE_LOGIN = 0xface;

	private static Session s_active = null;

	SessionState m_state = SessionState.OPENING;
	StatusCallback m_callback;
	List<String> m_permissions = new ArrayList<String>();
	List<String> m_asked;
	int m_request_code;
	String m_user_id = null;
	String m_user_name = null;
	List<String> m_friend_ids = new ArrayList<String>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		Activity m_activity;
		List<String> m_permissions;
		int m_request_code = REQUEST_CODE_LOGIN;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			m_activity = activity;
			m_permissions = permissions;
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			m_request_code = requestCode;
			return this;
		}
	}

	public static Session getActiveSession() {
		return s_active;
	}

	/**
	 * allowLoginUI is ignored here and the login screen is always started, whereas the real SDK,
	 * given false and no cached token, opens nothing and returns null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return openActiveSession(activity, allowLoginUI, Arrays.asList("public_profile"), callback);
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
		Session session = new Session();
		session.m_callback = callback;
		s_active = session;
		session.setState(SessionState.OPENING, null);
		session.ask(activity, ACTION_LOGIN, permissions, REQUEST_CODE_LOGIN);
		return session;
	}

	public boolean isOpened() {
		return m_state == SessionState.OPENED || m_state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return m_state == SessionState.CLOSED_LOGIN_FAILED || m_state == SessionState.CLOSED;
	}

	public List<String> getPermissions() {
		return m_permissions;
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		ask(request.m_activity, ACTION_PERMISSIONS, request.m_permissions, request.m_request_code);
	}

	public void closeAndClearTokenInformation() {
		m_permissions = new ArrayList<String>();
		m_user_id = null;
		m_user_name = null;
		m_friend_ids = new ArrayList<String>();
		setState(SessionState.CLOSED, null);
	}

	/**
	 * Takes the answer of the login or permission screen this session started; any other request
	 * is not for it and gives false.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (requestCode != m_request_code) return false;
		m_request_code = 0;
		if (m_state == SessionState.OPENING) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				m_user_id = data.getStringExtra(EXTRA_USER_ID);
				m_user_name = data.getStringExtra(EXTRA_USER_NAME);
				if (data.getStringArrayListExtra(EXTRA_FRIEND_IDS) != null) {
					m_friend_ids = data.getStringArrayListExtra(EXTRA_FRIEND_IDS);
				}
				m_permissions = new ArrayList<String>(m_asked);
				setState(SessionState.OPENED, null);
			} else {
				setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Login failed"));
			}
		} else if (resultCode == Activity.RESULT_OK) {
			for (String permission : m_asked) {
				if (!m_permissions.contains(permission)) m_permissions.add(permission);
			}
			setState(SessionState.OPENED_TOKEN_UPDATED, null);
		}
		return true;
	}

	private void ask(Activity activity, String action, List<String> permissions, int requestCode) {
		m_asked = permissions;
		m_request_code = requestCode;
		Intent intent = new Intent(action);
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, requestCode);
	}

	private void setState(SessionState state, Exception exception) {
		m_state = state;
		m_callback.call(this, state, exception);
	}
}
