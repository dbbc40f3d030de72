// Stand-in for the anjlab in-app billing library's PurchaseInfo. The billing stand-in never
// completes a purchase, so none is ever made; the app only passes the type through.
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
}
