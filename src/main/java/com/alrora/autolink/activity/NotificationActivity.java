package com.alrora.autolink.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alrora.autolink.helper.ScheduleHelper;

/**
 * Opened from the "Permission(s) Required" notification: offers the app's settings page, where the
 * missing permission can be granted.
 */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScheduleHelper.showPermissionDeniedDialog(this);
    }
}
