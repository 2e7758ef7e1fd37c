/*
 * Stand-in for the Facebook SDK 3 Graph API requests (a sign-in service, not rebuilt here). /me
 * and /me/friends are answered on the main thread from the player and friends that the open
 * session's login named: no user when the session is not open, and no list, as for a failed
 * request, unless the open session holds user_friends.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {
	private final Runnable m_answer;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private Request(Runnable answer) {
		m_answer = answer;
	}

	public static Request newMeRequest(final Session session, final GraphUserCallback callback) {
		return new Request(new Runnable() {
			public void run() {
				GraphUser user = null;
				if (session != null && session.isOpened()) {
					user = user(session.m_user_id, session.m_user_name);
				}
				callback.onCompleted(user, new Response());
			}
		});
	}

	public static Request newMyFriendsRequest(final Session session, final GraphUserListCallback callback) {
		return new Request(new Runnable() {
			public void run() {
				List<GraphUser> users = null;
				if (session != null && session.isOpened() && session.getPermissions().contains("user_friends")) {
					users = new ArrayList<GraphUser>();
					for (String id : session.m_friend_ids) {
						users.add(user(id, null));
					}
				}
				callback.onCompleted(users, new Response());
			}
		});
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(m_answer);
	}

	private static GraphUser user(final String id, final String name) {
		return new GraphUser() {
			public String getId() { return id; }
			public String getName() { return name; }
		};
	}
}
