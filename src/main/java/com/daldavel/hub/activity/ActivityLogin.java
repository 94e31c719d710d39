package com.daldavel.hub.activity;

import android.app.Activity;

/**
 * The hub's login screen.
 */
public class ActivityLogin extends Activity {
}
