/*
 * Tests disarming the alarm on the Alarme screen using the helpers inherited from AlarmBase. The
 * paths covered are a direct turnOff, the PIN dialog, its password recovery link, and the skin
 * colour chosen by controlModel. Each test writes its preferences before start(), and arms before
 * trying to disarm. The local helpers open the PIN dialog, press its buttons, read its help text
 * and send keys to the activity.
 */
package br.com.telvonex.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.telvonex.alarme.dialog.PasswordDialog;
import br.com.telvonex.alarme.dialog.RecoveryPasswordDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Disarming from the main screen, the PIN dialog and its password recovery, the skins. */
public class AlarmDisarmTest extends AlarmBase {
	/**
	 * With a password saved, turnOff opens a PasswordDialog instead of disarming. Asserting it
	 * here makes a missing dialog fail at this point rather than at a later findViewById.
	 */
	Dialog pinDialog() {
		click(R.id.turnOff);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PasswordDialog && dialog.isShowing());
		return dialog;
	}

	/**
	 * Clicks the views in the given order and runs idle only once at the end, so work posted by
	 * the whole sequence (digits, then btnOk) runs together.
	 */
	static void press(Dialog dialog, int... ids) {
		for (int id : ids) {
			dialog.findViewById(id).performClick();
		}
		idle();
	}

	/**
	 * Returns null when the latest dialog has no help view, so a polling condition stays false
	 * instead of throwing.
	 */
	static String help() {
		TextView help = ShadowDialog.getLatestDialog().findViewById(R.id.help);
		return help == null ? null : help.getText().toString();
	}

	/**
	 * Returns whether the activity consumed the key.
	 */
	boolean key(int code) {
		return alarme.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void turnOffWithoutPasswordDisarmsAtOnce() {
		// No password is saved, so turnOff disarms without a dialog; mute is off so the disarm
		// sound checked below can play.
		prefs().edit().putBoolean("mute", false).commit();
		start();
		arm();
		assertTrue(service.alarmEnabled);
		click(R.id.turnOff);
		assertFalse(service.alarmStarted || service.alarmEnabled);
		assertEquals(app.getString(R.string.alarme_service_desativado), ShadowToast.getTextOfLatestToast());
		assertTrue(alarme.findViewById(R.id.turnOn).isEnabled() && !alarme.findViewById(R.id.turnOff).isEnabled());
		assertFalse(visible(alarme.light));
		// The newest MediaPlayer shadow is the one the disarm created.
		ShadowMediaPlayer sound = players.get(players.size() - 1);
		assertTrue(sound.getSourceResId() == R.raw.desativanto && sound.isReallyPlaying());
		assertFalse(shadowOf(sensors()).hasListener(service));
	}

	@Test
	public void pinDialogDisarmsOnlyWithTheRightDigits() throws Exception {
		// Password 1234 makes turnOff open the PIN dialog; numberPhoto 0 keeps the fired alarm
		// from asking for photos.
		prefs().edit().putString("password", "1234").putString("numberPhoto", "0").commit();
		start();
		arm();
		shake();
		ShadowMediaPlayer siren = players.get(players.size() - 1);
		assertTrue(siren.isReallyPlaying());
		// While the siren plays, the activity consumes volume-up and back; after disarming,
		// volume-up is no longer consumed.
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP) && key(KeyEvent.KEYCODE_BACK));
		Dialog pin = pinDialog();
		// No recovery address is saved in this test, and the recovery link stays hidden.
		assertFalse(visible(pin.findViewById(R.id.txtRecoveryPassword)));
		// A wrong PIN, 1235; each digit shows as one asterisk, so four digits give "****".
		press(pin, R.id.one, R.id.two, R.id.three, R.id.five);
		TextView field = pin.findViewById(R.id.password);
		assertEquals("****", field.getText().toString());
		// Clicked without idle so the shake animation is still attached when checked; the idle
		// after it clears the field.
		pin.findViewById(R.id.btnOk).performClick();
		assertNotNull("shaking", field.getAnimation());
		idle();
		assertEquals("", field.getText().toString());
		assertEquals(400, shadowOf((Vibrator) alarme.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(service.alarmFired && pin.isShowing() && siren.isReallyPlaying());
		// The right digits and OK in one call disarm, close the dialog and stop the siren.
		press(pin, R.id.one, R.id.two, R.id.three, R.id.four, R.id.btnOk);
		assertFalse(service.alarmFired || service.alarmStarted || pin.isShowing() || siren.isReallyPlaying());
		assertEquals(app.getString(R.string.alarme_service_desativado), ShadowToast.getTextOfLatestToast());
		assertTrue(alarme.findViewById(R.id.turnOn).isEnabled());
		assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP));
	}

	/** The link mails the password (stand-in) and shows the address; a refused address or no network shows the help. */
	@Test
	public void recoveryLinkMailsThePassword() throws Exception {
		String noConnection = app.getString(R.string.sem_conexao);
		// The address "nobody" is refused, and the result arrives later, so the help text is
		// polled for.
		prefs().edit().putString("password", "1234").putString("emailRememberPassword", "nobody").commit();
		start();
		arm();
		Dialog pin = pinDialog();
		press(pin, R.id.txtRecoveryPassword);
		until("the refusal", () -> noConnection.equals(help()));
		// Dismissed so that pinDialog() finds a freshly opened dialog.
		pin.dismiss();
		prefs().edit().putString("emailRememberPassword", mail).commit();
		online(false);
		pin = pinDialog();
		press(pin, R.id.txtRecoveryPassword);
		// Offline, the help text shows without waiting.
		assertEquals(noConnection, help());
		online(true);
		press(pin, R.id.txtRecoveryPassword);
		// Once online, the recovery dialog replaces the PIN dialog, and the mail carries the saved
		// password as its value.
		until("RecoveryPasswordDialog", () -> ShadowDialog.getLatestDialog() instanceof RecoveryPasswordDialog);
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtSuccess)).getText().toString().endsWith(" " + mail));
		assertFalse(pin.isShowing());
		JSONObject sent = mailsTo(mail).get(0);
		assertEquals("recoveryPassword", sent.getString("endpoint"));
		assertEquals("1234", sent.getString("value"));
	}

	/**
	 * The skin is read as the background colour of the first child of the content view.
	 */
	int skin() {
		View root = ((ViewGroup) alarme.findViewById(android.R.id.content)).getChildAt(0);
		return ((ColorDrawable) root.getBackground()).getColor();
	}

	/** layouts[controlModel]; a skin saved on the settings screen shows when it returns RESULT_OK, and the service reloads. */
	@Test
	public void skinsFollowControlModel() {
		prefs().edit().putString("controlModel", "2").commit();
		start();
		assertEquals(0xFF1B5E20, skin());
		click(R.id.settings);
		ShadowActivity.IntentForResult settings = shadowOf(alarme).getNextStartedActivityForResult();
		assertEquals(ConfigurationActivity.class.getName(), settings.intent.getComponent().getClassName());
		prefs().edit().putString("controlModel", "4").putString("activationTime", "5").commit();
		// A cancelled result keeps the old skin even though controlModel changed; only RESULT_OK
		// applies it, after idle.
		shadowOf(alarme).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals(0xFF1B5E20, skin());
		shadowOf(alarme).receiveResult(settings.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(0xFFF9A825, skin());
		click(R.id.turnOn);
		// activationTime 5 delays arming by 5 seconds: at 4990 ms the alarm is still off, and at
		// 5010 ms it is on.
		idleFor(4990);
		assertFalse(service.alarmEnabled);
		idleFor(20);
		assertTrue(service.alarmEnabled);
	}
}
