/*
 * Runs a background alarm that, at a user-chosen interval, assembles a spoken briefing and reads
 * it aloud with text-to-speech. onStart reads the interval from the activity's spinner, registers
 * a location listener and starts a Timer whose ticks call updateAlarmClock. Each tick shows a
 * foreground notification, registers the output audio file in the media store and launches a
 * WxGetClass thread. That thread builds toPlay from the greeting and date, appends weather, news
 * and traffic text fetched over HTTP as the activity's checkboxes select, then creates a
 * TextToSpeech engine whose onInit callback on this service speaks the text. Coordinates pass
 * through the activity's static latitude and longitude fields: the listener writes them and the
 * weather and traffic lookups read them.
 */
package com.telmevel.queerifree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueeriService extends Service implements TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener {

	private static final String TAG = "MyService";

	/**
	 * Parameter lists that onCreate uses to look up setForeground, startForeground and
	 * stopForeground by reflection; each must match the platform method's signature exactly, or
	 * getMethod throws NoSuchMethodException.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	private LocationManager locmgr = null;
	private LocationListener onLocationChange;

	
	/**
	 * Gates the console traces and the toast in the location listener; with false, only the
	 * unconditional prints, such as exception messages, still appear.
	 */
	boolean debug = false;
	
	/**
	 * Only the location listener sets this, and it is never reset, so once a fix arrives
	 * getWeather queries by coordinates instead of by state and town.
	 */
	boolean isLocFound = false;
	private LocationData locData;
	
	private NotificationManager mNM;
	private Notification myNotification;
	/**
	 * Interval in minutes, set by getUpdateFrequency; it sets both the minimum time of the
	 * location request and the Timer period.
	 */
	int updateIntervalMin;
	
	/**
	 * Chooses the GPS provider when true and the network provider otherwise, for both the
	 * last-known fix and the update request.
	 */
	boolean isGpsLocation = true;
	

	 /**
	  * Set on each timer tick: newUri to the media row inserted for the alarm file, oldUri to the
	  * current default ringtone.
	  */
	 Uri newUri = null;  
	 Uri oldUri = null;
	 Context context;
	
	/**
	 * Resolved in onCreate and left null when the platform lacks the method, which is how the
	 * compat wrappers pick an API. The argument arrays below are reused on every call, so the
	 * wrappers overwrite them before each invoke.
	 */
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Static, so one Timer and one file reference are shared across service instances;
	 * UpdateSecheduler cancels the previous timer before it makes a new one.
	 */
	static File talkingAlarmFile;
	static Timer timer;

	/**
	 * Reset to false in onInit and set true by the first utterance completion, so only one file
	 * synthesis follows each spoken briefing.
	 */
	static boolean isDoneTalking = false;
	private TextToSpeech myTTS = null;
	/**
	 * The briefing text: built on the WxGetClass thread, then rewritten and spoken in onInit when
	 * the engine calls back.
	 */
	private String toPlay = "";
	/**
	 * Points to this service; WxGetClass hands it to TextToSpeech as the OnInitListener.
	 */
	QueeriService myQueeriService;

	@Override
	public IBinder onBind(Intent intent) {
		if(debug)
			System.out.println("----------> Latloc_proSvc1 onBind() called");
		// Returning null means clients can start this service but cannot bind to it.
		return null;
	}

	
	/**
	 * Calls the reflected method on this service. Failures are logged or printed and then
	 * swallowed, so a failed foreground switch never stops the caller.
	 */
	void invokeMethod(Method method, Object[] args) {
	    try {
	    	if(debug)
	    		System.out.println("----------> QueeriService invokeMethod() loc 1");
	        method.invoke(this, args);
	        if(debug)
	        	System.out.println("----------> QueeriService invokeMethod() loc 2");
	      	       
	    } catch (InvocationTargetException e) {
	        // Should not happen.
	        Log.w("QueeriService", "----------> Unable to invoke method", e);
	    } catch (IllegalAccessException e) {
	        // Should not happen.
	        Log.w("QueeriService", "---------> Unable to invoke method", e);
	    }catch (Exception ex){
	    	System.out.println("----------> Exception in invokeMethod(): " + ex);
	    }
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	void startForegroundCompat(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        // Boxes the id and stores the notification in the shared argument array, matching
	        // startForeground(int, Notification).
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        if(debug)
	        	System.out.println("----------> QueeriService startForeground() new API called");
	        invokeMethod(mStartForeground, mStartForegroundArgs);
	        return;
	    }

	    // Fall back on the old API.
	    mSetForegroundArgs[0] = Boolean.TRUE;
	    if(debug)
	    	System.out.println("----------> QueeriService startForeground() old API called");
	    // setForeground takes only a boolean, so on this path neither the id nor the notification
	    // is passed on.
	    invokeMethod(mSetForeground, mSetForegroundArgs);
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompat(int id) {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        try {
	            // Passing true also removes the notification.
	            mStopForeground.invoke(this, mStopForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("QueeriService", "----------> Unable to invoke stopForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("QueeriService", "----------> Unable to invoke stopForeground", e);
	        }
	        return;
	    }

	    // Fall back on the old API.  Note to cancel BEFORE changing the
	    // foreground state, since we could be killed at that point.
	    mNM.cancel(id);
	    mSetForegroundArgs[0] = Boolean.FALSE;
	    invokeMethod(mSetForeground, mSetForegroundArgs);
	}

	/**
	 * Maps the spinner's selected text to minutes through substring tests run in order, each later
	 * match overwriting an earlier one. The order matters because shorter labels sit inside longer
	 * ones: for "15 minutes" the "5 minutes" test sets 5 and then the "15 minutes" test sets 15;
	 * for "21 hours", "1 hour" sets 60 and then "21 hours" sets 1260. Text that matches no test
	 * leaves the previous value. The activity's static spinner must be non-null when this runs.
	 */
	public void getUpdateFrequency() {
		String speedStr = QueeriFree.mySpinner.getSelectedItem().toString();
		if(debug)
			System.out.println("----------> QueeriService selected update interval: " + speedStr);
		if (speedStr.indexOf("5 minutes") != -1)
			updateIntervalMin = 5;
		if (speedStr.indexOf("10 minutes") != -1)
			updateIntervalMin = 10;
		if (speedStr.indexOf("15 minutes") != -1)
			updateIntervalMin = 15;
		if (speedStr.indexOf("30 minutes") != -1)
			updateIntervalMin = 30;
		if (speedStr.indexOf("45 minutes") != -1)
			updateIntervalMin = 45;
		if (speedStr.indexOf("1 hour") != -1)
			updateIntervalMin = 60;
		if (speedStr.indexOf("2 hours") != -1)
			updateIntervalMin = 120;
		if (speedStr.indexOf("3 hours") != -1)
			updateIntervalMin = 180;
		if (speedStr.indexOf("4 hours") != -1)
			updateIntervalMin = 240;
		if (speedStr.indexOf("5 hours") != -1)
			updateIntervalMin = 300;
		if (speedStr.indexOf("6 hours") != -1)
			updateIntervalMin = 360;
		if (speedStr.indexOf("7 hours") != -1)
			updateIntervalMin = 420;
		if (speedStr.indexOf("8 hours") != -1)
			updateIntervalMin = 480;
		if (speedStr.indexOf("9 hours") != -1)
			updateIntervalMin = 540;
		if (speedStr.indexOf("10 hours") != -1)
			updateIntervalMin = 600;
		if (speedStr.indexOf("11 hours") != -1)
			updateIntervalMin = 660;
		if (speedStr.indexOf("12 hours") != -1)
			updateIntervalMin = 720;
		if (speedStr.indexOf("13 hours") != -1)
			updateIntervalMin = 780;
		if (speedStr.indexOf("14 hours") != -1)
			updateIntervalMin = 840;
		if (speedStr.indexOf("15 hours") != -1)
			updateIntervalMin = 900;
		if (speedStr.indexOf("16 hours") != -1)
			updateIntervalMin = 960;
		if (speedStr.indexOf("17 hours") != -1)
			updateIntervalMin = 1020;
		if (speedStr.indexOf("18 hours") != -1)
			updateIntervalMin = 1080;
		if (speedStr.indexOf("19 hours") != -1)
			updateIntervalMin = 1140;
		if (speedStr.indexOf("20 hours") != -1)
			updateIntervalMin = 1200;
		if (speedStr.indexOf("21 hours") != -1)
			updateIntervalMin = 1260;
		if (speedStr.indexOf("22 hours") != -1)
			updateIntervalMin = 1320;
		if (speedStr.indexOf("23 hours") != -1)
			updateIntervalMin = 1380;
		if (speedStr.indexOf("24 hours") != -1)
			updateIntervalMin = 1440;

	}
	
	

	/**
	 * Builds a notification and looks up the foreground methods by reflection. If both
	 * startForeground and stopForeground exist it returns early; otherwise it clears both and
	 * looks up setForeground, throwing IllegalStateException if that is missing too, so the
	 * service cannot be created without some foreground API.
	 */
	@Override
	public void onCreate() {
		if(debug)
			System.out.println("----------> QueeriService onCreate() called");
		myQueeriService = this;
		context = this.getApplicationContext();
		if(debug)
			System.out.println("----------> QueeriService loc 0");
		myNotification = new Notification(R.drawable.ic_launcher, "GPS update", System.currentTimeMillis());

		if(debug)
			System.out.println("----------> QueeriService loc 1");
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


		try {
			
			if(debug)
				System.out.println("----------> QueeriService loc 2");
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			if(debug)
				System.out.println("----------> QueeriService loc 3");
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
			if(debug)
				System.out.println("----------> QueeriService loc 4");
			if(debug)
				System.out.println("----------> QueeriService loc 5");
			// Both newer methods were found, so the setForeground lookup is skipped.
			return;
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}
		try {
			if(debug)
				System.out.println("----------> Queeri loc 6");
			mSetForeground = getClass().getMethod(
					"setForeground", mSetForegroundSignature);
		} catch (NoSuchMethodException e2) {
			throw new IllegalStateException(
					"OS doesn't have Service.startForeground OR Service.setForeground!");
		}

    
	}


	/**
	 * Stops the periodic ticks and the location updates, then the speech engine. If no engine has
	 * been created yet, the null access throws and the catch prints it, so teardown still
	 * completes.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(debug)
			System.out.println("----------> QueeriService onDestroy() called");
		if (timer != null)
			timer.cancel();
		if (onLocationChange != null)
			locmgr.removeUpdates(onLocationChange);
		
		try{
			myTTS.stop();
			myTTS.shutdown();
		} catch(Exception ex)
		{
			System.out.println("----------> Exception in QueeriService onDestroy shutting tts: " + ex);
		}
	
	}

	/**
	 * Runs on every start request; each call replaces the location listener and the timer, and the
	 * new timer fires a tick at once.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// The interval is read first, since the location request below uses it.
		getUpdateFrequency();
		setLocationProvider();
		new UpdateSecheduler();	
	}

	
/**
 * Seeds locData from the provider's last-known fix, then replaces any previous listener with a new
 * one and requests updates. Removing the old listener first keeps repeated onStart calls from
 * leaving several listeners registered.
 */
public void setLocationProvider()
{
		if(debug)
			System.out.println("----------> QueeriService setLocationProvider() called");
		locmgr = (LocationManager) getSystemService(LOCATION_SERVICE);

		if(debug)
		{
			System.out.println("----------> QueeriService setLocationProvider() called");
			System.out.println("----------> QueeriService isGpsLocation: " + isGpsLocation);
		}
       
		Location myLastLoc;
		if (isGpsLocation)
			myLastLoc = locmgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		else
			myLastLoc = locmgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// Created lazily and kept across calls, so later fixes overwrite the same object.
		if (locData == null) {
			locData = new LocationData();

		}

		try {
			if (myLastLoc != null) {
				double thisLatitude = myLastLoc.getLatitude();
				double thisLongtitude = myLastLoc.getLongitude();
				double thisAltitude = myLastLoc.getAltitude();
				float thisAccuracy = myLastLoc.getAccuracy();
				float thisSpeed = myLastLoc.getSpeed();
				float thisBearing = myLastLoc.getBearing();
				// The seed keeps the fix's own timestamp, while the listener below stores the time
				// the fix was received.
				long thisTime = myLastLoc.getTime();

				locData.setMyLocationData(thisLatitude, thisLongtitude,
						thisAltitude, thisAccuracy, thisSpeed, thisBearing,
						thisTime);
			} else {
				System.out.println("----------> QueeriService myLastLoc is null");
			}
		} catch (Exception ex) {
			System.out.println("ulala: " + ex);
		}

		if (onLocationChange != null)
			locmgr.removeUpdates(onLocationChange);
		onLocationChange = new LocationListener() {

			// Runs on each new fix: marks a location as found, publishes the coordinates as
			// strings to the activity's static fields for the weather and traffic lookups, and
			// stores the whole fix in locData.
			public void onLocationChanged(Location loc) {
				isLocFound = true;
				if(debug)
					System.out.println("----------> QueeriService onLocationChanged() called, isLocFound: " + isLocFound);
				if (debug) {
					System.out.println("G P S location update: ");
					System.out.println("----------> QueeriService loc.getLatitude():  " + loc.getLatitude());
				}

				QueeriFree.latitude = String.valueOf(loc.getLatitude());
				if (debug)
					System.out.println("----------> Queeri.latitude:  " + QueeriFree.latitude);

				if (debug)
					System.out.println("----------> QueeriService loc.getLongitude(): " + loc.getLongitude());

				QueeriFree.longitude = String.valueOf(loc.getLongitude());
				if (debug)
					System.out.println("----------> Queeri.longitude:  " + QueeriFree.longitude);

				if (debug)
					System.out.println("----------> QueeriService loc.getAltitude():  " + loc.getAltitude());

				if (debug)
					System.out.println("----------> QueeriService loc.getAccuracy():  " + loc.getAccuracy());
				if (debug)
					System.out.println("----------> QueeriService loc.getBearing():   " + loc.getBearing());
				if (debug)
					System.out.println("----------> QueeriService loc.getSpeed():     " + loc.getSpeed());
				if (debug)
					System.out.println("----------> QueeriService loc.getProvider():  " + loc.getProvider());
				if (debug)
					System.out.println("----------> QueeriService getTime():          " + loc.getTime());

				if (locData == null) {
					locData = new LocationData();
				}

				double thisLatitude = loc.getLatitude();
				double thisLongtitude = loc.getLongitude();
				double thisAltitude = loc.getAltitude();
				float thisAccuracy = loc.getAccuracy();
				float thisSpeed = loc.getSpeed();
				float thisBearing = loc.getBearing();
				long thisTime = System.currentTimeMillis();

				locData.setMyLocationData(thisLatitude, thisLongtitude, thisAltitude, thisAccuracy,
						thisSpeed, thisBearing, thisTime);

				if (debug) {
					System.out.println("----------> QueeriService Received new GPS / Cell geo fix:");
					System.out.println("----------> QueeriService thisLatitude:      " + thisLatitude);
					System.out.println("----------> QueeriService thisLongtitude:    " + thisLongtitude);
					System.out.println("----------> QueeriService thisAltitude:      " + thisAltitude);
					System.out.println("----------> QueeriService thisAccuracy:      " + thisAccuracy);
					System.out.println("----------> QueeriService thisBearing:       " + thisBearing);
					System.out.println("----------> QueeriService thisSpeed:         " + thisSpeed);
					System.out.println("----------> QueeriService loc.getProvider(): " + loc.getProvider());
					System.out.println("----------> QueeriService thisTime:          " + thisTime);

						// Built and toasted only when debug is on, since this block already sits
						// inside the debug check.
						String latlong = "GPS/Cell location update received, Lat: "
								+ String.valueOf(locData.getMyLatitude()) + " Long: "
								+ String.valueOf(locData.getMyLongtitude());
						if (debug)
							Toast.makeText(QueeriService.this, latlong, Toast.LENGTH_LONG).show();
				}
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}

		};

		// Minutes to milliseconds: 5 minutes gives 5 * 60 * 1000 = 300000 ms. The 10000.0f
		// argument is the minimum distance between updates, in metres.
		int updateIntervalMs = updateIntervalMin * 60 * 1000;
		
		if(isGpsLocation)
			locmgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateIntervalMs,
					10000.0f, onLocationChange);
		else
			locmgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					updateIntervalMs, 10000.0f, onLocationChange);
		
}

	
	/**
	 * Called on each timer tick from the Timer's thread. Posts a foreground notification with id
	 * 321, starts the briefing thread, then registers the output file in the media store again.
	 * The thread sleeps 5 seconds first, so this method returns well before the briefing is
	 * spoken.
	 */
	public  void updateAlarmClock() {
		if(debug)
			System.out.println("----------> QueeriService onStart() called");
		Notification myNotification = new Notification(R.drawable.ic_launcher,
				"Talking Alarm Clock update", System.currentTimeMillis());
		// Tapping the notification opens the QueeriFree activity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, QueeriFree.class), 0);
		myNotification.setLatestEventInfo(this, "Alarm Clock update",
				"Started Talking Alarm Clock", contentIntent);
		startForegroundCompat(321, myNotification);

		if(debug)
			System.out.println("----------> QueeriService onStart() loc 1");
		try {
			// Runs on its own thread so the network fetches do not hold up the Timer thread.
			WxGetClass wxGetter = new WxGetClass();
			wxGetter.start();
		} catch (Exception ex) {
			System.out.println("----------> Exception in Queeri API thread: " + ex);
		}
		if(debug)
			System.out.println("----------> loc 3");
		// Each timer tick registers this file anew, and the delete below keeps it to one media
		// row.
		talkingAlarmFile = new File("/sdcard/", "TalkingAlarmClock.mp3");

		if(debug)
			System.out.println("----------> loc 4");

		String UTTERANCE_ID = "utterance";

		HashMap<String, String> myHashAlarm = new HashMap<String, String>();
		myHashAlarm.put("utteranceId", UTTERANCE_ID);

		if(debug)
			System.out.println("----------> loc 5");

		ContentValues values = new ContentValues();

		if(debug)
			System.out.println("----------> loc 6");

		// Marks the row as a ringtone and alarm sound, not as a notification sound or music.
		values.put(android.provider.MediaStore.MediaColumns.DATA,
				talkingAlarmFile.getAbsolutePath());
		values.put(android.provider.MediaStore.MediaColumns.TITLE, "Talking Alarm Clock");
		values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.Media.ARTIST, "Some Artist");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        
		if(debug)System.out.println("----------> loc 7");
		// Picks the audio content URI for the storage volume that holds this path.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(talkingAlarmFile.getAbsolutePath());

		if(debug)System.out.println("----------> loc 8");

		// replace any earlier media entry for the same file
		context.getContentResolver().delete(uri,
				MediaStore.MediaColumns.DATA + "=\"" + talkingAlarmFile.getAbsolutePath() + "\"", null);

		newUri = context.getContentResolver().insert(uri, values);
		oldUri = RingtoneManager.getActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_RINGTONE);
	}


	/**
	 * Assembles the briefing on a worker thread. Each fetch appends to toPlay and swallows its own
	 * errors, so a failed section is left out while the rest is still spoken.
	 */
	class WxGetClass extends Thread {
		public void run() {
			try {
				// Waits 5 seconds before reading the activity's fields and fetching anything.
				Thread.sleep(5000);
			} catch (Exception ex) {
				System.out.println("----------> exception in WxGetClass delay:  " + ex);
			}
			// getFormatedTime returns month and day, so with the greeting "Hello" on 5 March,
			// toPlay starts as "Hello March, 5. ".
			String todate = getFormatedTime(new Date());
			
			toPlay = QueeriFree.greeringEditText.getText().toString() + " "
					+ todate + ". ";
				
			// Each section runs only if its checkbox in the activity is checked, as read on this
			// thread at run time.
			if(QueeriFree.includeWxCheckBox.isChecked())
			{
				if(debug)System.out.println("----------> getWeather to be called:  ");
				getWeather();
				
			}
			if(QueeriFree.includeNewsCheckBox.isChecked())
				getNews();
			if(QueeriFree.includTrafficCheckBox.isChecked())
				getTraffic();

			// The engine is created only after weather, news and traffic have been appended, so
			// onInit speaks the finished toPlay. The service itself receives onInit. The previous
			// tick's engine is released first.
			if (myTTS != null)
				myTTS.shutdown();
			myTTS = new TextToSpeech(context.getApplicationContext(), myQueeriService);
			if(debug) System.out.println("----------> toPlay:  " + toPlay);
		}

				
		/**
		 * Fetches current conditions as JSON and appends one spoken sentence. The request uses the
		 * activity's state and town until a fix has been received, and latitude and longitude
		 * after that.
		 */
		public void getWeather()
		{
			if (debug)
				System.out.println("----------> QueereeService getWeather() isLocFound: " + isLocFound);
			try {
				String baseUrl = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/conditions/q/";
				URL url = new URL(baseUrl + QueeriFree.state + "/"
						+ QueeriFree.town + ".json");
				if (isLocFound) {
					url = new URL(baseUrl + QueeriFree.latitude + ","
							+ QueeriFree.longitude + ".json");
					if (debug)
						System.out.println("----------> QueereeService isLocFound! utl: " + url);
				}
				if (debug)
					System.out.println("----------> getWeather URL is:  " + url);
				// A network or JSON failure anywhere jumps to the catch; the append is the last
				// step, so toPlay is then left unchanged.
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				InputStream in = con.getInputStream();
				String retSr = readStream(in);

				JSONObject jWxStrObject = new JSONObject(retSr);
				// current_observation holds the conditions, display_location, temperatures, wind
				// and pressure read below.
				JSONObject jCoObj = new JSONObject(
						jWxStrObject.getString("current_observation"));

				JSONObject dispLocObj = jCoObj
						.getJSONObject("display_location");
				String countryStr = dispLocObj.getString("country");

				if (debug)
					System.out.println("----------> countryStr: " + countryStr);

				if (debug)
					System.out.println("----------> "
						+ jCoObj.getString("station_id"));

				String currentWxStr = jCoObj.getString("weather");
				int currentTmpInt = jCoObj.getInt("temp_f");
				int currentTmpCInt = jCoObj.getInt("temp_c");
				if (debug)
					System.out.println("----------> currentTmpCInt: " + currentTmpCInt);

				String wind_string = jCoObj.getString("wind_string");
				String tmpStr = "";
				// Rewrites tokens that contain MPH for speech: "From the NW at 5 MPH" becomes "
				// From the NW at 5 miles per hour", with a leading space.
				for (String token : wind_string.split(" ")) {
					if (token.indexOf("MPH") != -1)
						token = "miles per hour";
					tmpStr += " " + token;
				}
				wind_string = tmpStr;
				String pressure_mb = jCoObj.getString("pressure_mb");
				String pressure_trend = jCoObj.getString("pressure_trend");
				String preasureTrend;
				// A trend containing "+" is read as increasing, and any other value as decreasing.
				if (pressure_trend.indexOf("+") != -1)
					preasureTrend = "increasing";
				else
					preasureTrend = "decreasing";
				
			
				// A country code containing "US" selects Fahrenheit; every other country gets
				// Celsius.
				if (countryStr.indexOf("US") != -1) {
				// in US
					toPlay = toPlay + ". "
							+ "Right now the weather is " + currentWxStr + ", "
							+ "and the temperature is "
							+ currentTmpInt
							+ " Fahrenheit"
							+ ", the wind is "
							+ wind_string
							+ ", the preasure is: "
							+ pressure_mb + " millibar and "
							+ preasureTrend;
				} else {
					// in other countries
					toPlay = toPlay
							+ ". "
							+ "Right now the weather is "
							+ currentWxStr
							+ ", "
							+ "and the temperature is "
							+ currentTmpCInt
							+ " Celsius"
							+ ", the wind is "
							+ wind_string
							+ ", the preasure is: "
							+ pressure_mb + " millibar and "
							+ preasureTrend;
				}
			
			} catch (Exception ex) {
				System.out.println("----------> Excdeption Queeri getting weather: "
						+ ex);
			}
		}
		
		/**
		 * Loads a news feed as JSON and appends each entry's title followed by ". ". With no
		 * entries, only ". " is appended; a failure before the final append leaves toPlay
		 * unchanged.
		 */
		public void getNews() {
			try {
				URL url = new URL("http://ajax.googleapis.com/ajax/services/feed/load?v=1.0&num=8&q=http%3A%2F%2Fnews.google.com%2Fnews%3Foutput%3Drss");
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				InputStream in = con.getInputStream();
				String retSr = readStream(in);
				JSONObject jGoogleNewsStrObject = new JSONObject(retSr);
				// The feed object sits under responseData, and its entries array holds the items.
				JSONObject jGoogleFeedObj = new JSONObject(jGoogleNewsStrObject.getString("responseData")).getJSONObject("feed");
				String titleStr = jGoogleFeedObj.getString("title");
				if (debug)
					System.out.println("----------> Google news titleStr: " + titleStr);
				JSONArray ja = new JSONArray(jGoogleFeedObj.getString("entries"));
				String newsStr = "";
				  for(int i=0;i<ja.length();i++){
					  
				        JSONObject jo = (JSONObject)ja.get(i);
				        String newsTitleStr = jo.getString("title");
				        newsStr += newsTitleStr + ". ";
					}
				  toPlay = toPlay + ". " + newsStr;
				
			} catch (Exception ex) {
				System.out.println("----------> Exception in Queeri processing google news: " + ex);
			}

		}
		
	
		/**
		 * Appends the description of each traffic incident in a box built from the current
		 * coordinates. Each description is appended directly with ". " after it, across every
		 * resource in every resource set.
		 */
		public void getTraffic() {
			try {
				String latitudeStr = QueeriFree.latitude;
				String longitudeStr = QueeriFree.longitude;
				// Coordinates come from the zip lookup or onLocationChanged. If they do not
				// parse, parseDouble throws and the catch skips traffic for this run.
				double latitudeDouble = Double.parseDouble(latitudeStr);
				double longitudeDouble = Double.parseDouble(longitudeStr);

				// bounding box from the current position, 0.5 degrees north and east
				String trafficUrlStr = "http://dev.virtualearth.net/REST/v1/Traffic/Incidents/" + latitudeDouble + "," 
					+ longitudeDouble + "," + (latitudeDouble + 0.5)+","
							+ (longitudeDouble + 0.5)+ "?key=%20YOUR_BING_MAPS_KEY";
				// For latitude 40.0 and longitude -74.0, the path holds 40.0,-74.0,40.5,-73.5.
				URL url = new URL(trafficUrlStr);
				
				if(debug)System.out.println("----------> traffic url: " + url);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				InputStream in = con.getInputStream();
				String retSr = readStream(in);

				JSONObject jMsnTrafficStrObject = new JSONObject(retSr);
				
				JSONArray ja = new JSONArray(
						jMsnTrafficStrObject.getString("resourceSets"));
				  for(int i=0;i<ja.length();i++){
				        JSONObject jo = (JSONObject)ja.get(i);
					    JSONArray ja1 = new JSONArray(jo.getString("resources"));
					    for(int j=0;j<ja1.length();j++){				        	
					        JSONObject jo1 = (JSONObject)ja1.get(j);				        	
					        String incidentDesc = jo1.getString("description");
					        toPlay = toPlay + incidentDesc + ". ";
					        if(debug)System.out.println("----------> incidentDesc " + incidentDesc + ". ");
					    }
					    
				  }
				
			} catch (Exception ex) {
				System.out.println("----------> Exception in Queeri processing traffic: " + ex);
			}
		}
	}

	/**
	 * The service's own completion callback. onInit installs a separate anonymous listener on the
	 * engine, and that listener is the one that writes the file.
	 */
	public void onUtteranceCompleted(String uttId) {
		if(debug)System.out.println("----------> onUtteranceCompleted !!!!!!!!!");
	}

	/**
	 * Constructing this starts the schedule: it cancels the shared static timer if there is one,
	 * then schedules RemindTask with no initial delay and a fixed-delay period of
	 * updateIntervalMin * 60000 ms, so 15 minutes gives 900000 ms.
	 */
	public class UpdateSecheduler {

	    public  UpdateSecheduler( ) {
	    	if(debug)System.out.println("----------> timer updateIntervalMin: " + updateIntervalMin);
	        if (timer != null)
	        	timer.cancel();
	        timer = new Timer();
	        timer.schedule(new RemindTask(), 0, //initial delay
	        		updateIntervalMin * 60000); //subsequent rate
	    }

	    /**
	     * Runs on the Timer's background thread, so updateAlarmClock runs off the main thread.
	     */
	    class RemindTask extends TimerTask {
	        public void run() {
	        	updateAlarmClock();
	        }
	    }
	}
	

	/**
	 * Called by the engine created in WxGetClass once it is ready. On success, rewrites toPlay for
	 * speech, installs a completion listener, then speaks toPlay and flushes anything already
	 * queued. Any exception is printed and the briefing is not spoken on this tick.
	 */
	@Override
	public void onInit(int status) {
		try {
			isDoneTalking = false;
			if (status == TextToSpeech.SUCCESS) {
				if(debug)System.out.println("----------> loc onInit  1");
				// make the text easier to pronounce
				toPlay = toPlay.replaceAll(" rd ", " road ");
				// "Main St #5" becomes "Main St  number 5".
				toPlay = toPlay.replace("#", " number ");
				toPlay = toPlay.replace("'", " ");
				// A hyphen becomes a pause, but a minus sign before a number, such as "-2", stays.
				toPlay = toPlay.replaceAll("(?<!\\s)-|-(?!\\d)", ".");
				// After this step and the one above, "10-15 mph N/S" reads "10.15 mph N.S", while
				// " -2" keeps its minus sign.
				toPlay = toPlay.replace("/", ".");

				if(debug)System.out.println("----------> toPlay: " + toPlay);

				if(debug)System.out.println("----------> myTTS null? :"
						+ (myTTS == null));

			    // Only the first completion after onInit writes toPlay to the file, because
			    // isDoneTalking turns true right after it; later completions do nothing.
			    myTTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                	if(debug) System.out.println("----------> onUtteranceCompleted !!!!!!!!!");
                    if (!isDoneTalking) {                   	
						myTTS.synthesizeToFile(toPlay, new HashMap<String, String>(),
								"/sdcard/TalkingAlarmClock.mp3");
                    }
                    isDoneTalking = true;
                }
            });

            final HashMap<String, String> myHash = new HashMap<String, String>();
            // The utterance id is what lets the engine report completion, and that report triggers
            // the file synthesis above.
            myHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
            myTTS.speak(toPlay, TextToSpeech.QUEUE_FLUSH, myHash);
				if(debug)System.out.println("----------> loc onInit  DONE PLAYING!!");
			}
		} catch (Exception ex) {
			System.out.println("----------> Queeri exception in onInit: " + ex);

		}

	}

	/**
	 * Reads the stream line by line and joins the lines with no separator, which JSON parsing
	 * tolerates. On an IOException it returns whatever was read so far, possibly an empty string,
	 * and the caller's JSON parsing then fails into its own catch. The reader is closed in finally
	 * either way.
	 */
	private String readStream(InputStream in) {
		BufferedReader reader = null;
		String retStr = "";
		

		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line = "";
			while ((line = reader.readLine()) != null) {
				retStr += line;
			}
		} catch (IOException e) {
			System.out.println("----------> Exception 1 in API reading Wx response :" + e);
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					System.out.println("----------> Exception 2 in API reading Wx response :" + e);
					
				}

		}

		return retStr;
	}

	/**
	 * Returns the month name and the day of the month: 5 March gives "March, 5". Calendar.MONTH
	 * counts from 0, hence the +1 before the switch.
	 */
	String getFormatedTime(Date myDate) {
		Calendar myHeaderCal = Calendar.getInstance();
		myHeaderCal.setTime(myDate);

		String hrPreStr = String.valueOf(myHeaderCal.get(Calendar.HOUR_OF_DAY));
		String hrPostStr = formatTime(hrPreStr);

		String minPreStr = String.valueOf(myHeaderCal.get(Calendar.MINUTE));
		String minPostStr = formatTime(minPreStr);

		String s = " the time is: " + hrPostStr + " " + minPostStr;
		String timeTitleStr;
		String monthString;
		int monthInt = myHeaderCal.get(Calendar.MONTH) + 1;
		int dayInt = myHeaderCal.get(Calendar.DAY_OF_MONTH);
		int yearInt = myHeaderCal.get(Calendar.YEAR);

		switch (monthInt) {
		case 1:
			monthString = "January";
			break;
		case 2:
			monthString = "February";
			break;
		case 3:
			monthString = "March";
			break;
		case 4:
			monthString = "April";
			break;
		case 5:
			monthString = "May";
			break;
		case 6:
			monthString = "June";
			break;
		case 7:
			monthString = "July";
			break;
		case 8:
			monthString = "August";
			break;
		case 9:
			monthString = "September";
			break;
		case 10:
			monthString = "October";
			break;
		case 11:
			monthString = "November";
			break;
		case 12:
			monthString = "December";
			break;
		default:
			monthString = "Invalid month";
			break;
		}
		timeTitleStr = monthString + ", " + dayInt;
		return timeTitleStr;

	}

	/**
	 * Prefixes "0" whenever the length is not 2: "7" gives "07", while "12" stays "12".
	 */
	String formatTime(String timeStr) {
		String prepend = "";
		if (timeStr.length() != 2) {
			prepend = "0";
			return prepend + timeStr;
		} else
			return timeStr;
	}
}
