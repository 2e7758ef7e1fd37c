/*
 * Static helpers that let game code read device facts and trigger device actions: identifiers,
 * locale, storage, memory and screen size, links, home-screen shortcuts and a choice dialog. Many
 * of them fetch the Android context from Cocos2dxActivity.getContext() at call time, so that
 * activity must already be set up. Screen locking and exiting are only posted as Messages to
 * Sanguo.m_handler and handled later on its thread, and the choice dialog is passed on to
 * SystemChoiceBox.
 */
package com.fennonia.CoreMobile.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.fennonia.sanguo.android.R;
import com.fennonia.sanguo.android.Sanguo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

public class System {
	/**
	 * Joins the hardware serial and the Settings.Secure ANDROID_ID with a dot; if either is null,
	 * string concatenation writes "null" in its place instead of failing.
	 */
	public static String getDeviceId() {
		String sn = Build.SERIAL;
		String android_id = Settings.Secure.getString(Cocos2dxActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		return sn + "." + android_id;
	}

	public static String getCurrentLocaleID() {
		return Locale.getDefault().toString();
	}

	public static String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) Cocos2dxActivity.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	public static String getExternalStorageDirectory() {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		
		// Both the read-write and the read-only mounted states count as available, so a read-only
		// card still yields its path; any other state yields an empty string, which callers must
		// take as meaning there is no external storage.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = false;
		}
		return (mExternalStorageAvailable?Environment.getExternalStorageDirectory().getAbsolutePath():"");
	}

	public static float getDeviceScreenInches() {
		DisplayMetrics dm = Cocos2dxActivity.getContext().getResources().getDisplayMetrics();
		float x = dm.widthPixels;
		float y = dm.heightPixels;
		// Pixel diagonal over dots per inch gives inches, e.g. 1080 by 1920 at 480 dpi: sqrt(1080²
		// + 1920²) ≈ 2202.9 pixels, and 2202.9 / 480 ≈ 4.59.
		return (float)Math.sqrt((x * x) + (y * y)) / dm.densityDpi;
	}
	
	public static long getPhysicalMemoryTotalSize() {
		ActivityManager activityManager = (ActivityManager) Cocos2dxActivity.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// getMemoryInfo fills the MemoryInfo passed in, so its fields are read only after this
		// call; the values are in bytes.
		activityManager.getMemoryInfo(info); 
		return info.totalMem;
	}

	public static long getPhysicalMemoryFreeSize() {
		ActivityManager activityManager = (ActivityManager) Cocos2dxActivity.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(info); 
		return info.availMem;
	}
	
	public static long getInternalStorageAvailableSize() {
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    long availableBlocks = stat.getAvailableBlocks();
	    // Both factors are longs, so the product is computed in 64 bits: 1,000,000 blocks of 4096
	    // bytes gives 4,096,000,000, which would overflow an int.
	    return availableBlocks * blockSize;
	}
	
	public static void openURL(String p_url) {
		Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(p_url));
		Cocos2dxActivity.getContext().startActivity(intent);
	}

	/**
	 * The request is only posted here. HANDLER_SET_SCREEN_LOCKER_ENABLE with arg1 set to 1 or 0 is
	 * handled later on the thread of Sanguo.m_handler, which decides what it means.
	 */
	public static void setScreenLockerEnable(boolean bEnable) {
		Message msg = new Message();
		msg.what = Sanguo.MyHandler.HANDLER_SET_SCREEN_LOCKER_ENABLE;
		msg.arg1 = (bEnable?1:0);
		Sanguo.m_handler.sendMessage(msg);
	}
	
	public static void desktopShortcutAdd(){
		// Uses the launcher INSTALL_SHORTCUT broadcast: the shortcut is labelled with app_name,
		// shows R.drawable.icon and opens Sanguo through an ACTION_MAIN intent.
		Intent addIntent = new Intent( "com.android.launcher.action.INSTALL_SHORTCUT");
		addIntent.putExtra( Intent.EXTRA_SHORTCUT_NAME, Cocos2dxActivity.getContext().getString(R.string.app_name));
		addIntent.putExtra("duplicate", false );	//不允许重复创建  
		Intent shortcutIntent = new Intent(Cocos2dxActivity.getContext(),Sanguo.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		addIntent.putExtra( Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent );  
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(Cocos2dxActivity.getContext(),  R.drawable.icon);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		Cocos2dxActivity.getContext().sendBroadcast(addIntent);
	}

	public static void desktopShortcutDel(){
		// The launcher matches the shortcut to remove by name and target intent, so both must be
		// built the same way as in desktopShortcutAdd.
		Intent delIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		delIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, Cocos2dxActivity.getContext().getString(R.string.app_name)  ); 
		Intent shortcutIntent = new Intent(Cocos2dxActivity.getContext(),Sanguo.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);  
		delIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);  

		Cocos2dxActivity.getContext().sendBroadcast(delIntent);
	}
	
	public static void exitApp(){
		Message msg = new Message();
		msg.what = Sanguo.MyHandler.HANDLER_EXIT_APP;
		Sanguo.m_handler.sendMessage(msg);
	}
	
	public static void showChoiceBox(String title , String message , String[] choices){	
		List<String> choice_list = new ArrayList<String>();
		// The array is copied into a list because SystemChoiceBox takes a List; a null array
		// throws a NullPointerException here.
		for (int i = 0; i < choices.length; i++) {
			choice_list.add(choices[i]);
		}
		SystemChoiceBox.showChoiceBox(title, message, choice_list);
	}
}
