/*
 * Tests push handling through the Alarme screen and GCMIntentService. Registration saves pushId
 * and appVersion, and a lowered appVersion makes the next launch register again. push() delivers a
 * message as the system would: the broadcast starts GCMIntentService under a wake lock, and the
 * service then either starts Alarme or starts nothing. command() checks the started intent, which
 * is fed back into Alarme; a type of 1 arms, 0 disarms and 2 fires.
 */
package br.com.telvonex.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;

import br.com.telvonex.alarme.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** Push registration, and the push commands that arm, disarm and force the alarm. */
public class LaunchPushTest extends LaunchBase {

	@Test
	public void registersOnceAndAgainAfterAnUpdate() throws Exception {
		alarme(null);
		// The push id is saved later than the launch, so it is polled for.
		await("push id saved", () -> !prefs().getString("pushId", "").isEmpty());
		String id = prefs().getString("pushId", "");
		assertEquals(Preferences.getAppVersion(Host.app()), prefs().getInt("appVersion", 0));

		alarme(null);
		// For 1.5 seconds, a second launch at the same version must leave the saved id unchanged.
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(100)) {
			assertEquals(id, prefs().getString("pushId", ""));
		}

		// An appVersion one below the current one makes the next launch register again and save
		// the current version.
		prefs().edit().putInt("appVersion", Preferences.getAppVersion(Host.app()) - 1).commit();
		alarme(null);
		await("new push id", () -> !id.equals(prefs().getString("pushId", id)));
		assertEquals(Preferences.getAppVersion(Host.app()), prefs().getInt("appVersion", 0));
	}

	/** Delivers a GCM message as the system would and returns the activity intent it led to, or null. */
	private Intent push(String message) {
		// Both are cleared so the getNext calls below return only what this push produced.
		shadowOf(Host.app()).clearStartedServices();
		shadowOf(Host.app()).clearNextStartedActivities();
		Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(Host.app().getPackageName())
				.putExtra("message", message));
		idle();
		Intent started = shadowOf(Host.app()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// The receiver holds a wake lock while the service runs; handling the intent must release
		// it.
		PowerManager.WakeLock wakeful = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeful.isHeld());
		// onHandleIntent is called directly, so the handling finishes before the checks.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
		assertFalse(wakeful.isHeld());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	private Intent command(String email, int type) {
		Intent open = push("{\"userEmail\":\"" + email + "\",\"type\":" + type + ",\"message\":\"m-" + unique + "\"}");
		assertEquals(Alarme.class.getName(), open.getComponent().getClassName());
		assertEquals(type, open.getIntExtra("pushOperation", -1));
		return open;
	}

	@Test
	public void commandsForTheSignedInAccountArmDisarmAndForce() throws Exception {
		String email = "push-" + unique + "@example.com";
		// Signs in this address, so only commands for it are acted on.
		new Preferences(Host.app()).saveWebAccountInfo("Push", email, "abcde");

		// The upper-cased address is still accepted, so the comparison ignores case.
		ActivityController<Alarme> screen = alarme(command(email.toUpperCase(), 1));
		assertTrue(service.get().alarmStarted);
		// newIntent delivers the command to the existing screen; the idle lets the disarm
		// complete.
		screen.newIntent(command(email, 0));
		idle();
		assertFalse(service.get().alarmStarted);
		screen.newIntent(command(email, 2));
		assertTrue(service.get().alarmFired);

		// Another account's address, truncated JSON or plain text start no activity.
		assertNull(push("{\"userEmail\":\"other-" + email + "\",\"type\":1,\"message\":\"x\"}"));
		assertNull(push("{\"userEmail\":\"" + email + "\",\"type\":1"));
		assertNull(push("disarm"));
	}
}
