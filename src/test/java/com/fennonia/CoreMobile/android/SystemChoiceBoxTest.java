/*
 * Checks through Robolectric that a choice box shows its title, message and up to three buttons,
 * and that a pressed button reaches the game as its index. The boxes are shown from the choice
 * box's own thread, so each step waits until a new dialog is showing before it looks at it.
 */
package com.fennonia.CoreMobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.fennonia.sanguo.android.Sanguo;
import com.fennonia.sanguo.android.SanguoHost;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class SystemChoiceBoxTest extends SanguoHost {
	@Test
	public void pressedButtonReachesTheGameAndASecondBoxShowsItsOwnButtons() {
		// Four labels are passed, but only the positive, neutral and negative buttons are checked,
		// holding the first three.
		System.showChoiceBox("Retreat?", "The enemy is near", new String[] {"Yes", "Later", "No", "Ignored"});
		AlertDialog box = awaitBox(null);
		assertEquals("Retreat?", shadowOf(box).getTitle().toString());
		assertEquals("The enemy is near", shadowOf(box).getMessage().toString());
		assertEquals("Yes", box.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", box.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("No", box.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		box.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The neutral button is the second label, so the game hears index 1.
		assertEquals("SystemChoiceBox.onChoiceSelected(1)", awaitLine("SystemChoiceBox.onChoiceSelected"));

		System.showChoiceBox("Saved", "Your city is safe", new String[] {"OK"});
		AlertDialog second = awaitBox(box);
		assertEquals("Saved", shadowOf(second).getTitle().toString());
		assertEquals("OK", second.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// A box with one label leaves its neutral button hidden.
		assertTrue(second.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() != View.VISIBLE);
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("SystemChoiceBox.onChoiceSelected(0)", awaitLine("SystemChoiceBox.onChoiceSelected"));
	}

	@Test
	public void aBoxWithItsActivityGoneLeavesTheNextBoxShowing() {
		WeakReference<Sanguo> activity = Sanguo.m_handler.m_Activity;
		// An empty reference stands for an activity that is already gone when the box is asked
		// for.
		Sanguo.m_handler.m_Activity = new WeakReference<Sanguo>(null);
		System.showChoiceBox("Retreat?", "The enemy is near", new String[] {"Yes"});
		// Waits until the box's thread is gone or has ended, so the next box cannot be racing the
		// one that had no activity.
		await("the box's thread to end", () -> {
			Thread thread = ReflectionHelpers.getStaticField(SystemChoiceBox.class, "m_work_thread");
			return thread == null || !thread.isAlive();
		});

		Sanguo.m_handler.m_Activity = activity;
		System.showChoiceBox("Saved", "Your city is safe", new String[] {"OK"});
		assertEquals("Saved", shadowOf(awaitBox(null)).getTitle().toString());
	}

	/** The box shown after previous, which the choice box's own thread shows. */
	private static AlertDialog awaitBox(AlertDialog previous) {
		// A dialog counts only once it differs from previous and is showing; passing null accepts
		// the first dialog shown.
		await("a choice box", () -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog box) {
		return org.robolectric.Shadows.shadowOf(box);
	}
}
