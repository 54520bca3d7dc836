/*
 * Holds a build-time paid flag and two string helpers: parse an int with a fallback, and test for
 * null or blank text.
 */
package br.com.telvonex.alarme.common;

/**
 * Build flags and small value helpers.
 */
public class AppProperties {

	public static final boolean IS_PAID_VERSION = false;

	public static int getInteger(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static boolean isNull(String value) {
		return value == null || value.trim().length() == 0;
	}
}
