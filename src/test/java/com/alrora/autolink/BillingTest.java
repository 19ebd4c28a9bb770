/*
 * Robolectric tests for the subscription screen and the billing code behind it. Owned purchases
 * are seeded through InAppBillingService.addOwnedPurchase before the screen opens, and the main
 * looper is drained so the screen reaches its loaded state. The first three tests then check the
 * shared BillingManager singleton's flags and the matching radio buttons and button label. The
 * last test drives BillingClient directly, checking that only one inventory query may run at a
 * time and that a purchase signed with an unrelated key fails verification. The @After method
 * re-runs the singleton's setup so the next test does not start with this test's state.
 */
package com.alrora.autolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alrora.autolink.activity.SubscriptionActivity;
import com.alrora.autolink.billing.BillingManager;
import com.alrora.autolink.helper.ScheduleHelper;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.util.BillingResult;
import com.alrora.autolink.util.Inventory;
import com.alrora.autolink.util.BillingClient;
import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * AppConfig is initialized before the activity is built, since the screen reads values such as
     * the trial start date from it. Idling the main looper then runs the work posted during setup,
     * so the returned activity already shows loaded plans.
     */
    private SubscriptionActivity openSubscription() {
        AppConfig.initialize(app);
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Seeds one owned subscription with a fixed token and a fixed Base64 signature string. Only
     * productId and autoRenewing change between callers, and none of these tests rely on this
     * signature verifying.
     */
    private void own(String sku, boolean autoRenewing) {
        InAppBillingService.addOwnedPurchase(app, "subs", "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-1\",\"autoRenewing\":" + autoRenewing + "}", "c2lnbmF0dXJl");
    }

    /**
     * Runs setup again on the shared BillingManager with no listener and drains the looper, so
     * that work finishes inside this test instead of leaking into the next one.
     */
    @After
    public void queryEmptyStoreAgain() {
        BillingManager.getInstance().setup(app, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidUserLoadsPlansAndSubscribeEndsInPurchaseError() {
        SubscriptionActivity activity = openSubscription();
        // With no purchase the loading overlay is gone, monthly is preselected, and the
        // current-status line shows the trial start date formatted by ScheduleHelper.dateFormat.
        assertEquals(View.GONE, activity.findViewById(R.id.subscriptionLayoutLoading).getVisibility());
        assertTrue(((RadioButton) activity.findViewById(R.id.rBtnMonthlySub)).isChecked());
        assertEquals("Trial Start Date : " + ScheduleHelper.dateFormat.format(AppConfig.getTrialStartDate(app)),
                ((TextView) activity.findViewById(R.id.textViewSubCurrent)).getText().toString());
        assertEquals(activity.getString(R.string.subscription_period_prompt), ((TextView) activity.findViewById(R.id.textViewSubHeading)).getText().toString());

        activity.findViewById(R.id.rBtnYearlySub).performClick();
        activity.findViewById(R.id.buttonSubscribe).performClick();
        // The overlay becomes visible synchronously on the click, before any queued work runs.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscriptionLayoutLoading).getVisibility());
        // Draining the looper lets the purchase attempt fail, which hides the overlay again and
        // logs under the AutoLink tag, while the user stays unsubscribed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.subscriptionLayoutLoading).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("AutoLink").stream().anyMatch(l -> l.msg.contains("Error purchasing: ")));
        assertFalse(BillingManager.getInstance().isSubscribed());
    }

    @Test
    public void autoRenewingMonthlyPurchaseIsActiveAndOffersYearly() {
        // An auto-renewing monthly purchase counts as both subscribed and active, so the monthly
        // choice is hidden, yearly is selected and the button offers an update.
        own("monthly_subscription", true);
        SubscriptionActivity activity = openSubscription();
        BillingManager manager = BillingManager.getInstance();
        assertTrue(manager.isSubscribed());
        assertTrue(manager.isSubscriptionActive());
        assertEquals("monthly_subscription", manager.getSubscriptionSku());
        assertEquals(View.GONE, activity.findViewById(R.id.rBtnMonthlySub).getVisibility());
        assertTrue(((RadioButton) activity.findViewById(R.id.rBtnYearlySub)).isChecked());
        assertEquals(activity.getString(R.string.subscription_update), ((Button) activity.findViewById(R.id.buttonSubscribe)).getText().toString());
    }

    @Test
    public void lapsedPurchaseIsSubscribedButInactive() {
        // With autoRenewing false the purchase is still owned, so isSubscribed is true, but
        // isSubscriptionActive is false and the button offers reactivation.
        own("yearly_subscription", false);
        SubscriptionActivity activity = openSubscription();
        assertTrue(BillingManager.getInstance().isSubscribed());
        assertFalse(BillingManager.getInstance().isSubscriptionActive());
        assertEquals(activity.getString(R.string.subscription_reactivate), ((Button) activity.findViewById(R.id.buttonSubscribe)).getText().toString());
    }

    @Test
    public void purchaseSignedWithAnyKeyFailsVerification() throws Exception {
        // A fresh RSA pair is generated here, so the SHA1withRSA signature cannot match the app's
        // AppConfig.getPublicKey, whatever that key is.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"productId\":\"monthly_subscription\",\"autoRenewing\":true}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        InAppBillingService.addOwnedPurchase(app, "subs", data, Base64.encodeToString(signer.sign(), Base64.DEFAULT));

        // One-element array so the anonymous listener can hand its result back to the test method.
        final Inventory[] loaded = new Inventory[1];
        BillingClient client = new BillingClient(app, AppConfig.getPublicKey());
        client.startSetup(new BillingClient.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
            }
        });
        // Setup must finish before an inventory query is issued, so the looper is drained here.
        shadowOf(Looper.getMainLooper()).idle();
        client.queryInventoryAsync(new BillingClient.InventoryListener() {
            @Override
            public void onInventoryLoaded(BillingResult result, Inventory inventory) {
                loaded[0] = inventory;
            }
        });
        // The first query is still pending because the looper has not run. A second call must
        // therefore throw BillingException before it ever uses its null listener.
        try {
            client.queryInventoryAsync(null);
            throw new AssertionError("a second query while one runs must be refused");
        } catch (BillingClient.BillingException expected) {
        }
        // Draining now delivers the first query's inventory. The purchase is present but its
        // signature check returns false.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(loaded[0].getPurchase("monthly_subscription"));
        assertFalse(loaded[0].getPurchase("monthly_subscription").verifySignature());
    }
}
