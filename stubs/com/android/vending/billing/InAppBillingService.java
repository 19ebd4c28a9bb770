/*
 * Stand-in for Google Play's in-app billing service (the store app's IInAppBillingService), a host
 * that can't be had here. It answers as a store for an unpaid user: billing and subscriptions are
 * supported, nothing is owned, and a purchase asked for is not paid. Only a test's own call to
 * addOwnedPurchase puts an owned purchase into it; its state lives in the store's own preferences.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ERROR = 6;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private final SharedPreferences store;

    private InAppBillingService(Context context) {
        store = context.getApplicationContext().getSharedPreferences("play_billing_stand_in", Context.MODE_PRIVATE);
    }

    public static InAppBillingService bind(Context context) {
        return new InAppBillingService(context);
    }

    public int isBillingSupported(String itemType) {
        return RESULT_OK;
    }

    /**
     * The owned purchases of one item type, each as {purchase data, signature}.
     */
    public List<String[]> getPurchases(String itemType) {
        List<String[]> purchases = new ArrayList<String[]>();
        for (int i = 0; store.contains(itemType + ".data." + i); i++)
            purchases.add(new String[]{store.getString(itemType + ".data." + i, null),
                    store.getString(itemType + ".signature." + i, null)});
        return purchases;
    }

    /**
     * The purchase screen's result: the user is not charged, so it ends cancelled.
     */
    public Intent buy(String sku, String itemType, String payload) {
        return new Intent().putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
    }

    public static void addOwnedPurchase(Context context, String itemType, String purchaseData, String signature) {
        InAppBillingService service = bind(context);
        int i = service.getPurchases(itemType).size();
        service.store.edit().putString(itemType + ".data." + i, purchaseData)
                .putString(itemType + ".signature." + i, signature).commit();
    }
}
