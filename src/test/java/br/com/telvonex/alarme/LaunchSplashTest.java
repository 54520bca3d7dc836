/*
 * Tests the splash screen, the tutorial and the first-run work. The splash() helper builds
 * WelcomeActivity and steps the main looper past its timer, then returns the activity class it
 * started. The first launch deletes the app's files but keeps its lib folder and goes to the
 * tutorial. Later launches go straight to Alarme. The welcome mail is sent only once, and both
 * tests check this through the backend's mails and the shared preferences.
 */
package br.com.telvonex.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

/** The splash, its first-run wipe and user report, and the tutorial. */
public class LaunchSplashTest extends LaunchBase {

	/** Runs the splash to its end and returns the activity it opened. */
	private Class<?> splash() throws Exception {
		// setup() drives the activity through create, start and resume, which starts the splash
		// timer.
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// At 2900 ms nothing has started yet. After 200 ms more (3100 ms in all) the splash has
		// finished and started the next activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(Host.app()).peekNextStartedActivity());
		assertFalse(welcome.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(welcome.isFinishing());
		// Uses peek rather than get, so the started intent stays queued for the caller, as
		// Host.startNext() in the first test relies on.
		return Class.forName(shadowOf(Host.app()).peekNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Creates an empty file at the path under the app's data directory (the parent of its cache
	 * directory), making its parent folders first.
	 */
	private static File data(String path) throws Exception {
		File f = new File(Host.app().getCacheDir().getParent(), path);
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	@Test
	public void firstLaunchWipesDataOnceThenTutorialOpensAlarme() throws Exception {
		// files/stale.txt must be deleted by the first launch, while lib/libkeep.so must survive
		// it.
		File stale = data("files/stale.txt"), lib = data("lib/libkeep.so");
		assertEquals(TutorialActivity.class, splash());
		assertFalse(stale.exists());
		assertTrue(lib.exists());
		Activity tutorial = Host.startNext();
		TextView help = tutorial.findViewById(R.id.textView1);
		// The tutorial's help text uses the typeface loaded from fonts/begas.ttf.
		assertEquals("fonts/begas.ttf", ((ShadowTypeface) Shadow.extract(help.getTypeface())).getFontDescription().getFamilyName());
		tutorial.findViewById(R.id.btnDone).performClick();
		assertTrue(tutorial.isFinishing());
		assertEquals(Alarme.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

		// This file is created after the first run. Since the second splash goes straight to
		// Alarme and the file survives, the wipe runs only once.
		File kept = data("files/kept.txt");
		assertEquals(Alarme.class, splash());
		assertTrue(kept.exists());
	}

	@Test
	public void reportsUserAndMailsWelcomeOnFirstSuccessOnly() throws Exception {
		// The first splash reports the user and mails a welcome to the device's Google account. It
		// then sets mailSent and stores AppName.
		String account = googleAccount();
		splash();
		shadowOf(Host.app()).clearNextStartedActivities();
		await("welcome mail", () -> mailsTo(account).size() == 1);
		JSONObject message = mailsTo(account).get(0).getJSONObject("message");
		assertEquals(Host.app().getString(R.string.email_subject), message.getString("subject"));
		assertEquals(Host.app().getString(R.string.email_from_address), message.getString("from_email"));
		assertTrue(prefs().getBoolean("mailSent", false));
		assertEquals("Anti Theft Alarm", prefs().getString("AppName", null));

		// Same e-mail reported again (the server answers EXIST): state stored, no second mail.
		prefs().edit().putBoolean("mailSent", false).remove("AppName").commit();
		splash();
		await("EXIST stored", () -> "Anti Theft Alarm".equals(prefs().getString("AppName", null)));
		assertTrue(prefs().getBoolean("mailSent", false));
		// For 1.5 s the count is checked every 100 ms, so a second mail arriving late still fails
		// the test.
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(100)) {
			List<JSONObject> mails = mailsTo(account);
			assertEquals(1, mails.size());
		}
	}
}
