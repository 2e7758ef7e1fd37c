/*
 * Declares what a host must supply: app name, class name, icon resource id, a Google Play public
 * key, and four setWaiting calls.
 */
package com.fennonia.CoreMobile.android;

public interface CoreMobileDelegate {
	
	String getAppName();
	
	String getClassName();

	int getIconResId();
	
	void setWaitingFacebook();

	void setWaitingTakePhoto();
	
	void setWaitingGoogleplay();

	void setWaitingYinlian();
	
	String getGoogleplayPublicKey();
}
