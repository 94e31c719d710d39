/*
 * Robolectric tests of the C2DM push module: registration and unregistration through started
 * service intents, local pushes armed with AlarmManager, and notification, toast or popup display
 * by type and app state. They also cover settings kept across restarts, stored notice ids handed
 * to a Java callback or native code, and the register report sent to a server. Much of the module
 * is static, so setUp clears the resource map and start() drops any callback before building a
 * C2DM. Local notice ids show as 3000000 plus the id and server ones as 1000000 plus the id.
 */
package com.daldavel.module.c2dm;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.daldavel.nipb2011.adfree.google.global.android.common.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class C2DMTest {
	/**
	 * Action strings of the push service: register and unregister requests, and the registration
	 * reply broadcast.
	 */
	static final String REG = "com.google.android.c2dm.intent.REGISTER", UNREG = "com.google.android.c2dm.intent.UNREGISTER",
			REPLY = "com.google.android.c2dm.intent.REGISTRATION";
	Application app = RuntimeEnvironment.getApplication();
	Activity act;
	ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	ShadowNotificationManager bar = shadowOf(app.getSystemService(NotificationManager.class));
	List<String> got = new ArrayList<>();
	/**
	 * Records each delivery as "L" for local or "C" for server push, followed by the id and the
	 * count still left.
	 */
	C2DMCallback cb = new C2DMCallback() {
		public void onReceivedLocalPush(int id, int left) { got.add("L" + id + "," + left); }
		public void onReceivedC2DMPush(int id, int left) { got.add("C" + id + "," + left); }
	};

	@Before
	public void setUp() {
		C2DMResourceHandler.map().clear();	// the schedule a fresh process starts with
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** The game's start in test-server mode: C2DM made, its sender/register thread finished. */
	void start(C2DMCallback c) throws Exception {
		C2DM.unRegisterCallbackHandler();	// a native ref of an earlier test would survive the constructor
		new C2DM(act, true, c);
		C2DM.sendThread.join();
		idle();
	}

	/**
	 * Pops the next started service and checks its action, so calls must follow the order in which
	 * services were started.
	 */
	Intent service(String action) {
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(action, i.getAction());
		return i;
	}

	Intent started() { return shadowOf(app).getNextStartedActivity(); }

	/** Taps the notification: runs the activity its contentIntent starts; returns what that opens. */
	Intent open(Intent tap) {
		Robolectric.buildActivity(NotificationMessage.class, tap).setup();
		return started();
	}

	/**
	 * Extra key-value pairs follow title and msg. Idling after the broadcast lets the receiver's
	 * posted work finish.
	 */
	void push(String id, String type, String msg, String... kv) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("noticeID", id).putExtra("type", type)
				.putExtra("title", "T").putExtra("msg", msg);
		for (int k = 0; k < kv.length; k += 2)
			i.putExtra(kv[k], kv[k + 1]);
		app.sendBroadcast(i);
		idle();
	}

	/**
	 * Waits up to 250 × 20 ms until every given message has been logged under the tag, in any
	 * order.
	 */
	void awaitLog(String tag, String... msgs) throws Exception {
		for (int n = 0; ; n++) {
			List<String> seen = new ArrayList<>();
			for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(tag))
				seen.add(l.msg);
			if (seen.containsAll(List.of(msgs)))
				return;
			assertTrue(tag + " " + seen, n < 250);
			Thread.sleep(20);
		}
	}

	@Test
	public void localPushFiresToBarOpensAppDeliversIdAndRegistrationReachesServer() throws Exception {
		start(null);
		assertEquals("standin-sender@push.example", service(REG).getStringExtra("sender"));
		C2DM.registerLocalpush(7, "Title", "Msg", "Tick", "bar", null, null, "app", 60);
		ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
		// A 60 s local push is armed 60000 ms ahead on the elapsed-realtime clock.
		assertEquals(SystemClock.elapsedRealtime() + 60000, a.triggerAtTime);
		a.operation.send();
		idle();
		Notification n = bar.getNotification(3000007);
		assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(MainActivity.class.getName(), open(shadowOf(n.contentIntent).getSavedIntent()).getComponent().getClassName());
		// Tapping the notification delivers nothing until a callback is registered. Registration
		// then delivers "L7,0" at once.
		assertTrue(got.isEmpty());
		C2DM.registerCallbackHandler(cb);
		assertEquals(List.of("L7,0"), got);
		// A registration reply carrying an id makes the module report it to the server.
		app.sendBroadcast(new Intent(REPLY).putExtra("registration_id", "reg-7"));
		idle();
		awaitLog("C2DM", "1 Send To Server OK : OK");
	}

	@Test
	public void defaultsApplyOnlyWithoutUserChoiceAndUserChoicesPersist() throws Exception {
		start(null);
		service(REG);
		// DEFAULT_FALSE with no user choice unregisters.
		C2DM.setPush(C2DM.DEFAULT_FALSE);
		service(UNREG);
		awaitLog("C2DM", "2 Send To Server OK : OK");
		C2DM.setSound(0);
		assertEquals(0, C2DM.getSound());
		// setSound(3) is kept when followed by setSound(0), and setVib(2) is kept over setVib(1).
		// This gives "2 3 2" together with the USER_FALSE push.
		C2DM.setSound(3);
		C2DM.setSound(0);
		C2DM.setVib(2);
		C2DM.setVib(1);
		C2DM.setPush(C2DM.USER_FALSE);
		service(UNREG);
		// With push turned off by the user, DEFAULT_TRUE starts no service and a local push
		// schedules no alarm.
		C2DM.setPush(C2DM.DEFAULT_TRUE);
		assertNull(shadowOf(app).getNextStartedService());
		C2DM.registerLocalpush(1, "T", "M", "K", "bar", null, null, null, 60);
		assertNull(alarms.peekNextScheduledAlarm());
		String set = C2DM.getPush() + " " + C2DM.getSound() + " " + C2DM.getVib();
		start(null);	// a restart restores the user's choices and unregisters again
		service(UNREG);
		assertEquals("2 3 2", set);
		assertEquals(set, C2DM.getPush() + " " + C2DM.getSound() + " " + C2DM.getVib());
		C2DM.setPush(C2DM.USER_TRUE);
		service(REG);
		C2DM.setPush(C2DM.DEFAULT_FALSE);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void storedIdsReachJavaOrNativeHandlerByRangeWithRemainingCount() throws Exception {
		start(null);
		C2DMConfig.PropertyUtil p = new C2DMConfig.PropertyUtil(act);
		// The stored list is pipe-separated. The left count is how many entries follow each one,
		// invalid ones included: after 3000007 five remain, after 1000005 four, after 3000000 one,
		// and after 1000003 none. "bad" and 42 are skipped.
		p.setProperty("receivedPush", "3000007|1000005|bad|42|3000000|1000003");
		p.storeProperty(null);
		C2DM.registerCallbackHandler(cb);
		C2DM.registerCallbackHandler(cb);	// delivered ids are not delivered again
		assertEquals(List.of("L7,5", "C5,4", "L0,1", "C3,0"), got);
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With a game's GL view, an int handler sends native calls of the form [handler, kind, id,
		// left]. Here 3000002 gives [9, 2, 2, 1] and 1000004 gives [9, 1, 4, 0], and the Java list
		// is untouched.
		new C2DM(game, true, game.wrapperView);
		C2DM.sendThread.join();
		p.setProperty("receivedPush", "3000002|1000004");
		p.storeProperty(null);
		C2DM.registerCallbackHandler(9);
		awaitLog("NativeGame", "c2dmCallback[9, 2, 2, 1]", "c2dmCallback[9, 1, 4, 0]");
		assertEquals(4, got.size());
		// Without a GL view the native call is made at once, so it is checked without polling.
		new C2DM(act, true, true);	// native library, no GL view: called at once
		C2DM.sendThread.join();
		p.setProperty("receivedPush", "3000000");
		p.storeProperty(null);
		C2DM.registerCallbackHandler(8);
		assertTrue(ShadowLog.getLogsForTag("NativeGame").stream().anyMatch(l -> l.msg.equals("c2dmCallback[8, 2, 0, 0]")));
	}

	@Test
	public void receiverShowsByTypeRunStateAndLockAndPopupOkOpensLink() throws Exception {
		start(cb);
		push("3000001", "toast", "A");
		assertEquals("A", ShadowToast.getTextOfLatestToast());
		// A popup while the app is in front starts ShowMsgActivity.
		push("3000002", "popup", "B");	// app in front: dialog
		assertEquals(ShowMsgActivity.class.getName(), started().getComponent().getClassName());
		// A background process entry makes the app count as running but not in front.
		ActivityManager.RunningAppProcessInfo bg = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		bg.importance = IMPORTANCE_BACKGROUND;
		ShadowActivityManager am = shadowOf(app.getSystemService(ActivityManager.class));
		am.setProcesses(List.of(bg));	// in background, unlocked: toast
		push("3000003", "popup", "C");
		assertEquals("C", ShadowToast.getTextOfLatestToast());
		// With no process listed and input restricted, a popup starts the dialog, takes a wake
		// lock and shows no toast.
		am.setProcesses(List.of());	// not running, screen locked: dialog and wake lock
		shadowOf(app.getSystemService(KeyguardManager.class)).setInRestrictedInputMode(true);
		push("3000004", "popup", "D", "active", "https://push.example/news");
		assertEquals("C", ShadowToast.getTextOfLatestToast());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		Activity popup = Robolectric.buildActivity(ShowMsgActivity.class, started()).setup().get();
		// OK releases the wake lock, finishes the popup, opens the push's "active" link and
		// delivers local id 4.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(lock.isHeld());
		assertTrue(popup.isFinishing());
		assertEquals("https://push.example/news", open(started()).getDataString());
		assertEquals(List.of("L4,0"), got);
		// With push off by the user, neither a notification nor a toast appears, so the last toast
		// is still "C".
		C2DM.setPush(C2DM.USER_FALSE);
		push("3000005", "bar,toast", "E");
		assertEquals(0, bar.size());
		assertEquals("C", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverPushNotificationSoundAndVibFollowSettings() throws Exception {
		start(cb);
		// A push with no type becomes a notification. With vib "1" and default settings, sound and
		// vibration defaults are set.
		push("1000005", null, "M", "vib", "1");	// no type: a notification
		Notification n = bar.getNotification(1000005);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		open(shadowOf(n.contentIntent).getSavedIntent());
		assertEquals(List.of("C5,0"), got);
		// Turning sound and vibration off by the user leaves the notification's defaults at 0.
		C2DM.setSound(C2DM.USER_FALSE);
		C2DM.setVib(C2DM.USER_FALSE);
		push("1000006", "bar", "M", "vib", "1");
		assertEquals(0, bar.getNotification(1000006).defaults);
	}

	@Test
	public void restartRearmsSavedLocalPushesWithRemainingTime() throws Exception {
		start(null);
		// Push 5 is removed, so only push 4's alarm is saved.
		C2DM.registerLocalpush(4, "T", "M", "K", "bar", null, null, null, 60);
		C2DM.registerLocalpush(5, "T", "M", "K", "bar", null, null, null, 30);
		C2DM.unRegisterLocalpush(5);
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarms.getNextScheduledAlarm();	// a reboot drops the alarms
		ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
		C2DMResourceHandler.map().clear();	// a new process
		start(null);
		ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
		// 20 s of the 60 s have passed, so the restart re-arms push 4 at 40000 ms and nothing for
		// push 5.
		assertEquals(SystemClock.elapsedRealtime() + 40000, a.triggerAtTime);
		assertNull(alarms.peekNextScheduledAlarm());
		a.operation.send();
		idle();
		assertNotNull(bar.getNotification(3000004));
		// Once fired, push 4 is no longer saved, so a further start arms nothing.
		start(null);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void sendToServerResultFollowsReplyAndNetwork() throws Exception {
		new C2DM(act);	// production server, over https
		C2DM.sendThread.join();
		assertEquals("standin-sender@push.example", service(REG).getStringExtra("sender"));
		C2DMReceiver.registration_id = "reg-1";
		// sendToServer returns 0 on success. The "unregistered" reply clears the id, so the next
		// register returns 1, and no network also gives 1.
		assertEquals(0, C2DM.sendToServer(C2DM.register));
		app.sendBroadcast(new Intent(REPLY).putExtra("unregistered", "true"));
		idle();
		assertEquals(1, C2DM.sendToServer(C2DM.register));	// the server refuses a register without id
		C2DMReceiver.registration_id = "reg-1";
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(1, C2DM.sendToServer(C2DM.register));
	}
}
