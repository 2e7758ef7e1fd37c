/*
 * Tracks the device position with LocationManager on a dedicated looper thread and passes
 * longitude and latitude, or error strings, to native code. startUpdateLocation sets m_listening
 * and either starts UserLocationThread, which picks a provider, creates MyHandler on its looper
 * and registers itself as the listener, or posts HANDLER_START_LISTEN to that handler;
 * stopUpdateLocation posts HANDLER_STOP_LISTEN. Registration always happens on the worker thread,
 * so listener callbacks arrive there.
 */
package com.fennonia.CoreMobile.android;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SystemLocation 
{
	private static volatile UserLocationThread m_work_thread = null;
	private static volatile Handler m_UserLocationHandler = null;
	/**
	 * Set by start and cleared by stop on the calling thread, and read by the worker thread, hence
	 * volatile.
	 */
	private static volatile boolean m_listening = false;
	
	public static boolean isLocationServicesEnabled()
	{
		// Same criteria as detect_provider_auto: fine accuracy, low power, cost allowed;
		// enabledOnly true limits the choice to enabled providers, and no result gives false.
		Criteria criteria = new Criteria(); 
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		LocationManager locationManager = (LocationManager) Cocos2dxActivity.getContext().getSystemService(Context.LOCATION_SERVICE);
		String provider = locationManager.getBestProvider(criteria, true);
		return provider != null && locationManager.isProviderEnabled(provider);
	}
	
	public static void startUpdateLocation()
	{
		m_listening = true;
		// If the thread is running but its handler is not yet set, no message is sent; the thread
		// starts listening by itself because m_listening is already true.
		if (m_work_thread == null)
		{
			m_work_thread = new UserLocationThread();
			m_work_thread.start();
		}
		else if(m_UserLocationHandler != null)
		{
			Message msg = new Message();
			msg.what = MyHandler.HANDLER_START_LISTEN;
			m_UserLocationHandler.sendMessage(msg);
		}
	}
    
	/**
	 * Before the thread has created its handler, the cleared m_listening keeps it from listening.
	 * Stopping leaves the thread and its looper running, so a later start can reuse them.
	 */
	public static void stopUpdateLocation()
	{
		m_listening = false;
		if (m_UserLocationHandler != null)
		{
			Message msg = new Message();
			msg.what = MyHandler.HANDLER_STOP_LISTEN;
			m_UserLocationHandler.sendMessage(msg);
		}
	}
    
    static class MyHandler extends Handler 
    {
    	public static final int HANDLER_START_LISTEN = 1;
    	public static final int HANDLER_STOP_LISTEN = 2;
    	public static final int HANDLER_EXIT_THREAD = 3;
    	
    	WeakReference<UserLocationThread> m_Listener;
    	
    	MyHandler(UserLocationThread listener)
    	{
    		m_Listener = new WeakReference<UserLocationThread>(listener);
    	}
    	
    	@Override
    	public void handleMessage(Message msg)
    	{
    		// The handler runs on the thread it refers to, so that thread is alive here and get()
    		// finds it.
    		UserLocationThread listener = m_Listener.get();
    		if(!Thread.currentThread().isInterrupted())
            {
	            switch (msg.what) 
	            {
	                case HANDLER_START_LISTEN:
	                {
	                	// Detection runs again only if no provider was found before; a provider
	                	// once found is kept for later starts even if it has since been disabled.
	                	listener.detect_provider_auto();
	                	
	        			if(listener.m_provider != null)
	        			{
		                	// Zero minimum time and distance ask for every update the provider
		                	// gives, delivered to this thread's looper.
		                	listener.m_locationManager.requestLocationUpdates(listener.m_provider, 0, 0, listener);
		                	Log.i("locationManager", "start");
	        			}
	        			else
	        			{
	        				onFailWithError("ProviderDisabled");
	        			}
	                }
	                break;
	                
	                case HANDLER_STOP_LISTEN:
	                {
	                	listener.m_locationManager.removeUpdates(listener);
	                	Log.i("locationManager", "stop");
	                }
	                break;
	                
	                case HANDLER_EXIT_THREAD:
	                {
	            		if(m_UserLocationHandler != null)
	            		{
	            			m_UserLocationHandler.getLooper().quit();
	            			Log.i("UserLocationThread", "stop");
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
    }
    
    static class UserLocationThread extends Thread implements LocationListener
    {
    	LocationManager m_locationManager;
    	String m_provider;
    	
    	/**
    	 * Only fills m_provider when it is null, creating the LocationManager on first use; any
    	 * exception is swallowed and leaves m_provider null, which callers report as
    	 * ProviderDisabled.
    	 */
    	private void detect_provider_auto()
    	{
			try 
			{
				if(m_provider == null)
				{
		            Criteria criteria = new Criteria(); 
		            criteria.setAccuracy(Criteria.ACCURACY_FINE);
		            criteria.setAltitudeRequired(false);
		            criteria.setBearingRequired(false);
		            criteria.setCostAllowed(true);
		            criteria.setPowerRequirement(Criteria.POWER_LOW);
		            if(m_locationManager == null)
		            {
		            	m_locationManager = (LocationManager) Cocos2dxActivity.getContext().getSystemService(Context.LOCATION_SERVICE);
		            }
		            m_provider = m_locationManager.getBestProvider(criteria, true);
				}
			} 
			catch (Exception ex)
			{
			}
    	}
    	
    	@Override
		public void run()
    	{
			Log.i("UserLocationThread", "start");

			detect_provider_auto();
			
			// Failure is reported but the looper is still set up, so a later start message can
			// retry detection.
			if(m_provider == null)
			{
				onFailWithError("ProviderDisabled");
			}
			
			try 
			{
		        Looper.prepare();
		        m_UserLocationHandler = new MyHandler(this);
		        
	        	// Registering here, on the thread that will run Looper.loop(), makes the location
	        	// callbacks arrive on this thread.
	        	if(m_provider != null && m_listening)
	        	{
	        		m_locationManager.requestLocationUpdates(m_provider, 0, 0, this);
	        		Log.i("locationManager", "start");
	        	}
				Looper.loop();
			}
			catch (Exception ex)
			{
				// Updates refused here or in the handler end the thread, so the next start begins a
				// new one.
				m_UserLocationHandler = null;
				m_work_thread = null;
				// Any exception is reported with the same ProviderDisabled string, whatever its
				// cause.
				onFailWithError("ProviderDisabled");
			}
		}

    	/**
    	 * Runs on the worker thread; forwards longitude first, then latitude, matching the native
    	 * signature, and ignores a null location.
    	 */
    	@Override
    	public void onLocationChanged(Location location)
    	{
            Log.i("onLocationChanged","come in");
            if(location != null)
            {
                Log.w("Location","Current longitude = " + location.getLongitude());
                Log.w("Location","Current latitude = " + location.getLatitude());
                SystemLocation.onLocationChanged(location.getLongitude() , location.getLatitude());
            }    	
    	}
    	
    	/**
    	 * OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE are reported under their own names; AVAILABLE
    	 * reports nothing.
    	 */
    	@Override
    	public void onStatusChanged(String provider, int status, Bundle extras)
    	{
    	    Log.i("onStatusChanged","come in");
    	    if(status == LocationProvider.OUT_OF_SERVICE)
    	    {
    	    	onFailWithError("OUT_OF_SERVICE");
    	    }
    	    else if(status == LocationProvider.TEMPORARILY_UNAVAILABLE)
    	    {
    	    	onFailWithError("TEMPORARILY_UNAVAILABLE");
    	    }
    	}
    	
    	@Override
    	public void onProviderEnabled(String provider)
    	{
    	    Log.i("onProviderEnabled","come in");
    	}
    	
    	@Override
    	public void onProviderDisabled(String provider)
    	{
    	    Log.i("onProviderDisabled","come in");
    	    // Reported as ProviderDisabled, the same string used when no provider is found at
    	    // start.
    	    onFailWithError("ProviderDisabled");
    	}
    }

    /**
     * Native callbacks; they are called from the worker thread, not from the caller of
     * startUpdateLocation.
     */
    public static native void onLocationChanged(double longitude , double latitude);
    public static native void onFailWithError(String errorString);
}
