/*
 * Dialog button handler that dismisses the dialog, opens the login screen with a shared forwarding
 * flag set, and then closes the joining activity.
 */
package com.daldavel.hub.activity;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Listener to handle login navigation request
 */
final class LoginRedirectListener implements DialogInterface.OnClickListener {
    private ActivityJoinAdditional activity;

    LoginRedirectListener(ActivityJoinAdditional activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        Intent intent = new Intent(activity, ActivityLogin.class);
        // SINGLE_TOP reuses a login screen already at the top of the task instead of stacking
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        HubConstant.isForwardingActivityLogin = true;
        activity.startActivity(intent);
        activity.closeActivity();
    }
}
