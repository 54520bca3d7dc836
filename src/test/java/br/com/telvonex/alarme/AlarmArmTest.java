/*
 * Robolectric tests of arming and firing. Each test sets preferences, starts the service and main
 * screen through AlarmBase, then drives clicks, accelerometer events and battery broadcasts while
 * advancing the main looper's clock. It then checks the service's alarmStarted, alarmEnabled and
 * alarmFired flags, the media players created and the screen's views. AlarmBase's setup mutes
 * sound and sets a zero activation delay, so tests that need a sound or a delay override those
 * keys before start().
 */
package br.com.telvonex.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import unnamed.BroadcastActions;

/** Arming from the main screen and what sets the alarm off. */
public class AlarmArmTest extends AlarmBase {
	/**
	 * Broadcasts a battery change that carries only EXTRA_STATUS, then runs queued looper work so
	 * the service reacts before the next line.
	 */
	void battery(int status) {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
		idle();
	}

	@Test
	public void turnOnArmsAfterTheActivationSoundAndDelay() {
		// Unmuted with a 3 s delay, arming plays the 1 s activation sound first, and only then
		// does the 3 s delay begin.
		prefs().edit().putBoolean("mute", false).putString("activationTime", "3").commit();
		start();
		View on = alarme.findViewById(R.id.turnOn), off = alarme.findViewById(R.id.turnOff);
		assertTrue(on.isEnabled() && !off.isEnabled());
		click(R.id.turnOn);
		assertTrue(!on.isEnabled() && off.isEnabled());
		// The newest player is the one the click created.
		assertEquals(R.raw.ativando, players.get(players.size() - 1).getSourceResId());
		assertFalse(service.alarmStarted);
		// Once the 1 s sound has ended, the alarm counts as started but is not yet armed.
		idleFor(1000);
		assertTrue(service.alarmStarted);
		// At 2990 ms into the 3000 ms delay, strong motion must neither arm nor fire; 20 ms later
		// (3010 ms), the delay has passed.
		idleFor(2990);
		motion(20);
		assertFalse(service.alarmEnabled || service.alarmFired);
		idleFor(20);
		assertTrue(service.alarmEnabled);
		assertEquals(app.getString(R.string.alarme_service_ativado), ShadowToast.getTextOfLatestToast());
		// Reducing to the last match picks the most recent update-light broadcast.
		Intent light = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> BroadcastActions.getUpdateLightAction(app).equals(i.getAction())).reduce((a, b) -> b).get();
		assertTrue(light.getBooleanExtra("on", false));
		assertTrue(alarme.light.getVisibility() == View.VISIBLE && alarme.animationLight.isRunning());
	}

	@Test
	public void mutedArmingPlaysNoSoundAndStartsTheDelayAtOnce() {
		// mute is still true from setup, so there is no activation sound and the 2 s delay starts
		// at the click.
		prefs().edit().putString("activationTime", "2").commit();
		start();
		click(R.id.turnOn);
		assertTrue(service.alarmStarted && players.isEmpty());
		idleFor(1000);
		click(R.id.turnOff); // within the delay, then armed again: the delay starts anew
		click(R.id.turnOn);
		// At 1010 ms after re-arming, this is still inside the 2 s delay; 1000 ms more reaches
		// 2010 ms, which shows the delay restarted rather than carrying on from the first arming.
		idleFor(1010);
		assertFalse(service.alarmEnabled);
		idleFor(1000);
		assertTrue(service.alarmEnabled);
		click(R.id.turnOff);
		// Disarming while muted creates no player either.
		assertTrue(players.isEmpty());
	}

	/** Strong motion fires once: the volume goes up, the notification shows and Alarme comes to the front. */
	@Test
	public void motionFiresTheArmedAlarmOnce() throws Exception {
		prefs().edit().putString("numberPhoto", "0").commit();
		start();
		arm();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume starts at 1, so raising it to the maximum on firing shows up.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		// Plugging in and unplugging without chargerLock must not fire the alarm.
		battery(BatteryManager.BATTERY_STATUS_CHARGING);
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertFalse(service.alarmFired);
		// Clearing the queue lets asked() see only the activity started by firing.
		shadowOf(app).clearNextStartedActivities();
		shake();
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.alarme_service_disparado), n.tickerText.toString());
		assertTrue(asked(Alarme.class));
		// More strong motion, before and after a second has passed, must not start a second siren.
		motion(20);
		idleFor(1000);
		motion(20);
		assertEquals(1, players.stream().filter(p -> p.getSourceResId() == R.raw.alarme).count());
	}

	/** 1.01 + sensibility/10 (here 1.51, |a| of about 12.05) and 200 ms after arming. */
	@Test
	public void firingNeedsTheThresholdAndTheSpacing() throws Exception {
		prefs().edit().putString("sensibility", "5").putString("numberPhoto", "0").commit();
		start();
		arm();
		// The arming time, used to wait out the spacing.
		long armed = System.currentTimeMillis();
		// Inside the first 200 ms, even strong motion is ignored.
		motion(20);
		assertFalse(service.alarmFired);
		// Waiting past 250 ms leaves a margin beyond the 200 ms window.
		until("200 ms", () -> System.currentTimeMillis() - armed > 250);
		// 12.0 sits just under the threshold and 12.06 just over it.
		motion(12.0f);
		assertFalse(service.alarmFired);
		motion(12.06f);
		assertTrue(service.alarmFired);
	}

	/** Paranoic mode registers the sensor again on its timer, so a lost listener comes back; events leave it on; disarming frees its wake lock. */
	@Test
	public void paranoicModeRegistersTheSensorAgain() throws Exception {
		prefs().edit().putBoolean("paranoic", true).putString("numberPhoto", "0").commit();
		start();
		arm();
		// Removing the listener by hand imitates losing it; the paranoic timer has to register it
		// again.
		sensors().unregisterListener(service);
		until("the sensor registered again", () -> shadowOf(sensors()).hasListener(service));
		// For 1.5 s, with an event every 20 ms, the listener must stay registered after each
		// event.
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
			assertTrue(shadowOf(sensors()).hasListener(service));
			motion(1);
		}
		shake();
		click(R.id.turnOff);
		// Gives the disarming a second to release the wake lock.
		Thread.sleep(1000);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** Screen off registers the sensor again, on every arming. */
	@Test
	public void screenOffRegistersTheSensorAgain() {
		start();
		arm();
		click(R.id.turnOff);
		// A second arming checks that the screen-off handling is set up again each time.
		arm();
		sensors().unregisterListener(service);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(shadowOf(sensors()).hasListener(service));
	}

	@Test
	public void chargerLockArmsOnlyWhileChargingAndFiresOnUnplug() throws Exception {
		prefs().edit().putBoolean("chargerLock", true).putString("numberPhoto", "0").commit();
		start();
		// While unplugged, turnOn must refuse to start and show the warning dialog.
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
		click(R.id.turnOn);
		assertFalse(service.alarmStarted);
		assertEquals(app.getString(R.string.charger_lock_warning), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.help)).getText().toString());
		battery(BatteryManager.BATTERY_STATUS_CHARGING);
		arm();
		assertTrue(service.alarmEnabled && !service.alarmFired);
		// Unplugging an armed alarm fires it.
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertTrue(service.alarmFired);
		click(R.id.turnOff);
		// Clearing players lets the count below cover only the second arming.
		players.clear();
		battery(BatteryManager.BATTERY_STATUS_CHARGING);
		arm();
		shake(); // fired by motion, then unplugged: no second siren
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(1, players.stream().filter(p -> p.getSourceResId() == R.raw.alarme).count());
		click(R.id.turnOff);
		// Disarming leaves no player playing.
		assertTrue(players.stream().noneMatch(ShadowMediaPlayer::isReallyPlaying));
	}
}
