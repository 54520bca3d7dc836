// Stand-in for the in-app billing helper's Purchase (Google Play billing is not served): one
// bought subscription. The billing stand-in never makes one, since it answers unpaid.
package unnamed;

public class Purchase {

	private final String sku;
	private final String orderId;
	private final long purchaseTime;
	private final boolean autoRenewing;
	private final String developerPayload;

	public Purchase(String sku, String orderId, long purchaseTime, boolean autoRenewing, String developerPayload) {
		this.sku = sku;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.autoRenewing = autoRenewing;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public boolean isAutoRenewing() {
		return autoRenewing;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
