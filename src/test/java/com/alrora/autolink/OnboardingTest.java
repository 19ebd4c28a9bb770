/*
 * Drives the first-run flow of WelcomeActivity: paging through the slides with the next button,
 * the storage permission request at the end, and what follows a grant or a denial. A grant is
 * expected to record a trial start date, store the same date, formatted, as the last billing
 * check, arm an alarm at start plus fourteen days and open ScheduleListActivity; a denial shows an
 * explanatory dialog and records no trial. Permission results are passed to the activity directly,
 * so each test decides the outcome.
 */
package com.alrora.autolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alrora.autolink.activity.ScheduleListActivity;
import com.alrora.autolink.activity.WelcomeActivity;
import com.alrora.autolink.helper.ScheduleHelper;
import com.alrora.autolink.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void slidesThenGrantedStorageStartsTrialAndOpensScheduleList() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Button next = (Button) welcome.findViewById(R.id.btn_next);
        // Four clicks move from slide 0 to slide 4, the last one, where the button reads the start
        // string and skip is hidden.
        for (int i = 0; i < 4; i++)
            next.performClick();
        assertEquals(4, ((ViewPager) welcome.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(welcome.getString(R.string.start), next.getText().toString());
        assertEquals(View.GONE, welcome.findViewById(R.id.btn_skip).getVisibility());

        // On the last slide the button requests WRITE_EXTERNAL_STORAGE instead of paging further.
        next.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);
        // The shadow grant makes later permission checks pass; the callback then reports the same
        // grant to the activity.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        welcome.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertNotNull(AppConfig.getTrialStartDate(app));
        assertEquals(ScheduleHelper.dateFormat.format(AppConfig.getTrialStartDate(app)),
                ScheduleHelper.getPrefs(app).getString(ScheduleHelper.lastBillingCheckKey, null));
        // Fourteen days in milliseconds is 14 × 24 × 60 × 60 × 1000 = 1,209,600,000, added to the
        // recorded start.
        long expiry = AppConfig.getTrialStartDate(app).getTime() + 14L * 24 * 60 * 60 * 1000;
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(expiry, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertEquals(ScheduleListActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // A later launch goes straight on.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Since the first run completed onboarding, the second instance starts the schedule list
        // at once without showing the slides.
        assertEquals(ScheduleListActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedStorageShowsPermissionDialogAndNoTrial() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Skip goes straight to the permission request, so the results below answer it.
        welcome.findViewById(R.id.btn_skip).performClick();
        // an interrupted request, with empty arrays, changes nothing
        welcome.onRequestPermissionsResult(3, new String[0], new int[0]);
        assertFalse(welcome.isFinishing());
        welcome.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Idling lets posted work run before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Without required permissions AutoLink"));
        // After a denial no trial start is stored, so the trial period has not begun.
        assertNull(AppConfig.getTrialStartDate(app));
    }
}
