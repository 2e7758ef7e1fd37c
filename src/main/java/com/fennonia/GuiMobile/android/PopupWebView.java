/*
 * Shows a web page inside the app, taken from the launching Intent's "url" extra, with back,
 * forward and close buttons. Every navigation passes through loadurl. A URL that starts with the
 * "app_scheme" extra ends the activity and hands that URL to GuiCommon.onWebViewCanceled instead
 * of being loaded. Any other URL shows a spinner dialog, which is hidden once the page reports
 * full progress. Show and hide requests travel as messages 0 and 1 through a handler that holds
 * the activity only weakly, and init must run before loadurl because it creates the WebView and
 * the dialog.
 */
package com.fennonia.GuiMobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.fennonia.sanguo.android.R;

import java.lang.ref.WeakReference;

public class PopupWebView extends Activity{

	WebView m_webView;
	ProgressDialog m_pd;
	Handler m_handler;
	/**
	 * URL prefix that marks a return to the app; an empty value turns interception off in loadurl.
	 */
	String m_app_scheme;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {   
	    super.onCreate(savedInstanceState);   
	    setContentView(R.layout.web_view);
	    // The handler is created before init and loadurl because both the progress callback and
	    // loadurl post messages to it.
	    m_handler = new MyHandler(this);
	    init();
	    Intent intent = getIntent();
	    String url = intent.getStringExtra("url");
	    m_app_scheme = intent.getStringExtra("app_scheme");
	    // The first URL also goes through loadurl, so a starting URL that already matches the app
	    // scheme closes the activity at once.
	    loadurl(m_webView,url);		
	}
	
       public void init() {   
	        m_webView = findViewById(R.id.webView);      // Obtains the WebView from the interface
	        m_webView.getSettings().setJavaScriptEnabled(true);         // Support javascript        
	        m_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);                                          
	        m_webView.setWebViewClient(new WebViewClient() {   	        	
	            // Returning true cancels the WebView's own navigation, leaving loadurl to decide
	            // between loading and exiting.
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {	    	       	    	         
	    	       loadurl(view,url);
	    	       return true;  
	            }
	        });	        
	        m_webView.setWebChromeClient(new WebChromeClient(){
	    		@Override
	    		public void onProgressChanged(WebView view, int newProgress) {
	    			// Only the final value 100 posts the hide message; intermediate progress
	    			// leaves the spinner showing.
	    			if (newProgress == 100){
	    		        m_handler.sendEmptyMessage(1);
	    			}
	    			super.onProgressChanged(view, newProgress);
	    		}
	    	});
	        m_pd = new ProgressDialog(this);
	        m_pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        Button button_back = findViewById(R.id.button_back);
	        button_back.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (m_webView.canGoBack()){
						m_webView.goBack();
					}
				}
	        });

	        Button button_forward = findViewById(R.id.button_forward);
	        button_forward.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (m_webView.canGoForward()){
						m_webView.goForward();
					}
				}
            });

	        Button button_close = findViewById(R.id.button_close);
	        button_close.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					PopupWebView.this.Exit();
				}
	        });
	    }   
	  
	   @Override  
	   public boolean onKeyDown(int keyCode, KeyEvent event) {   
		   boolean ret;
	       // The back key walks the page history first and only exits once there is none left; for
	       // example, after moving from page A to page B, the first press returns to A and the
	       // second closes the activity.
	       if ((keyCode == KeyEvent.KEYCODE_BACK) && m_webView.canGoBack()) {  
	    	   m_webView.goBack(); 
	    	   ret = true;
	       }else
	    	   if (keyCode ==  KeyEvent.KEYCODE_BACK){
	 	          Exit();
	 	          ret = true;
	    	   }else{
	               ret = super.onKeyDown(keyCode, event);  
	    	   }
	       return ret;
	   } 

	   // Asks the user whether to return to the game
	   public void ConfirmExit()
	   {
		  AlertDialog.Builder ad = new AlertDialog.Builder(this);   
	      ad.setTitle("\u8fd4\u56de");   
	      ad.setMessage("\u662f\u5426\u8fd4\u56de\u6e38\u620f?");
	      ad.setPositiveButton("\u662f", new DialogInterface.OnClickListener()    
	      {
	         public void onClick(DialogInterface dialog, int i)
	         {
	        	 Exit();
	         }

	      });
	      ad.setNegativeButton("\u5426", new DialogInterface.OnClickListener()
	      {
	         public void onClick(DialogInterface dialog, int i)
	         {
	         }
	      });
	      ad.show();   
	   }

	   public void Exit(){
		   Exit("");
	   }
	   
	   public void Exit(String ret_url){
		   // The dialog is dismissed before finish so it does not outlive the activity; the URL is
		   // then reported to GuiCommon.
		   m_pd.dismiss();
	       finish();
	       GuiCommon.onWebViewCanceled(ret_url);
	   }

	   public void loadurl(WebView view,String url)
	   {
		   if (!m_app_scheme.isEmpty() && (url.startsWith(m_app_scheme,0))){
  	   	      Exit(url);
  	   	   }else
	   	   {	   		
  	   		   // Message 0 shows the spinner before loading starts, and the progress callback
  	   		   // later hides it.
  	   		   m_handler.sendEmptyMessage(0);
	   		   view.loadUrl(url);
	   	   }
	   }

	   /**
	    * The weak reference keeps queued messages from holding a finished activity in memory.
	    */
	   static class MyHandler extends Handler{
		   WeakReference<PopupWebView> m_Activity;	   
		   MyHandler(PopupWebView activity){
			   m_Activity = new WeakReference<PopupWebView>(activity);
		   }

		   public void handleMessage(Message message){
			   PopupWebView theActivity = m_Activity.get();
			   // Messages are ignored while the current thread is flagged as interrupted.
			   if (!Thread.currentThread().isInterrupted()) {
				   switch(message.what){
				   case 0:
					   theActivity.m_pd.show();
					   break;
				   case 1:
					   theActivity.m_pd.hide();
					   break;
				   default:
					   break;
				   }
			   }
			   super.handleMessage(message);
		   }
	   }
}
