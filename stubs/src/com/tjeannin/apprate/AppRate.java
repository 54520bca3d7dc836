// Stand-in for AppRate (com.tjeannin.apprate, not served): counts the app's launches in its own
// SharedPreferences and shows the custom rate dialog once the count reaches the threshold.
// closeRateDialog starts the count again, so the dialog comes back after as many launches;
// stopShowAgain stops it for good.
package com.tjeannin.apprate;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

public class AppRate {

	private static final String PREFS_NAME = "apprate_prefs";
	private static final String KEY_LAUNCHES = "launch_count";
	private static final String KEY_DONT_SHOW = "dont_show_again";

	private final Context context;
	private long minLaunchesUntilPrompt;
	private Dialog customDialog;

	public AppRate(Context context) {
		this.context = context;
	}

	public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
		this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
		return this;
	}

	public AppRate setCustomDialog(Dialog customDialog) {
		this.customDialog = customDialog;
		return this;
	}

	/** The stand-in keeps no crash record, so there is no crash to hold the prompt back. */
	public AppRate setShowIfAppHasCrashed(boolean showIfCrash) {
		return this;
	}

	public AppRate setCancelable(boolean cancelable) {
		customDialog.setCancelable(cancelable);
		return this;
	}

	public void init() {
		SharedPreferences prefs = getPrefs(context);
		if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
			return;
		}
		long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
		prefs.edit().putLong(KEY_LAUNCHES, launches).commit();
		if (launches >= minLaunchesUntilPrompt) {
			customDialog.show();
		}
	}

	public static void closeRateDialog(Context context) {
		getPrefs(context).edit().putLong(KEY_LAUNCHES, 0).commit();
	}

	public static void stopShowAgain(Context context) {
		getPrefs(context).edit().putBoolean(KEY_DONT_SHOW, true).commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
