/*
 * Lets listeners subscribe to a boolean state that is watched between start and stop, each of
 * which takes a Context.
 */
package unnamed;

import android.content.Context;

public interface StateMonitor {
	void addListener(StateListener listener);

	void removeListener(StateListener listener);

	void start(Context context);

	void stop(Context context);
}
