/*
 * Shows the subscription-expired screen with a transparent status bar; its button brings
 * SubscriptionActivity forward, and leaving with BACK takes two presses.
 */
package com.alrora.autolink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.alrora.autolink.R;
import com.alrora.autolink.helper.ScheduleHelper;

public class SubscriptionExpiredActivity extends AppCompatActivity {

    boolean exitPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_expired);

        ScheduleHelper.makeStatusBarTransparent(this);
    }

    public void onSubscribeBtnClicked(View view) {
        Intent i = new Intent(getApplicationContext(), SubscriptionActivity.class);
        // REORDER_TO_FRONT reuses an existing SubscriptionActivity instance if one is in the task;
        // this screen stays open underneath.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // A second BACK press within two seconds exits
        if (exitPending) {
            super.onBackPressed();
        } else {
            // The first press only arms the flag and shows a toast; the posted runnable disarms it
            // after 2000 ms.
            exitPending = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }
}
