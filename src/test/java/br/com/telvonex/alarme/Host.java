package br.com.telvonex.alarme;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of running the app in Robolectric: permissions the user grants, the bound
 * AlarmeService, and starting the activity the app asked for.
 */
public final class Host {
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** Creates AlarmeService and hands its binder to whoever binds it, as the system would. */
	public static ServiceController<AlarmeService> alarmeService() {
		ServiceController<AlarmeService> service = Robolectric.buildService(AlarmeService.class).create();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AlarmeService.class),
				service.get().onBind(null));
		return service;
	}

	/** Starts the activity the app asked for last, or returns null when it asked for none. */
	@SuppressWarnings("unchecked")
	public static Activity startNext() throws ClassNotFoundException {
		Intent next = shadowOf(app()).getNextStartedActivity();
		if (next == null || next.getComponent() == null) {
			return null;
		}
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}
}
