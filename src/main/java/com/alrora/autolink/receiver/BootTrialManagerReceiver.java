/*
 * On boot, sets up the shared BillingManager and waits for the inventory. Once it loads, the
 * receiver schedules a trial expiry alarm for an unexpired, unsubscribed trial. For an expired,
 * unsubscribed trial it shows the expired notification instead, and subscribers get neither.
 * Billing is released after the check on every path.
 */
package com.alrora.autolink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alrora.autolink.R;
import com.alrora.autolink.billing.BillingManager;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.util.BillingClient;
import com.alrora.autolink.util.BillingResult;
import com.alrora.autolink.util.Inventory;
import com.alrora.autolink.helper.ScheduleHelper;

public class BootTrialManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        final BillingManager billingManager = BillingManager.getInstance();

        billingManager.setup(context, new BillingClient.InventoryListener() {
            @Override
            public void onInventoryLoaded(BillingResult result, Inventory inventory) {

                // Passes the result to the manager before isSubscribed is queried below.
                billingManager.onInventoryLoaded(result, inventory);

                // On a query failure neither the alarm nor the notification is set.
                if (result.isFailure()) {

                    Log.d("BootTrialMgrReceiver", "Failed to query inventory: " + result);

                } else {
                    if (!AppConfig.isTrialExpired(context) && !billingManager.isSubscribed()) {
                        Log.d("BootTrialMgrReceiver", "Setting Trial Expiry Alarm!");
                        // The trial length comes from the trial_days integer resource.
                        ScheduleHelper.scheduleTrialExpiry(context, context.getResources().getInteger(R.integer.trial_days));
                    } else if (AppConfig.isTrialExpired(context) && !billingManager.isSubscribed()) {
                        ScheduleHelper.showTrialExpiredNotification(context);
                    }
                }

                // Reached on both the failure and success paths, so the setup is always released.
                billingManager.release(context);
            }
        });
    }
}
