/*
 * Tests the settings screen's rules under Robolectric, using helpers inherited from SettingsBase
 * to open the screen, set views, click and read the help text and the saved settings(). Each test
 * opens the screen again after the last one finishes, so what one step saves is what the next step
 * sees. The tests cover the checks OK makes before finishing, when leaving by the save icon asks
 * first, which addresses show as unverified, the answers to promotion codes and how a refresh
 * drops a rejected key, keeping device admin only with a web account, and the banner that replaces
 * the ads offline.
 */
package br.com.telvonex.alarme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.Activity;
import android.view.View;
import android.widget.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.*;


/** The rules and branches the settings screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest extends SettingsBase {

	@Test
	public void saveChecksTheRepeatCountAndTheEmail() throws Exception {
		String mail = mail("save");
		open();
		// The test expects "6", "-1", "two" and "" to be refused while "5" and "0" pass, so the
		// accepted count is a whole number from 0 to 5. Each value is the assertion message, so a
		// failure names the input that got through.
		for (String wrong : new String[] { "6", "-1", "two", "" }) {
			setText(R.id.repeatTxt, wrong);
			click(view(R.id.okButton));
			assertEquals(wrong, s(R.string.invalid_repetition_count), help());
		}
		setText(R.id.repeatTxt, "5");
		// An address ending in "@" is refused, and the screen stays open rather than finishing.
		setText(R.id.email, "save" + id + "@");
		click(view(R.id.okButton));
		assertHelp(R.string.invalid_email_address);
		assertFalse(screen.isFinishing());
		setText(R.id.email, mail);
		click(view(R.id.okButton));
		assertTrue(screen.isFinishing());
		assertEquals(5, settings().repeatCount);
		assertEquals(mail, settings().email);
		await(() -> mailsTo(mail).size() == 1); // sendVerificationCode for the new address

		// A second pass shows that a count of 0 and an empty address are both accepted, and the
		// empty address replaces the saved one.
		open();
		setText(R.id.repeatTxt, "0");
		setText(R.id.email, "");
		click(view(R.id.okButton));
		assertTrue(screen.isFinishing());
		assertEquals(0, settings().repeatCount);
		assertEquals("", settings().email);
	}

	@Test
	public void leaveAsksAfterAnyChangeButNotForTheEmailShown() {
		// The web account holds the same address the screen shows, so saving with nothing changed
		// finishes without a ConfirmDialog.
		settings().setWebAccount("Di", mail("shown"), true, 1L, "pw");
		twoCameras();
		open();
		assertEquals(mail("shown"), text(R.id.email));
		click(view(R.id.saveIcon));
		assertTrue(screen.isFinishing() && shown(ConfirmDialog.class) == null);
		// Each lambda changes exactly one control. twoCameras() gives the screen the camera radio
		// used by the last change.
		Runnable[] changes = { () -> ((SeekBar) view(R.id.seekBarVolume)).setProgress(4),
				() -> ((SeekBar) view(R.id.seekBarBrightness)).setProgress(4), () -> ((SeekBar) view(R.id.seekBarDelay)).setProgress(9),
				() -> check(R.id.vibrateCheckBox, true), () -> check(R.id.flashCheckBox, true), () -> check(R.id.silentCheckBox, true),
				() -> ((Spinner) view(R.id.spinnerSongList)).setSelection(3), () -> setText(R.id.repeatTxt, "1"),
				() -> setText(R.id.email, mail("other")), () -> chooseSound(2), () -> check(R.id.cameraRadio0, true) };
		// Every change must make the save icon ask first, and btnDiscard then leaves without
		// saving, which is why flash is still false afterwards.
		for (Runnable change : changes) {
			open();
			change.run();
			click(view(R.id.saveIcon));
			assertFalse(screen.isFinishing());
			click(shown(ConfirmDialog.class), R.id.btnDiscard);
			assertTrue(screen.isFinishing());
		}
		assertFalse(settings().flash);
		open();
		check(R.id.flashCheckBox, true);
		setText(R.id.repeatTxt, "7");
		click(view(R.id.saveIcon));
		// btnSave runs the same checks as OK, so the count of 7 shows help and nothing is saved
		// yet.
		click(shown(ConfirmDialog.class), R.id.btnSave);
		assertHelp(R.string.invalid_repetition_count); // save runs OK's checks
		setText(R.id.repeatTxt, "2");
		click(view(R.id.saveIcon));
		click(shown(ConfirmDialog.class), R.id.btnSave);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(settings().flash);
		open();
		setText(R.id.repeatTxt, "x");
		click(view(R.id.saveIcon));
		assertTrue(screen.isFinishing()); // a repeat count that is no number leaves without asking
	}

	@Test
	public void onlyAnotherUnverifiedEmailNeedsVerifying() {
		// The first address is added as a Google account on the device, the second belongs to the
		// web account, and the third is unrelated.
		String account = "account" + id + "@gmail.com", web = mail("web"), other = mail("other");
		shadowOf(AccountManager.get(Host.app())).addAccount(new Account(account, "com.google"));
		settings().setWebAccount("Ed", web, true, 1L, "pw");
		// The loop compares with == on the same String objects. Only the unrelated address must
		// show the verify button and the not-verified text, while the device account, the web
		// address and "" show supports_recovery.
		for (String saved : new String[] { other, account, web, "" }) {
			settings().setEmail(saved);
			open();
			assertEquals(saved, saved == other ? View.VISIBLE : View.GONE, visibility(R.id.verifyButton));
			assertEquals(saved, s(saved == other ? R.string.email_not_verified : R.string.supports_recovery), text(R.id.emailStatusTxt));
		}
		// Typing into the field updates the status at once, without reopening the screen.
		for (String typed : new String[] { other, account, web }) {
			setText(R.id.email, typed);
			assertEquals(typed, s(typed == other ? R.string.email_not_verified : R.string.supports_recovery), text(R.id.emailStatusTxt));
		}
	}

	@Test
	public void promotionCodeAnswers() throws Exception {
		open();
		click(view(R.id.helpButton));
		SubscriptionDialog offer = shown(SubscriptionDialog.class);
		((RadioButton) offer.findViewById(R.id.mpromotion)).setChecked(true);
		// Each pair is a typed code and the help it must bring. Empty and unknown codes give
		// unavailable_promotion, and the two prefixed codes give their own refusals.
		Object[][] answers = { { "", R.string.unavailable_promotion }, { "NOPE" + id, R.string.unavailable_promotion },
				{ "PROMOOLD" + id, R.string.invalid_promotion }, { "PROMOUSED" + id, R.string.invalid_device } };
		for (Object[] answer : answers) {
			submit(offer, R.id.confirm_button, R.id.promotion_code, (String) answer[0]);
			assertEquals((String) answer[0], s((Integer) answer[1]), help());
		}
		// After every refusal the offer dialog stays open, no key is stored and there is no
		// subscription.
		assertTrue(offer.isShowing());
		assertEquals("", settings().key);
		assertFalse(PurchaseManager.getInstance(screen).isSubscribed());
	}

	@Test
	public void refreshStatusRechecksAPromotionKey() throws Exception {
		PurchaseManager manager = PurchaseManager.getInstance(Host.app());
		// The subscribed flag is forced on, so only refreshStatus checking the saved key against
		// the server can turn it off again, and it must also clear the key.
		for (String rejected : new String[] { "PROMOOLD" + id, "PROMOUSED" + id }) {
			settings().setKey(rejected);
			manager.setSubscribed(true); // set by the test alone
			manager.refreshStatus();
			await(() -> !manager.isSubscribed());
			assertEquals(rejected, "", settings().key);
		}
	}

	@Test
	public void anAdminStaysOnlyWithAWebAccount() {
		// The first pass runs without a web account. The second adds one before the admin is made
		// active.
		for (boolean webAccount : new boolean[] { false, true }) {
			if (webAccount) {
				settings().setWebAccount("Fa", mail("admin"), true, 1L, "pw");
			}
			shadowOf(policy()).setActiveAdmin(admin());
			open();
			assertTrue(checked(R.id.adminCheckBox));
			assertTrue(visibility(R.id.deviceAdminLayout) == View.GONE && visibility(R.id.passwordButton) == View.VISIBLE);
			// The test button opens a WebLoginDialog. Cancelling it must turn the admin off in the
			// first pass only.
			click(view(R.id.testButton));
			shown(WebLoginDialog.class).cancel();
			settle();
			assertEquals(webAccount, policy().isAdminActive(admin()));
			assertEquals(webAccount, checked(R.id.adminCheckBox));
			assertEquals(webAccount ? View.GONE : View.VISIBLE, visibility(R.id.deviceAdminLayout));
		}
	}

	@Test
	public void offlineTheBannerTakesTheAdsPlace() {
		open();
		assertTrue(visibility(R.id.adViewBottom) == View.VISIBLE && visibility(R.id.adBannerIcon) == View.GONE);
		// The screen is opened again after going offline, because the check happens when the
		// screen opens.
		offline();
		open();
		assertTrue(visibility(R.id.adViewBottom) == View.GONE && visibility(R.id.adBannerIcon) == View.VISIBLE);
	}
}
