/*
 * Runs QueeriService under Robolectric against ServiceStub, which answers the weather, news and
 * traffic requests from data files, and checks what one update produces: the spoken text, the file
 * written with it, the foreground notification and the media entry. A service is started as a user
 * starts it: the test opens the screen with Start.launch(), presses the button, takes the intent
 * the screen sent and runs it through a ServiceController. The text-to-speech engine comes from
 * the service's update thread, so nextEngine waits for it, and spokenOnceReady plays the phone's
 * onInit before reading what was spoken.
 */
package com.telmevel.queerifree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Timer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.ServiceStub;

@RunWith(RobolectricTestRunner.class)
public class QueeriServiceTest {

	private static HttpServer services;
	private final Application app = RuntimeEnvironment.getApplication();

	/** Points the app's HTTP requests at stubs/ through the JVM's proxy setting. */
	@BeforeClass
	public static void startServiceStub() throws Exception {
		// Port 0 lets the system pick a free port; the data files are read from stubs/ relative to
		// the working directory.
		services = ServiceStub.start(0, Paths.get("stubs"));
		// These JVM-wide settings route plain http requests through the stub, which reads the
		// target from the full URL; they are cleared after the class so other test classes are not
		// routed this way.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(services.getAddress().getPort()));
	}

	@AfterClass
	public static void stopServiceStub() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		services.stop(0);
	}

	@After
	public void cancelTimer() {
		if (QueeriService.timer != null)
			QueeriService.timer.cancel();
	}

	/** Presses the open screen's button and runs the service as the phone would, and returns it. */
	private ServiceController<QueeriService> startFromTheScreen(String zip) throws Exception {
		QueeriFree.zipcodeEditText.setText(zip);
		QueeriFree.startStopButton.performClick();
		// The click only records a start request; building the service from that same intent and
		// calling create, then startCommand, runs it as the system would.
		return Robolectric.buildService(QueeriService.class, QueeriFreeTest.awaitStartedService(shadowOf(app)))
				.create().startCommand(0, 0);
	}

	/** Waits for the update thread to store an engine other than the one given, and returns it. */
	private static TextToSpeech nextEngine(TextToSpeech previous) throws InterruptedException {
		// Polls up to 300 times at 50 ms, about 15 s; with previous null it waits for any engine
		// to exist at all.
		for (int i = 0; i < 300 && ShadowTextToSpeech.getLastTextToSpeechInstance() == previous; i++)
			Thread.sleep(50);
		// The engine exists before the update thread has stored it; the phone's onInit comes later.
		for (Thread update : Thread.getAllStackTraces().keySet())
			if (update instanceof QueeriService.WxGetClass)
				update.join();
		return ShadowTextToSpeech.getLastTextToSpeechInstance();
	}

	/** Waits for the update thread and its engine, reports it ready, and returns what it spoke. */
	private static String spokenOnceReady() throws InterruptedException {
		// Calling onInit with SUCCESS plays the engine becoming ready; idling the main looper then
		// runs anything onInit posted before the spoken text is read.
		ShadowTextToSpeech engine = shadowOf(nextEngine(null));
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		return engine.getLastSpokenText();
	}

	@Test
	public void oneUpdateSpeaksWritesAndRegistersTheMessage() throws Exception {
		// Deleted first so that the file comparison below can pass only on a file this run wrote.
		Files.deleteIfExists(Paths.get("/sdcard/TalkingAlarmClock.mp3"));
		Start.launch();
		// The boxes start unchecked, so one click each turns weather, news and traffic on.
		QueeriFree.includeWxCheckBox.performClick();
		QueeriFree.includeNewsCheckBox.performClick();
		QueeriFree.includTrafficCheckBox.performClick();
		QueeriService service = startFromTheScreen("19711").get();
		String spoken = spokenOnceReady();

		// The expected text has two spaces after the greeting: its own trailing space and one more
		// before the formatted time.
		assertTrue(spoken, spoken.startsWith("Hello there, today is  " + service.getFormatedTime(new Date()) + ". "));
		// The stub derives temp_f from the station's Celsius value and rounds it, so 5 °C, for
		// example, gives 5 × 9 / 5 + 32 = 41.
		assertTrue(spoken, spoken.contains("Right now the weather is Clear, and the temperature is 41 Fahrenheit, "
				+ "the wind is  From the NW at 5 miles per hour, the preasure is: 1021 millibar and increasing"));
		assertTrue(spoken, spoken.contains("Storm brings  number 1 snowfall of the season to the coast. "
				+ "Governor s budget passes the senate. Stocks end mixed as oil.gas prices slip. "));
		assertTrue(spoken, spoken.contains("Crash on Paper Mill road near Possum Park Road: right lane closed. "
				+ "Roadwork on I.95 northbound at exit 6. "));
		// The written file must hold the same text that was spoken, with both trimmed before
		// comparing.
		assertEquals(spoken.trim(), new String(Files.readAllBytes(Paths.get("/sdcard/TalkingAlarmClock.mp3")),
				StandardCharsets.UTF_8).trim());

		Notification shown = shadowOf(service).getLastForegroundNotification();
		assertEquals(321, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("Alarm Clock update", shadowOf(shown).getContentTitle().toString());

		ShadowContentResolver media = shadowOf(app.getContentResolver());
		// Only the last insert is checked, the one this update made.
		ContentValues entry = media.getInsertStatements().get(media.getInsertStatements().size() - 1).getContentValues();
		assertEquals(new File("/sdcard/TalkingAlarmClock.mp3").getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Talking Alarm Clock", entry.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(entry.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE) && entry.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
	}

	@Test
	public void followsThePhonesLocation() throws Exception {
		Start.launch();
		QueeriFree.includeWxCheckBox.performClick();
		startFromTheScreen("19711");
		Location toronto = new Location(LocationManager.GPS_PROVIDER);
		toronto.setLatitude(43.6532);
		toronto.setLongitude(-79.3832);
		// simulateLocation hands the fix to the registered listener; the test expects the
		// coordinates to be copied as strings into QueeriFree.
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(toronto);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("43.6532", QueeriFree.latitude);
		assertEquals("-79.3832", QueeriFree.longitude);

		String spoken = spokenOnceReady();
		// This reading differs from the 19711 one above, so the next weather request must have
		// gone by the new coordinates, which the stub answers with the nearest station.
		assertTrue(spoken, spoken.contains("Right now the weather is Fog, and the temperature is -2 Celsius, "
				+ "the wind is  From the East at 3 miles per hour, the preasure is: 1004 millibar and decreasing"));
	}

	@Test
	public void aRestartOrStopLeavesNoTimerEngineOrListenerBehind() throws Exception {
		Start.launch();
		ServiceController<QueeriService> service = startFromTheScreen("19711");
		Timer firstTimer = QueeriService.timer;
		TextToSpeech firstEngine = nextEngine(null);
		// A second start command must cancel the first timer and, once a new engine exists, leave
		// the first one shut down.
		service.startCommand(0, 0);
		QueeriFreeTest.assertCancelled(firstTimer);
		nextEngine(firstEngine);
		assertTrue(shadowOf(firstEngine).isShutdown());

		// Destroying the service must cancel the current timer and leave no location listener
		// registered.
		service.destroy();
		QueeriFreeTest.assertCancelled(QueeriService.timer);
		assertTrue(shadowOf((LocationManager) app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void intervalComesFromTheSpinner() throws Exception {
		Start.launch();
		// Built without an intent and only created; getUpdateFrequency reads the spinner through
		// QueeriFree's static field, so the screen must be open first.
		QueeriService service = Robolectric.buildService(QueeriService.class).create().get();
		String[][] intervals = { { "15 hours", "900" }, { "21 hours", "1260" } };
		for (String[] interval : intervals) {
			for (int i = 0; i < QueeriFree.mySpinner.getCount(); i++)
				if (QueeriFree.mySpinner.getItemAtPosition(i).toString().equals(interval[0]))
					QueeriFree.mySpinner.setSelection(i);
			service.getUpdateFrequency();
			// updateIntervalMin is in minutes: 15 hours gives 15 × 60 = 900, and 21 hours gives
			// 1260.
			assertEquals(interval[0], Integer.parseInt(interval[1]), service.updateIntervalMin);
		}
	}
}
