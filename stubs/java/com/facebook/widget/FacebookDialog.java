/*
 * Stand-in for the Facebook SDK 3 share dialog (a sign-in service, not rebuilt here). It can be
 * presented when an activity on the device answers ACTION_SHARE (the Facebook app is installed);
 * presenting starts that screen for result, and its answer's extras reach the Callback.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class FacebookDialog {
	public static final String ACTION_SHARE = "com.facebook.stand_in.SHARE";
	public static final String EXTRA_CALL_ID = "com.facebook.platform.protocol.CALL_ID";
	public static final String EXTRA_PHOTOS = "photos";
	public static final String EXTRA_DID_COMPLETE = "did_complete";
	public static final String EXTRA_COMPLETION_GESTURE = "completion_gesture";
	public static final String EXTRA_ERROR = "error";
	static final int REQUEST_CODE_SHARE = 0xfb5;

	private final Activity m_activity;
	private final ArrayList<String> m_photos;

	public enum ShareDialogFeature {
		PHOTOS
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
		private final UUID m_call_id = UUID.randomUUID();

		public UUID getCallId() {
			return m_call_id;
		}

		public int getRequestCode() {
			return REQUEST_CODE_SHARE;
		}
	}

	public static class PhotoShareDialogBuilder {
		private final Activity m_activity;
		private final ArrayList<String> m_photos = new ArrayList<String>();

		public PhotoShareDialogBuilder(Activity activity) {
			m_activity = activity;
		}

		public PhotoShareDialogBuilder addPhotoFiles(Collection<File> photos) {
			for (File photo : photos) {
				m_photos.add(photo.getAbsolutePath());
			}
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(m_activity, m_photos);
		}
	}

	FacebookDialog(Activity activity, ArrayList<String> photos) {
		m_activity = activity;
		m_photos = photos;
	}

	/**
	 * The features are ignored here: this only asks whether some activity answers ACTION_SHARE,
	 * while the real SDK also checks that the installed Facebook app supports them.
	 */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return !context.getPackageManager().queryIntentActivities(new Intent(ACTION_SHARE), 0).isEmpty();
	}

	public PendingCall present() {
		PendingCall call = new PendingCall();
		Intent intent = new Intent(ACTION_SHARE);
		intent.putExtra(EXTRA_CALL_ID, call.getCallId().toString());
		intent.putStringArrayListExtra(EXTRA_PHOTOS, m_photos);
		m_activity.startActivityForResult(intent, call.getRequestCode());
		return call;
	}

	public static boolean handleActivityResult(Context context, PendingCall appCall, int requestCode, Intent data, Callback callback) {
		// Only the request code is checked here; the real SDK also gives false when the answer's
		// call id differs from appCall's.
		if (requestCode != appCall.getRequestCode()) return false;
		Bundle extras = data.getExtras();
		if (extras.getString(EXTRA_ERROR) != null) {
			callback.onError(appCall, new FacebookException(extras.getString(EXTRA_ERROR)), extras);
		} else {
			callback.onComplete(appCall, extras);
		}
		return true;
	}

	public static boolean getNativeDialogDidComplete(Bundle result) {
		return result.getBoolean(EXTRA_DID_COMPLETE);
	}

	public static String getNativeDialogCompletionGesture(Bundle result) {
		return result.getString(EXTRA_COMPLETION_GESTURE);
	}
}
