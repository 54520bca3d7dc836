// Stand-in for the in-app billing helper's Inventory (Google Play billing is not served): the
// user owns nothing, so it holds no purchase.
package unnamed;

public class Inventory {

	public Purchase getPurchase(String sku) {
		return null;
	}
}
