/*
 * Shared base for the Launch tests. Before each test it starts StandIn, grants permissions and
 * gives the telephony shadow a device id made from unique. The service field is created on the
 * first alarme() call and reused by later launches in the same test, so all of them bind the same
 * AlarmeService. The remaining helpers read the default preferences, run the main looper, poll a
 * condition and read the kept mails.
 */
package br.com.telvonex.alarme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Shared setup of the Launch tests: the stand-in server, the granted permissions, a device id. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchBase {
	/**
	 * Eight characters of a random UUID, put into the device id, account names and push messages
	 * so that StandIn's kept mails from other runs do not match.
	 */
	protected final String unique = UUID.randomUUID().toString().substring(0, 8);
	protected ServiceController<AlarmeService> service;

	@Before
	public void host() throws Exception {
		StandIn.start();
		Host.grantPermissions();
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35" + unique);
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds a Google account named after this test and returns its name. */
	protected String googleAccount() {
		String name = "launch-" + unique + "@example.com";
		shadowOf(AccountManager.get(Host.app())).addAccount(new Account(name, "com.google"));
		return name;
	}

	/** Starts Alarme as the app would, with its service bound. */
	protected ActivityController<Alarme> alarme(Intent intent) {
		// Created lazily, so repeated launches in one test keep one service and its state.
		if (service == null) {
			service = Host.alarmeService();
		}
		// setup() takes the activity through create, start and resume; the idle after it runs work
		// the launch posted.
		ActivityController<Alarme> c = Robolectric.buildActivity(Alarme.class, intent).setup();
		idle();
		return c;
	}

	/** The dialog a launch of Alarme showed, or null. */
	protected Dialog alarmeDialog() {
		// Counting first means a dialog shown before this launch is not returned; the newest
		// dialog is returned only when the count grew.
		int shown = ShadowDialog.getShownDialogs().size();
		alarme(null);
		List<Dialog> all = ShadowDialog.getShownDialogs();
		return all.size() > shown ? all.get(all.size() - 1) : null;
	}

	protected static void await(String what, Callable<Boolean> condition) throws Exception {
		// Polls by wall-clock time every 100 ms for up to 20 seconds and fails with the
		// description. An exception from the condition propagates.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(100)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
		}
	}

	/** The mails the stand-in kept for this recipient, oldest first. */
	protected static List<JSONObject> mailsTo(String recipient) {
		// Matches the kept file names that end in "-recipient.json", then parses each one.
		return StandIn.mails().stream().filter(f -> f.getName().endsWith("-" + recipient + ".json")).map(LaunchBase::read)
				.collect(Collectors.toList());
	}

	private static JSONObject read(File f) {
		try {
			return new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		} catch (Exception e) {
			// Unchecked, so read can be used inside the stream map.
			throw new IllegalStateException(e);
		}
	}
}
