package br.com.telvonex.alarme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): runs the launcher in Robolectric, lets the splash time pass, starts each
 * activity the app asks for, prints the screen that shows and saves it as target/start-screen.png.
 * Not one of the tests: run it with mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		StandIn.start();
		Host.grantPermissions();
		Host.alarmeService();
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		System.out.println("Screen: " + screen.getClass().getName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		for (Activity next; (next = Host.startNext()) != null; screen = next) {
			System.out.println("Screen: " + next.getClass().getName());
			shadowOf(Looper.getMainLooper()).idle();
			View done = next.findViewById(R.id.btnDone);
			if (next instanceof TutorialActivity && done != null) {
				System.out.println("Pressing Done");
				done.performClick();
			}
		}
		View root = screen.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Showing " + screen.getClass().getName() + ", saved " + png.getAbsolutePath());
	}
}
