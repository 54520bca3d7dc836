// Stand-in for the in-app billing helper (Google Play billing is not served). It answers unpaid:
// setup succeeds, subscriptions are supported, the inventory holds no purchase, and every
// purchase finishes as cancelled by the user (-1005) without a Purchase.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingHelper {

	static final int USER_CANCELLED = -1005;

	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public BillingHelper(Context context) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(SetupFinishedListener listener) {
		listener.onSetupFinished(new BillingResult(0, "Setup successful."));
	}

	public boolean subscriptionsSupported() {
		return true;
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			PurchaseFinishedListener listener, String developerPayload) {
		listener.onPurchaseFinished(new BillingResult(USER_CANCELLED, "User canceled."), null);
	}

	public void queryInventoryAsync(InventoryListener listener) {
		listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), new Inventory());
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
