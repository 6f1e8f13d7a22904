/*
 * Settings screen that builds its views in code, restores them from the preference file on
 * creation and writes them back on destruction. The start/stop button calls checkServiceRunning,
 * which asks the system whether a matching service has been started. If so, it cancels
 * QueeriService's timer and stops the service; if not, it launches ZipcodeReaderClass. That thread
 * scans the raw zip-code table for the entered zip and stores town, state and coordinates in
 * static fields. It then passes the outcome to handleWrongZipcode, which may warn the user and
 * then starts QueeriService. onCreate also runs a trial check that can end the process.
 */
package com.telmevel.queerifree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class QueeriFree extends Activity {

	/**
	 * Name of the private preference file. onCreate and onDestroy must use this same name and the
	 * same keys, or saved settings are not found.
	 */
	public static final String PREF_QUIEERI = "MyQueeriPrefsFile"; 

	/**
	 * Static, so the values outlive a single activity instance; town and state receive the zip
	 * lookup result.
	 */
	static String zipcodeSaved = "";
	static String town = "";
    static String state = "";
	/**
	 * These views are static and are replaced each time onCreate runs, so they always refer to the
	 * newest instance's views.
	 */
	static Button startStopButton;
	static EditText greeringEditText;
	static EditText zipcodeEditText;
	static CheckBox includeWxCheckBox;
	static CheckBox includeNewsCheckBox;
	static CheckBox includTrafficCheckBox;
	static CheckBox orientationCheckBox;
	static Spinner mySpinner;
	static SpannableString spanString;
	static boolean isServiceRunning = false;
	/**
	 * Coordinates are kept as the text fields from the zip table, not parsed numbers. They stay
	 * null until a lookup or the default dialog sets them.
	 */
	static String latitude, longitude;
	static boolean startUpdate = true;
	Context context;
	/**
	 * Set first in onCreate; checkServiceRunning and handleWrongZipcode use it as their Context,
	 * so they must not run before that.
	 */
	QueeriFree myQueeri;
	boolean debug = false;
	String TAG = "HMM";
	/**
	 * Written by the reader thread and read by that same thread when it calls handleWrongZipcode.
	 */
	boolean isValidZipcoedFound = false;
	boolean doneZipRading = false;
	/**
	 * Guards onPrepareOptionsMenu so Help is added once, because that callback runs every time the
	 * menu is about to show.
	 */
	boolean isAddMenuCalled = false;
	boolean isTrialOver = false;
	
	/**
	 * Saves the current screen state under the same keys onCreate reads. commit runs only after
	 * every put, so an exception in any step above it leaves the stored settings unchanged; the
	 * exception is just printed.
	 */
	@Override   
	   protected void onDestroy(){ 
	       
	      super.onDestroy();
	     
	      if(debug) System.out.println("---------->  Queeri onDestroy() called !!!!!!");

	      try{
	    	  
	      	  SharedPreferences queeriePrefSettings = getSharedPreferences(PREF_QUIEERI, MODE_PRIVATE);
	      	  SharedPreferences.Editor queeriPersistentEditor = queeriePrefSettings.edit();
	      	  
	      	  String greeting_toSave = greeringEditText.getText().toString();
	      	  queeriPersistentEditor.putString("greeting_toSave", greeting_toSave);
	      	  
	      	  String zipcode_toSave = zipcodeEditText.getText().toString();
	      	  queeriPersistentEditor.putString("zipcode_toSave", zipcode_toSave);
	      	  
	      	  queeriPersistentEditor.putBoolean("includeWx_toSave", includeWxCheckBox.isChecked());
	      	  
	      	  queeriPersistentEditor.putBoolean("includeNews_toSave", includeNewsCheckBox.isChecked());
	      	  
	      	  queeriPersistentEditor.putBoolean("includeTraffic_toSave", includTrafficCheckBox.isChecked());
	      	  
	      	  queeriPersistentEditor.putBoolean("orientation_toSave", orientationCheckBox.isChecked());
	      	  
	      	  // The spinner uses an ArrayAdapter, whose item id equals the position, so onCreate
	      	  // can pass the saved int straight back to setSelection. For example, choosing the
	      	  // third entry saves 2.
	      	  int updateFrequencyPosition = (int) mySpinner.getSelectedItemId();
	      	  queeriPersistentEditor.putInt("updateFrequency_toSave", updateFrequencyPosition);
	      	  
	          queeriPersistentEditor.commit();
	          
	      }catch(Exception ex){
	      	System.out.println("---------->  Exception Queeri getting prefs: "+ex);
	      }
	   }
	
	
	/**
	 * Reads each saved value, with a default for first launch, and builds the view tree in code.
	 * It then applies the saved orientation, labels the button to match the current service state,
	 * and runs the trial check last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		myQueeri = this;
		
		// Restore preferences
	    SharedPreferences quieeriPrefSettings = getSharedPreferences(PREF_QUIEERI, MODE_PRIVATE);
	    String geetingSaved = quieeriPrefSettings.getString("greeting_toSave", "Hello there, today is ");
	    zipcodeSaved = quieeriPrefSettings.getString("zipcode_toSave", "19711");
	    boolean includeWxSaved  = quieeriPrefSettings.getBoolean("includeWx_toSave", false);
	    boolean includeNewsSaved = quieeriPrefSettings.getBoolean("includeNews_toSave", false);
	    boolean includeTrafficSaved = quieeriPrefSettings.getBoolean("includeTraffic_toSave", false);
	    boolean orientationSaved = quieeriPrefSettings.getBoolean("orientation_toSave", false);
	    int updateFrequencySaved = quieeriPrefSettings.getInt("updateFrequency_toSave", 0);
	    
	    TextView headerTextView = new TextView(this);
	    headerTextView.setText("\nClick to start/stop the service:");
	    
	    TextView zipcodeTextView = new TextView(this); 
	    zipcodeTextView.setText("5 digit US zip (else GPS used):");
	    zipcodeEditText = new EditText(this);
	    zipcodeEditText.setText(zipcodeSaved);
	    
	    TextView geetingTextView = new TextView(this); 
	    geetingTextView.setText("Enter greeting:");
	    greeringEditText = new EditText(this);
	    greeringEditText.setText(geetingSaved);
	       
	    LinearLayout myLinearLayout = new LinearLayout(this);
	    myLinearLayout.setOrientation(LinearLayout.VERTICAL);
	    
	    startStopButton = new Button(this);
	    startStopButton.setTextColor(Color.RED);
	    spanString = new SpannableString("CLICK TO RUN");
	    // Bold span over the whole label. checkServiceRunning rebuilds the same pairs: a red CLICK
	    // TO RUN when stopped, and a blue RUNNING.. CLICK TO STOP when running.
	    spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
	    startStopButton.setText(spanString);
	    startStopButton.setGravity(Gravity.CENTER_HORIZONTAL);
	    startStopButton.setTextSize(16);
	    startStopButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	
	            	// Passing false means toggle: stop a started service, or begin the zip lookup
	            	// that leads to starting one.
	            	checkServiceRunning(false);
	            	  
	            }
	    });
	    
	    //include wx check box
	    includeWxCheckBox = new CheckBox(this);
	    includeWxCheckBox.setChecked(includeWxSaved);
	    includeWxCheckBox.setMinHeight(10);
	    includeWxCheckBox.setText("Check to include weather");
	    
	    includeNewsCheckBox = new CheckBox(this);
	    includeNewsCheckBox.setChecked(includeNewsSaved);
	    includeNewsCheckBox.setMinHeight(10);
	    includeNewsCheckBox.setText("Check to include news");
	    
	    includTrafficCheckBox = new CheckBox(this);
	    includTrafficCheckBox.setChecked(includeTrafficSaved);
	    includTrafficCheckBox.setMinHeight(10);
	    includTrafficCheckBox.setText("Check to include traffic");
	      
	    
	    //orientation check box
	    orientationCheckBox = new CheckBox(this);
	    orientationCheckBox.setChecked(orientationSaved);
	    orientationCheckBox.setMinHeight(10);
	    orientationCheckBox.setText("Check for landscape mode");
		 
	    
	    TextView updateTextView = new TextView(this); 
	    updateTextView.setText("Select the update interval:");
	   
	    mySpinner = new Spinner(this);
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
	            R.array.speed_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mySpinner.setAdapter(adapter);
	    
	    // The saved value is a position in speed_array; the default 0 selects the first entry.
	    mySpinner.setSelection(updateFrequencySaved);
	    
	    //checkboxes layout
	    LinearLayout checkBoxesLinearLaoyout = new LinearLayout(this);
	    checkBoxesLinearLaoyout.setOrientation(LinearLayout.VERTICAL);
	    checkBoxesLinearLaoyout.addView(geetingTextView);
	    checkBoxesLinearLaoyout.addView(greeringEditText);
	    checkBoxesLinearLaoyout.addView(zipcodeTextView);
	    checkBoxesLinearLaoyout.addView(zipcodeEditText);
	    checkBoxesLinearLaoyout.addView(updateTextView);
	    checkBoxesLinearLaoyout.addView(mySpinner);  
	 
	    checkBoxesLinearLaoyout.addView(includeWxCheckBox);
	    checkBoxesLinearLaoyout.addView(includeNewsCheckBox);
	    checkBoxesLinearLaoyout.addView(includTrafficCheckBox);
	    checkBoxesLinearLaoyout.addView(orientationCheckBox);
	    
	    
	    //scroll view to contain checkBoxesLinearLaoyout
	    //so checkboxes can scroll if no room
	    ScrollView checkBoxesScrollView = new ScrollView(this);
	    checkBoxesScrollView.addView(checkBoxesLinearLaoyout);
	    myLinearLayout.addView(headerTextView);
	    myLinearLayout.addView(startStopButton);
	    myLinearLayout.addView(checkBoxesScrollView);
	    
		 //portrait = 1, landscape = 0
		 if(orientationCheckBox.isChecked()){
			// Orientation is applied only here, so ticking the box takes effect the next time the
			// activity is created.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		 }else{
		  	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		  
		 }   
					
		// Passing true only sets the button label to match a service that may still be running. It
		// needs startStopButton and myQueeri, which are both set above.
		checkServiceRunning(true); 
				
	    setContentView(myLinearLayout);

		if(debug) System.out.println("----------> loc 1");
		
	    context = getApplicationContext();
		
	    //check if trial over
	    checkTrialExpired();
	    
	    if(debug) System.out.println("----------> loc 2");
	    
	    
	}
	    
		
	/**
	 * Uses the modification time of a marker file on external storage as the trial start. The
	 * first run creates the file, and later runs count the days since then. Any exception,
	 * including failure to create the file, shows a toast and ends the process.
	 */
	void checkTrialExpired(){
	
		try{
		
			File testFile = new File("/sdcard/qftest.txt");
			
			if(!testFile.exists()){
				   
			   Toast.makeText(this, "Creating new trial", Toast.LENGTH_LONG).show();
			   testFile.createNewFile();
			   System.out.println("----------> file created");
			   
		   }
		   
		   else{
			   
				  long lastModifiedLong = testFile.lastModified();
				  Date lastMofidiedDate = new Date(lastModifiedLong);
				  System.out.println("----------> file last modified: "+lastMofidiedDate);
				  long currentTimeMs = System.currentTimeMillis();
				  // Whole days, by integer division of elapsed milliseconds by 86,400,000, the
				  // number of milliseconds in a day; 14.9 days gives 14. With the test below, day
				  // 14 still runs, and 15 days (1,296,000,000 ms) ends the trial.
				  int elapsedDays = (int) ((currentTimeMs - lastModifiedLong)/(86400000));
				  System.out.println("----------> you are running for: "+elapsedDays+" days");
				  Toast.makeText(this, " days elapsed since first started: "+elapsedDays, Toast.LENGTH_LONG).show();
				  
				  //check if trial period ended
				  if(elapsedDays > 14){
					  
					  // Neither the flag nor the dialog stops the activity on its own; the process
					  // ends only when OK is pressed.
					  isTrialOver = true;
					  System.out.println("----------> trial over! please buy Super Gmail from Google Market");
					
					  AlertDialog myDialog = new AlertDialog.Builder(QueeriFree.this)
					  .setTitle("Please buy the paid version!")
					  .setMessage("Trial expored")
					  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
					  public void onClick(DialogInterface dialog, int whichButton)
					  {

						  System.exit(0);
						  
					  }
					  })
					  .create();
					  myDialog.show();			

				  }
				  
		   }	   
			  
		}catch(Exception ex){
			   
			   System.out.println("----------> exception in Symbols Message while opening/creating file text.txt: "+ex);
			   Toast.makeText(this, "Exception while creating trial file: "+ex, Toast.LENGTH_LONG).show();
			   System.exit(0);
		  }
				
	}
	    
	/**
	 * Scans running services for a started one whose package name contains "com.telmevel.queeri".
	 * This package also matches that substring. With justCheck true, only the button label is
	 * updated. With false, the service is toggled.
	 */
	public void checkServiceRunning(boolean justCheck){

		 try{
			 
			 ActivityManager manager = (ActivityManager) myQueeri.getSystemService(Context.ACTIVITY_SERVICE);
			 // Integer.MAX_VALUE asks for every running service, with no limit.
			 List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
			 boolean runningAndStarted = false;
			 
			 for (int i = 0; i < services.size(); i++) {
				 
				  ActivityManager.RunningServiceInfo aServiceInfo = services.get(i);
				  if(debug) System.out.println("----------> checkServiceRunning: "+aServiceInfo.service.getPackageName());
				  // Substring match on the package name. Any matching service that is started sets
				  // the flag, and the loop does not stop early.
				  if(aServiceInfo.service.getPackageName().indexOf("com.telmevel.queeri") != -1){
					  
						  if(aServiceInfo.started){
							  
							  runningAndStarted = true;
							  
						  }
					  
				  }
				  
			 }//for
			 
			 if(debug) System.out.println("----------> checkServiceRunning runningAndStarted: "+runningAndStarted);
			  
			 if(runningAndStarted){

		     	// Running and asked to toggle: relabel the button as stopped, cancel the timer
		     	// QueeriService exposes statically, then stop the service.
		     	if(!justCheck){
		    	 
			    	//stop service
			    	startStopButton.setTextColor(Color.RED);
				    spanString = new SpannableString("CLICK TO RUN");
				    spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
				    startStopButton.setText(spanString);
				  
				    QueeriService.timer.cancel();
				  
				    Intent startQueeriService = new Intent(myQueeri, QueeriService.class);
				    stopService(startQueeriService);
				  
				  
		     	}else{
		     		//set ui for running
		     		startStopButton.setTextColor(Color.BLUE);
				    spanString = new SpannableString("RUNNING.. CLICK TO STOP");
				    spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
				    startStopButton.setText(spanString);
		     		
		     	}
			    
			 }else{
			    
			      // Not running and asked to toggle: the label switches to running at once.
			      // QueeriService itself is started later, by handleWrongZipcode, once the
			      // background zip lookup ends.
			      if(!justCheck){
			    	  
			    	  
			    	  //set ui for running
			    	  startStopButton.setTextColor(Color.BLUE);
					  spanString = new SpannableString("RUNNING.. CLICK TO STOP");
					  spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
					  startStopButton.setText(spanString);  
					  startStopButton.refreshDrawableState();
			    	  
			         // The table is scanned on its own thread, off the UI thread. A new thread is
			         // made on each click because a Thread can be started only once.
			         ZipcodeReaderClass myZipcodeReaderClass = new ZipcodeReaderClass();
			         myZipcodeReaderClass.start();
					
			      }else{
			    	 //set ui for not running
				     startStopButton.setTextColor(Color.RED);
				     spanString = new SpannableString("CLICK TO RUN");
				     spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
				     startStopButton.setText(spanString);
			      }  
			             
			 }//else
		 
		 }catch(Exception ex){
	        	
	        	 System.out.println("----------> Exception in Queeri onclick: "+ ex);
	        }
		
	}
	
	class ZipcodeReaderClass extends Thread{
		
		public void run(){

			// Each line of the raw zipcode4 resource is one record, in the format noted further
			// down.
			BufferedInputStream bis = new BufferedInputStream(getResources().openRawResource(R.raw.zipcode4));
			DataInputStream dis = new DataInputStream(bis);

			try {
				
				if(debug) System.out.println("---------->  Queeri START READING ZIPCODE !!!!!!!!!!!!");
				// The button stays unclickable while the file is read. If reading throws, it is
				// never re-enabled and the service is not started. Views change on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						startStopButton.setClickable(false);
					}
				});
				// Each run starts unmatched, so a zip found earlier does not make this one valid.
				isValidZipcoedFound = false;
				// The comma keeps a shorter entry such as 1971 from matching a line that begins
				// 19711, because 1971, does not occur in that line.
				String enteredZipCode = zipcodeEditText.getText().toString()+",";
				
			  	// Reads until available reports no more bytes. The loop does not stop at a match,
			  	// so if several lines contain the entry, the last one's fields win.
			  	while (dis.available() != 0) {

			  		String myZipcode = dis.readLine();
			  		
			  		if(myZipcode.indexOf(enteredZipCode) != -1){
			  			
			  			isValidZipcoedFound = true;
			  			
			  			if(debug) System.out.println("----------> Queeri FOUND ENETED ZIPPPPPPPPPPPPPPPPP: " +myZipcode);
	
			  			//line format: zip,town,state,latitude,longitude
			  			int i = 0;
			  			for(String val:myZipcode.split(",")){
			  				
			  				if(i == 1){
			  					if(debug) System.out.println("----------> MY TOWN: "+val);
			  					town = val;
			  				}
			  				if(i == 2){
			  					if(debug) System.out.println("----------> MY STATE: "+val);
			  					state = val;
			  				}
			  				if(i == 3){
			  					if(debug) System.out.println("----------> MY LATTTTTT: "+val);
			  					latitude = val;
			  				}
			  				if(i == 4){
			  					if(debug) System.out.println("----------> MY LONGGGGG: "+val);
			  					longitude = val;
			  				}
			  				i++;
			  			}
			  			
			  		}
					
			  	}//while
			  	
			  	if(debug) System.out.println("---------->  DONE READING ZIPCODE !!!!!!!!!!!!");
			  	
				bis.close();
				dis.close();
				// The button is re-enabled before the validity check, so it is clickable again
				// even while the invalid-zip dialog is showing.
				runOnUiThread(new Runnable() {
					public void run() {
						startStopButton.setClickable(true);
					}
				});
				
				// Runs on this worker thread whether or not a match was found.
				handleWrongZipcode(isValidZipcoedFound);
				
			} catch (Exception ex) {
				
			      System.out.println("---------->  Exception in Queeri ZipcodeReaderClass: "+ex);

			}
			
			
		}
	}//ZipcodeReaderClass
	
	/**
	 * Treats the entry as invalid when it is all letters, is not exactly five characters, or was
	 * not found in the table. For example, abcde, 1234 and an unknown five-digit zip all count as
	 * invalid. The dialog is only posted, and startService below does not wait for OK.
	 */
	public void handleWrongZipcode(boolean validZipcodeFound){
		
		String zipcodeStr = zipcodeEditText.getText().toString();
		//check if letters
		if((Pattern.matches("[a-zA-Z]+", zipcodeStr)) || (zipcodeStr.length() != 5) || (!validZipcodeFound)){
			if(!isServiceRunning){
			
				//show a dialog about invalid zip, on the UI thread since this is called from the zip reader thread
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog myDialog = new AlertDialog.Builder(myQueeri)
							.setTitle("Zip code is invalid")
							.setMessage("US/Canada 5 digits zip code required, using default")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int whichButton)
							{
							  	//set default values
							 	zipcodeEditText.setText("19711");
								state = "DE";
							    town = "Newark";
							    latitude = "39.700561";
							    longitude = "-75.7431";
							
							}
						})
						.create();
						myDialog.show();
					}
				});
			}
			
		}//if invalid zip
		
		doneZipRading = true; 
		
		//start service
		Intent startQueeriService = new Intent(myQueeri, QueeriService.class);
  	    // Reached for valid and invalid entries alike.
  	    startService(startQueeriService);
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) { 
		
		super.onPrepareOptionsMenu(menu);
		//add only once
		try{
			if(!isAddMenuCalled)
			menu.add("Help"); 
			isAddMenuCalled = true;
		}catch(Exception ex){
			
			System.out.println("----------> Exception in Queeri onPrepareOptionsMenu: "+ ex);
		}
		// Returning true lets the menu show.
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		    
		super.onOptionsItemSelected(item);    
		
		try{
	        
			CharSequence myTitleCharSeq = item.getTitle();
			// The item is recognised by its title, because it was added without an id.
			if(myTitleCharSeq.toString().indexOf("Help") != -1){
				
				//start help
				Intent myHelpIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.queeri.example/tac.html"));
				// The intent is started from the application context rather than the activity,
				// which requires FLAG_ACTIVITY_NEW_TASK.
				myHelpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(myHelpIntent);
			
			}
		
		}catch(Exception ex){
			System.out.println("----------> Exception in Queeri onOptionsItemSelected: "+ ex);
		}
		
		return true; 
	} 
		
}//activity
