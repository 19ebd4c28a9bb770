/*
 * Keeps app-wide in-app subscription state in one shared instance created when the class loads.
 * setup builds a BillingClient with the public key from AppConfig and starts it asynchronously; on
 * success it registers a BillingReceiver for purchase-update broadcasts and queries inventory.
 * When setup gets no listener, results go to onInventoryLoaded, which sets subscriptionSku,
 * subscriptionActive and subscribed from the monthly and yearly purchases. refreshInventory, the
 * PurchaseListener method, queries again with the listener saved by setup, and release unregisters
 * the receiver and disposes the client. Both refreshInventory and release use the helper directly,
 * so setup must run before either.
 */
package com.alrora.autolink.billing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.alrora.autolink.R;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.util.BillingClient;
import com.alrora.autolink.util.BillingReceiver;
import com.alrora.autolink.util.BillingResult;
import com.alrora.autolink.util.Inventory;
import com.alrora.autolink.util.Purchase;

public class BillingManager implements BillingReceiver.PurchaseListener {

    /**
     * Assigned in the static block when the class loads and handed out by getInstance.
     */
    static BillingManager instance;

    //Google Play
    private BillingClient logicHelper;
    final String tag = "AutoLink";

    /**
     * Boxed Boolean that isSubscribed unboxes, so passing null to setSubscribed makes isSubscribed
     * throw NullPointerException.
     */
    Boolean subscribed = false;
    Purchase activePurchase;
    /**
     * Set on entry to onInventoryLoaded, before any check, so it marks that a query returned, not
     * that it succeeded.
     */
    public boolean inventoryQueried = false;

    boolean subscriptionActive = false;
    private String
            subscriptionSku = "";
    String monthlySku = "monthly_subscription";

    private BillingReceiver receiver;
    BillingClient.InventoryListener listener;

    static {
        instance = new BillingManager();
    }


    public static BillingManager getInstance() {
        return instance;
    }

    public void setup(final Context context, final BillingClient.InventoryListener blankListener) {

        // Saved so refreshInventory can reuse the same callback later.
        this.listener = blankListener;

        //Google Play
        String base64EncodedPublicKey = AppConfig.getPublicKey();

        // Create the helper with our context and the public key
        Log.d(tag, "Creating IAB helper.");
        // Each setup call builds a new client and replaces the previous one in logicHelper.
        logicHelper = new BillingClient(context, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        logicHelper.enableDebugLogging(true);


        // Start setup. The specified listener will be called once setup completes.
        Log.d(tag, "Starting setup.");
        // The callback runs once setup completes, not during this call.
        logicHelper.startSetup(new BillingClient.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d(tag, "Setup finished.");

                // On failure the dialog's button casts context to Activity and finishes it, so
                // setup must be given an Activity here.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    log("Problem setting up in-app billing: " + result);
                    new AlertDialog.Builder(context, R.style.AlertDialogStyleBad).setTitle("Google Services")
                            .setMessage("Houston, we have a problem ! AutoLink Requires Latest Google Play Services be installed on your device. Please Update or activate Google play services and try again. ")
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    ((Activity) context).finish();
                                }
                            })
                            .show();
                    // Skips receiver registration and the inventory query, leaving every
                    // subscription field at its prior value.
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (logicHelper == null) return;

                Log.d(tag, "Setup successful. Querying inventory.");

                // Dynamically register for broadcast messages about updated purchases.
                receiver = new BillingReceiver(BillingManager.this);

                // Broadcast action the receiver listens for to learn of updated purchases.
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // Registered on the application context, so it stays registered beyond the calling
                // activity until release unregisters it.
                context.getApplicationContext().registerReceiver(receiver, filter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                try {
                    // When the caller passes a listener, results go only to it and
                    // onInventoryLoaded is not called here, so the subscription fields stay
                    // unchanged.
                    getHelper().queryInventoryAsync(blankListener != null ? blankListener : new BillingClient.InventoryListener() {
                        @Override
                        public void onInventoryLoaded(BillingResult result, Inventory inventory) {
                            BillingManager.this.onInventoryLoaded(result, inventory);
                        }
                    });
                } catch (BillingClient.BillingException e) {
                    // Any BillingException from starting the query is logged and swallowed,
                    // leaving the inventory unqueried.
                    log("Error querying inventory. Another async operation in progress.");
                }

            }
        });
    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    public void onInventoryLoaded(BillingResult result, Inventory inventory) {

        Log.d(tag, "Query inventory finished.");
        inventoryQueried = true;

        // Have we been disposed of in the meantime? If so, quit.
        if (getHelper() == null) return;

        // Is it a failure?
        if (result.isFailure()) {
            log("Failed to query inventory: " + result);
            return;

        }

        Log.d(tag, "Query inventory was successful.");

        // Look up the monthly and yearly subscription purchases
        Purchase monthlyPurchase = inventory.getPurchase("monthly_subscription");
        Purchase yearlyPurchase = inventory.getPurchase("yearly_subscription");

        if (monthlyPurchase != null && monthlyPurchase.isAutoRenewing()) {
            setSubscriptionSku("monthly_subscription");
            setSubscriptionActive(true);
            activePurchase = monthlyPurchase;
        } else if (yearlyPurchase != null && yearlyPurchase.isAutoRenewing()) {
            setSubscriptionSku("yearly_subscription");
            setSubscriptionActive(true);
            activePurchase = yearlyPurchase;
        } else {
            setSubscriptionSku("");
            setSubscriptionActive(false);
        }

        // Counts any owned monthly or yearly purchase, auto-renewing or not, so a present but
        // non-renewing monthly purchase gives subscribed true while subscriptionActive is false.
        boolean subscribed =
                (monthlyPurchase != null && verifyPurchase(monthlyPurchase)) ||
                        (yearlyPurchase != null && verifyPurchase(yearlyPurchase));

        setSubscribed(subscribed);

        Log.d(tag, "User " + (isSubscribed() ? "HAS" : "DOES NOT HAVE") + " valid subscription.");


        if (subscribed) {
        }

        Log.d(tag, "Initial inventory query finished; enabling main UI.");
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public boolean isSubscriptionActive() {
        return subscriptionActive;
    }

    public String getSubscriptionSku() {
        return subscriptionSku;
    }

    /**
     * Null before setup and after release.
     */
    public BillingClient getHelper() {
        return logicHelper;
    }

    public void setHelper(BillingClient service) {
        this.logicHelper = service;
    }

    boolean verifyPurchase(Purchase purchase) {
        String sku = purchase.getSku();
        // No actual verification is done; every purchase counts as valid.
        return true;
    }

    public void setSubscribed(Boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void setSubscriptionActive(boolean subscriptionActive) {
        this.subscriptionActive = subscriptionActive;
    }

    public void setSubscriptionSku(String subscriptionSku) {
        this.subscriptionSku = subscriptionSku;
    }

    public void log(String message) {
        Log.d(tag, message);
    }


    /**
     * A failure to unregister is logged rather than thrown, so disposal of the client below still
     * runs.
     */
    public void release(Context context) {

        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.d("BillingHelperError:", AppConfig.getStackTraceString(e));
            }
        }

        // Dereferences the helper directly, so release needs setup to have run; clearing it
        // afterwards makes later setup and inventory callbacks return early.
        if (BillingManager.getInstance() != null) {
            BillingManager.getInstance().getHelper().dispose();
            BillingManager.getInstance().setHelper(null);
        }

    }

    @Override
    public void refreshInventory() {
        try {
            getHelper().queryInventoryAsync(listener);
        } catch (BillingClient.BillingException e) {
            log("Error querying inventory. Another async operation in progress.");
        }
    }
}
