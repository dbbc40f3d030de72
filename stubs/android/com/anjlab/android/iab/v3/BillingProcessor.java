// Stand-in for the anjlab in-app billing library's BillingProcessor (the served library needs
// Google's billing client, which is not served here). It answers unpaid: nothing is owned and a
// purchase never completes. Only code among the tests may add to OWNED; main code never writes it.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingProcessor {
    /** Billing response code for an unavailable billing service. */
    private static final int BILLING_UNAVAILABLE = 3;

    /** Owned product ids. Empty: only tests add to it. */
    static final Set<String> OWNED = new HashSet<>();

    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);
        void onPurchaseHistoryRestored();
        void onBillingError(int errorCode, Throwable error);
        void onBillingInitialized();
    }

    public interface IPurchasesResponseListener {
        void onPurchasesSuccess();
        void onPurchasesError();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IBillingHandler billingHandler;
    private boolean initialized;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler billingHandler) {
        this.billingHandler = billingHandler;
        // Like the service connection, initialization is reported later on the main thread.
        handler.post(() -> {
            initialized = true;
            billingHandler.onBillingInitialized();
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public List<String> listOwnedProducts() {
        synchronized (OWNED) {
            return new ArrayList<>(OWNED);
        }
    }

    public void loadOwnedPurchasesFromGoogleAsync(IPurchasesResponseListener listener) {
        handler.post(listener::onPurchasesSuccess);
    }

    /** No purchase flow exists here: the handler gets an error and nothing is bought. */
    public boolean purchase(Activity activity, String productId) {
        handler.post(() -> billingHandler.onBillingError(BILLING_UNAVAILABLE, null));
        return false;
    }

    public void release() {
        initialized = false;
        handler.removeCallbacksAndMessages(null);
    }
}
