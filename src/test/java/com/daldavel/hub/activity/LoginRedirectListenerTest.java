/*
 * Checks that LoginRedirectListener, as a dialog's positive-button listener, does four things. It
 * dismisses the dialog, sets HubConstant.isForwardingActivityLogin and starts ActivityLogin with
 * FLAG_ACTIVITY_SINGLE_TOP. It also finishes the ActivityJoinAdditional it was built with.
 */
package com.daldavel.hub.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginRedirectListenerTest {
	@Test
	public void buttonDismissesSetsForwardingOpensLoginAndClosesJoinScreen() {
		ActivityJoinAdditional join = Robolectric.buildActivity(ActivityJoinAdditional.class).setup().get();
		AlertDialog dialog = new AlertDialog.Builder(join).setPositiveButton("Login", new LoginRedirectListener(join)).show();
		// The static flag is cleared first, so the later assertion proves the click itself set it.
		HubConstant.isForwardingActivityLogin = false;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(HubConstant.isForwardingActivityLogin);
		Intent login = shadowOf(join).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, login.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
		assertTrue(join.isFinishing());
	}
}
