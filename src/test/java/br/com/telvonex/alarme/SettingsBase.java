package br.com.telvonex.alarme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.hardware.Camera;
import android.net.*;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import com.brisavio.alarm.lib.admin.AdminReceiver;
import br.com.telvonex.alarme.dialog.CustomLoadingDialog;
import unnamed.*;


/** Shared part of the settings-screen tests: a device id of their own, the stand-in, running the screen's background work. */
abstract class SettingsBase {
	final String id = Long.toString(System.nanoTime(), 36);
	final String imei = "35" + System.nanoTime() % 10_000_000_000_000L;
	ConfigurationActivity screen;

	@Before
	public void device() throws Exception {
		StandIn.start();
		Host.grantPermissions();
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		freshProcess();
	}

	/** The app's singletons start afresh with each test, as in a new process (they would keep an old test's context). */
	@After
	public void freshProcess() {
		ReflectionHelpers.setStaticField(PurchaseManager.class, "instance", null);
		ReflectionHelpers.setStaticField(PromoCodeTask.class, "imei", null);
	}

	ConfigurationActivity open() {
		screen = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
		settle();
		return screen;
	}

	String mail(String name) {
		return name + id + "@example.com";
	}

	static AlarmSettings settings() {
		return new AlarmSettings(Host.app());
	}

	static String s(int res) {
		return Host.app().getString(res);
	}

	static void twoCameras() {
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
	}

	/** No network, as the app sees it. */
	static void offline() {
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE));
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		network.setActiveNetworkInfo(null);
	}

	static DevicePolicyManager policy() {
		return (DevicePolicyManager) Host.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	static ComponentName admin() {
		return new ComponentName(Host.app(), AdminReceiver.class);
	}

	/** Posts a form to the stand-in backend as AlarmApi does, for what another device or the user's mail does. */
	static JSONObject api(String endpoint, String... namesAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.backend.example/api/" + endpoint).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The mails the stand-in received for that address, oldest first. */
	static List<JSONObject> mailsTo(String address) {
		List<JSONObject> found = new ArrayList<>();
		for (File mail : StandIn.mails()) {
			try {
				if (mail.getName().endsWith("-" + address + ".json")) {
					found.add(new JSONObject(Files.readString(mail.toPath())));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return found;
	}

	/** The value (code, password) of the newest mail the backend sent to that address. */
	static String mailedValue(String address) throws Exception {
		List<JSONObject> mails = mailsTo(address);
		return mails.get(mails.size() - 1).getString("value");
	}

	/** Runs the main looper until the condition holds, 15 s at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int rounds = 750; !condition.getAsBoolean() && rounds > 0; rounds--) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the main looper until no loading dialog shows (its request has come back), 15 s at most. */
	static void settle() {
		try {
			await(() -> shown(CustomLoadingDialog.class) == null);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The newest dialog of that type still showing, or null. */
	static <T extends Dialog> T shown(Class<T> type) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
				return type.cast(dialogs.get(i));
			}
		}
		return null;
	}

	/** The text of the newest help message still showing, which the user then taps away; null when none shows. */
	static String help() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			TextView text = dialogs.get(i).isShowing() ? (TextView) dialogs.get(i).findViewById(R.id.help) : null;
			if (text != null) {
				dialogs.get(i).findViewById(R.id.frameHelp).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return text.getText().toString();
			}
		}
		return null;
	}

	static void click(View view) {
		view.performClick();
		settle();
	}

	static void click(Dialog dialog, int id) {
		click(dialog.findViewById(id));
	}

	static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	/** Types each field's text into the dialog, then clicks the button. */
	static void submit(Dialog dialog, int button, Object... fieldsAndTexts) {
		for (int i = 0; i < fieldsAndTexts.length; i += 2) {
			type(dialog, (Integer) fieldsAndTexts[i], (String) fieldsAndTexts[i + 1]);
		}
		click(dialog, button);
	}

	static void assertHelp(int message) {
		assertEquals(s(message), help());
	}

	void chooseSound(int row) {
		click(view(R.id.soundTxt));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		settle();
	}

	View view(int id) {
		return screen.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void setText(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	boolean checked(int id) {
		return ((CompoundButton) view(id)).isChecked();
	}

	void check(int id, boolean checked) {
		((CompoundButton) view(id)).setChecked(checked);
	}

	int visibility(int id) {
		return view(id).getVisibility();
	}
}
