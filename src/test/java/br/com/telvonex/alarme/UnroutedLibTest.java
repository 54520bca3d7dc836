/*
 * Robolectric tests that drive four lib components directly: LocationService keeping the newest
 * last-known fix, TutorialActivity's font and done button, TakePicture's choice of camera and the
 * photo mail that follows, and NetworkReceiver starting AlarmSendService. Every test runs against
 * the shared Host.app() context, so shadow system services and default preferences set in one step
 * are what the component under test reads.
 */
package br.com.telvonex.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.widget.TextView;

import com.brisavio.alarm.lib.NetworkReceiver;
import com.brisavio.alarm.lib.TakePicture;
import com.brisavio.alarm.lib.TutorialActivity;
import com.brisavio.alarm.lib.service.LocationService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;

import unnamed.BroadcastActions;
import unnamed.LocationFinder;

/** The later version's classes that nothing routes to. */
@RunWith(RobolectricTestRunner.class)
public class UnroutedLibTest {

	/**
	 * Makes a fix for the provider at the given time and registers it as that provider's
	 * last-known location on the shadow LocationManager. It returns the same object, so the
	 * assertions can compare the stored fix against it with equals.
	 */
	private static Location fix(String provider, long time) throws Exception {
		Location l = new Location(provider);
		l.setTime(time);
		shadowOf(Host.app().getSystemService(LocationManager.class)).setLastKnownLocation(provider, l);
		return l;
	}

	private static Location known() throws Exception {
		// LocationFinder keeps the fix in a private static field, so it is read by reflection, and
		// get(null) works because no instance is needed.
		java.lang.reflect.Field f = LocationFinder.class.getDeclaredField("lastKnownLocation");
		f.setAccessible(true);
		return (Location) f.get(null);
	}

	@Test
	public void locationServiceKeepsTheNewestFixWhenStartedAndOnUpdate() throws Exception {
		Host.grantPermissions();
		long now = System.currentTimeMillis();
		// GPS is 5000 ms old and network is 1000 ms old, so starting the service must keep the
		// network fix because it is the newer one.
		fix(LocationManager.GPS_PROVIDER, now - 5000);
		Location network = fix(LocationManager.NETWORK_PROVIDER, now - 1000);
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		assertEquals(network, known());

		// The new GPS fix at now is newer than the kept network fix. The update broadcast only
		// reaches its receiver once the main looper is idled.
		Location gps = fix(LocationManager.GPS_PROVIDER, now);
		Host.app().sendBroadcast(new Intent(BroadcastActions.getDeviceLocationUpdateAction(Host.app())));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(gps, known());
	}

	@Test
	public void tutorialUsesTheFontAndDoneOpensAlarme() {
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		Typeface font = ((TextView) tutorial.findViewById(R.id.textView1)).getTypeface();
		// Checking for non-null and not DEFAULT confirms that a custom typeface was applied,
		// without depending on which one.
		assertTrue(font != null && font != Typeface.DEFAULT);
		tutorial.findViewById(R.id.btnDone).performClick();
		assertEquals(Alarme.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void takePictureShootsWithTheFrontCameraAndTheServiceMailsThePhoto() throws Exception {
		StandIn.start();
		String email = "unrouted-take" + System.nanoTime() + "@example.com";
		// cameraType 1 is the setting under test. The nanoTime suffix makes the address unique, so
		// a mail file left by an earlier run cannot match the search below.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("cameraType", 1).putString("email", email).commit();
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// The back camera is registered as id 0 and the front camera as id 1, so the assertion
		// that camera 1 was opened proves the front camera was chosen.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		Host.alarmeService();

		TakePicture activity = Robolectric.buildActivity(TakePicture.class).setup().get();
		activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.surface)).getHolder());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// Advances the main looper by one second of virtual time, so delayed work that shoots and
		// then finishes the activity gets to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());

		File mail = null;
		// The mail arrives asynchronously, so the files from StandIn.mails() are polled every 200
		// ms for up to 15 s until one ends with the address followed by ".json".
		for (long end = System.currentTimeMillis() + 15000; mail == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
			for (File m : StandIn.mails()) {
				if (m.getName().endsWith(email + ".json")) {
					mail = m;
				}
			}
		}
		assertTrue("no mail to " + email, mail != null);
		String body = new String(Files.readAllBytes(mail.toPath()));
		// The mail body must name an attachment that starts with Alarm0_ and ends in .jpg.
		assertTrue(body, body.contains("\"Alarm0_") && body.contains(".jpg\""));
	}

	@Test
	public void networkReceiverStartsTheSendServiceOnlyWhenConnected() {
		ConnectivityManager cm = Host.app().getSystemService(ConnectivityManager.class);
		NetworkReceiver receiver = new NetworkReceiver();
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			// Wi-Fi and mobile are both marked DISCONNECTED, so onReceive must not start any
			// service.
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		receiver.onReceive(Host.app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNull(shadowOf(Host.app()).getNextStartedService());

		// Only mobile is switched to CONNECTED, and that alone is enough for the receiver to start
		// AlarmSendService.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		receiver.onReceive(Host.app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(AlarmSendService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
	}
}
