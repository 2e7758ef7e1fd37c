/*
 * Shows a dialog with up to three buttons and reports the tapped button's index to native code
 * through onChoiceSelected. showChoiceBox stores the request in the shared m_choiceBoxMessage,
 * then either starts a ChoiceBoxThread that prepares a Looper, creates MyHandler, shows the box
 * and loops, or posts HANDLER_SHOW_BOX to the existing handler. The dialog is built on that worker
 * thread from whatever m_choiceBoxMessage holds at that moment, so a newer call made before then
 * replaces the earlier request.
 */
package com.fennonia.CoreMobile.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fennonia.sanguo.android.Sanguo;

import java.lang.ref.WeakReference;
import java.util.List;

public class SystemChoiceBox
{
	/**
	 * Volatile so that the handler and thread set on the worker thread, and cleared in its catch
	 * block, are seen by the calling threads.
	 */
	private static volatile ChoiceBoxThread m_work_thread = null;
	private static volatile Handler m_ChoiceBoxHandler = null;
	private static ChoiceBoxMessage m_choiceBoxMessage = null;
	
	public static class ChoiceBoxMessage
	{
		public String title;
		public String message;
		public List<String> choice_list;
	
		public ChoiceBoxMessage(String title, String message,List<String> choice_list)
		{
			this.title = title;
			this.message =  message;
			this.choice_list = choice_list;
		}
	}
	
	/**
	 * Implemented in native code; the index is the button's position in the choice list.
	 */
	public static native void onChoiceSelected(int choiceIndex);
	
	public static void showChoiceBox(String title , String message , List<String> choice_list)
	{
		m_choiceBoxMessage = null;
		m_choiceBoxMessage = new ChoiceBoxMessage(title,message,choice_list);
		// When the thread exists but has not yet created its handler, no message is sent; only the
		// stored request is updated, and the thread shows that latest request once it starts.
		if (m_work_thread == null)
		{
			m_work_thread = new ChoiceBoxThread();
			m_work_thread.start();
		}
		else if (m_ChoiceBoxHandler != null)
		{
			Message msg = new Message();
			msg.what = MyHandler.HANDLER_SHOW_BOX;
			m_ChoiceBoxHandler.sendMessage(msg);
		}
	}
	
	static class MyHandler extends Handler 
	{
		public static final int HANDLER_SHOW_BOX = 1;
		public static final int HANDLER_EXIT_THREAD = 2;
		
		WeakReference<ChoiceBoxThread> m_Listener;
		
		MyHandler(ChoiceBoxThread listener)
		{
			m_Listener = new WeakReference<ChoiceBoxThread>(listener);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			if(!Thread.currentThread().isInterrupted())
	        {
	        	switch (msg.what) 
            	{
            		case HANDLER_SHOW_BOX:
            		{
            	        handleMessage_SHOW_BOX();
            		}
            		break;
            		
            		case HANDLER_EXIT_THREAD:
            		{
                		// Quitting the looper makes Looper.loop() in ChoiceBoxThread.run return,
                		// so the thread ends.
                		if(m_ChoiceBoxHandler != null)
                		{
                			m_ChoiceBoxHandler.getLooper().quit();
                			Log.i("ChoiceBoxThread", "stop");
                		}
            		}
            		break;
            		
            		default:
            		{
            		}
            		break;
            	}
	        }
			super.handleMessage(msg);
		}

       public static void handleMessage_SHOW_BOX()
       {
            Sanguo theActivity = Sanguo.m_handler.m_Activity.get();
    		AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);
    		builder.setTitle(m_choiceBoxMessage.title);
    		builder.setMessage(m_choiceBoxMessage.message);
    	
    		// Choices map to buttons by position: first positive, second neutral, third negative;
    		// later choices are dropped and an empty list gives a dialog with no buttons. E.g.
    		// ["Yes", "No"] reports 0 for Yes and 1 for No.
    		if (m_choiceBoxMessage.choice_list.size() > 0)
    		{
        		String choice = m_choiceBoxMessage.choice_list.get(0);
    			builder.setPositiveButton(choice,new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int button)
    				{
    					onChoiceSelected(0);
    				}
    			});
    		}
    	
    		if (m_choiceBoxMessage.choice_list.size() > 1)
    		{
        		String choice = m_choiceBoxMessage.choice_list.get(1);
    			builder.setNeutralButton(choice,new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int button)
    				{
    					onChoiceSelected(1);
    				}
    			});
    		}
    		
    		if (m_choiceBoxMessage.choice_list.size() > 2)
    		{
        		String choice = m_choiceBoxMessage.choice_list.get(2);
    			builder.setNegativeButton(choice,new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int button)
    				{
    					onChoiceSelected(2);
    				}
    			});
    		}
    		
    		AlertDialog alert = builder.create();
    		alert.show();
       }
	}
	
	static class ChoiceBoxThread extends Thread
	{
		@Override
		public void run()
		{
			Log.i("ChoiceBoxThread", "start");
			try 
			{
		        // The looper must be prepared first, because a Handler built without one binds to
		        // the current thread's looper.
		        Looper.prepare();
		        m_ChoiceBoxHandler = new MyHandler(this);
				// The first request was stored before the thread started, so it is shown directly
				// instead of through a message.
				MyHandler.handleMessage_SHOW_BOX();
				Looper.loop();
			}
			catch (Exception ex)
			{
				// A box that fails to show ends the thread, so the next box begins a new one.
				m_ChoiceBoxHandler = null;
				m_work_thread = null;
			}
		}
	}
};
