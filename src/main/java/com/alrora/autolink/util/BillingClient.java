/*
 * Drives the store's billing through a bound InAppBillingService and reports results to listeners.
 * startSetup binds the service and probes support. After that, queryInventoryAsync and
 * launchPurchaseFlow each claim the single asyncOperation slot until their posted result is
 * delivered. The purchase result goes through handleActivityResult, the same entry an activity
 * forwards its own results to. Results carry the service's response code in a BillingResult, and
 * purchases keep the client's public key for signature checks. After dispose, posted work calls no
 * listener.
 */
package com.alrora.autolink.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.List;

/**
 * The app's in-app billing client over the store's billing service. Setup, inventory and purchase
 * results arrive later on the main thread, never inside the call that asked for them.
 */
public class BillingClient {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * Thrown when another asynchronous operation is still running.
     */
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    private static final String TAG = "BillingClient";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String publicKey;
    /**
     * Null until setup's posted runnable binds it, and again after dispose; startAsync refuses to
     * run without it.
     */
    private InAppBillingService service;
    private boolean debugLogging;
    private boolean subscriptionsSupported;
    private boolean disposed;
    /**
     * Names the one running operation, or null; both async calls claim it through startAsync, so
     * they cannot overlap.
     */
    private String asyncOperation;
    /**
     * -1 means no purchase flow is waiting; handleActivityResult only accepts a result carrying
     * this code.
     */
    private int purchaseRequestCode = -1;
    private PurchaseListener purchaseListener;

    public BillingClient(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void debug(String message) {
        if (debugLogging)
            Log.d(TAG, message);
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void startSetup(final SetupListener listener) {
        debug("Starting in-app billing setup.");
        // Binding and probing run in a later main-thread message, so onSetupFinished never runs
        // before startSetup returns.
        post(new Runnable() {
            @Override
            public void run() {
                if (disposed) return;
                service = InAppBillingService.bind(context);
                int response = service.isBillingSupported("inapp");
                if (response != InAppBillingService.RESULT_OK) {
                    listener.onSetupFinished(new BillingResult(response, "Billing is not available."));
                    return;
                }
                // Subscription support is optional: without it setup still succeeds and the
                // inventory query skips subscriptions.
                subscriptionsSupported = service.isBillingSupported("subs") == InAppBillingService.RESULT_OK;
                listener.onSetupFinished(new BillingResult(InAppBillingService.RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean isSubscriptionSupported() {
        return subscriptionsSupported;
    }

    private void startAsync(String operation) throws BillingException {
        // Setup's work is posted, so calling this before that runnable has run, or after dispose,
        // throws IllegalStateException.
        if (service == null)
            throw new IllegalStateException("Billing is not set up, cannot " + operation + ".");
        // A second request while one is pending fails at once instead of queuing.
        if (asyncOperation != null)
            throw new BillingException("Cannot " + operation + " while " + asyncOperation + " is in progress.");
        asyncOperation = operation;
        debug("Starting async operation: " + operation);
    }

    public void queryInventoryAsync(final InventoryListener listener) throws BillingException {
        startAsync("query inventory");
        post(new Runnable() {
            @Override
            public void run() {
                // The slot is freed before the disposed check, so a disposed client is not left
                // holding an operation.
                asyncOperation = null;
                if (disposed) return;
                Inventory inventory = new Inventory();
                BillingResult result = new BillingResult(InAppBillingService.RESULT_OK, "Inventory loaded.");
                try {
                    addPurchases(inventory, "inapp");
                    // Both item types fill one map keyed by SKU, so a subscription sharing an
                    // in-app SKU replaces that purchase.
                    if (subscriptionsSupported)
                        addPurchases(inventory, "subs");
                } catch (JSONException e) {
                    // A malformed purchase stops the listing. The listener still gets the
                    // inventory with the purchases added before the error, under RESULT_ERROR.
                    result = new BillingResult(InAppBillingService.RESULT_ERROR, "Bad purchase data: " + e.getMessage());
                }
                listener.onInventoryLoaded(result, inventory);
            }
        });
    }

    private void addPurchases(Inventory inventory, String itemType) throws JSONException {
        for (String[] owned : service.getPurchases(itemType))
            inventory.addPurchase(new Purchase(owned[0], owned[1], publicKey));
    }

    /**
     * Asks the store for the item; its answer comes back through handleActivityResult with the
     * given request code, as the store's purchase screen's result would.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus,
                                   final int requestCode, PurchaseListener listener, String payload)
            throws BillingException {
        startAsync("launch purchase flow");
        debug("Launching purchase flow for " + sku + (oldSkus == null ? "" : " replacing " + oldSkus));
        // Stored before the result is posted, so the posted handleActivityResult call matches and
        // is accepted.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        final Intent data = service.buy(sku, itemType, payload);
        post(new Runnable() {
            @Override
            public void run() {
                // A missing response code counts as OK. Any other code becomes RESULT_CANCELED,
                // and handleActivityResult then reports that code read from the same data.
                int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_OK);
                handleActivityResult(requestCode,
                        response == InAppBillingService.RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            }
        });
    }

    /**
     * Handles the purchase flow's result; true only for that flow's own request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for any other request code, or when no flow is pending, so the caller can
        // handle the result itself.
        if (requestCode != purchaseRequestCode || purchaseListener == null)
            return false;
        // Pending state is cleared before the listener runs, so the listener may start a new
        // operation right away.
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        purchaseRequestCode = -1;
        asyncOperation = null;
        if (disposed) return true;

        // Null data counts as RESULT_ERROR; data without a response code counts as OK.
        int response = data == null ? InAppBillingService.RESULT_ERROR
                : data.getIntExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != InAppBillingService.RESULT_OK) {
            // A cancelled result whose data says OK is reported as RESULT_USER_CANCELED; any other
            // failure code is passed on as is.
            listener.onPurchaseFinished(new BillingResult(response == InAppBillingService.RESULT_OK
                    ? InAppBillingService.RESULT_USER_CANCELED : response, "Purchase not completed."), null);
            return true;
        }
        try {
            Purchase purchase = new Purchase(data.getStringExtra(InAppBillingService.PURCHASE_DATA),
                    data.getStringExtra(InAppBillingService.DATA_SIGNATURE), publicKey);
            listener.onPurchaseFinished(new BillingResult(InAppBillingService.RESULT_OK, "Purchase successful."), purchase);
        } catch (JSONException | NullPointerException e) {
            listener.onPurchaseFinished(new BillingResult(InAppBillingService.RESULT_ERROR, "Bad purchase data."), null);
        }
        return true;
    }

    public void dispose() {
        debug("Disposing.");
        // Every posted runnable checks this flag or the cleared listener, so work already queued
        // calls no listener.
        disposed = true;
        service = null;
        purchaseListener = null;
    }
}
