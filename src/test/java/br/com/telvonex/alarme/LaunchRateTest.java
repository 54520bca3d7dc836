/*
 * Tests the rate prompt Alarme shows on launch, what each of its buttons does, and the feedback
 * mail. The prompt() helper asserts the launch count at which the prompt appears. Each test then
 * clicks one choice and checks either the intent that was started or how many launches pass before
 * the prompt returns. The feedback test asserts on the mail that reached the backend.
 */
package br.com.telvonex.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import br.com.telvonex.alarme.dialog.RateDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.FeedbackDialog;

/** The rate prompt on the 4th launch of Alarme, its choices and the feedback mail. */
public class LaunchRateTest extends LaunchBase {

	/** Launches Alarme until the prompt shows, checking it does so on the 4th launch and not before. */
	private Dialog prompt() {
		// The first three alarmeDialog() calls must return null; only the fourth may return the
		// prompt.
		for (int i = 1; i < 4; i++) {
			assertNull("launch " + i, alarmeDialog());
		}
		Dialog rate = alarmeDialog();
		assertTrue(rate instanceof RateDialog);
		assertTrue(rate.isShowing());
		return rate;
	}

	@Test
	public void rateAndCloseAskAgainLaterAlreadyRatedNever() {
		Dialog rate = prompt();
		// Clears the queue of started activities so the next read returns the intent started by
		// the Rate button and not one left from a launch.
		shadowOf(Host.app()).clearNextStartedActivities();
		rate.findViewById(R.id.btnRate).performClick();
		assertFalse(rate.isShowing());
		Intent store = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + Host.app().getPackageName(), store.getDataString());

		// After Rate, the count starts over, so prompt() again sees three empty launches before
		// the prompt. The same holds after Close.
		prompt().findViewById(R.id.btnClose2).performClick();
		prompt().findViewById(R.id.btnAlreadyRated).performClick();
		// After Already rated, four more launches bring no dialog, which is one more than the
		// usual gap before the prompt.
		for (int i = 0; i < 4; i++) {
			assertNull(alarmeDialog());
		}
	}

	@Test
	public void feedbackNeedsTextAndIsMailed() throws Exception {
		// The text carries this run's unique value, so the mail found below cannot be one left by
		// another run.
		String account = googleAccount(), text = "Feedback " + unique;
		prompt().findViewById(R.id.btnFeedback).performClick();
		Dialog feedback = ShadowDialog.getLatestDialog();
		assertTrue(feedback instanceof FeedbackDialog);
		// Send with no text shows the feedback_request toast and leaves the dialog open.
		feedback.findViewById(R.id.btnSend).performClick();
		assertEquals(Host.app().getString(R.string.feedback_request), ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isShowing());

		((EditText) feedback.findViewById(R.id.editText1)).setText(text);
		feedback.findViewById(R.id.btnSend).performClick();
		assertFalse(feedback.isShowing());
		String to = Host.app().getString(R.string.email_from_address);
		// The mail reaches the backend in the background, so the test polls with await before
		// reading it.
		await("feedback mail", () -> mailsTo(to).stream().anyMatch(m -> m.toString().contains(text)));
		// The matching mail's message carries the typed text as its html and the device's Google
		// account as its sender.
		JSONObject message = mailsTo(to).stream().filter(m -> m.toString().contains(text)).findFirst().get().getJSONObject("message");
		assertEquals(text, message.getString("html"));
		assertEquals(account, message.getString("from_email"));
	}
}
