// Stand-in for the Amazon Mobile Ads SDK's targeting options.
package com.amazon.device.ads;

public class AdTargetingOptions {

	boolean geoLocation;

	public AdTargetingOptions enableGeoLocation(boolean enable) {
		geoLocation = enable;
		return this;
	}
}
