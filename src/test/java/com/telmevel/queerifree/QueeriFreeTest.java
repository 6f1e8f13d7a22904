/*
 * Drives the QueeriFree screen on Robolectric and checks what a user sees and sets off: the
 * defaults, settings kept across a restart, the trial dialog, the zip lookup that starts
 * QueeriService, the stop path and the help menu. Each test first opens the screen with
 * Start.launch() and then reaches the views through QueeriFree's static fields, so nothing may
 * touch those fields before a launch. Results that a background thread posts are brought in with
 * awaitStartedService, and the static QueeriService.timer, which all tests share, is cancelled
 * after each one.
 */
package com.telmevel.queerifree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.CheckBox;

import java.io.File;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class QueeriFreeTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * QueeriService.timer is static, so a timer left by one test would keep running its tasks
	 * during the next; it may be null when no test assigned it.
	 */
	@After
	public void cancelTimer() {
		if (QueeriService.timer != null)
			QueeriService.timer.cancel();
	}

	/** Waits for the zip reader thread to ask for the service, then runs what it posted. */
	static Intent awaitStartedService(ShadowApplication phone) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 s, because the start request comes from the
		// reader thread and not from the click itself.
		for (int i = 0; i < 100 && phone.peekNextStartedService() == null; i++)
			Thread.sleep(50);
		// Runs on the main thread whatever the reader thread posted there, so the caller's checks
		// see its results.
		shadowOf(Looper.getMainLooper()).idle();
		return phone.getNextStartedService();
	}

	@Test
	public void opensFromLauncherWithDefaults() throws Exception {
		Start.launch();
		// These are the values a fresh install shows; 5 minutes is the selected entry out of 29,
		// the last being 24 hours at position 28.
		assertEquals("Hello there, today is ", QueeriFree.greeringEditText.getText().toString());
		assertEquals("19711", QueeriFree.zipcodeEditText.getText().toString());
		assertEquals("5 minutes", QueeriFree.mySpinner.getSelectedItem().toString());
		assertEquals(29, QueeriFree.mySpinner.getCount());
		assertEquals("24 hours", QueeriFree.mySpinner.getItemAtPosition(28).toString());
		// Every box must be visible and unchecked, which lets the later tests turn one on with a
		// single performClick.
		for (CheckBox box : new CheckBox[] { QueeriFree.includeWxCheckBox, QueeriFree.includeNewsCheckBox,
				QueeriFree.includTrafficCheckBox, QueeriFree.orientationCheckBox })
			assertTrue(box.isShown() && !box.isChecked());
		assertEquals("CLICK TO RUN", QueeriFree.startStopButton.getText().toString());
	}

	@Test
	public void settingsSurviveTheActivity() throws Exception {
		ActivityController<?> screen = Start.launch();
		QueeriFree.greeringEditText.setText("Good morning, it is ");
		QueeriFree.zipcodeEditText.setText("19801");
		QueeriFree.mySpinner.setSelection(6);
		QueeriFree.includeNewsCheckBox.performClick();
		QueeriFree.orientationCheckBox.performClick();
		// Destroys the first activity fully, so the second launch has to bring these values back
		// from what the first one kept; position 6 above is the 2 hours entry.
		screen.pause().stop().destroy();

		Start.launch();
		assertEquals("Good morning, it is ", QueeriFree.greeringEditText.getText().toString());
		assertEquals("19801", QueeriFree.zipcodeEditText.getText().toString());
		assertEquals("2 hours", QueeriFree.mySpinner.getSelectedItem().toString());
		assertFalse(QueeriFree.includeWxCheckBox.isChecked());
		assertTrue(QueeriFree.includeNewsCheckBox.isChecked());
		assertFalse(QueeriFree.includTrafficCheckBox.isChecked());
		assertTrue(QueeriFree.orientationCheckBox.isChecked());
	}

	@Test
	public void trialStaysInForce() throws Exception {
		// The test treats this file as the trial's start mark: it deletes it to act as a first
		// run, and the finally block restores the time read on the next line.
		File marker = new File("/sdcard/qftest.txt");
		long markedAt = marker.exists() ? marker.lastModified() : System.currentTimeMillis();
		try {
			marker.delete();
			Start.launch();
			assertTrue(marker.exists());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			// 86400000 ms is one day, so this backdates the mark by 15 days, and the next launch
			// must show the buy dialog.
			marker.setLastModified(System.currentTimeMillis() - 15L * 86400000);
			Start.launch();
			AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(expired.isShowing());
			assertEquals("Please buy the paid version!", shadowOf(expired).getTitle().toString());
		} finally {
			marker.setLastModified(markedAt);
		}
	}

	@Test
	public void startsTheServiceForAZipFromTheTable() throws Exception {
		Start.launch();
		QueeriFree.zipcodeEditText.setText("19801");
		// The label changes at once, while the zip lookup and the service start run on another
		// thread, hence the wait before the town is checked.
		QueeriFree.startStopButton.performClick();
		assertEquals("RUNNING.. CLICK TO STOP", QueeriFree.startStopButton.getText().toString());

		Intent started = awaitStartedService(shadowOf(app));
		assertEquals(QueeriService.class.getName(), started.getComponent().getClassName());
		assertEquals("Wilmington", QueeriFree.town);
		assertEquals("DE", QueeriFree.state);
		assertEquals("39.737929", QueeriFree.latitude);
		assertEquals("-75.550156", QueeriFree.longitude);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void wrongZipFallsBackToNewark() throws Exception {
		Start.launch();
		QueeriFree.zipcodeEditText.setText("19801");
		QueeriFree.startStopButton.performClick();
		awaitStartedService(shadowOf(app));
		for (String wrongZip : new String[] { "abcde", "99999" }) {
			// Blanks town and state so the asserts below prove the fallback set them again rather
			// than leaving the values from the previous round.
			QueeriFree.town = QueeriFree.state = "";
			QueeriFree.zipcodeEditText.setText(wrongZip);
			QueeriFree.startStopButton.performClick();
			assertEquals(QueeriService.class.getName(), awaitStartedService(shadowOf(app)).getComponent().getClassName());

			AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Zip code is invalid", shadowOf(invalid).getTitle().toString());
			// Confirming the dialog must reset the zip field to 19711 and the place to Newark, DE;
			// idle runs what the click posted.
			invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("19711", QueeriFree.zipcodeEditText.getText().toString());
			assertEquals("Newark", QueeriFree.town);
			assertEquals("DE", QueeriFree.state);
			// Clears the recorded dialog so that the next round's getLatestAlertDialog can only
			// find its own.
			ShadowAlertDialog.reset();
		}
	}

	@Test
	public void stopsAStartedService() throws Exception {
		Start.launch();
		QueeriService.timer = new Timer();
		// The shadow ActivityManager lists only the services set on it, so a started QueeriService
		// is entered by hand; with it listed, the click must take the stop path and cancel the
		// live Timer set above.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, QueeriService.class);
		running.started = true;
		shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));

		QueeriFree.startStopButton.performClick();
		assertEquals(QueeriService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("CLICK TO RUN", QueeriFree.startStopButton.getText().toString());
		assertCancelled(QueeriService.timer);
	}

	/**
	 * Timer.schedule throws IllegalStateException once the timer is cancelled, so a schedule that
	 * succeeds means the timer still runs and fails the check; QueeriServiceTest uses this too.
	 */
	static void assertCancelled(Timer timer) {
		try {
			timer.schedule(new TimerTask() { public void run() {} }, 0);
			throw new AssertionError("the timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void helpOpensTheHelpPage() throws Exception {
		QueeriFree screen = (QueeriFree) Start.launch().get();
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertEquals("Help", menu.getItem(0).getTitle().toString());

		// Selecting the item by id runs the activity's menu handling, which must start a view
		// intent for the help page.
		menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://www.queeri.example/tac.html", help.getDataString());
	}
}
