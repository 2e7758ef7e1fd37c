/*
 * Hosts the Cocos2d-x game activity, loads the native library, and acts as the CoreMobileDelegate
 * stored in CoreMobileHost.s_obj. The Store, Yinlian and Facebook flows set a static waiting flag
 * through the delegate before starting another activity. onActivityResult routes the returned
 * result to the subsystem whose flag is set, clears that flag, and falls back to the superclass
 * when the subsystem does not consume the result. The static handler lets other code post
 * screen-lock and exit requests, which are carried out on the thread that created the activity.
 */
package com.fennonia.sanguo.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.fennonia.CoreMobile.android.CoreMobileDelegate;
import com.fennonia.CoreMobile.android.CoreMobileHost;
import com.fennonia.CoreMobile.android.SystemFacebook;
import com.fennonia.CoreMobile.android.SystemStore;
import com.fennonia.CoreMobile.android.SystemStoreYinlian;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Sanguo extends Cocos2dxActivity implements CoreMobileDelegate{
	// Used for ActivityResult 
	public static boolean m_waiting_yinlian = false;
	/**
	 * These flags are static and are checked in a fixed order by onActivityResult, so only one
	 * subsystem receives each result.
	 */
	public static boolean m_waiting_googleplay = false;
	public static boolean m_waiting_facebook = false;
	public static MyHandler m_handler;
	
	static {
		// The static block loads the native library when the class is first used, before any
		// instance runs onCreate.
		System.loadLibrary("sanguojni");
	} 

	 protected void onCreate(Bundle savedInstanceState) {   
		    super.onCreate(savedInstanceState);  
		    m_handler = new MyHandler(this);
		    // Registers this activity as the delegate that CoreMobileHost calls into.
		    CoreMobileHost.s_obj = this;
	 }
	    

		@Override
    	protected void onDestroy(){
			super.onDestroy();
			SystemStore.onDestroy();
	}

		@Override
		public void onStart() {
		    super.onStart();			
			EasyTracker.getInstance().activityStart(this);
		}

		@Override
		public void onStop() {
		   super.onStop();			
		   EasyTracker.getInstance().activityStop(this);
		}
	    
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 		   
	    	// Order matters: if both the Google Play and Yinlian flags are set, only the Google
	    	// Play flag is cleared and routed, and the Yinlian flag waits for the next result.
	    	if (m_waiting_googleplay){
	    		 m_waiting_googleplay = false;
	   		     // A false return means the store did not consume the result, so the default
	   		     // handling runs.
	   		     if (!SystemStore.onActivityResult(requestCode, resultCode, data))
	   			     super.onActivityResult(requestCode, resultCode, data);
	    	}else if (m_waiting_yinlian){
	   	    	m_waiting_yinlian = false;
		    	if (!SystemStoreYinlian.onActivityResult(requestCode, resultCode, data))
			       super.onActivityResult(requestCode, resultCode, data);
	    	}else if (m_waiting_facebook){
	    		m_waiting_facebook = false;
	    		if (!SystemFacebook.onActivityResult(requestCode, resultCode, data))
	    			super.onActivityResult(requestCode, resultCode, data);
	    	}else
	    		super.onActivityResult(requestCode, resultCode, data);
	    }

	    public String getAppName() {
	    	return getString(R.string.app_name);
	    }

	    public String getClassName() {
	    	return Sanguo.class.getName();
	    }

	    public int getIconResId() {
	    	return R.drawable.icon;
	    }

	    public void setWaitingFacebook() {
	    	m_waiting_facebook = true;
	    }

	    public void setWaitingTakePhoto() {
	    	// This version takes no photos.
	    }

	    public void setWaitingGoogleplay() {
	    	m_waiting_googleplay = true;
	    }

	    public void setWaitingYinlian() {
	    	m_waiting_yinlian = true;
	    }

	    public String getGoogleplayPublicKey() {
	    	// This build holds no Google Play public key, so purchases cannot be verified.
	    	return "";
	    }

	   public static class MyHandler extends Handler{
		   public WeakReference<Sanguo> m_Activity;
		   /**
		    * Values of message.what; for HANDLER_SET_SCREEN_LOCKER_ENABLE, arg1 carries the on or
		    * off setting.
		    */
		   public final static int HANDLER_SET_SCREEN_LOCKER_ENABLE = 1; 
		   public final static int HANDLER_EXIT_APP = 2;
		   
	       MyHandler(Sanguo activity){
			   m_Activity = new WeakReference<Sanguo>(activity);
		   }

		   public void handleMessage(Message message){
			    Sanguo theActivity = m_Activity.get();
			    // If the activity has already been garbage collected, the message is dropped.
			    if (theActivity != null && !Thread.currentThread().isInterrupted()) {
				    switch(message.what){
				    case HANDLER_SET_SCREEN_LOCKER_ENABLE:
					   boolean enable;
					   // For example, arg1 = 1 clears FLAG_KEEP_SCREEN_ON so the device may lock
					   // again, while arg1 = 0 sets the flag and keeps the screen on.
					   if (message.arg1!=0){
						   enable = true;
					   } else {
						   enable = false;
					   }
					   // Keeps from locking the screen after a while;
					   if (enable){
					       theActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					   }else{
					       theActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // APP will not pop up the lock screen
					   }
					   break;
				    case HANDLER_EXIT_APP:
				    	theActivity.finish();
					    break;
				    default:
					    break;
				    }
			    }
			    super.handleMessage(message);
		   }
	   }
}
