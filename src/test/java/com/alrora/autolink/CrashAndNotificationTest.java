/*
 * Robolectric tests for the crash path and the permission notification. The first test seeds a
 * schedule, its alarm, a trial-expiry alarm and a retry preference. It then invokes
 * MyApplication.handleCrash under a SecurityManager that turns System.exit into an exception.
 * Finally it confirms that CrashActivity's positive button wipes schedules and preferences but
 * keeps the trial start and its alarm, then restarts at SplashActivity. The other tests check the
 * crash dialog text for an Error and follow a permission notification through NotificationActivity
 * to the app's system settings page.
 */
package com.alrora.autolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.alrora.autolink.activity.CrashActivity;
import com.alrora.autolink.activity.NotificationActivity;
import com.alrora.autolink.activity.SplashActivity;
import com.alrora.autolink.bean.RepeatBean;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.helper.ScheduleHelper;
import com.alrora.autolink.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CrashAndNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void crashHandlerOpensCrashScreenWhoseYesClearsDataKeepsTrialAndRestartsAtSplash() {
        AppConfig.initialize(app);
        Date trialStart = AppConfig.getTrialStartDate(app);
        ArrayList<ScheduleBean> schedules = new ArrayList<>();
        // One hour ahead, so the schedule's alarm is still in the future when it is set.
        Date later = new Date(System.currentTimeMillis() + 3_600_000L);
        schedules.add(new ScheduleBean(app, "Ann", "555-0101", later, later, 0,
                ScheduleBean.ScheduleType.CALL.getCode(), new ArrayList<RepeatBean>()));
        schedules.get(0).setScheduleId(AppConfig.nextScheduleId(app));
        AppConfig.saveList(app, "scheduleDtoList", schedules);
        ScheduleHelper.rescheduleEntry(app, schedules.get(0));
        ScheduleHelper.scheduleTrialExpiry(app, 14);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Two alarms: the schedule's own one and the trial expiry set 14 days out.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        // A stored preference, so the test can later prove that recovery clears preferences.
        AppConfig.savePreference(app, "KEY_PREF_FAILURE_RETRY_ATTEMPTS", "3");

        IllegalStateException boom = new IllegalStateException("boom");
        // Every permission is allowed except exit, which is turned into a SecurityException
        // carrying the status. This lets handleCrash's exit unwind back into the test instead of
        // ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ((MyApplication) app).handleCrash(Thread.currentThread(), boom);
            fail("handleCrash returned without exiting");
        } catch (SecurityException exited) {
            // handleCrash must exit with status 1 after starting the crash screen.
            assertEquals("exit 1", exited.getMessage());
        } finally {
            // Restored in finally, so later tests in the same JVM can exit normally.
            System.setSecurityManager(null);
        }
        // The crash screen was started with the thrown object itself as the serializable
        // "exception" extra.
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        assertEquals(boom, crash.getSerializableExtra("exception"));
        // Building the activity shows its recovery dialog, and the positive button is the Yes
        // choice.
        CrashActivity activity = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppConfig.getSchedules(app).isEmpty());
        assertEquals(null, AppConfig.getPreference(app, "KEY_PREF_FAILURE_RETRY_ATTEMPTS", Integer.class));
        assertEquals(trialStart, AppConfig.getTrialStartDate(app));
        // Only the trial-expiry alarm survives. The schedule's alarm is cancelled, and the
        // remaining alarm's saved intent carries the trialExpired action.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("com.alrora.autolink.trialExpired", shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashScreenOffersRecoveryForAnErrorToo() {
        // A StackOverflowError is an Error, not an Exception, yet the same recovery prompt is
        // expected.
        Intent crash = new Intent(app, CrashActivity.class).putExtra("exception", new StackOverflowError());
        Robolectric.buildActivity(CrashActivity.class, crash).setup();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Unfortunately autolink has stopped working. Do you want to Attempt Recovery ?", message.getText().toString());
    }

    @Test
    public void permissionNotificationOpensDialogWhoseAllowOpensAppSettings() {
        // Notification id 1 for CALL_PHONE. The expected text shows the permission as "CALL
        // PHONE".
        ScheduleHelper.showPermissionNotification(app, 1, Manifest.permission.CALL_PHONE);
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("A permission to CALL PHONE is required to let AutoLink work.", notice.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens NotificationActivity through its content intent.
        Intent tapped = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tapped.getComponent().getClassName());

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The positive (Allow) button opens the application-details settings page, addressed by a
        // package: URI for this app.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
