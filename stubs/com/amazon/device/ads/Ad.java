// Stand-in for the Amazon Mobile Ads SDK: an ad handed to the listener callbacks.
package com.amazon.device.ads;

public interface Ad {
}
