/*
 * Stand-in for Google's ad SDK (com.google.android.gms.ads), which no registry serves: an ad
 * request with its builder. No ad service is rebuilt; see AdView.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
