// Stand-in for Countly's analytics SDK (ly.count.android.api.Countly, not served): accepts
// every call and sends nothing.
package ly.count.android.api;

import android.content.Context;

public class Countly {

	private static final Countly instance = new Countly();

	public static Countly sharedInstance() {
		return instance;
	}

	public void init(Context context, String serverURL, String appKey) {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void recordEvent(String key, int count) {
	}
}
