// Stand-in for the Amazon Mobile Ads SDK's load error.
package com.amazon.device.ads;

public class AdError {

	private final String message;

	AdError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
