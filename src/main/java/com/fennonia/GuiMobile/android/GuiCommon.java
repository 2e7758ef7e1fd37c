package com.fennonia.GuiMobile.android;

import android.content.Context;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GuiCommon {
	/**
	 * Opens PopupWebView on url. A link that starts with app_scheme closes the popup and comes back
	 * through onWebViewCanceled; an empty app_scheme turns that check off.
	 */
	public static void openWebView(String url, String app_scheme) {
		Context context = Cocos2dxActivity.getContext();
		Intent intent = new Intent(context, PopupWebView.class);
		intent.putExtra("url", url);
		intent.putExtra("app_scheme", app_scheme);
		context.startActivity(intent);
	}

	// ret_url is the app-scheme URL that closed the popup, or "" when the player closed it.
	public static native void onWebViewCanceled(String ret_url);
}
