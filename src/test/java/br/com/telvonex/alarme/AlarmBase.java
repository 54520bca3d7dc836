package br.com.telvonex.alarme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import br.com.telvonex.alarme.utils.PhotoStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** Shared setup of the Alarm tests: the main screen bound to AlarmeService, a sensor, a camera, sounds, the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AlarmBase.JpegCamera.class)
public abstract class AlarmBase {
	/** A camera whose pictures are a black 320x240 JPEG (Robolectric's own hands over no bytes). */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	/** A sound file the player can't open. */
	static final String MISSING = "file:///sdcard/Music/missing.mp3";
	final Application app = Host.app();
	final List<ShadowMediaPlayer> players = new ArrayList<>();
	final String mail = "owner" + System.nanoTime() + "@example.com";
	AlarmeService service;
	Alarme alarme;
	Sensor accelerometer;

	@Before
	public void setUpAlarm() throws Exception {
		StandIn.start();
		Host.grantPermissions();
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(MISSING)) ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).addSensor(accelerometer);
		prefs().edit().putBoolean("mute", true).putString("activationTime", "0").putString("email", mail).commit();
		// PhotoStore keeps the first test's storage path in statics; Robolectric gives each test new storage.
		new File(PhotoStore.getPhotoPath()).mkdirs();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	SensorManager sensors() {
		return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	}

	/** Starts the service and the main screen as the app does, with the preferences set so far. */
	void start() {
		service = Host.alarmeService().get();
		alarme = Robolectric.buildActivity(Alarme.class).setup().get();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void click(int id) {
		alarme.findViewById(id).performClick();
		idle();
	}

	/** Clicks turnOn and lets the activation sound (1 s) and activationTime pass. */
	void arm() {
		click(R.id.turnOn);
		idleFor(Integer.parseInt(prefs().getString("activationTime", "0")) * 1000L + 1010);
	}

	void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
	}

	/** An accelerometer event of (0, 0, z) reaching the service's listener. */
	void motion(float z) {
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, z }).setTimestamp(System.nanoTime()).build());
		idle();
	}

	/** Strong motion until the alarm fires (the first 200 ms after arming are ignored). */
	void shake() throws Exception {
		until("the alarm fired", () -> {
			motion(20);
			return service.alarmFired;
		});
	}

	/** Polls (running the main looper) for up to 20 s. */
	static void until(String what, BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
			idleFor(50);
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
		}
	}

	boolean asked(Class<?> activity) {
		android.content.Intent next = shadowOf(Host.app()).peekNextStartedActivity();
		return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName());
	}

	/** Starts the TakePicture the service asked for, gives it a surface and lets it shoot and hand the picture over. */
	void takePicture() throws Exception {
		until("TakePicture asked for", () -> asked(TakePicture.class));
		TakePicture screen = (TakePicture) Host.startNext();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1, 1);
		idle();
	}

	/** The mails the stand-in received for to. */
	static List<JSONObject> mailsTo(String to) {
		List<JSONObject> list = new ArrayList<>();
		for (File f : StandIn.mails()) {
			if (f.getName().endsWith("-" + to + ".json")) {
				try {
					list.add(new JSONObject(new String(Files.readAllBytes(f.toPath()))).put("file", f.getName()));
				} catch (Exception e) {
					throw new IllegalStateException(f.getPath(), e);
				}
			}
		}
		return list;
	}

	static boolean visible(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
