package com.anjlab.android.iab.v3;

/** Test-only: makes the billing stand-in report a donation of $5 (one of the products the buy screen sells) as bought, or not. */
public class TestPurchases {
    public static void setPaid(boolean paid) {
        synchronized (BillingProcessor.OWNED) {
            BillingProcessor.OWNED.clear();
            if (paid) BillingProcessor.OWNED.add("mmremote_extra_5");
        }
    }
}
