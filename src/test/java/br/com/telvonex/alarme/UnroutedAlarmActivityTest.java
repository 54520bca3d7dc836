/*
 * Opens AlarmActivity directly with an explicit intent under Robolectric, after setUp starts
 * StandIn, grants permissions and presets the control model, client id and SMS code. open(),
 * click() and idle() drain the main looper so posted work runs before each assertion, and armed()
 * and enterPin() are the shared steps for arming and for answering the PIN dialog. The tests cover
 * arming after the charger warning, disarming with the right PIN, forcing the alarm on the third
 * wrong PIN, and fetching a client id and SMS code from the server.
 */
package br.com.telvonex.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.brisavio.alarm.lib.service.LocationService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.telvonex.alarme.utils.ParamBean;
import unnamed.AlarmApi;
import unnamed.PasswordDialog;

/** AlarmActivity, which nothing routes to, opened with an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class UnroutedAlarmActivityTest {
	SharedPreferences prefs;
	/**
	 * Set by open(), so the tests can read the service's alarm flags directly.
	 */
	AlarmeService service;
	AlarmActivity activity;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		Host.grantPermissions();
		prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
		// Model "3" selects layoutIds[3]. The registration test removes clientId and smsActiveCode
		// so the activity has to fetch them.
		prefs.edit().putString("controlModel", "3").putString("clientId", "known").putString("smsActiveCode", "1111").commit();
	}

	private void open() {
		service = Host.alarmeService().get();
		activity = Robolectric.buildActivity(AlarmActivity.class, new Intent(Host.app(), AlarmActivity.class)).setup().get();
		idle();
	}

	private static void idle() {
		// Runs the tasks already queued on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void armed() {
		click(R.id.start_button);
		// Moves the looper clock on by two seconds so delayed arming work runs, then checks that
		// the alarm is enabled and the light is showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(service.alarmEnabled);
		assertEquals(View.VISIBLE, activity.lightView.getVisibility());
	}

	private void enterPin(String pin) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PasswordDialog && dialog.isShowing());
		// The array is indexed by digit value, so c - '0' turns '2' into 2 and picks R.id.two. The
		// pin may hold only the digits 0 to 9.
		int[] digits = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};
		for (char c : pin.toCharArray()) {
			dialog.findViewById(digits[c - '0']).performClick();
		}
		dialog.findViewById(R.id.btnOk).performClick();
		idle();
	}

	@Test
	public void startArmsAfterTheChargerWarningAndLightsTheLight() {
		prefs.edit().putBoolean("chargerLock", true).commit();
		open();
		assertEquals(R.layout.activity_main_democrazy, AlarmActivity.layoutIds[3]);
		List<String> started = new ArrayList<>();
		// The loop body is empty because the update clause both reads the next started service and
		// records its class name.
		for (Intent i; (i = shadowOf(Host.app()).getNextStartedService()) != null; started.add(i.getComponent().getClassName())) {
		}
		assertTrue(started.contains(AlarmeService.class.getName()) && started.contains(LocationService.class.getName()));

		// With chargerLock on and no charger connected, start shows the charger warning and does
		// not start the alarm.
		click(R.id.start_button);
		assertEquals(activity.getString(R.string.charger_warning), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.help)).getText().toString());
		assertFalse(service.alarmStarted);

		// A sticky battery broadcast reporting charging lets the second press of start arm the
		// alarm.
		Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		idle();
		armed();
		assertTrue(service.alarmStarted);
		assertFalse(activity.findViewById(R.id.start_button).isEnabled());
		assertTrue(activity.findViewById(R.id.stop_button).isEnabled());
		assertEquals(activity.getString(R.string.alarme_service_ativado), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rightPinDisarms() {
		prefs.edit().putString("password", "2468").commit();
		open();
		armed();
		click(R.id.stop_button);
		enterPin("2468");
		assertFalse(service.alarmStarted);
		assertEquals(View.INVISIBLE, activity.lightView.getVisibility());
		assertTrue(activity.findViewById(R.id.start_button).isEnabled());
		assertFalse(activity.findViewById(R.id.stop_button).isEnabled());

		// Calling alarmON on the service must re-enable the stop button, which shows that the
		// service calls back into the activity.
		service.alarmON();
		assertTrue("the service's callback", activity.findViewById(R.id.stop_button).isEnabled());
	}

	@Test
	public void thirdWrongPinForcesTheAlarm() {
		prefs.edit().putString("password", "2468").commit();
		open();
		armed();
		click(R.id.stop_button);
		// The first two wrong PINs do not fire the alarm. The third fires and starts it and posts
		// a single notification.
		enterPin("1357");
		enterPin("1357");
		assertFalse(service.alarmFired);
		enterPin("1357");
		assertTrue(service.alarmFired);
		assertTrue(service.alarmStarted);
		assertEquals(1, shadowOf(Host.app().getSystemService(NotificationManager.class)).size());
	}

	@Test
	public void registersTheDeviceAndFetchesTheSmsCode() throws Exception {
		// nanoTime makes the IMEI unique for each run, so server records from earlier runs do not
		// match.
		String imei = "35" + System.nanoTime();
		shadowOf(Host.app().getSystemService(TelephonyManager.class)).setDeviceId(imei);
		// The server is given an SMS code for this IMEI before the activity opens and asks for it.
		AlarmApi.postRequest("updateSMSActiveCode", new ParamBean("imei", imei), new ParamBean("smsActiveCode", "8642"));
		prefs.edit().remove("clientId").remove("smsActiveCode").commit();
		open();
		// The server calls are waited on for up to ten seconds, idling every 100 ms. At the
		// timeout the loop ends quietly and the assertions below fail instead.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& (prefs.getString("clientId", "").isEmpty() || prefs.getString("smsActiveCode", "").isEmpty()); Thread.sleep(100)) {
			idle();
		}
		// The test expects registering the same IMEI again to return the client id the activity
		// stored.
		JSONObject server = AlarmApi.postRequest("registerDevice", new ParamBean("imei", imei));
		assertFalse(server.optString("clientId").isEmpty());
		assertEquals(server.optString("clientId"), prefs.getString("clientId", ""));
		assertEquals("8642", prefs.getString("smsActiveCode", ""));
	}
}
