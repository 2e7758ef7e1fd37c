package com.fennonia.CoreMobile.android;

/**
 * Holds the host activity, which the CoreMobile classes ask for its name, icon and store key and
 * tell which activity result they are waiting for.
 */
public class CoreMobileHost {
	public static CoreMobileDelegate s_obj = null;
}
