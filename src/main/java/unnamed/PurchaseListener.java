/*
 * Callback that is handed a BillingResult describing a purchase attempt.
 */
package unnamed;

public interface PurchaseListener {
	void onPurchaseResult(BillingResult result);
}
