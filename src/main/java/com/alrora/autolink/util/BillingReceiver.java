package com.alrora.autolink.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the store's "purchases updated" broadcast and has the inventory queried again.
 */
public class BillingReceiver extends BroadcastReceiver {

    public interface PurchaseListener {
        void refreshInventory();
    }

    private final PurchaseListener listener;

    public BillingReceiver(PurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.refreshInventory();
    }
}
