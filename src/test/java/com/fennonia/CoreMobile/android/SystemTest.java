/*
 * Checks each device and app query of System against values planted in Robolectric's shadows.
 * These cover the build serial and Android id, default locale, Wi-Fi MAC, external storage state,
 * screen qualifiers, memory info and file system stats. Calls that change the window or finish the
 * activity take effect on the main looper, so those tests idle it before looking. The locale test
 * restores the JVM-wide default it changes.
 */
package com.fennonia.CoreMobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.fennonia.sanguo.android.R;
import com.fennonia.sanguo.android.Sanguo;
import com.fennonia.sanguo.android.SanguoHost;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The device and app calls of System, as the native game makes them once Sanguo runs. */
public class SystemTest extends SanguoHost {
	@Test
	public void deviceIdIsSerialDotAndroidId() {
		// SERIAL is a static final field of Build, so it is set by reflection; the id joins SN42
		// and a1b2c3 with a dot.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN42");
		Settings.Secure.putString(m_sanguo.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("SN42.a1b2c3", System.getDeviceId());
	}

	@Test
	public void localeIdHasAnUnderscore() {
		Locale before = Locale.getDefault();
		// Restored in finally because the default locale is shared by later tests in the same JVM.
		Locale.setDefault(new Locale("zh", "TW"));
		try {
			assertEquals("zh_TW", System.getCurrentLocaleID());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void macAddressComesFromTheWifiConnection() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("00:11:22:33:44:55");
		shadowOf((WifiManager) m_sanguo.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		assertEquals("00:11:22:33:44:55", System.getLocalMacAddress());
	}

	@Test
	public void externalStorageIsThePathWhenMountedOrReadOnlyOnly() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Mounted and read-only both give the path; any other state, such as unmounted, gives an
		// empty string.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(path, System.getExternalStorageDirectory());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals(path, System.getExternalStorageDirectory());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("", System.getExternalStorageDirectory());
	}

	@Test
	public void screenInchesAreTheDiagonalOverTheDensity() {
		// xxhdpi is 480 dpi, so 360 by 640 dp is 1080 by 1920 px; the diagonal is about 2202.9 px,
		// about 4.59 inches.
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
		// 1080 x 1920 pixels at 480 dpi
		assertEquals(Math.sqrt(1080 * 1080 + 1920 * 1920) / 480, System.getDeviceScreenInches(), 0.01);
	}

	@Test
	public void memorySizesComeFromTheMemoryInfo() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 3 GiB is 3221225472, above int range, so the values are built as long shifts.
		info.totalMem = 3L << 30;
		info.availMem = 1L << 30;
		shadowOf((ActivityManager) m_sanguo.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		assertEquals(3L << 30, System.getPhysicalMemoryTotalSize());
		assertEquals(1L << 30, System.getPhysicalMemoryFreeSize());
	}

	@Test
	public void internalStorageIsAvailableBlocksTimesBlockSize() {
		// Registers 1000000 total, 900000 free and 800000 available blocks; with 4096-byte blocks
		// the expected size is 800000 × 4096 = 3276800000 bytes, computed as long.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 900000, 800000);
		assertEquals(800000L * 4096, System.getInternalStorageAvailableSize());
	}

	@Test
	public void openUrlStartsAViewIntent() {
		System.openURL("http://example.com/news");
		Intent started = shadowOf(m_sanguo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://example.com/news"), started.getData());
	}

	@Test
	public void screenLockerEnableClearsKeepScreenOn() {
		// False keeps the screen on by setting FLAG_KEEP_SCREEN_ON and true clears it; the change
		// lands only after the main looper runs.
		System.setScreenLockerEnable(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((m_sanguo.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		System.setScreenLockerEnable(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, m_sanguo.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void shortcutsAreInstalledAndRemovedByBroadcast() {
		System.desktopShortcutAdd();
		System.desktopShortcutDel();
		// Broadcasts are recorded in send order, so index 0 is the install and index 1 the
		// uninstall.
		List<Intent> sent = shadowOf(m_sanguo.getApplication()).getBroadcastIntents();
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
		assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", sent.get(1).getAction());
		for (Intent broadcast : sent) {
			assertEquals("Sanguo", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			assertEquals(Intent.ACTION_MAIN, shortcut.getAction());
			assertEquals(Sanguo.class.getName(), shortcut.getComponent().getClassName());
		}
		// Only the install broadcast is checked for an icon.
		Intent.ShortcutIconResource icon = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(m_sanguo.getResources().getResourceName(R.drawable.icon), icon.resourceName);
	}

	@Test
	public void exitAppFinishesSanguo() {
		assertFalse(m_sanguo.isFinishing());
		System.exitApp();
		// The idle lets a finish queued on the main looper run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_sanguo.isFinishing());
	}
}
