/*
 * Tests of DownloadCheck's posts to a statistics server, made over a real HTTP client. The
 * client's wire log is captured to see what was sent and answered. Each test checks which result
 * code reaches a Java notifier, native code or a named object. It also checks when the SMS
 * agreement is stored, and how the phone number is written into the Base64 JSON payload. The
 * notifier and state live on the DownloadCheck side, so each test configures them before posting.
 */
package com.daldavel.downcheck;

import static com.daldavel.downcheck.DownloadCheckNotifier.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadCheckTest {
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final List<Integer> got = new ArrayList<>();
	/**
	 * Outgoing wire lines are collected in sent and incoming ones in answer.
	 */
	final StringBuffer sent = new StringBuffer(), answer = new StringBuffer();
	/** HttpClient's own wire log: what the client sent and the server answered. */
	final Handler wire = new Handler() {
		public void publish(LogRecord r) {
			String m = r.getMessage();
			(m.trim().startsWith(">>") ? sent : answer).append(m, m.indexOf('"') + 1, m.length() - 1);
		}
		public void flush() {}
		public void close() {}
	};
	final Logger wireLog = Logger.getLogger("org.apache.http.wire");

	@Before
	public void setUp() {
		// The payload reads phone data, so the permission is granted up front. The agreement test
		// revokes it through the telephony shadow.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The wire logger only publishes at FINE, so without this the handler sees nothing.
		wireLog.setLevel(Level.FINE);
		wireLog.addHandler(wire);
	}

	@After
	public void tearDown() {
		wireLog.removeHandler(wire);
		wireLog.setLevel(null);
		// Ends by making a DownloadCheck with native delivery off, the same setting result() uses.
		new DownloadCheck(activity, false);
	}

	ShadowTelephonyManager phone() {
		return shadowOf(activity.getSystemService(TelephonyManager.class));
	}

	/**
	 * Polls every 10 ms for up to 10 s. It idles the main looper on each pass because results are
	 * delivered on the UI thread.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("no result in time", System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs a post with results going to a Java notifier; returns the result delivered on the UI thread. */
	int result(Runnable post) throws InterruptedException {
		// Clearing got and both buffers before the post means got.get(0) is this post's result and
		// the buffers hold only its traffic.
		new DownloadCheck(activity, false).setNotifier(got::add);
		got.clear();
		sent.setLength(0);
		answer.setLength(0);
		post.run();
		until(() -> !got.isEmpty());
		return got.get(0);
	}

	@Test
	public void reportAppDownloadEndsInSuccessFromTheStatsServer() throws Exception {
		assertEquals(POST_STATISTIC_SUCCESS, result(() -> DownloadCheck.reportAppDownload("com.example.game")));
		assertEquals("OK", answer.substring(answer.length() - 2));
		// Reporting a download does not set the SMS agreement.
		assertFalse(DownloadCheck.getSmsAgreementState());
	}

	@Test
	public void noNetworkGivesMinusTwoToNativeCodeAndUnity() throws Exception {
		DownloadCheck d = new DownloadCheck(activity, true);
		d.setNotifier("Obj", "OnResult");
		// With no active network nothing is sent, which is why sent stays empty. Code -2 goes to
		// both the named object and native code.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		DownloadCheck.reportAppDownload("com.example.game");
		until(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());
		assertEquals("UnitySendMessage Obj OnResult -2", ShadowLog.getLogsForTag("Unity").get(0).msg);
		assertEquals("downloadCheckCallback[-2]", ShadowLog.getLogsForTag("NativeGame").get(1).msg);
		assertEquals(0, sent.length());
	}

	@Test
	public void agreementIsStoredOnlyAfterTheServerAcceptedIt() throws Exception {
		// Without the phone permission the payload cannot be built: the empty one posted is refused.
		phone().setReadPhoneStatePermission(false);
		assertEquals(POST_STATISTIC_ERROR, result(() -> DownloadCheck.sendSMSAgreement(true)));
		assertTrue(answer.toString().contains("ERROR"));
		assertFalse(DownloadCheck.getSmsAgreementState());
		phone().setReadPhoneStatePermission(true);
		assertEquals(POST_STATISTIC_SUCCESS, result(() -> DownloadCheck.sendSMSAgreement(true)));
		assertTrue(DownloadCheck.getSmsAgreementState());
	}

	@Test
	public void koreanLineNumbersArePostedInPlus82FormOthersAsTheyAre() throws Exception {
		// Each pair is a line number and the mdn expected in the payload. A leading +82 or 0 on
		// the 11- and 13-character forms becomes "+82-", while the short values pass unchanged.
		String[][] cases = {{"+821012345678", "+82-1012345678"}, {"01012345678", "+82-1012345678"}, {"+8210", "+8210"}, {"12", "12"}};
		for (String[] c : cases) {
			phone().setLine1Number(c[0]);
			assertEquals(POST_STATISTIC_SUCCESS, result(() -> DownloadCheck.reportAppDownload("com.example.game")));
			// The payload is recovered from the data form field: URL-decoded, Base64-decoded, then
			// parsed as JSON.
			Matcher m = Pattern.compile("data=([\\w%]+)").matcher(sent);
			assertTrue(m.find());
			byte[] json = Base64.getDecoder().decode(URLDecoder.decode(m.group(1), "UTF-8"));
			assertEquals(c[1], new JSONObject(new String(json, "UTF-8")).getString("mdn"));
		}
	}
}
