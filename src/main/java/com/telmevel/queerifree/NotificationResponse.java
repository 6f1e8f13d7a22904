/*
 * Activity that only runs the base onCreate and sets no content view.
 */
package com.telmevel.queerifree;

import android.app.Activity;
import android.os.Bundle;

public class NotificationResponse extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
