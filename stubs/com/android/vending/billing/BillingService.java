// Stand-in for the store's in-app billing service. Every purchase request is answered as not paid;
// only test code (in this package) can make it answer paid.
package com.android.vending.billing;

public class BillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	private static boolean paid = false;

	static void setPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	/** Asks the store to sell one item; RESULT_OK means it was paid. */
	public static int buy(String sku) {
		return paid && sku != null ? RESULT_OK : RESULT_USER_CANCELED;
	}
}
