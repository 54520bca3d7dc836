/*
 * Tests the firing alarm against the running AlarmeService. It checks the delay set by fireTime,
 * the sound chosen by firedSoundOption, the photos taken through TakePicture and mailed with a
 * watermark, and the AlarmDBHelper queue of unsent photos. That queue is emptied when
 * NetworkReceiver starts AlarmSendService. setPrefs pushes preference changes into the service
 * once it exists; mailsTo and StandIn show what was sent.
 */
package br.com.telvonex.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;

import br.com.telvonex.alarme.common.AlarmDBHelper;
import br.com.telvonex.alarme.utils.PhotoStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The firing alarm: its sound, its photos and their mail, the queue of unsent photos. */
public class AlarmFireTest extends AlarmBase {
	/**
	 * The most recently created player is the one the last alarm started.
	 */
	ShadowMediaPlayer sound() {
		return players.get(players.size() - 1);
	}

	/**
	 * Takes key/value pairs; an odd count throws on the missing value. Before start() there is no
	 * service, so it only writes the preferences.
	 */
	void setPrefs(String... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2) {
			prefs().edit().putString(keyValues[i], keyValues[i + 1]).commit();
		}
		if (service != null) {
			service.updatePrefs();
		}
	}

	@Test
	public void firingPlaysTheSoundAndMailsEachWatermarkedPhoto() throws Exception {
		// fireTime 2 delays the sound by two seconds: there is no player at 1990 ms, and the alarm
		// sound is playing at 2010 ms.
		setPrefs("numberPhoto", "2", "fireTime", "2");
		start();
		arm();
		shake();
		idleFor(1990);
		assertTrue(players.isEmpty());
		idleFor(20);
		assertEquals(R.raw.alarme, sound().getSourceResId());
		assertTrue(sound().isReallyPlaying());
		takePicture();
		takePicture();
		// Two pictures give two mails, polled for because they arrive later.
		until("two mails", () -> mailsTo(mail).size() == 2);
		assertTrue(PhotoStore.getPhotoPath().endsWith("Pictures/alarm"));
		List<String> names = new ArrayList<>();
		for (JSONObject message : mailsTo(mail)) {
			JSONObject attachment = message.getJSONObject("message").getJSONArray("attachments").getJSONObject(0);
			String name = attachment.getString("name");
			// Strips the numeric suffix to compare base names, so Alarm0_123.jpg becomes Alarm0.
			names.add(name.replaceAll("_\\d+\\.jpg$", ""));
			assertEquals("image/jpg", attachment.getString("type"));
			// Both the mailed copy and the copy kept under PhotoStore's path must be rotated and
			// watermarked.
			File sent = StandIn.attachment(new File(message.getString("file")), name);
			for (File photo : new File[] { sent, new File(PhotoStore.getPhotoPath(), name) }) {
				byte[] jpeg = Files.readAllBytes(photo.toPath());
				Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
				assertEquals(photo + " turned to portrait", 240, picture.getWidth());
				// The low byte of an ARGB pixel is blue: it must be bright inside the watermark
				// and dark elsewhere.
				assertTrue("watermark at (10, 10)", (picture.getPixel(42, 26) & 0xff) > 100);
				assertTrue((picture.getPixel(200, 300) & 0xff) < 20);
			}
		}
		// Sorted so the check does not depend on the order in which the mails arrive.
		names.sort(null);
		assertEquals(Arrays.asList("Alarm0", "Alarm1"), names);
		assertFalse(asked(TakePicture.class));
	}

	@Test
	public void firedSoundOptions() throws Exception {
		setPrefs("numberPhoto", "0");
		start();
		// Each case holds firedSoundOption, firedSound and the expected resource id. Options 0 to
		// 2 pick a built-in sound; option 3 plays the given URI with resource id 0, and falls back
		// to R.raw.alarme when the sound is null or MISSING.
		Object[][] cases = { { 0, null, R.raw.alarme }, { 1, null, R.raw.sirene }, { 2, null, R.raw.tornado },
				{ 3, null, R.raw.alarme }, { 3, "file:///sdcard/Music/mine.mp3", 0 },
				{ 3, MISSING, R.raw.alarme } };
		for (Object[] c : cases) {
			prefs().edit().putInt("firedSoundOption", (Integer) c[0]).putString("firedSound", (String) c[1]).commit();
			service.updatePrefs();
			service.forceAlarm();
			idle();
			assertEquals(Arrays.toString(c), c[2], sound().getSourceResId());
			// Only the URI case sets a source URI; resource cases have none.
			assertEquals(c[2].equals(0) ? Uri.parse((String) c[1]) : null, sound().getSourceUri());
			assertTrue(sound().isReallyPlaying());
			// Stopping between cases leaves no player running into the next one.
			service.alarmOFF();
			assertFalse(sound().isReallyPlaying());
		}
	}

	/** No photos for a count of 0 or an invalid address; without an address they go to the device's Google account. */
	@Test
	public void photosNeedACountAndAnAlertAddress() throws Exception {
		start();
		// A count of 0 with a good address, and a count of 1 with a bad address: neither asks for
		// a picture within three seconds.
		for (String[] c : new String[][] { { "0", mail }, { "1", "not-an-address" } }) {
			setPrefs("numberPhoto", c[0], "email", c[1]);
			service.forceAlarm();
			idleFor(3000);
			assertFalse(Arrays.toString(c), asked(TakePicture.class));
			service.alarmOFF();
		}
		// nanoTime makes the account name unique, so mailsTo matches only this run's mail.
		String google = "google" + System.nanoTime() + "@gmail.com";
		shadowOf(AccountManager.get(app)).addAccount(new Account(google, "com.google"));
		setPrefs("email", "");
		service.forceAlarm();
		idleFor(1000);
		takePicture();
		until("the mail to the account", () -> mailsTo(google).size() == 1);
	}

	List<String> queue() {
		return new AlarmDBHelper(app).getUnsentPhoto();
	}

	/** NetworkReceiver -> AlarmSendService, run as the system would; returns when the service stopped itself. */
	void networkBack() throws Exception {
		// Cleared so that the next started service is the one this broadcast caused.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(AlarmSendService.class.getName(), start.getComponent().getClassName());
		shadowOf(app).clearStartedServices();
		// Runs the started intent through create and startCommand, as the system would.
		AlarmSendService sender = Robolectric.buildService(AlarmSendService.class, start).create().startCommand(0, 1).get();
		until("AlarmSendService done", () -> shadowOf(sender).isStoppedBySelf());
	}

	/**
	 * Offline photos wait in the queue; when the network returns, sent ones and missing files leave it, unsent ones stay.
	 * Legacy graphics: native BitmapFactory.decodeFile needs --add-opens java.base/java.io in this JVM.
	 */
	@Test
	public void offlinePhotosAreQueuedAndResent() throws Exception {
		start();
		assertTrue(queue().isEmpty());
		online(false);
		service.forceAlarm();
		idleFor(1000);
		takePicture();
		until("the photo queued", () -> queue().size() == 1);
		String queued = queue().get(0);
		assertTrue(queued, new File(queued).exists() && queued.startsWith(PhotoStore.getPhotoPath() + "/Alarm0_"));
		String gone = PhotoStore.getPhotoPath() + "/gone.jpg";
		// A path with no file behind it, which must leave the queue without being sent.
		new AlarmDBHelper(app).insertUnsentPhoto(gone);
		online(true);
		// With a bad address the real photo stays queued, while the missing file is dropped.
		setPrefs("email", "not-an-address");
		networkBack();
		assertEquals(Arrays.asList(queued), queue());
		setPrefs("email", mail);
		// With a good address the queue empties and exactly one mail goes out, named after the
		// queued file.
		networkBack();
		assertTrue(queue().isEmpty());
		List<JSONObject> mails = mailsTo(mail);
		assertEquals(1, mails.size());
		String name = new File(queued).getName();
		assertEquals(name, mails.get(0).getJSONObject("message").getJSONArray("attachments").getJSONObject(0).getString("name"));
	}
}
