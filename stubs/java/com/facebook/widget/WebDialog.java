/*
 * Stand-in for the Facebook SDK 3 requests dialog (a sign-in service, not rebuilt here): a plain
 * dialog showing the message. Send answers "request" with a new id and to[0], to[1], ... with the
 * player's friends; Cancel or Back answer FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class WebDialog {
	private static int s_last_request_id = 0;

	private final AlertDialog m_dialog;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Context m_context;
		private final Session m_session;
		private final Bundle m_parameters;
		private OnCompleteListener m_listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			m_context = context;
			m_session = session;
			m_parameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			m_listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	WebDialog(final RequestsDialogBuilder builder) {
		m_dialog = new AlertDialog.Builder(builder.m_context)
			.setMessage(builder.m_parameters.getString("message"))
			.setPositiveButton("Send", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Send addresses every friend the session lists, where the real dialog lets
					// the player choose the recipients.
					Request.newMyFriendsRequest(builder.m_session, new Request.GraphUserListCallback() {
						public void onCompleted(List<GraphUser> users, Response response) {
							Bundle values = new Bundle();
							// The id is a counter in this process starting at 1, not one issued by
							// Facebook.
							values.putString("request", String.valueOf(++s_last_request_id));
							for (int i = 0; i < users.size(); i++) {
								values.putString("to[" + i + "]", users.get(i).getId());
							}
							builder.m_listener.onComplete(values, null);
						}
					}).executeAsync();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					builder.m_listener.onComplete(null, new FacebookOperationCanceledException("Requests dialog canceled"));
				}
			})
			.create();
	}

	public void show() {
		m_dialog.show();
	}
}
