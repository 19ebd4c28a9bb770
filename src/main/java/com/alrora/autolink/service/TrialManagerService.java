/*
 * Sets up billing on each start request. Once inventory loads, it cancels every schedule and shows
 * the trial-expired notification if the trial has ended without a subscription.
 */
package com.alrora.autolink.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.alrora.autolink.billing.BillingManager;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.util.BillingClient;
import com.alrora.autolink.util.BillingResult;
import com.alrora.autolink.util.Inventory;
import com.alrora.autolink.helper.ScheduleHelper;

public class TrialManagerService extends Service {

    private BillingManager trialManager = BillingManager.getInstance();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override public int onStartCommand(final Intent intent, final int flags, int startId) {
           // Setup is asynchronous; all further work happens in inventoryListener after this
           // returns.
           trialManager.setup(this, inventoryListener);
         return START_NOT_STICKY;
     }

    BillingClient.InventoryListener inventoryListener = new BillingClient.InventoryListener() {
        @Override
        public void onInventoryLoaded(BillingResult result, Inventory inv) {
            trialManager.onInventoryLoaded(result, inv);
            // A failed query only logs and leaves schedules in place; unlike ActionService, no
            // check date is recorded.
            if (result.isFailure
                    ()) {
                Log.d("TrialManagerService", "Failed to query inventory: " + result);
            } else {
                if (AppConfig.isTrialExpired(getApplicationContext()) &&
                        !BillingManager.getInstance().isSubscribed()) {
                    Log.d("TrialManagerService", "Trial has expired, Cancelling all alarms !");
                    ScheduleHelper.showTrialExpiredNotification(TrialManagerService.this);
                    ScheduleHelper.cancelAllSchedules(TrialManagerService.this);
                }
            }
            // Release runs on both outcomes and frees the shared billing singleton for the next
            // setup.
            trialManager.release(TrialManagerService.this);
        }
    };
}
