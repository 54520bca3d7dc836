/*
 * Callback that reports, as one boolean, whether a setup step succeeded.
 */
package unnamed;

public interface SetupCallback {
	void onSetupResult(boolean success);
}
