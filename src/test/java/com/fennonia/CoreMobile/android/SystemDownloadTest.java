/*
 * Checks the download wrapper against ShadowDownloads: asking for a URL twice reuses its download,
 * progress is reported as a percentage or a negative status code, and only a finished download is
 * opened with the package installer.
 */
package com.fennonia.CoreMobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;

import com.fennonia.sanguo.android.SanguoHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class SystemDownloadTest extends SanguoHost {
	static final String URL = "http://example.com/sanguo-2.apk";

	@Test
	public void downloadOfTheSameUrlGivesTheExistingId() {
		long id = SystemDownload.downloadFile(URL);
		assertTrue(id > 0);
		// A repeated URL returns the same id, while a new URL gets a new one.
		assertEquals(id, SystemDownload.downloadFile(URL));
		assertNotEquals(id, SystemDownload.downloadFile("http://example.com/patch.zip"));
	}

	@Test
	public void percentCodesFollowTheDownloadStatus() {
		long id = SystemDownload.downloadFile(URL);
		// A download that has not started reports -3, paused -2 and failed -1; running reports
		// bytes so far over total, so 250 of 1000 gives 25.
		assertEquals(-3, SystemDownload.getDownloadFilePercent(id));
		ShadowDownloads.setState(id, DownloadManager.STATUS_RUNNING, 250, 1000, null);
		assertEquals(25, SystemDownload.getDownloadFilePercent(id));
		ShadowDownloads.setState(id, DownloadManager.STATUS_PAUSED, 250, 1000, null);
		assertEquals(-2, SystemDownload.getDownloadFilePercent(id));
		ShadowDownloads.setState(id, DownloadManager.STATUS_FAILED, 250, 1000, null);
		assertEquals(-1, SystemDownload.getDownloadFilePercent(id));
		ShadowDownloads.setState(id, DownloadManager.STATUS_SUCCESSFUL, 1000, 1000, null);
		// A finished download reports 200, which is out of reach of a running download's
		// percentage.
		assertEquals(200, SystemDownload.getDownloadFilePercent(id));
	}

	@Test
	public void onlyAFinishedApkIsOpenedForInstall() throws Exception {
		File apk = new File(m_sanguo.getCacheDir(), "sanguo-2.apk");
		// An empty file is enough, since the test only checks the intent's data and type.
		new FileOutputStream(apk).close();
		long id = SystemDownload.downloadFile(URL);
		ShadowDownloads.setState(id, DownloadManager.STATUS_RUNNING, 10, 1000, apk.getPath());
		// While the download is still running nothing is opened and no activity starts.
		assertFalse(SystemDownload.openDownloadFile(id));
		assertNull(shadowOf(m_sanguo).getNextStartedActivity());

		ShadowDownloads.setState(id, DownloadManager.STATUS_SUCCESSFUL, 1000, 1000, apk.getPath());
		assertTrue(SystemDownload.openDownloadFile(id));
		Intent install = shadowOf(m_sanguo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
