/*
 * Shows a splash layout and, after a one-second delay, starts billing setup with
 * inventoryListener. When inventory loads successfully it opens WelcomeActivity, releases billing
 * and finishes. When it fails, it logs the result and the splash stays on screen.
 */
package com.alrora.autolink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.alrora.autolink.R;
import com.alrora.autolink.billing.BillingManager;
import com.alrora.autolink.util.BillingClient;
import com.alrora.autolink.util.BillingResult;
import com.alrora.autolink.util.Inventory;

public class SplashActivity extends AppCompatActivity{

    private final int delayMillis = 1000;
    /**
     * Uses the shared BillingManager instance, which also receives every inventory result before
     * this screen acts on it.
     */
    private BillingManager billingHelper = BillingManager.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The Handler is created on the main thread, so setup runs there once delayMillis has
        // passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                billingHelper.setup(SplashActivity.this, inventoryListener);

            }
        }, delayMillis);
    }

    BillingClient.InventoryListener inventoryListener = new BillingClient.InventoryListener() {
        @Override
        public void onInventoryLoaded(BillingResult result, Inventory inventory) {
            billingHelper.onInventoryLoaded(result,inventory);
            // On failure nothing else happens, so no next screen is opened from here.
            if (result.isFailure()) {
                billingHelper.log("Failed to query inventory: " + result);
                return;
            }else{
                Intent intent = new Intent(getBaseContext(), WelcomeActivity.class);
                startActivity(intent);
                // Billing is released after WelcomeActivity is started, and only on the success
                // path.
                billingHelper.release(getBaseContext());
                SplashActivity.this.finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
