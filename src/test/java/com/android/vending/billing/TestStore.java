package com.android.vending.billing;

/** Test-only switch that makes the billing stand-in answer paid. */
public class TestStore {
	public static void setPaid(boolean paid) {
		BillingService.setPaid(paid);
	}
}
