/*
 * Stands in for the system download service in the tests, keeping one row per enqueued download in
 * a static map that the Robolectric resetter clears between tests. enqueue adds a pending row,
 * setState lets a test move a download on, and query answers with the real column names, so code
 * reading the cursor sees what a device would give.
 */
package com.fennonia.CoreMobile.android;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's download service for the tests (Robolectric's own lacks the id and file columns).
 * Downloads are numbered from 1 and stay pending until a test gives them another state.
 */
@Implements(DownloadManager.class)
public class ShadowDownloads {
	/**
	 * Each row is id, URI, status, bytes so far, total bytes (-1 while unknown) and local file
	 * name, in the cursor's column order; the TreeMap keeps rows in id order.
	 */
	private static final Map<Long, Object[]> s_rows = new TreeMap<Long, Object[]>();

	@Resetter
	public static void reset() {
		s_rows.clear();
	}

	/**
	 * id must be one that enqueue returned since the last reset.
	 */
	public static void setState(long id, int status, long bytesSoFar, long totalBytes, String localFile) {
		Object[] row = s_rows.get(id);
		row[2] = status;
		row[3] = bytesSoFar;
		row[4] = totalBytes;
		row[5] = localFile;
	}

	@Implementation
	protected long enqueue(DownloadManager.Request request) {
		// Ids run 1, 2, 3 in enqueue order, because rows are only added and the map is cleared
		// between tests.
		long id = s_rows.size() + 1;
		Uri uri = ReflectionHelpers.getField(request, "mUri");
		s_rows.put(id, new Object[] {id, uri.toString(), DownloadManager.STATUS_PENDING, 0L, -1L, null});
		return id;
	}

	@Implementation
	protected Cursor query(DownloadManager.Query query) {
		long[] ids = ReflectionHelpers.getField(query, "mIds");
		MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
			DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
			DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_FILENAME});
		for (Object[] row : s_rows.values()) {
			// With no id filter every row is listed; a filter naming one id lists only that
			// download's row.
			if (ids == null || (ids.length == 1 && ids[0] == (Long) row[0])) cursor.addRow(row);
		}
		return cursor;
	}
}
