/*
 * Bridges native game code to the Facebook SDK for login, logout, friend invites and photo
 * sharing, and reports results through the native onFacebook...Finished methods. Each public entry
 * point stores its arguments in static fields and posts the work to the UI thread. There the Impl
 * method opens a session, requests missing read permissions, or proceeds directly. Login continues
 * inside the session status callback, while permission requests and the share dialog return
 * through onActivityResult, so the host must pass its activity results there for these flows to
 * resume. The continuations read the statics rather than their own arguments, so a second call
 * made before the first finishes overwrites the message, photo path and expected Facebook id.
 */
package com.fennonia.CoreMobile.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SystemFacebook {
    /**
     * Request codes for the permission screens; onActivityResult matches them to resume
     * requestFriends or sharePhoto once the user answers.
     */
    private static final int ACTIVITY_CODE_INVITE_REAUTH = 100;
    private static final int ACTIVITY_CODE_SHARE_REAUTH = 101;

    private static final String TAG = "SystemFacebook";

    /**
     * Set to true before each openActiveSession call. Status callbacks ignore calls while it is
     * false, and the first opened state clears it, so later callbacks on the same session do not
     * rerun the continuation.
     */
    static boolean s_facebook_logging_in = false;

    /**
     * Holds the PendingCall returned when the share dialog is presented; onActivityResult compares
     * the result's request code and call id against it and then clears it.
     */
    private static FacebookDialog.PendingCall s_pendingDialogCall = null;
    static String s_invite_message = null; // 邀请的消息
    /**
     * Expected user id; requestFriends and sharePhoto compare the /me id against it before
     * inviting or sharing.
     */
    static String s_facebook_id = null; // 用户的Facebook帐号

    // share photo
    private static String s_share_message = null; // 分享的消息
    private static String s_photo_filepath = null; // 分享的图片在本地的文件路径
    
	/**
	 * Friend ids from the friends request, kept so the dialog completion listener can pass them on
	 * whatever the outcome.
	 */
	private static List<String> s_appFriends = null; // 应用内的好友
	
    // Native Function Calls
    // first parameter: success
    // second parameter: player id
    // third parameter: player's name
    public static native void onFacebookAuthFinished(boolean success, String player_id, String player_name);
    
    // SystemService Calls
    public static void FacebookAuth() {
    	// All session and dialog work is posted to the UI thread; the context must be an Activity,
    	// or the cast throws.
    	Activity theActivity = (Activity)Cocos2dxActivity.getContext();
        theActivity.runOnUiThread(new Runnable() {
       	 @Override
       	 public void run() {
     	      FacebookAuthImpl();
       	 }
       });
	}
    
    private static void FacebookAuthImpl() {
    	
    	// With no open session, a login is started and its callback issues /me; with an open
    	// session, /me is issued at once, so both paths report through onFacebookAuthFinished.
    	if (Session.getActiveSession() == null || Session.getActiveSession().isOpened() == false) { // 必须重新登录
    		
    		CoreMobileHost.s_obj.setWaitingFacebook();
    		
    		s_facebook_logging_in = true;
    		
    		Activity theActivity = (Activity)Cocos2dxActivity.getContext();
    		Session.openActiveSession(theActivity, true, new Session.StatusCallback() {
 		
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                	
        			if (s_facebook_logging_in == false) {
        				return;
        			}
        			
                    if (session.isOpened() == true) {
        				s_facebook_logging_in = false;
                        // make request to the /me API
                        
                        Request.newMeRequest(session, new Request.GraphUserCallback() {
  
                            // callback after Graph API response with user object
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                            	// A null user means /me failed, which is reported as failure with
                            	// an empty id and name.
                            	if (user != null) {
                            		String player_id = user.getId();
                            		String player_name = user.getName();
                            		onFacebookAuthFinished(true, player_id, player_name);
                            	}
                            	else {
                            		onFacebookAuthFinished(false, "", "");
                            	}
                            }
                        }).executeAsync();
                    } else if (session.isClosed()) {
                    	// Reached when the session closed without opening, such as after a
                    	// declined login; intermediate states like opening are ignored and wait
                    	// for a later callback.
                    	onFacebookAuthFinished(false, "", "");
                    }
                }
            });
    	}
    	else {
    		
            // make request to the /me API
            
            Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser user, Response response) {
                	if (user != null) {
                		String player_id = user.getId();
                		String player_name = user.getName();
                		onFacebookAuthFinished(true, player_id, player_name);
                	}
                	else {
                		onFacebookAuthFinished(false, "", "");
                	}
                }
            }).executeAsync();
    	}
	}
    
    public static void FacebookLogout() {
    	Activity theActivity = (Activity)Cocos2dxActivity.getContext();
	    theActivity.runOnUiThread(new Runnable() {
	   	   @Override
	   	   public void run() {
	   		// closeAndClearTokenInformation also drops the cached token, so the next FacebookAuth
	   		// shows the login screen again.
	   		if (Session.getActiveSession() != null) {
	   			Session.getActiveSession().closeAndClearTokenInformation();
	   		}
	   	   }
	    });
	}
	
	// Native Function Calls
	// first parameter: success
	// second parameter: request id
	// third parameter: facebook invited friends's id (array)
	// forth parameter: facebook app friends's id (array)
	public static native void onFacebookInviteFinished(boolean success, String request_id, String[] invited_friends, String[] app_friends);
    
    public static void FacebookInvite(String message, String facebook_id) {
    	
    	// Stored before posting because the Impl method and the later login or activity-result
    	// callbacks read these statics, not the arguments.
    	s_invite_message = message;
    	s_facebook_id = facebook_id;

    	Activity theActivity = (Activity)Cocos2dxActivity.getContext();
        theActivity.runOnUiThread(new Runnable() {
        	 @Override
        	 public void run() {
      	      FacebookInviteImpl();
        	 }
        });
	}
	
	private static void FacebookInviteImpl() {
		
		// Inviting needs both public_profile and user_friends; if an open session lacks either, a
		// permission request is made under ACTIVITY_CODE_INVITE_REAUTH.
		ArrayList<String> permissions_needed = new ArrayList<String>(); 
		permissions_needed.add("public_profile");
        permissions_needed.add("user_friends");
        
     	boolean need_login = true;
     	boolean need_more_permission = false;
     	
     	if (Session.getActiveSession()!=null && Session.getActiveSession().isOpened()) {
     		need_login = false;
     		List<String> permissions_had = Session.getActiveSession().getPermissions();
     		if (permissions_had.containsAll(permissions_needed) == false) { // 没有获得完全权限，需要重新获得权限
     			need_more_permission = true;
     		}
     	}
     	
     	// There are three outcomes. With no open session, a login with these permissions starts
     	// and continues in the status callback. With an open session missing permissions, the
     	// permission screen opens and the flow continues in onActivityResult. Otherwise
     	// requestFriends runs immediately.
     	if (need_login) {
     		CoreMobileHost.s_obj.setWaitingFacebook();
     		
     		s_facebook_logging_in = true;
     		
    		Activity theActivity = (Activity)Cocos2dxActivity.getContext();
     		Session.openActiveSession(theActivity, true, permissions_needed, new Session.StatusCallback() {
     			
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                	
        			if (s_facebook_logging_in == false) {
        				return;
        			}
        			
                    if (session.isOpened() == true) {
        				s_facebook_logging_in = false;
        				requestFriends(s_invite_message, s_facebook_id);
                    } else if (session.isClosed()) {
                    	// A login that closed without opening is reported as failure with null
                    	// friend arrays.
                    	onFacebookInviteFinished(false, "", null, null);
                    }
                }
            });
     	}
     	else {
         	if (need_more_permission) {
         		CoreMobileHost.s_obj.setWaitingFacebook();
	    		
	    		Activity theActivity = (Activity)Cocos2dxActivity.getContext();
	    		
	    		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(theActivity, permissions_needed).setRequestCode(ACTIVITY_CODE_INVITE_REAUTH);
                Session.getActiveSession().requestNewReadPermissions(newPermissionsRequest); 
         	}
         	else {
         		requestFriends(s_invite_message, s_facebook_id);
         	}
     	}
	}

	/**
	 * Confirms the logged-in user with /me, then lists friends and opens the invite dialog; the
	 * checks and the dialog read s_facebook_id and s_invite_message directly.
	 */
	private static void requestFriends(final String message, String facebook_id) {
        // make request to the /me API
        
        Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
        	
            @Override
            public void onCompleted(GraphUser user, Response response) {
            	
            	if (user != null) {
            		final String player_id = user.getId();
            		final String player_name = user.getName();
            		
            		// When /me returns a different id than expected, the account is reported
            		// through onFacebookAuthFinished, and no invite callback follows.
            		if (player_id.equals(s_facebook_id) == false) { // 重新获取到了正确的Facebook ID，重新绑定
                		onFacebookAuthFinished(true, player_id, player_name);
            		}
            		else { // 正确的Facebook ID
  	                	Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
	            	        @Override
	            	        public void onCompleted(List<GraphUser> users, Response response) {
	            	        	// A null list means the friends request failed.
	            	        	if (users == null) { // the request failed
	            	        		onFacebookInviteFinished(false, "", null, null);
	            	        		return;
	            	        	}
	            	        	
	            	        	// invite with a dialog window
	            	        	final List<String> appFriends = new ArrayList<String>();
	            	        	// Collects the id of each friend the request returned; these ids
	            	        	// are reported later as app_friends.
	            	        	for (GraphUser user : users) {
	            	        		String id = user.getId();
	            	        		appFriends.add(id);
	            	        	}
	            	        	
	            	        	inviteFriends(s_invite_message, appFriends);
	            	        }
	 	                }).executeAsync();
            		}
            	}
            	else {
                	onFacebookInviteFinished(false, "", null, null);
            	}
            }
        }).executeAsync();
	}

    /**
     * Shows the requests dialog with the message. Every outcome ends in inviteFriendsFinished,
     * which reports success as true, so a cancel or an error is marked only by an empty request id
     * and a null invited list.
     */
    static void inviteFriends(String message, List<String> appFriends) {
    	
    	Bundle params = new Bundle();
  	    params.putString("message", message);
  	    
  	    s_appFriends = appFriends; // 存储下来，稍后要使用
  	    
  	    Activity theActivity = (Activity)Cocos2dxActivity.getContext();
  	    WebDialog requestsDialog = (
  	                    new WebDialog.RequestsDialogBuilder(theActivity, Session.getActiveSession(), params))
  	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
  	
                      @Override
                      public void onComplete(Bundle values, FacebookException error) {
                          // A cancel and any other error take the same path.
                          if (error != null) {
                              if (error instanceof FacebookOperationCanceledException) {
                            	  inviteFriendsFinished("", null, s_appFriends);
                              } else {
                            	  inviteFriendsFinished("", null, s_appFriends);
                              }
                          } else {
                              final String requestId = values.getString("request");
                              if (requestId != null) {
            	   				 
            	   				// you can get the array of the ids of users you invited.
            	   				 List<String> invitedFriends = new ArrayList<String>();
            	   				 // Reads the keys to[0], to[1] and so on until one is missing, at
            	   				 // most 100 keys, skipping empty ids; for example, to[0]="a",
            	   				 // to[1]="b" and no to[2] give ["a","b"].
            	   				 for (int i = 0; i < 100; ++i) {
            	   					String key = String.format("to[%d]", i);
            	   					String id = values.getString(key);
            	   					if (id == null) {
            	   						break;
            	   					}
            	   					if (id.isEmpty() == false) {
            	   						invitedFriends.add(id);
            	   					}
            	   				 }
            	   				 
            	                 inviteFriendsFinished(requestId, invitedFriends, s_appFriends);
                              } else {
                            	  inviteFriendsFinished("", null, s_appFriends);
                              }
                          }
                      }
  	            })
  	            .build();
  	    
  	    requestsDialog.show();
	}
    
    /**
     * Copies each non-null list into an array in order; a null list stays null in the native call.
     */
    private static void inviteFriendsFinished(String request_id, List<String> invitedFriends, List<String> appFriends) {
		String[] invited_friends = null;
		if (invitedFriends != null) { // 邀请的好友的id列表
			invited_friends = new String[invitedFriends.size()]; 
			int i = 0;
		    for (String id : invitedFriends) {
		    	invited_friends[i++] = id;
		    }
		}
		
		String[] app_friends = null;
		if (appFriends != null) { // 应用内的好友
			app_friends = new String[appFriends.size()]; 
			int j = 0;
		    for (String id : appFriends) {
		    	app_friends[j++] = id;
		    }
		}
		
        onFacebookInviteFinished(true, request_id, invited_friends, app_friends);
    }
    
	// Native Function Calls
	// first parameter: success
    // second parameter: cancel
	// third parameter: error message
	public static native void onFacebookShareFinished(boolean success, boolean cancel, String error_msg);
    
    /**
     * Stored for the same reason as in FacebookInvite: the share continues from callbacks that
     * read the statics.
     */
    public static void FacebookShare(String message, String photo_filepath, String facebook_id) {

    	s_share_message = message;
    	s_photo_filepath = photo_filepath;
    	s_facebook_id = facebook_id;

    	Activity theActivity = (Activity)Cocos2dxActivity.getContext();
        theActivity.runOnUiThread(new Runnable() {
        	 @Override
        	 public void run() {
      	      FacebookShareImpl();
        	 }
        });
	}
	
	private static void FacebookShareImpl() {
		// Sharing needs only public_profile; if it is missing, a permission request is made under
		// ACTIVITY_CODE_SHARE_REAUTH, and otherwise the same three cases as the invite flow apply.
		ArrayList<String> permissions_needed = new ArrayList<String>(); 
		permissions_needed.add("public_profile");
        
     	boolean need_login = true;
     	boolean need_more_permission = false;
     	
     	if (Session.getActiveSession()!=null && Session.getActiveSession().isOpened()) {
     		need_login = false;
     		List<String> permissions_had = Session.getActiveSession().getPermissions();
     		if (permissions_had.containsAll(permissions_needed) == false) { // 没有获得完全权限，需要重新获得权限
     			need_more_permission = true;
     		}
     	}
     	
     	if (need_login) {
     		CoreMobileHost.s_obj.setWaitingFacebook();

     		s_facebook_logging_in = true;

    		Activity theActivity = (Activity)Cocos2dxActivity.getContext();
     		Session.openActiveSession(theActivity, true, permissions_needed, new Session.StatusCallback() {
     			
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                	
        			if (s_facebook_logging_in == false) {
        				return;
        			}
        			
                    if (session.isOpened()) {
        				s_facebook_logging_in = false;
                    	sharePhoto(s_share_message, s_photo_filepath, s_facebook_id);
                    }
                    else if (session.isClosed()) {
                    	// A login that closed without opening is reported as failure, not as a
                    	// cancel, and carries no message.
                    	onFacebookShareFinished(false, false, null);
                    }
                }
            });
     	}
     	else {
         	if (need_more_permission) {
         		CoreMobileHost.s_obj.setWaitingFacebook();
	    		
	    		Activity theActivity = (Activity)Cocos2dxActivity.getContext();
	    		
	    		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(theActivity, permissions_needed).setRequestCode(ACTIVITY_CODE_SHARE_REAUTH);
                Session.getActiveSession().requestNewReadPermissions(newPermissionsRequest); 
         	}
         	else {
         		sharePhoto(s_share_message, s_photo_filepath, s_facebook_id);
         	}
     	}
	}

	/**
	 * Confirms the logged-in user with /me, then presents the photo share dialog for the file at
	 * photo_filepath.
	 */
	private static void sharePhoto(String message, final String photo_filepath, String facebook_id) {
        // make request to the /me API
        
        Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
        	
            @Override
            public void onCompleted(GraphUser user, Response response) {
            	
            	if (user != null) {
            		final String player_id = user.getId();
            		final String player_name = user.getName();
            		
            		// A different id than expected is reported through onFacebookAuthFinished, and
            		// no share callback follows.
            		if (player_id.equals(s_facebook_id) == false) { // 重新获取到了正确的Facebook ID，重新绑定
                		onFacebookAuthFinished(true, player_id, player_name);
            		}
            		else { // 正确的Facebook ID
            			// The photo share dialog needs the native Facebook app; when the dialog
            			// cannot be presented, the failure carries a message instead.
            			if (FacebookDialog.canPresentShareDialog(Cocos2dxActivity.getContext(), 
	          	                FacebookDialog.ShareDialogFeature.PHOTOS)) {
	          	            // Publish the specified photo(s)
	          	            final ArrayList<File> fileList = new ArrayList<File>();
	          	            fileList.add(new File(photo_filepath));
	          	            Activity theActivity = (Activity)Cocos2dxActivity.getContext();
	          	            FacebookDialog shareDialog = new FacebookDialog.PhotoShareDialogBuilder(theActivity)
	          	            	.addPhotoFiles(fileList)
                                .build();
                            
                            // The waiting flag is set before presenting, and the returned
                            // PendingCall is kept so onActivityResult can route the dialog's
                            // result.
                            CoreMobileHost.s_obj.setWaitingFacebook();
                            
                            s_pendingDialogCall = shareDialog.present();
	          	        }
	          	        else {
	          	        	onFacebookShareFinished(false, false, "Please install Facebook App");
	          	        }
	            	}
            	}
            	else {
                	onFacebookShareFinished(false, false, null);
            	}
            }
        }).executeAsync();
	}
	
	/**
	 * Receives share dialog results from the handleActivityResult call in onActivityResult.
	 */
	private static FacebookDialog.Callback s_shareDialogCallback = new FacebookDialog.Callback() {
	    @Override
	    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	    	// An error is reported as failure, not as a cancel, with the exception's message.
	    	String error_text = error.getMessage();
            onFacebookShareFinished(false, false, error_text);
	    }
	
	    @Override
	    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	        // Success needs both a completed native dialog and a gesture other than "cancel"; for
	        // example, the gesture "post" gives success, while a null gesture or "cancel" is
	        // reported as cancelled.
	        if (FacebookDialog.getNativeDialogDidComplete(data)) { // 分享成功（对于Native的Dialog，不要再判断有没有Post了）
	        	String gesture = FacebookDialog.getNativeDialogCompletionGesture(data);
	            if (gesture != null && "cancel".equals(gesture) == false) { // 成功
		            onFacebookShareFinished(true, false, null);
	            }
	            else { // 取消
	            	onFacebookShareFinished(false, true, null);
	            }
	        }
	        else { // 取消
            	onFacebookShareFinished(false, true, null);
	        }
	    }
	};
	    
	/**
	 * Forwards every result to the active session first, which completes logins and permission
	 * requests, and then routes share dialog and re-auth results; it always returns true.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","+ data + ")");

		Activity theActivity = (Activity)Cocos2dxActivity.getContext();
			    	
	    Session.getActiveSession().onActivityResult(theActivity, requestCode, resultCode, data);
		
	    // Only a result whose request code matches the pending dialog and whose CALL_ID extra
	    // parses to the same UUID reaches s_shareDialogCallback. A missing or malformed id is
	    // dropped without a callback, and the pending call is cleared either way.
	    if (s_pendingDialogCall != null && requestCode == s_pendingDialogCall.getRequestCode()) {
	    	String callIdString = null;
	    	if (data != null) { 
		    	callIdString = data.getStringExtra("com.facebook.platform.protocol.CALL_ID");
	    	}
	        UUID callId = null;
	        if (callIdString != null) {
	            try {
	                callId = UUID.fromString(callIdString);
	            } catch (IllegalArgumentException exception) {
	                callId = null;
	            }
	        }
	        if (callId != null && s_pendingDialogCall.getCallId().equals(callId)) {
				FacebookDialog.handleActivityResult(theActivity, s_pendingDialogCall, requestCode, data, s_shareDialogCallback);
	        }
	        s_pendingDialogCall = null;
	    }
	    else {
	    	 // Re-auth results resume the stored invite or share whatever the resultCode is, so a
	    	 // declined permission request still runs requestFriends or sharePhoto.
	    	 if (requestCode == ACTIVITY_CODE_INVITE_REAUTH) {
	    		 requestFriends(s_invite_message, s_facebook_id);
	    	 }
	    	 else if (requestCode == ACTIVITY_CODE_SHARE_REAUTH) {
	    		 sharePhoto(s_share_message, s_photo_filepath, s_facebook_id);
	    	 }
	    }
		
		return true;
	}
	  
    /**
     * Center-crops the image to a square, scales it to image_size pixels per side, and returns
     * JPEG bytes at quality 80. It returns null when image_size is 0, when decoding yields no
     * bitmap, or when compression fails.
     */
    public static byte[] resizeImage(byte[] picbuf, int image_size)
    {
    	byte[] outPicBuf = null;

    	if (image_size != 0) {
        	Bitmap bitmap =BitmapFactory.decodeByteArray(picbuf, 0, picbuf.length);
        	if (bitmap != null) {
        		int w = bitmap.getWidth();
            	int h = bitmap.getHeight();
            	// The shorter side sets the square's size, and the longer side is offset by half
            	// the difference; for a 400x300 image, wh=300, retX=50 and retY=0, and an
            	// image_size of 100 scales by 100/300 to a 100x100 result.
            	int wh = w > h ? h: w;
            	int retX = w > h ? (w - h) / 2 : 0;
            	int retY = w > h ? 0 : (h - w) / 2;
            	
            	// Create a matrix for the scaling and add the scaling data
            	float scaleWidth = ((float)image_size / wh);
            	float scaleHeight = ((float)image_size / wh);
            	Matrix matrix = new Matrix();
            	matrix.postScale(scaleWidth, scaleHeight);
            	
            	// Create the bitmap
            	Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, retX, retY, wh, wh, matrix, true);
            	if (scaledBitmap != null) {
            		ByteArrayOutputStream buf = new ByteArrayOutputStream();
            		if (scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, buf)) {
            			outPicBuf = buf.toByteArray(); 
            		}
            		scaledBitmap.recycle();
            	}
        	}
    	}

        return outPicBuf;
    }
}
