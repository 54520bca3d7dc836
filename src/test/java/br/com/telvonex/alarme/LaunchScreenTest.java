/*
 * Tests Alarme's main screen when it has no valid licence key: ad views that switch with the
 * network state, the remove-ads offer that leads to the store, the share intent, and a
 * pause-to-resume cycle that must not finish the activity. The removeAds helper opens the offer
 * through whichever ad view is showing and returns the intent its store button started.
 */
package br.com.telvonex.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import br.com.telvonex.alarme.dialog.RemoveAdsDialog;
import br.com.telvonex.alarme.utils.Preferences;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Alarme: ads without a licence, the remove-ads offer, sharing, crash reporting on resume. */
public class LaunchScreenTest extends LaunchBase {

	/** Opens the remove-ads offer through the given button and presses its store button. */
	private Intent removeAds(Activity screen, int button) {
		// Clears the started-activity queue so the value returned below is only what the store
		// button started, or null when it started nothing.
		shadowOf(Host.app()).clearNextStartedActivities();
		screen.findViewById(button).performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer instanceof RemoveAdsDialog);
		offer.findViewById(R.id.btnPlay).performClick();
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	@Test
	public void wrongKeyKeepsAdsOnlineAndOffline() {
		// With this key saved, Alarme.fullVersion stays false, so ads remain both online and
		// offline.
		new Preferences(Host.app()).saveKey("A1B2C3");
		Activity online = alarme(null).get();
		assertFalse(Alarme.fullVersion);
		// Online, the adMob view is visible and the banner is hidden.
		assertEquals(View.VISIBLE, online.findViewById(R.id.adMob).getVisibility());
		assertEquals(View.GONE, online.findViewById(R.id.banner).getVisibility());
		Intent store = removeAds(online, R.id.btnADMob);
		// The store link points to a fixed package, not to this app's own package.
		assertEquals("market://details?id=com.alarmstudio.alarm", store.getDataString());

		// A null active network makes the app see no connection. The screen then swaps to the
		// banner, and the store button starts nothing and toasts sem_conexao.
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity offline = alarme(null).get();
		assertFalse(Alarme.fullVersion);
		assertEquals(View.GONE, offline.findViewById(R.id.adMob).getVisibility());
		assertEquals(View.VISIBLE, offline.findViewById(R.id.banner).getVisibility());
		assertNull(removeAds(offline, R.id.btnBanner));
		assertEquals(Host.app().getString(R.string.sem_conexao), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesTheStoreLinkAndSurvivesResume() {
		ActivityController<Alarme> screen = alarme(null);
		shadowOf(Host.app()).clearNextStartedActivities();
		screen.get().findViewById(R.id.share_app).performClick();
		Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real ACTION_SEND intent in its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// share_app_text is formatted with a newline followed by the store URL for this app's
		// package.
		assertEquals(String.format(Host.app().getString(R.string.share_app_text),
				"\nhttps://play.google.com/store/apps/details?id=" + Host.app().getPackageName()), send.getStringExtra(Intent.EXTRA_TEXT));

		// Runs a full pause-to-resume cycle, then idle() runs the work posted on resume. The
		// activity must not be finishing afterwards.
		screen.pause().stop().restart().start().resume();
		idle();
		assertFalse(screen.get().isFinishing());
	}
}
