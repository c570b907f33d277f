package managers;

import android.content.Intent;

import adnetworks.AdNetwork;

/**
 * The Fyber (SponsorPay) offerwall. Its offers pay through the server; the game's sound pauses
 * while it is open.
 */
public class FyberManager {

	private static final String NETWORK = "SponsorPay";

	public static void init(String appId, String securityToken) {
		AdNetwork.start(NETWORK, securityToken == null || securityToken.trim().equals("") ? null : appId);
	}

	public static void showOfferwall() {
		SoundManager.pause();
		AdNetwork.showOfferwall(NETWORK, new Runnable() {
			public void run() {
				SoundManager.resume();
			}
		});
	}

	/** The offerwall reports its close through its listener, so no activity result is awaited. */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
