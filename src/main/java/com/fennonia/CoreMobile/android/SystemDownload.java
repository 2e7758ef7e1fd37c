/*
 * Tracks downloads through the Android DownloadManager, which it reaches through the Cocos2d-x
 * activity context, and hands finished APKs to the package installer. downloadFile first asks
 * getDownloadFileId for a download of the same URL that has not failed, so a repeated call returns
 * the existing id instead of enqueuing a duplicate. Callers then poll getDownloadFilePercent with
 * that id and, once it reports 200, call openDownloadFile, which launches installApk on the local
 * file. Each query opens its own cursor and closes it in a finally block, and no state is kept
 * between calls.
 */
package com.fennonia.CoreMobile.android;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SystemDownload {
	
    final static String TAG = "CoreMobile.SystemDownload";

	/**
	 * A result of 0 from getDownloadFileId means no matching download, and only then is a new
	 * request enqueued with default Request settings.
	 */
	public static long downloadFile(String url) {
    	long downloadId = getDownloadFileId(url);
    	if (downloadId == 0L)
    	{
    		DownloadManager downloadManager = (DownloadManager)Cocos2dxActivity.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    		
    		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
    		
    		downloadId = downloadManager.enqueue(request);
    	}
    	return downloadId;
    }
    
    /**
     * Result codes are -1 for failed, -2 for paused, -3 for pending, 0 to 100 while running, and
     * 200 when successful. The result is 0 when no row matches the id, because status then stays
     * 0, which matches none of the DownloadManager status values. It is also 0 while the total
     * size reads as 0.
     */
    public static int getDownloadFilePercent(long downloadId) // -1 means Error
    {
    	long size_downloaded = 0L;
    	long size_total = 0L;
    	int status = 0;

    	Cursor c = null;
		 try {
			 DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
			 DownloadManager downloadManager = (DownloadManager)Cocos2dxActivity.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
	         c = downloadManager.query(query);
	         if (c != null && c.moveToFirst())
	         {
	        	 size_downloaded = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
	  	         size_total = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
	               
	  	         status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
	  	     }
         } finally {
        	 if (c != null) {
        		 c.close();
        	 }
         }

 		int percent = 0;
 		 
 		if (status == DownloadManager.STATUS_FAILED) percent = -1;
 		else if (status == DownloadManager.STATUS_PAUSED) percent = -2;
 		if (status == DownloadManager.STATUS_PENDING) percent = -3;
 		 
 		// The percent is computed in long arithmetic and clamped to 0..100; for example, 30 of 120
 		// bytes gives 100*30/120 = 25, and a negative total size clamps to 0.
 		if (status == DownloadManager.STATUS_RUNNING && size_total != 0L) percent = Math.max(0, Math.min(100, (int)(100L * size_downloaded / size_total)));
 		if (status == DownloadManager.STATUS_SUCCESSFUL) percent = 200;
	        
         return percent;
    }

    /**
     * Returns true only when the download's status is successful, its local filename names a
     * regular file, and installApk starts the installer without throwing; in every other case it
     * returns false.
     */
    public static boolean openDownloadFile(long downloadId)
    {
       	boolean success = false;
    	Cursor c = null;
		 try {
			 DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
			 DownloadManager downloadManager = (DownloadManager)Cocos2dxActivity.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
	         c = downloadManager.query(query);
	         if (c != null && c.moveToFirst())
	         {
	  	         int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
	  	         if (status == DownloadManager.STATUS_SUCCESSFUL)
	  	         {
	 		         String filepath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

	 				 File file = new File(filepath);
	 				 if (file.isFile())
	 				 {
     				     success = installApk(file);
	 				 }
	  	         }
	  	     }
        } finally {
      	 if (c != null) {
    		 c.close();
    	 }
        }

    	return success;
     }

    /**
     * Returns true once startActivity returns; any exception is logged and gives false.
     */
    protected static boolean installApk(File file) {
        boolean success = false;
        try
    	{
			Intent intent = new Intent();
			//执行动作
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory("android.intent.category.DEFAULT");
			intent.setType("application/vnd.android.package-archive");
			intent.setData(Uri.fromFile(file));
			// setType clears the data and setData clears the type, so this combined call is the
			// one that leaves both set. FLAG_ACTIVITY_NEW_TASK allows starting the activity from a
			// context that is not an activity.
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			//执行动作
			Cocos2dxActivity.getContext().startActivity(intent);
			success = true;
    	} catch (Exception e) {
          Log.e(TAG, "Failed in installApk()" + e.getLocalizedMessage());
        }
        return success;
    }
	
    /**
     * The status mask leaves out failed downloads. The method returns the id of the first
     * remaining row whose URI string exactly equals url, or 0 when no row matches or the cursor is
     * empty.
     */
    protected static long getDownloadFileId(String url) {
       	long downloadId = 0L;
    	Cursor c = null;
		 try {
			 DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_SUCCESSFUL);
			 DownloadManager downloadManager = (DownloadManager)Cocos2dxActivity.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
	         c = downloadManager.query(query);
	         if (c != null && c.moveToFirst())
	         {
	        	 // Starting from the row that moveToFirst selected, the loop is bounded by
	        	 // getCount and calls moveToNext after each row that does not match.
	        	 for (int i = 0; i < c.getCount(); ++i)
	        	 {
	  	        	 String item_url = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
	  	        	 if (item_url.equals(url)) {
	  	        		downloadId = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
	  	        		break;
	  	        	 }
	  	        	 c.moveToNext();
	  	         }
	         }
        } finally {
      	 if (c != null) {
    		 c.close();
    	 }
        }

    	return downloadId;
    }
}
