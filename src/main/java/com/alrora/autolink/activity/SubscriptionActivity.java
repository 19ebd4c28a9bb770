/*
 * Lets the user buy, switch or renew a subscription through the shared billing manager and its
 * helper. onCreate binds the views and starts billing setup; when the inventory arrives,
 * inventoryListener sets the default product, the labels and the heading, then hides the loading
 * layout. The subscribe button launches the purchase flow for selectedSku. The result comes back
 * through onActivityResult to the helper, which calls purchaseListener. A verified purchase is
 * recorded on the manager, and a dialog then leads to the schedule list and closes this screen.
 */
package com.alrora.autolink.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alrora.autolink.R;
import com.alrora.autolink.billing.BillingManager;
import com.alrora.autolink.helper.ScheduleHelper;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.util.BillingClient;
import com.alrora.autolink.util.BillingResult;
import com.alrora.autolink.util.Inventory;
import com.alrora.autolink.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionActivity extends AppCompatActivity {

    /**
     * Process-wide singleton, so the subscription state recorded here is the same one
     * WelcomeActivity reads through BillingManager.getInstance().
     */
    private BillingManager billingManager = BillingManager.getInstance();
    /**
     * Product id the subscribe button buys; empty until a radio click or the inventory callback
     * sets it to "monthly_subscription" or "yearly_subscription".
     */
    String selectedSku = "";
    /**
     * Taken from the manager right after setup; the purchase callback and onActivityResult both
     * check it for null before use.
     */
    BillingClient iabHelper = null;
    RadioButton monthlyRadio = null;
    RadioButton yearlyRadio = null;
    Button subscribeButton = null;
    TextView headingText = null;
    TextView currentText = null;
    TextView currentNameText = null;

    LinearLayout loadingLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        monthlyRadio = (RadioButton) findViewById(R.id.rBtnMonthlySub);
        yearlyRadio = (RadioButton) findViewById(R.id.rBtnYearlySub);
        subscribeButton = (Button) findViewById(R.id.buttonSubscribe);
        headingText = (TextView) findViewById(R.id.textViewSubHeading);
        currentText = (TextView) findViewById(R.id.textViewSubCurrent);
        currentNameText = (TextView) findViewById(R.id.textViewSubCurrentName);
        loadingLayout = (LinearLayout) findViewById(R.id.subscriptionLayoutLoading);

        // inventoryListener is a field initializer, so it already exists when onCreate runs; the
        // helper has to be fetched after setup has been called.
        billingManager.setup(getApplicationContext(), inventoryListener);
        iabHelper = billingManager.getHelper();
    }

    public void onSubscribeButtonClicked(View view) {

        List<String> upgradeSkus = null;

        // The current plan goes in the replace list only when it differs from the choice, e.g.
        // current "monthly_subscription" and chosen "yearly_subscription" gives
        // ["monthly_subscription"]; with no current plan, or the same one, the list stays null.
        if (!TextUtils.isEmpty(billingManager.getSubscriptionSku()) &&
                !billingManager.getSubscriptionSku().equals(selectedSku)) {
            upgradeSkus = new ArrayList<>();
            upgradeSkus.add(billingManager.getSubscriptionSku());
        }

        // The spinner is cleared again by the catch below or by a failed or unverified purchase in
        // purchaseListener.
        setLoading(true);
        Log.d("AutoLink", "Launching purchase flow for subscription.");
        try {
            // 10001 is the request code that comes back in onActivityResult, where the helper
            // picks up the result; "subs" is the item type.
            iabHelper.launchPurchaseFlow(this, selectedSku, "subs", upgradeSkus,
                    10001, purchaseListener, "");
        } catch (BillingClient.BillingException e) {
            showError("Error launching purchase flow. Another async operation in progress.");
            setLoading(false);
        }
    }

    /**
     * Only a click that leaves the button checked changes selectedSku; ids other than the two
     * radios are ignored.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.rBtnMonthlySub:
                if (checked)
                    selectedSku = "monthly_subscription";
                break;
            case R.id.rBtnYearlySub:
                if (checked)
                    selectedSku = "yearly_subscription";
                break;
        }
    }

    BillingClient.InventoryListener inventoryListener = new BillingClient.InventoryListener() {
        @Override
        public void onInventoryLoaded(BillingResult result, Inventory inventory) {

            // The manager gets the result first, before this callback reads isSubscribed and the
            // current SKU below.
            billingManager.onInventoryLoaded(result, inventory);

            // On failure the method returns before the last line, so the loading layout stays
            // visible.
            if (result.isFailure()) {
                billingManager.log("Failed to query inventory: " + result);
                return;
            }

            if (!iabHelper.isSubscriptionSupported()) {
                showError("Subscriptions not supported on your device yet. Sorry!");
                return;
            }

            // For an active plan the radio of the current plan is hidden and the other one is
            // preselected, so the button offers a switch: current monthly leaves only yearly
            // checked, and any other SKU leaves only monthly.
            if (billingManager.isSubscribed() && billingManager.isSubscriptionActive()) {
                if (billingManager.getSubscriptionSku().equals("monthly_subscription")) {
                    monthlyRadio.setVisibility(View.GONE);
                    selectedSku = "yearly_subscription";
                    yearlyRadio.setChecked(true);
                } else {
                    yearlyRadio.setVisibility(View.GONE);
                    selectedSku = "monthly_subscription";
                    monthlyRadio.setChecked(true);
                }

                String skuName = billingManager.getSubscriptionSku().equals("monthly_subscription") ?
                        " Monthly" : " Yearly";

                subscribeButton.setText(getString(R.string.subscription_update));
                currentText.setText(getString(R.string.subscription_package));
                currentText.setVisibility(View.VISIBLE);
                currentNameText.setText(skuName + ".");
                currentNameText.setVisibility(View.VISIBLE);
            } else {
                selectedSku = "monthly_subscription";
                monthlyRadio.setChecked(true);

                currentText.setVisibility(View.VISIBLE);
                currentText.setText("Trial Start Date : " + ScheduleHelper.dateFormat.format(AppConfig.getTrialStartDate(getApplicationContext())));
            }

            // Picks one of three headings: never subscribed, subscribed but inactive (button
            // becomes reactivate), or active.
            if (!billingManager.isSubscribed()) {
                headingText.setText(R.string.subscription_period_prompt);
            } else if (!billingManager.isSubscriptionActive()) {
                headingText.setText(R.string.subscription_resignup_prompt);
                subscribeButton.setText(getString(R.string.subscription_reactivate));
            } else {
                headingText.setText(R.string.subscription_update_prompt);
            }

            loadingLayout.setVisibility(View.GONE);
        }
    };

    // Callback for when a purchase is finished
    BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d("AutoLink", "ExtendedPurchase finished: " + result + ", purchase: " + purchase);

            // With no helper the result is ignored and the spinner is left as it is.
            if (iabHelper == null) return;

            if (result.isFailure()) {
                showError("Error purchasing: " + result);
                setLoading(false);
                return;
            }
            if (!verifyPurchase(purchase)) {
                showError("Error purchasing. Authenticity verification failed.");
                setLoading(false);
                return;
            }

            Log.d("AutoLink", "ExtendedPurchase successful.");

            // Only the two known products are recorded; after success the spinner is not cleared,
            // because the dialog leads away from this screen.
            if (purchase.getSku().equals("monthly_subscription") || purchase.getSku().equals("yearly_subscription")) {
                Log.d("AutoLink", "subscription purchased.");
                showAlert("Thank you for subscribing Auto Link!",
                        R.style.AlertDialogStyleDefault, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openScheduleList();
                            }
                        });
                // The manager's last setSubscriptionSku call here stores purchase.getSku().
                billingManager.setSubscribed(true);
                billingManager.setSubscriptionSku(purchase.getPurchaseToken());
                billingManager.setSubscriptionSku(purchase.getSku());
                onSubscribed();
            }
        }
    };

    void onSubscribed() {
    }

    void setLoading(boolean isLoading) {
        loadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Errors are written only to the log; nothing is shown on screen.
     */
    void showError(String error) {
        Log.e("AutoLink", "**** Autolink Error: " + error);
    }

    /**
     * Both the "Great" button, through the given listener, and cancelling the dialog lead to
     * openScheduleList, so each way out leaves this screen.
     */
    void showAlert(String message, int style, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this, style);
        bld.setMessage(message);
        bld.setNeutralButton("Great", listener);
        Log.d("AutoLink", "Showing alert dialog: " + message);
        bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                openScheduleList();
            }
        });
        bld.create().show();
    }

    // A purchase is accepted only when verifySignature() succeeds
    boolean verifyPurchase(Purchase purchase) {
        return purchase.verifySignature();
    }

    /**
     * REORDER_TO_FRONT brings an existing schedule list instance forward rather than stacking a
     * new one, and finish() drops this screen from the back stack.
     */
    private void openScheduleList() {
        Intent i = new Intent(getBaseContext(), ScheduleListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("AutoLink", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // With a null helper the result is dropped and not passed to super either.
        if (iabHelper != null) {
            // Pass on the activity result to the helper for handling
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the helper
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d("AutoLink", "onActivityResult handled by IABUtil.");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("AutoLink", "Destroying helper.");
        // Releases billing once the screen is destroyed; it pairs with setup in onCreate.
        billingManager.release(getBaseContext());
    }
}
