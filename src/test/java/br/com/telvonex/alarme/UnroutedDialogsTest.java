/*
 * Shows dialogs over a ConfigurationActivity created in setUp, with StandIn started and the device
 * IMEI set to "35" plus a per-test id. show() makes a dialog the current one that type(), click()
 * and help() act on. click() returns whatever dialog is newest afterwards, so tests pass it back
 * into show() to follow a chain of dialogs. The tests cover the activation code dialog, web
 * sign-up, confirmation, password change and login against the server, the server's failure
 * answers, and the info and save-password dialogs.
 */
package br.com.telvonex.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.com.telvonex.alarme.dialog.ActivationCodeConfirmationDialog;
import br.com.telvonex.alarme.dialog.ActivationCodeSuccessDialog;
import br.com.telvonex.alarme.dialog.CustomLoadingDialog;
import br.com.telvonex.alarme.dialog.PasswordSuccessDialog;
import br.com.telvonex.alarme.dialog.SavePasswordDialog;
import br.com.telvonex.alarme.dialog.Warning_no_emailDialog;
import br.com.telvonex.alarme.dialog.WebLoginConfirmationDialog;
import br.com.telvonex.alarme.dialog.WebLoginConfirmationSuccessDialog;
import br.com.telvonex.alarme.dialog.WebLoginDialog;
import br.com.telvonex.alarme.dialog.WebLoginShowInfoDialog;
import br.com.telvonex.alarme.dialog.WebLoginStartInfoDialog;
import br.com.telvonex.alarme.utils.ParamBean;
import br.com.telvonex.alarme.utils.RestClient;

