// Stand-in for the Amazon Mobile Ads SDK's properties of a loaded ad (none is ever loaded here).
package com.amazon.device.ads;

public class AdProperties {
}
