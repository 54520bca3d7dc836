/*
 * Runs each job of the settings screen (ConfigurationActivity) as a user would, one test per job.
 * SettingsBase gives each test its own device id and mail addresses. Its click and submit helpers
 * run the main looper until no loading dialog shows, so each backend request has returned before
 * the next step. Its help() reads the newest help message and taps it away. Results are checked on
 * the screen's views, in AlarmSettings and Preferences, in the mails the backend received, and
 * through backend endpoints called directly with api(). Tests that start from Alarme hand the
 * screen's result back with receiveResult, because the two activities are not linked otherwise.
 */
package br.com.telvonex.alarme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.*;
import android.view.*;
import android.widget.*;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import com.brisavio.alarm.lib.PhotosActivity;
import com.brisavio.alarm.lib.dialog.AudioListActivity;
import br.com.telvonex.alarme.dialog.ChangePassWordDialog;
import br.com.telvonex.alarme.dialog.RecoveryPasswordDialog;
import br.com.telvonex.alarme.utils.Preferences;
import unnamed.*;


/** The settings screen's jobs, one test each, as the user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends SettingsBase {

	@Test
	public void openShowsTheSavedSettings() throws Exception {
		String mail = mail("open");
		// Opens the verification link first, so the check the screen runs when it opens finds the
		// address verified.
		new URL("http://api.backend.example/verifyEmail?email=" + mail).openStream().close(); // the link mailed to the user
		// Among the saved values, volume 3, brightness 2, delay 7 and repeat 5 are read back from
		// the views below.
		settings().save(3, 2, 7, true, 4, null, mail, 5, true, true, 1, 0);
		settings().setPasswordAndRemember(mail, "1234");
		settings().setSmsActiveCode("call the police");
		twoCameras();
		open();
		// With a PIN and a duress code saved, both fields show four asterisks rather than the
		// values.
		assertEquals("****", text(R.id.pinTxt));
		assertEquals("****", text(R.id.duressTxt));
		assertEquals(3, ((SeekBar) view(R.id.seekBarVolume)).getProgress());
		assertEquals(2, ((SeekBar) view(R.id.seekBarBrightness)).getProgress());
		assertEquals(7, ((SeekBar) view(R.id.seekBarDelay)).getProgress());
		// The volume and brightness labels end with the count followed by the times string.
		assertTrue(text(R.id.volumeTxt).endsWith(" (3 " + s(R.string.times) + ")"));
		assertTrue(text(R.id.brightnessTxt).endsWith(" (2 " + s(R.string.times) + ")"));
		assertEquals("7", text(R.id.delayTxt));
		assertTrue(checked(R.id.vibrateCheckBox) && checked(R.id.flashCheckBox) && checked(R.id.silentCheckBox));
		assertEquals("5", text(R.id.repeatTxt));
		assertEquals(mail, text(R.id.email));
		assertEquals("Sirene", text(R.id.soundTxt));
		Spinner sounds = (Spinner) view(R.id.spinnerSongList);
		// The sound list has six rows, and row 5's icon is built from metal_clang_icon.
		assertEquals(6, sounds.getCount());
		assertEquals(4, sounds.getSelectedItemPosition());
		ImageView icon = sounds.getAdapter().getView(5, null, sounds).findViewById(R.id.soundIcon);
		assertEquals(R.drawable.metal_clang_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// With the two cameras from twoCameras(), both choices are shown and the second one is
		// checked.
		assertTrue(checked(R.id.cameraRadio1) && visibility(R.id.cameraRadio0) == View.VISIBLE);
		assertFalse(checked(R.id.adminCheckBox));
		// Device admin is not active, so the admin password button stays hidden.
		assertEquals(View.GONE, visibility(R.id.passwordButton));
		assertTrue(settings().emailVerified); // checkEmailVerification
		assertEquals(s(R.string.supports_recovery), text(R.id.emailStatusTxt));
		assertEquals(View.GONE, visibility(R.id.verifyButton));
	}

	/** The players the app creates from now on. */
	static List<ShadowMediaPlayer> players() {
		// The list fills as players are created, because the create listener adds to it. The media
		// info provider gives every source a 100 ms duration and no preparation delay, so each one
		// can be prepared.
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	@Test
	public void savedSettingsChangeTheAlarmThroughAlarme() throws Exception {
		List<ShadowMediaPlayer> players = players();
		AlarmeService service = Host.alarmeService().get();
		Activity alarme = Robolectric.buildActivity(Alarme.class).setup().get();
		settle();
		click(alarme.findViewById(R.id.config));
		// The config button starts the screen for a result, and the screen is built from that same
		// intent.
		ShadowActivity.IntentForResult asked = shadowOf(alarme).getNextStartedActivityForResult();
		assertEquals(ConfigurationActivity.class.getName(), asked.intent.getComponent().getClassName());
		screen = Robolectric.buildActivity(ConfigurationActivity.class, asked.intent).setup().get();
		settle();
		((SeekBar) view(R.id.seekBarDelay)).setProgress(3);
		check(R.id.silentCheckBox, true);
		chooseSound(2);
		assertEquals("Tornado", text(R.id.soundTxt));
		click(view(R.id.okButton));
		assertEquals(s(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		// Alarme receives the OK result only through this call.
		shadowOf(alarme).receiveResult(asked.intent, Activity.RESULT_OK, null);

		// Clears the list so that only players created by arming and by the alarm count.
		players.clear();
		click(alarme.findViewById(R.id.turnOn));
		assertTrue(service.alarmStarted && players.isEmpty()); // silent: no arming sound
		// At 2900 ms the alarm is not yet enabled; 200 ms later it is, which shows that the 3 s
		// delay saved above is in effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(service.alarmEnabled);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(service.alarmEnabled); // after the new 3 s
		click(alarme.findViewById(R.id.config));
		assertNull(shadowOf(alarme).getNextStartedActivityForResult()); // not while armed
		// The forced alarm plays the sound chosen above, so the first new player uses
		// R.raw.tornado.
		service.forceAlarm();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.raw.tornado, players.get(0).getSourceResId());
		service.alarmOFF();
	}

	@Test
	public void pinSetInTheSettingsIsAskedAtOnce() throws Exception {
		AlarmeService service = Host.alarmeService().get();
		Activity alarme = Robolectric.buildActivity(Alarme.class).setup().get();
		settle();
		click(alarme.findViewById(R.id.config));
		ShadowActivity.IntentForResult asked = shadowOf(alarme).getNextStartedActivityForResult();
		screen = Robolectric.buildActivity(ConfigurationActivity.class, asked.intent).setup().get();
		settle();
		click(view(R.id.pinTxt));
		// With no PIN set yet, the PIN field opens SavePasswordDialog. The test gives it an
		// address and 3141 in both fields.
		submit(shown(SavePasswordDialog.class), R.id.btnDone, R.id.email, mail("leave"), R.id.password, "3141", R.id.repeatPassword, "3141");
		// The screen closes with RESULT_CANCELED, yet the PIN is already stored. Turning the alarm
		// off after arming it therefore asks for the PIN, and the alarm keeps running.
		click(view(R.id.saveIcon));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode()); // nothing else changed
		shadowOf(alarme).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		click(alarme.findViewById(R.id.turnOn));
		click(alarme.findViewById(R.id.turnOff));
		assertNotNull(shown(br.com.telvonex.alarme.dialog.PasswordDialog.class));
		assertTrue(service.alarmStarted);
		service.alarmOFF();
	}

	static ListView musicList(Intent pick) {
		assertEquals(AudioListActivity.class.getName(), pick.getComponent().getClassName());
		Activity picker = Robolectric.buildActivity(AudioListActivity.class, pick).setup().get();
		// The picker's list is the first child of its content view.
		return (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void soundChooserAndMyMusic() throws Exception {
		List<ShadowMediaPlayer> players = players();
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		// Of the three files, only the two audio files are listed, with alarm.mp3 at row 0 and
		// bell.wav at row 1.
		for (String name : new String[] { "alarm.mp3", "bell.wav", "notes.txt" }) {
			new File(music, name).createNewFile();
		}
		open();
		// Rows 0 and 1 each play a preview: R.raw.gun for the default and R.raw.siren for Sirene.
		// The newest player is the one checked.
		chooseSound(0);
		assertEquals(s(R.string.default_string), text(R.id.soundTxt));
		assertEquals(R.raw.gun, players.get(players.size() - 1).getSourceResId());
		chooseSound(1);
		assertEquals("Sirene", text(R.id.soundTxt));
		assertEquals(R.raw.siren, players.get(players.size() - 1).getSourceResId());

		// Row 3 opens the music picker for a result. The first time, the intent carries no
		// selectedPath.
		chooseSound(3);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertNull(pick.getStringExtra("selectedPath"));
		ListView list = musicList(pick);
		assertEquals(2, list.getCount());
		shadowOf(list).performItemClick(1);
		ShadowActivity picker = shadowOf((Activity) list.getContext());
		assertEquals(Activity.RESULT_OK, picker.getResultCode());
		// The picker's result is handed back by hand, and the label then shows the file name.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picker.getResultIntent());
		assertEquals("bell.wav", text(R.id.soundTxt));
		chooseSound(3);
		// Opened again, the picker receives the chosen path and checks its row.
		pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		String bell = new File(music, "bell.wav").getPath();
		assertEquals(bell, pick.getStringExtra("selectedPath"));
		assertEquals(1, musicList(pick).getCheckedItemPosition());
		// OK saves sound type 3 together with the file's full path.
		click(view(R.id.okButton));
		assertEquals(3, settings().soundType);
		assertEquals(bell, settings().soundPath);
	}

	@Test
	public void helpIconsAndLinks() {
		open();
		int[][] helps = { { R.id.volumeHelpIcon, R.string.password_help_string }, { R.id.shakeHelpIcon, R.string.active_time_string },
				{ R.id.brightnessHelpIcon, R.string.max_brightness_string }, { R.id.soundHelpIcon, R.string.choose_sound },
				{ R.id.repeatHelpIcon, R.string.set_repeat_count }, { R.id.delayHelpIcon, R.string.set_delay },
				{ R.id.emailHelpIcon, R.string.set_email }, { R.id.cameraHelpIcon, R.string.set_cameraType },
				{ R.id.pinHelpIcon, R.string.set_password }, { R.id.duressHelpIcon, R.string.duress_password_string },
				{ R.id.recoveryHelpIcon, R.string.app_recovery_help }, { R.id.adminHelpIcon, R.string.app_admin_help } };
		// Each pair is an icon and the string its help message must show. help() taps the message
		// away before the next icon is clicked.
		for (int[] icon : helps) {
			click(view(icon[0]));
			assertEquals(s(icon[1]), help());
		}
		setText(R.id.email, mail("help"));
		// With an unverified address typed in, the clear icon shows a message formatted with that
		// address.
		click(view(R.id.emailClearIcon));
		assertEquals(String.format(s(R.string.verify_email_address_and_resend), mail("help")), help());
		// The help text and the website button both open the same site with ACTION_VIEW.
		for (int link : new int[] { R.id.helpTxt, R.id.websiteButton }) {
			click(view(link));
			Intent site = shadowOf(Host.app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, site.getAction());
			assertEquals("http://alarm.example/", site.getDataString());
		}
	}

	@Test
	@Config(instrumentedPackages = "br.com.telvonex.alarme") // the screen's clock is then the looper's, which idleFor moves
	public void emailVerificationIsSentAtMostEveryFiveMinutes() throws Exception {
		// Starts the looper clock from wall time, which the instrumented screen then reads as its
		// clock.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		String mail = mail("verify");
		open();
		setText(R.id.email, mail);
		// A newly typed address is marked unverified, and both the verify button and the clear
		// icon appear.
		assertEquals(s(R.string.email_not_verified), text(R.id.emailStatusTxt));
		assertTrue(visibility(R.id.verifyButton) == View.VISIBLE && visibility(R.id.emailClearIcon) == View.VISIBLE);
		// The first click mails one code and saves the address to the settings.
		click(view(R.id.verifyButton));
		assertHelp(R.string.verification_code_sent);
		assertEquals(1, mailsTo(mail).size());
		assertEquals(mail, settings().email);
		assertEquals(s(R.string.email_not_verified), text(R.id.emailStatusTxt));
		// A second click right away only shows a warning, and no second mail is sent.
		click(view(R.id.verifyButton));
		assertHelp(R.string.verification_delay_warning);
		assertEquals(1, mailsTo(mail).size());
		// Moves the screen's clock forward five minutes, after which a second code is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		click(view(R.id.verifyButton));
		assertHelp(R.string.verification_code_sent);
		assertEquals(2, mailsTo(mail).size());

		// Once the address is invalid, the verify button and the status are hidden, and a click
		// still answers invalid_email_address.
		setText(R.id.email, "verify@");
		assertTrue(visibility(R.id.verifyButton) == View.GONE && visibility(R.id.emailStatusTxt) == View.GONE);
		click(view(R.id.verifyButton));
		assertHelp(R.string.invalid_email_address);
	}

	@Test
	public void pinIsSetThenChanged() throws Exception {
		String mail = mail("pin");
		open();
		click(view(R.id.pinTxt));
		SavePasswordDialog save = shown(SavePasswordDialog.class);
		// An address without an at sign is refused with email_invalido.
		submit(save, R.id.btnDone, R.id.email, "pin" + id);
		assertHelp(R.string.email_invalido);
		// An empty address opens WarningNoEmailDialog, and its Back button returns to the same
		// dialog.
		submit(save, R.id.btnDone, R.id.email, "");
		click(shown(WarningNoEmailDialog.class), R.id.btnBack);
		submit(save, R.id.btnDone, R.id.email, mail, R.id.password, "1234", R.id.repeatPassword, "4321");
		assertHelp(R.string.password_dif);
		// submit only sets the fields it is given, so the address and the first PIN typed earlier
		// stay in the dialog.
		submit(save, R.id.btnDone, R.id.repeatPassword, ""); // not confirmed
		assertHelp(R.string.password_dif);
		submit(save, R.id.btnDone, R.id.password, "");
		assertHelp(R.string.password_empty);
		// Matching PINs close the dialog and show the success dialog. The address is kept as the
		// recovery address.
		submit(save, R.id.btnDone, R.id.password, "1234", R.id.repeatPassword, "1234");
		assertFalse(save.isShowing());
		assertNotNull(shown(PasswordConfirmationSuccessDialog.class));
		assertEquals("****", text(R.id.pinTxt));
		assertEquals(mail, settings().emailRememberPassword);

		// Once a PIN is set, the same field opens ChangePassWordDialog instead.
		click(view(R.id.pinTxt));
		ChangePassWordDialog change = shown(ChangePassWordDialog.class);
		submit(change, R.id.btnDone, R.id.oldPassword, "1111");
		assertHelp(R.string.wrong_old_password);
		submit(change, R.id.btnDone, R.id.oldPassword, "1234", R.id.newPassword, "5678", R.id.repeatNewPassword, "5679");
		assertHelp(R.string.password_dif);
		submit(change, R.id.btnDone, R.id.newPassword, "", R.id.repeatNewPassword, "");
		assertHelp(R.string.password_empty);
		submit(change, R.id.btnDone, R.id.newPassword, "5678", R.id.repeatNewPassword, "5678");
		assertFalse(change.isShowing());
		assertEquals("****", text(R.id.pinTxt));
		assertEquals("5678", new Preferences(Host.app()).password); // what Alarme's PasswordDialog checks
		click(view(R.id.pinTxt));
		// The recovery link mails the current PIN, so the newest mail's value is 5678.
		click(shown(ChangePassWordDialog.class), R.id.txtRecoveryPassword);
		assertNotNull(shown(RecoveryPasswordDialog.class));
		assertEquals("5678", mailedValue(mail));
	}

	SmsActiveCodeDialog unlockDuress() {
		click(view(R.id.duressTxt));
		PasswordDialog unlock = shown(PasswordDialog.class);
		// Types the PIN 1234 set by the calling test on the keypad, then presses OK. The value
		// returned is null if the code dialog did not open.
		for (int key : new int[] { R.id.one, R.id.two, R.id.three, R.id.four, R.id.btnOk }) {
			click(unlock, key);
		}
		return shown(SmsActiveCodeDialog.class);
	}

	@Test
	public void duressCodeNeedsThePin() throws Exception {
		open();
		// With no PIN set, the duress field shows only smsHelpMsg.
		click(view(R.id.duressTxt));
		assertHelp(R.string.smsHelpMsg);
		// Reopens the screen after saving the PIN, so it opens with the PIN set.
		settings().setPasswordAndRemember(mail("duress"), "1234");
		open();
		click(view(R.id.duressTxt));
		PasswordDialog unlock = shown(PasswordDialog.class);
		// A wrong PIN clears the field and keeps the keypad open.
		click(unlock, R.id.nine);
		click(unlock, R.id.btnOk);
		assertEquals("", ((TextView) unlock.findViewById(R.id.password)).getText().toString());
		assertTrue(unlock.isShowing());
		// The keypad's recovery link mails the PIN to the saved address.
		click(unlock, R.id.txtRecoveryPassword);
		assertNotNull(shown(RecoveryPasswordSuccessDialog.class));
		assertEquals("1234", mailedValue(mail("duress")));

		SmsActiveCodeDialog code = unlockDuress();
		// "help" is refused as too short. The next code is accepted, and the backend returns it
		// for this device's IMEI.
		submit(code, R.id.btnDone, R.id.smsActiveCode, "help");
		assertHelp(R.string.sms_too_short);
		submit(code, R.id.btnDone, R.id.smsActiveCode, "call the police");
		assertHelp(R.string.sms_updated);
		assertFalse(code.isShowing());
		assertEquals("****", text(R.id.duressTxt));
		assertEquals("call the police", api("getSMSActiveCode", "imei", imei).getString("smsActiveCode"));
		code = unlockDuress();
		type(code, R.id.smsActiveCode, ""); // the stand-in refuses an empty code
		click(code, R.id.btnDone);
		assertHelp(R.string.fail_save_sms_code);
		// Offline, the save fails too, and the local setting keeps the last code that was
		// accepted.
		offline();
		submit(code, R.id.btnDone, R.id.smsActiveCode, "call my mother");
		assertHelp(R.string.fail_save_sms_code);
		assertEquals("call the police", settings().smsActiveCode);
	}

	@Test
	public void webAccountSignUpAndConfirm() throws Exception {
		String mail = mail("signup");
		open();
		click(view(R.id.testButton));
		WebLoginDialog login = shown(WebLoginDialog.class);
		// Sign Up with empty fields asks for an address and a password.
		click(login, R.id.btnSignUP);
		assertHelp(R.string.web_email_password);
		// Signing up closes the login dialog and stores the address as an unconfirmed web account.
		// The confirmation dialog that opens is then closed.
		submit(login, R.id.btnSignUP, R.id.name, "Ana", R.id.email, mail, R.id.password, "pw1");
		assertFalse(login.isShowing());
		assertTrue(mail.equals(settings().webEmail) && !settings().webAccountConfirmed);
		click(shown(WebLoginConfirmationDialog.class), R.id.btnClose);

		click(view(R.id.testButton)); // unconfirmed: straight to the code
		assertNull(shown(WebLoginDialog.class));
		WebLoginConfirmationDialog confirm = shown(WebLoginConfirmationDialog.class);
		// An empty code is answered with web_wrong_key as a help message. A wrong code gets the
		// same text in an alert dialog.
		click(confirm, R.id.btnOK);
		assertHelp(R.string.web_wrong_key);
		submit(confirm, R.id.btnOK, R.id.verificationCode, "wrong1");
		assertEquals(s(R.string.web_wrong_key), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The mailed code in upper case is still accepted.
		submit(confirm, R.id.btnOK, R.id.verificationCode, mailedValue(mail).toUpperCase());
		assertTrue(settings().webAccountConfirmed);
		click(shown(RemoteAccessLoginOptionsDialog.class), R.id.btnLoginWithoutAdmin);
		assertNotNull(shown(WebLoginConfirmationSuccessDialog.class));
		// Offline, the test button shows test_offline_error.
		offline();
		click(view(R.id.testButton));
		assertHelp(R.string.test_offline_error);
	}

	void signIn(WebLoginDialog login, String mail, String password) {
		// Checks which state the dialog is in, so the helper works whether or not the fields are
		// already shown.
		if (login.findViewById(R.id.emailLogin).getVisibility() != View.VISIBLE) {
			click(login, R.id.btnLogin); // the first click shows the fields
		}
		submit(login, R.id.btnLogin, R.id.emailLogin, mail, R.id.passwordLogin, password);
	}

	@Test
	public void webAccountSignInChangePasswordSignOutAndRecover() throws Exception {
		String mail = mail("signin");
		// The account is created directly on the backend under another device's IMEI and is not
		// confirmed yet.
		api("newaccount", "imei", "other" + id, "name", "Bo", "email", mail, "password", "pw1");
		open();
		click(view(R.id.testButton));
		WebLoginDialog login = shown(WebLoginDialog.class);
		// A wrong password is answered with web_user_notfound.
		signIn(login, mail, "bad");
		assertHelp(R.string.web_user_notfound);
		signIn(login, mail, "pw1");
		WebLoginConfirmationDialog confirm = shown(WebLoginConfirmationDialog.class); // not confirmed yet
		submit(confirm, R.id.btnOK, R.id.verificationCode, mailedValue(mail));
		// Both dialogs are dismissed directly to return to the screen.
		shown(RemoteAccessLoginOptionsDialog.class).dismiss();
		login.dismiss();

		click(view(R.id.testButton)); // signed in
		login = shown(WebLoginDialog.class);
		// When signed in, btnSignUP submits a password change from the old and new password
		// fields.
		submit(login, R.id.btnSignUP, R.id.oldPassword, "pw1", R.id.newPassword, "pw2", R.id.repeatNewPassword, "pw2");
		assertNotNull(shown(PasswordConfirmationSuccessDialog.class));
		// The change sends a broadcast whose action ends with .PasswordChanged, and the backend
		// now accepts pw2.
		assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith(".PasswordChanged")));
		assertTrue(api("authLogin", "email", mail, "password", "pw2").getBoolean("success"));
		// When signed in, btnLogin signs out, which empties webEmail.
		click(login, R.id.btnLogin); // sign out
		assertEquals("", settings().webEmail);

		click(login, R.id.btnLogin); // shows the fields
		// The recovery link mails a new password, and signing in with it goes straight to the
		// options because the account is confirmed.
		submit(login, R.id.txtRecoveryPassword, R.id.emailLogin, mail);
		assertNotNull(shown(RecoveryPasswordSuccessDialog.class));
		signIn(login, mail, mailedValue(mail));
		assertNotNull(shown(RemoteAccessLoginOptionsDialog.class)); // confirmed: the options at once
		assertFalse(login.isShowing());
	}

	/** Answers the system's device-admin request the screen started: the user grants or declines. */
	void answerAdminRequest(boolean grant) {
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		// The request must name this app's admin receiver.
		assertEquals(admin(), request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		if (grant) {
			// Granting marks the admin active in the policy manager before the OK result arrives,
			// as the system would.
			shadowOf(policy()).setActiveAdmin(admin());
		}
		shadowOf(screen).receiveResult(request.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		settle();
	}

	@Test
	public void deviceAdminThroughTheWebAccount() throws Exception {
		String mail = mail("admin");
		// The account is created and confirmed through the backend, so signing in needs no code.
		api("newaccount", "imei", "other" + id, "name", "Cy", "email", mail, "password", "pw1");
		api("confirmUser", "email", mail, "confirmationCode", mailedValue(mail));
		open();
		// Checking admin with no web account first shows an info dialog, then the login dialog,
		// then the options whose Activate button starts the request.
		check(R.id.adminCheckBox, true);
		settle();
		click(shown(DeviceAdminLoginInfoDialog.class), R.id.btnDone);
		signIn(shown(WebLoginDialog.class), mail, "pw1");
		click(shown(RemoteAccessLoginOptionsDialog.class), R.id.btnActivate);
		answerAdminRequest(true);
		// Once granted, the checkbox stays checked, the admin layout is hidden and the password
		// button opens ACTION_SET_NEW_PASSWORD.
		assertTrue(checked(R.id.adminCheckBox));
		assertEquals(View.GONE, visibility(R.id.deviceAdminLayout));
		click(view(R.id.passwordButton));
		assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(Host.app()).getNextStartedActivity().getAction());

		// Unchecking removes the admin and brings the layout back without the password button.
		check(R.id.adminCheckBox, false);
		assertFalse(policy().isAdminActive(admin()));
		assertTrue(visibility(R.id.deviceAdminLayout) == View.VISIBLE && visibility(R.id.passwordButton) == View.GONE);
		check(R.id.adminCheckBox, true); // with a web account now
		settle();
		// Declining the request unchecks the box again.
		click(shown(DeviceAdminDialog.class), R.id.btnActivate);
		answerAdminRequest(false);
		assertFalse(checked(R.id.adminCheckBox));
	}

	@Test
	public void subscriptionIsRefusedAndASubscriberSeesNoAds() {
		open();
		// Each of the three buttons opens the subscription offer.
		for (int button : new int[] { R.id.helpButton, R.id.premiumIcon, R.id.adBannerIcon }) {
			click(view(button));
			shown(SubscriptionDialog.class).dismiss();
		}
		click(view(R.id.helpButton));
		SubscriptionDialog offer = shown(SubscriptionDialog.class);
		((RadioButton) offer.findViewById(R.id.a_month)).setChecked(true);
		click(offer, R.id.confirm_button);
		assertEquals("cancel purchase", ShadowToast.getTextOfLatestToast()); // the billing stand-in answers unpaid
		// A refused purchase leaves the offer open and the user unsubscribed.
		assertTrue(offer.isShowing() && !PurchaseManager.getInstance(screen).isSubscribed());

		((RadioButton) offer.findViewById(R.id.mpromotion)).setChecked(true);
		assertEquals(View.VISIBLE, offer.findViewById(R.id.promotion_code).getVisibility());
		offer.dismiss(); // the codes the stand-in refuses: SettingsRulesTest.promotionCodeAnswers

		PurchaseManager.getInstance(screen).setSubscribed(true); // set by the test alone
		settle();
		// A subscriber sees no ad container and no help button, and the premium icon is invisible.
		assertEquals(View.GONE, visibility(R.id.adContainer));
		assertEquals(View.INVISIBLE, visibility(R.id.premiumIcon));
		assertEquals(View.GONE, visibility(R.id.helpButton));
	}

	@Test
	public void photosButtonOpensThePhotosWhenThereAreAny() throws Exception {
		// With the photo folders empty, the button only shows the no_photos_found toast.
		com.brisavio.alarm.lib.PhotosScreenTest.emptyFolders();
		open();
		click(view(R.id.photosButton));
		assertEquals(s(R.string.no_photos_found), ShadowToast.getTextOfLatestToast());
		// An empty alarm folder still counts as no photos, so a second toast is shown.
		AlarmFileStore.getAlarmDir(screen).mkdirs();
		click(view(R.id.photosButton));
		assertEquals(2, ShadowToast.shownToastCount());
		// One photo in the legacy alarm folder is enough to open PhotosActivity.
		File legacy = new File(AlarmFileStore.getAlarmPath());
		legacy.mkdirs();
		new File(legacy, "alarm1.jpg").createNewFile();
		click(view(R.id.photosButton));
		assertEquals(PhotosActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}
}
