/*
 * Reads and writes booleans and strings in the app's default SharedPreferences; writes use
 * commit(), so the value is stored before the call returns.
 */
package br.com.telvonex.alarme.common;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Flags and strings kept in the default SharedPreferences, the same store as utils.Preferences.
 */
public class AppSharedPreference {

	/**
	 * A key that was never written reads as false.
	 */
	public static boolean getBoolean(Context ctx, String key) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, false);
	}

	/**
	 * commit() writes synchronously on the calling thread, and its success result is not returned.
	 */
	public static void putBoolean(Context ctx, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key, value).commit();
	}

	public static String getData(Context ctx, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, defaultValue);
	}

	public static void putData(Context ctx, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
	}
}
