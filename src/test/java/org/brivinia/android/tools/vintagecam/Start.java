/*
 * Plays the host's part before and around launching the app, in a fixed order. Storage and the
 * service binding are set up before the activity is built, because setup() runs the whole start-up
 * at once. The main looper is idled after setup and again after the surface event, so work posted
 * to it has run before the window is drawn into the PNG.
 */
package org.brivinia.android.tools.vintagecam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.brivinia.android.tools.vintagecam.stubs.ShadowCameraDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app under Robolectric as the host: does the host's part (storage, service binding,
 * camera device, window surface), opens the launcher activity and writes a PNG of its window.
 * Run with: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraDevice.class)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HostPart.bindDevelopingService(app);

		// Limiting the launcher intent to this package makes resolveActivity find the app's own
		// MAIN/LAUNCHER activity from the manifest, so the test follows whichever activity is
		// marked as launcher.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
		// setClassName makes the intent explicit, like the one a launcher delivers, before it is
		// handed to buildActivity.
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().get();
		// With Robolectric's paused looper, tasks posted during setup wait in the queue until
		// idle() runs them.
		shadowOf(Looper.getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		HostPart.fireViewfinderSurface(decor);
		shadowOf(Looper.getMainLooper()).idle();

		// The size comes from the layout done during setup; a zero width or height would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		// The path is relative to the working directory, which for a Maven run is the module
		// folder.
		File out = new File("target/start-window.png").getAbsoluteFile();
		FileOutputStream fos = new FileOutputStream(out);
		// The quality argument has no effect for PNG, which is lossless.
		shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("Window of " + activity.getClass().getSimpleName() + " written to " + out);
	}
}
