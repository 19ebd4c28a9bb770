/*
 * Shows the trial-expired screen: it fills in the trial start date and the stored expiry reason,
 * its button opens SubscriptionActivity, and BACK has to be pressed twice to exit.
 */
package com.alrora.autolink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alrora.autolink.R;
import com.alrora.autolink.helper.ScheduleHelper;
import com.alrora.autolink.util.AppConfig;

public class TrialExpiredActivity extends AppCompatActivity {

    TextView startDateText;
    TextView reasonText;
    boolean exitPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_expired);

        ScheduleHelper.makeStatusBarTransparent(this);

        startDateText = (TextView) findViewById(R.id.textViewTrialStartDate);
        reasonText = (TextView) findViewById(R.id.textViewTrialExpReason);

        // The start date comes from AppConfig and is formatted with the shared date format in
        // ScheduleHelper.
        startDateText.setText(ScheduleHelper.dateFormat.format(AppConfig.getTrialStartDate(getApplicationContext())));
        String reason = AppConfig.getExpiryReason(getApplicationContext());
        // When AppConfig has no reason stored, startDateText is hidden and reasonText keeps its
        // layout text; otherwise reasonText shows the reason.
        if (reason == null)
            startDateText.setVisibility(View.GONE);
        else
            reasonText.setText(reason);
    }

    public void onSubscribeBtnClicked(View view) {
        Intent i = new Intent(getApplicationContext(), SubscriptionActivity.class);
        // REORDER_TO_FRONT reuses an existing SubscriptionActivity instance instead of stacking
        // another one.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // A second BACK press within two seconds exits
        if (exitPending) {
            super.onBackPressed();
        } else {
            // The flag is armed by the first press and cleared by the runnable 2000 ms later, so a
            // later press starts over.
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
