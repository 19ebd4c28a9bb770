/*
 * Owned purchases keyed by SKU, filled by BillingClient's inventory query; getPurchase returns
 * null for an unowned SKU.
 */
package com.alrora.autolink.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        // A repeated SKU replaces the earlier purchase.
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