/** The dialogs nothing opens, shown over ConfigurationActivity as their casts require. */
@RunWith(RobolectricTestRunner.class)
public class UnroutedDialogsTest {
	ConfigurationActivity cfg;
	SharedPreferences prefs;
	Dialog dialog;
	/**
	 * nanoTime keeps each test's addresses and IMEIs apart from accounts the server already holds.
	 */
	final String id = String.valueOf(System.nanoTime());

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		Host.grantPermissions();
		imei("35" + id);
		prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
		cfg = Robolectric.buildActivity(ConfigurationActivity.class).create().start().resume().get();
	}

	private static void imei(String imei) {
		shadowOf(Host.app().getSystemService(TelephonyManager.class)).setDeviceId(imei);
	}

	private Dialog show(Dialog d) {
		d.show();
		// Assigning the field here is what lets later type() and click() calls reach this dialog,
		// and returning it allows chaining.
		return dialog = d;
	}

	private void type(int field, String text) {
		((TextView) dialog.findViewById(field)).setText(text);
	}

	/** Clicks a button of the dialog showing; when that starts a server call, waits for its loading dialog to close. */
	private Dialog click(int button) throws InterruptedException {
		dialog.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The wait lasts while the newest dialog is a CustomLoadingDialog still showing, for up to
		// ten seconds. The result can therefore be the next dialog or a loading dialog that has
		// just closed.
		for (long end = System.currentTimeMillis() + 10000; ShadowDialog.getLatestDialog() instanceof CustomLoadingDialog
				&& ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	private String help(int button) throws InterruptedException {
		Dialog d = click(button);
		// Returns null when the resulting dialog has no help view.
		return d.findViewById(R.id.help) == null ? null : ((TextView) d.findViewById(R.id.help)).getText().toString();
	}

	private void signUp(String name, String email, String password) {
		show(new WebLoginDialog(cfg));
		type(R.id.name, name);
		type(R.id.email, email);
		type(R.id.password, password);
	}

	@Test
	public void activationCodeRefusesEmptyAndWrongCodesAndOpensStoreAndSite() throws Exception {
		show(new ActivationCodeConfirmationDialog(cfg));
		// Both an empty code and "zzzzzz" bring activate_pro_invalid, and no key gets stored.
		assertEquals(cfg.getString(R.string.activate_pro_invalid), help(R.id.btnActive));
		type(R.id.verificationCode, "zzzzzz");
		assertEquals(cfg.getString(R.string.activate_pro_invalid), help(R.id.btnActive));
		assertEquals("", prefs.getString("key", ""));

		click(R.id.btnPlay);
		Intent store = shadowOf(cfg).getNextStartedActivity();
		assertEquals("market://details?id=com.alarmvendor.alarm", store.getDataString());
		show(new ActivationCodeConfirmationDialog(cfg));
		// After opening the site, btnBrisavio must also have closed the dialog.
		click(R.id.btnBrisavio);
		assertEquals(Intent.ACTION_VIEW, shadowOf(cfg).getNextStartedActivity().getAction());
		assertFalse(dialog.isShowing());

		show(new ActivationCodeSuccessDialog(cfg));
		click(R.id.btnDone);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void signUpConfirmChangePasswordAndLogIn() throws Exception {
		String email = "unrouted" + id + "@example.com";
		signUp("Una", email, "pw1");
		// Sign-up must lead to the confirmation dialog. The code kept in prefs must match the
		// value in the last mail the server recorded.
		assertTrue(show(click(R.id.btnSignUP)) instanceof WebLoginConfirmationDialog);
		String code = prefs.getString("webConfirmationCode", "");
		assertEquals(StandIn.lastMail().optString("value"), code);
		// The code is typed in upper case, and the test expects it to be accepted anyway.
		type(R.id.verificationCode, code.toUpperCase());
		assertTrue(show(click(R.id.btnOK)) instanceof WebLoginConfirmationSuccessDialog);
		assertTrue(prefs.getBoolean("webConfirmationAccount", false));
		click(R.id.btnDone);
		assertFalse(dialog.isShowing());

		// Once confirmed, the form locks the e-mail field, so a new sign-up only changes the
		// password, and logging in with pw2 must then succeed and restore the name.
		show(new WebLoginDialog(cfg));
		assertFalse(dialog.findViewById(R.id.email).isEnabled());
		type(R.id.password, "pw2");
		assertTrue(click(R.id.btnSignUP) instanceof WebLoginConfirmationDialog);

		show(new WebLoginDialog(cfg));
		click(R.id.btnLogin);
		type(R.id.emailLogin, email);
		type(R.id.passwordLogin, "pw2");
		assertTrue(click(R.id.btnLogin) instanceof WebLoginConfirmationSuccessDialog);
		assertEquals("Una", prefs.getString("webName", ""));
	}

	@Test
	public void webLoginShowsTheServersFailureAnswers() throws Exception {
		String email = "unrouted" + id + "@example.com", other = "unrouted-other" + id + "@example.com";
		// The account is created directly for IMEI "35". Moving to "36" with the same e-mail gives
		// web_user_already_exist, and going back to "35" with a new e-mail gives
		// web_imei_already_exist.
		RestClient.executePostRestService("newaccount", new ParamBean("imei", "35" + id), new ParamBean("name", "Una"),
				new ParamBean("email", email), new ParamBean("password", "pw1"));
		imei("36" + id);
		signUp("Una", email, "other");
		assertEquals(cfg.getString(R.string.web_user_already_exist), help(R.id.btnSignUP));
		imei("35" + id);
		signUp("Otto", other, "pw1");
		assertEquals(cfg.getString(R.string.web_imei_already_exist), help(R.id.btnSignUP));
		type(R.id.name, "");
		assertEquals(cfg.getString(R.string.web_email_password), help(R.id.btnSignUP));

		// The first btnLogin click switches to the login fields, and the second submits them.
		click(R.id.btnLogin);
		type(R.id.emailLogin, email);
		type(R.id.passwordLogin, "wrong");
		assertEquals(cfg.getString(R.string.web_user_notfound), help(R.id.btnLogin));

		// Prefs are marked as an already confirmed account with code "qqqqq", so signing up from
		// this state gives web_user_already_exist.
		prefs.edit().putString("webName", "Otto").putString("webEmail", other).putString("webConfirmationCode", "qqqqq").putBoolean("webConfirmationAccount", true).commit();
		show(new WebLoginDialog(cfg));
		type(R.id.password, "pw3");
		assertEquals(cfg.getString(R.string.web_user_already_exist), help(R.id.btnSignUP));

		// Unconfirmed again, an empty code and a wrong code both give web_wrong_key. The matching
		// "qqqqq" starts a server call whose loading dialog closes, and the flag is expected to
		// stay false.
		prefs.edit().putBoolean("webConfirmationAccount", false).commit();
		show(new WebLoginConfirmationDialog(cfg));
		assertEquals(cfg.getString(R.string.web_wrong_key), help(R.id.btnOK));
		type(R.id.verificationCode, "abcde");
		assertEquals(cfg.getString(R.string.web_wrong_key), help(R.id.btnOK));
		type(R.id.verificationCode, "qqqqq");
		Dialog loading = click(R.id.btnOK);
		assertTrue(loading instanceof CustomLoadingDialog && !loading.isShowing());
		assertFalse(prefs.getBoolean("webConfirmationAccount", false));
	}

	@Test
	public void infoAndSavePasswordDialogs() throws Exception {
		// The info dialog shows the stored web e-mail, and StartInfo's btnDone leads to the
		// WebLoginDialog.
		prefs.edit().putString("webEmail", "shown" + id + "@example.com").commit();
		show(new WebLoginShowInfoDialog(cfg));
		assertEquals("shown" + id + "@example.com", ((TextView) dialog.findViewById(R.id.txtEmail)).getText().toString());
		show(new WebLoginStartInfoDialog(cfg));
		assertTrue(click(R.id.btnDone) instanceof WebLoginDialog);

		show(new SavePasswordDialog(cfg));
		type(R.id.email, "not-an-address");
		assertEquals(cfg.getString(R.string.email_invalido), help(R.id.btnDone));
		type(R.id.email, "");
		type(R.id.password, "1234");
		type(R.id.repeatPassword, "4321");
		// Kept aside because show() makes the warning current, and restored after the warning
		// closes.
		Dialog save = dialog;
		// An empty e-mail makes the warning come first, even though the two passwords differ.
		show(click(R.id.btnDone));
		assertTrue(dialog instanceof Warning_no_emailDialog);
		click(R.id.btnBack);
		assertFalse(dialog.isShowing());
		dialog = save;
		// The checks run in order: passwords that differ, including an empty repeat, give
		// password_dif, an empty password gives password_empty, and a matching pair is saved.
		assertEquals(cfg.getString(R.string.password_dif), help(R.id.btnDone));
		type(R.id.repeatPassword, "");
		assertEquals(cfg.getString(R.string.password_dif), help(R.id.btnDone));
		type(R.id.password, "");
		assertEquals(cfg.getString(R.string.password_empty), help(R.id.btnDone));
		type(R.id.password, "1234");
		type(R.id.repeatPassword, "1234");
		assertTrue(click(R.id.btnDone) instanceof PasswordSuccessDialog);
		assertEquals("1234", prefs.getString("password", ""));
	}
}
