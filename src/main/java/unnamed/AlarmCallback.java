package unnamed;

/**
 * Told by AlarmeService when the alarm is armed (true) and disarmed (false).
 */
public interface AlarmCallback {
	void onStateChanged(boolean active);
}
