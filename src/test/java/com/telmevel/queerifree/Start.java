/*
 * launch() is the shared entry that the other tests call before touching QueeriFree's static
 * views; because it asks the package manager for the launcher activity instead of naming a class,
 * the tests follow whichever activity the manifest marks.
 */
package com.telmevel.queerifree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric, which stands in for the phone: opens the activity that the
 * manifest names as launcher, as the phone's launcher would, and writes a picture of its screen to
 * target/screen.png. Not one of the tests: run it with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** Resolves the MAIN/LAUNCHER activity of this package from the manifest and opens it. */
	static ActivityController<? extends Activity> launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ActivityInfo launcher = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		// Makes the intent explicit by naming the resolved class, as the launcher's own intent
		// does.
		intent.setClassName(launcher.packageName, launcher.name);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(launcher.name).asSubclass(Activity.class), intent).setup();
		// Runs what startup posted to the main looper before the tests read the views.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void start() throws Exception {
		View screen = launch().get().getWindow().getDecorView();
		// The decor view has a size only because setup laid it out; GraphicsMode NATIVE makes draw
		// produce real pixels.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
