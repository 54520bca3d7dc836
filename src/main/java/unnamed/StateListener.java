/*
 * Callback that receives the new value of a monitored boolean state.
 */
package unnamed;

public interface StateListener {
	void onChanged(boolean value);
}
