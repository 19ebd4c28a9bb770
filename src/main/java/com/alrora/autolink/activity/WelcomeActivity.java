/*
 * Runs first-launch onboarding: a five-slide pager with dot indicators, after which the app asks
 * for storage permission. When the permission is granted, app config, preferences and the trial
 * expiry schedule are set up and launchNextScreen opens the schedule list, or the trial-expired
 * screen if the trial is over and there is no subscription. Below API 23 that setup runs in
 * onCreate instead. On later launches, once firstRunHelper reports completion, onCreate goes
 * straight to launchNextScreen.
 */
package com.alrora.autolink.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrora.autolink.R;
import com.alrora.autolink.billing.BillingManager;
import com.alrora.autolink.helper.ScheduleHelper;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.util.FirstRunHelper;

public class WelcomeActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private SlidePagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dotViews;
    private int[] layoutIds;
    private Button skipButton, nextButton;

    private FirstRunHelper firstRunHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firstRunHelper = new FirstRunHelper(this);
        // launchNextScreen starts the next screen and calls finish(), but onCreate keeps running
        // and still builds the layout below.
        if (firstRunHelper.isCompleted())
            launchNextScreen();

        // Storage permission is granted at install time below API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            SettingsActivity.resetPreferences(this);
            AppConfig.initialize(getApplicationContext());
            // Schedules the trial expiry with the length taken from the trial_days integer
            // resource.
            ScheduleHelper.scheduleTrialExpiry(getBaseContext(), getResources().getInteger(R.integer.trial_days));
        }

        setContentView(R.layout.activity_welcome);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        skipButton = (Button) findViewById(R.id.btn_skip);
        nextButton = (Button) findViewById(R.id.btn_next);

        // The order of this array is the page order; its length drives getCount, the number of
        // dots and the last-page check.
        layoutIds = new int[]{
                R.layout.welcome_slide1,
                R.layout.welcome_slide2,
                R.layout.welcome_slide3,
                R.layout.welcome_slide4,
                R.layout.welcome_slide5};

        // adding bottom dots
        updateDots(0);

        ScheduleHelper.makeStatusBarTransparent(this);

        pagerAdapter = new SlidePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoragePermission();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With five slides, Next on index 2 moves to 3; on index 4 it gives 5, which is
                // not below 5, so it asks for the permission instead.
                int nextPage = nextIndex(1);
                if (nextPage < layoutIds.length)
                    viewPager.setCurrentItem(nextPage);
                else
                    requestStoragePermission();
            }
        });
    }

    /**
     * Inflates each slide when asked and uses the inflated View itself as the page key, so
     * isViewFromObject is an identity check.
     */
    public class SlidePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // attachToRoot is false because the view is added to the container explicitly on the
            // next line.
            View view = inflater.inflate(layoutIds[position], container, false);
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return layoutIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Detaches the page view so the pager can recreate it later through instantiateItem.
            container.removeView(view);
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateDots(position);

            // Last index is 4 for five slides: the Next button reads Start and Skip is hidden;
            // moving back restores both.
            if (position == layoutIds.length - 1) {
                // last page. make button text to Start
                nextButton.setText(getString(R.string.start));
                skipButton.setVisibility(View.GONE);
            } else {
                // still pages are left
                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * Rebuilds every dot on each call, colouring all with the inactive colour and the current one
     * with the active colour, both indexed by the page, e.g. page 2 uses colorsInactive[2] and
     * colorsActive[2]; both colour arrays need at least layoutIds.length entries.
     */
    private void updateDots(int currentPage) {
        dotViews = new TextView[layoutIds.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = new TextView(this);
            // The HTML entity renders as a bullet character.
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(35);
            dotViews[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dotViews[i]);
        }

        // Guards the index when there are no slides.
        if (dotViews.length > 0)
            dotViews[currentPage].setTextColor(colorsActive[currentPage]);
    }

    private int nextIndex(int offset) {
        return viewPager.getCurrentItem() + offset;
    }

    /**
     * Marks onboarding done, migrates legacy data if any and records onboarding before choosing
     * the target screen; finish() keeps this screen off the back stack.
     */
    private void launchNextScreen() {
        firstRunHelper.setCompleted(true);

        if (AppConfig.hasLegacyData()) {
            AppConfig.migrateLegacyData(getApplicationContext());
        }

        AppConfig.markOnboarded(getApplicationContext());

        Class cls = ScheduleListActivity.class;
        // TrialExpiredActivity is chosen only when the trial is over and the shared billing
        // manager reports no subscription.
        if (AppConfig.isTrialExpired(getApplicationContext()) &&
                !BillingManager.getInstance().isSubscribed()) {
            cls = TrialExpiredActivity.class;
        }
        startActivity(new Intent(this, cls));

        finish();
    }

    // After the user allows or denies the permission, what to do
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 3 is the request code used by requestStoragePermission.
            case 3:
                // An interrupted request comes back with empty arrays and counts as cancelled.
                if (grantResults.length == 0)
                    break;
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppConfig.initialize(getApplicationContext());
                    SettingsActivity.resetPreferences(this);
                    ScheduleHelper.scheduleTrialExpiry(getBaseContext(), getResources().getInteger(R.integer.trial_days));
                    launchNextScreen();
                } else {
                    // Rationale is true when the user denied without choosing not to be asked
                    // again; then the Snackbar offers a retry, otherwise a permanent denial gets
                    // the denied dialog.
                    boolean showRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            shouldShowRequestPermissionRationale(permissions[0]);

                    if (showRationale) {
                        Snackbar.make(findViewById(R.id.welcomeLayout), "Permission To Access Storage is Required to Run This App.", Snackbar.LENGTH_LONG)
                                .setAction("Allow", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        requestStoragePermission();
                                    }
                                })
                                .show();
                    } else {
                        ScheduleHelper.showPermissionDeniedDialog(this);
                    }
                }
                break;
        }
    }

    // Method to ask for permissions to write to storage
    public void requestStoragePermission() {
        // Asks for write access to external storage under request code 3, handled in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
    }
}
