/* Stand-in for Google Play Billing, which no registry here serves (see BillingClient.java). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
