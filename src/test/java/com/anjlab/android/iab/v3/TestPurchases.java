package com.anjlab.android.iab.v3;

/** Test-only: makes the billing stand-in report the bonus features as bought, or not. */
public class TestPurchases {
    public static void setPaid(boolean paid) {
        synchronized (BillingProcessor.OWNED) {
            BillingProcessor.OWNED.clear();
            if (paid) BillingProcessor.OWNED.add("bonus_features");
        }
    }
}
