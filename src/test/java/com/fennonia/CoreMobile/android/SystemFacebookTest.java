/*
 * Drives the Facebook wrapper through Robolectric, standing in for each Facebook screen by
 * answering the activity it starts for a result. The answers name player 1001, "Liu Bei", with
 * friends 2001 and 2002, and each test checks the line reported for the matching onFacebook
 * callback. Between them the tests cover sign-in, sign-out, invites that need the friends
 * permission, sharing through the Facebook app, and the image resize.
 */
package com.fennonia.CoreMobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.fennonia.sanguo.android.SanguoHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

public class SystemFacebookTest extends SanguoHost {
	/**
	 * The callback line expected whenever player 1001 is signed in.
	 */
	static final String PLAYER = "SystemFacebook.onFacebookAuthFinished(true, 1001, Liu Bei)";

	@Before
	public void signedOut() {
		// Closes any session left open by another test, so each test starts signed out.
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) SystemFacebook.FacebookLogout();
	}

	@Test
	public void authSignsInThenAsksMeAndLogoutCloses() {
		// Clearing the static active session first checks that logging out with no session at all
		// still works.
		ReflectionHelpers.setStaticField(Session.class, "s_active", null);
		SystemFacebook.FacebookLogout();

		SystemFacebook.FacebookAuth();
		answer(Session.ACTION_LOGIN, Activity.RESULT_OK);
		assertEquals(PLAYER, awaitLine("SystemFacebook.onFacebookAuthFinished"));

		// With the session already open, a second sign-in starts no Facebook screen and reports
		// the same player again.
		SystemFacebook.FacebookAuth();
		assertNull(shadowOf(m_sanguo).getNextStartedActivityForResult());
		assertEquals(PLAYER, awaitLine("SystemFacebook.onFacebookAuthFinished"));

		SystemFacebook.FacebookLogout();
		assertTrue(Session.getActiveSession().isClosed());
	}

	@Test
	public void cancelledLoginFails() {
		SystemFacebook.FacebookAuth();
		answer(Session.ACTION_LOGIN, Activity.RESULT_CANCELED);
		assertEquals("SystemFacebook.onFacebookAuthFinished(false, , )", awaitLine("SystemFacebook.onFacebookAuthFinished"));
	}

	@Test
	public void inviteSignsInWithFriendsAndSendsRequestsToThem() {
		SystemFacebook.FacebookInvite("Join my army", "1001");
		IntentForResult login = answer(Session.ACTION_LOGIN, Activity.RESULT_OK);
		// An invite while signed out asks for both the public profile and the friends list in one
		// login.
		assertEquals(Arrays.asList("public_profile", "user_friends"), login.intent.getStringArrayListExtra(Session.EXTRA_PERMISSIONS));
		AlertDialog requests = awaitRequestsDialog();
		assertEquals("Join my army", shadowOf(requests).getMessage().toString());
		requests.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String line = awaitLine("SystemFacebook.onFacebookInviteFinished");
		// The second value is a number the test does not fix; the two lists both name the two
		// friends after the send button.
		assertTrue(line, line.matches("SystemFacebook\\.onFacebookInviteFinished\\(true, \\d+, \\[2001, 2002\\], \\[2001, 2002\\]\\)"));
	}

	@Test
	public void inviteAfterASignInWithoutFriendsAsksForThemFirst() {
		signIn();
		SystemFacebook.FacebookInvite("Join my army", "1001");
		// Signed in with the public profile alone, the invite asks only for the missing friends
		// permission; refusing it ends the invite with false and null lists.
		answer(Session.ACTION_PERMISSIONS, Activity.RESULT_CANCELED);
		assertEquals("SystemFacebook.onFacebookInviteFinished(false, , null, null)", awaitLine("SystemFacebook.onFacebookInviteFinished"));

		SystemFacebook.FacebookInvite("Join my army", "1001");
		// The permission screen is started with request code 100.
		assertEquals(100, answer(Session.ACTION_PERMISSIONS, Activity.RESULT_OK).requestCode);
		assertTrue(Session.getActiveSession().getPermissions().contains("user_friends"));
		// Pressing the negative button ends the invite as true with an empty second value, null
		// for the first list and the friends in the second.
		awaitRequestsDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("SystemFacebook.onFacebookInviteFinished(true, , null, [2001, 2002])", awaitLine("SystemFacebook.onFacebookInviteFinished"));
	}

	@Test
	public void anotherFacebookIdRebindsThePlayer() {
		signIn();
		// The invite names Facebook id 999 while 1001 is signed in, so instead of a requests
		// dialog the game is told again who is signed in.
		SystemFacebook.FacebookInvite("Join my army", "999");
		answer(Session.ACTION_PERMISSIONS, Activity.RESULT_OK);
		assertEquals(PLAYER, awaitLine("SystemFacebook.onFacebookAuthFinished"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void shareGoesThroughTheFacebookApp() {
		ComponentName app = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
		ShadowPackageManager packageManager = shadowOf(m_sanguo.getPackageManager());
		packageManager.addActivityIfNotPresent(app);
		// Registers an activity that handles the share action, so the wrapper finds an installed
		// Facebook app.
		packageManager.addIntentFilterForActivity(app, new IntentFilter(FacebookDialog.ACTION_SHARE));
		signIn();
		SystemFacebook.FacebookShare("Victory at Chibi", "/sdcard/chibi.jpg", "1001");
		await("the share screen", () -> shadowOf(m_sanguo).peekNextStartedActivityForResult() != null);
		IntentForResult share = shadowOf(m_sanguo).getNextStartedActivityForResult();
		assertEquals(Arrays.asList("/sdcard/chibi.jpg"), share.intent.getStringArrayListExtra(FacebookDialog.EXTRA_PHOTOS));
		// The reply echoes the share's call id and reports a completed "post" gesture, which the
		// game receives as true, false, null.
		Intent posted = new Intent()
			.putExtra(FacebookDialog.EXTRA_CALL_ID, share.intent.getStringExtra(FacebookDialog.EXTRA_CALL_ID))
			.putExtra(FacebookDialog.EXTRA_DID_COMPLETE, true)
			.putExtra(FacebookDialog.EXTRA_COMPLETION_GESTURE, "post");
		shadowOf(m_sanguo).receiveResult(share.intent, Activity.RESULT_OK, posted);
		assertEquals("SystemFacebook.onFacebookShareFinished(true, false, null)", awaitLine("SystemFacebook.onFacebookShareFinished"));
	}

	@Test
	public void shareWithoutTheFacebookAppAsksToInstallIt() {
		signIn();
		SystemFacebook.FacebookShare("Victory at Chibi", "/sdcard/chibi.jpg", "1001");
		// Without a share handler registered, sharing fails with a message asking for the Facebook
		// app.
		assertEquals("SystemFacebook.onFacebookShareFinished(false, false, Please install Facebook App)", awaitLine("SystemFacebook.onFacebookShareFinished"));
	}

	@Test
	public void resizeImageGivesTheCentredSquareAsJpeg() {
		Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		// Columns 10 to 29 of the 40 by 20 image are green, so the centred 20 by 20 square is
		// entirely green and the red edges are cut away.
		for (int x = 10; x < 30; x++) {
			for (int y = 0; y < 20; y++) {
				image.setPixel(x, y, Color.GREEN);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);

		byte[] jpeg = SystemFacebook.resizeImage(png.toByteArray(), 8);
		// 0xFF 0xD8 is the JPEG start-of-image marker, showing the PNG input came out as JPEG.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		Bitmap square = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(8, square.getWidth());
		assertEquals(8, square.getHeight());
		// Both corners of the 8 by 8 result must be green, which holds only if the crop was the
		// centre square.
		assertTrue(Color.green(square.getPixel(0, 0)) > 200 && Color.red(square.getPixel(0, 0)) < 60);
		assertTrue(Color.green(square.getPixel(7, 7)) > 200 && Color.red(square.getPixel(7, 7)) < 60);
		// A size of 0 gives null rather than an image.
		assertNull(SystemFacebook.resizeImage(png.toByteArray(), 0));
	}

	/** The player signs in through FacebookAuth, which asks for the public profile alone. */
	private void signIn() {
		SystemFacebook.FacebookAuth();
		answer(Session.ACTION_LOGIN, Activity.RESULT_OK);
		assertEquals(PLAYER, awaitLine("SystemFacebook.onFacebookAuthFinished"));
	}

	/** The player answers Facebook's screen for action; a login names player 1001 and two friends. */
	private IntentForResult answer(String action, int resultCode) {
		IntentForResult screen = shadowOf(m_sanguo).getNextStartedActivityForResult();
		assertEquals(action, screen.intent.getAction());
		Intent player = new Intent()
			.putExtra(Session.EXTRA_USER_ID, "1001")
			.putExtra(Session.EXTRA_USER_NAME, "Liu Bei")
			.putStringArrayListExtra(Session.EXTRA_FRIEND_IDS, new ArrayList<String>(Arrays.asList("2001", "2002")));
		shadowOf(m_sanguo).receiveResult(screen.intent, resultCode, player);
		return screen;
	}

	private static AlertDialog awaitRequestsDialog() {
		await("the requests dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
