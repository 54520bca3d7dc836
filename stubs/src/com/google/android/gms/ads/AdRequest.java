// Stand-in for Google Mobile Ads' AdRequest (Play services are not served): a plain request
// made by its Builder, carrying nothing.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
