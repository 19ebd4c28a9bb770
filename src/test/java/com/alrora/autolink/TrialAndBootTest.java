/*
 * Checks the trial's end and the work done after a reboot. Covered are the routing of
 * WelcomeActivity once onboarding is complete and the trial is over, the expired screens and their
 * subscribe buttons, the expiry path that notifies and disables schedules, and the boot receivers
 * that re-arm schedule alarms and the trial alarm. Helpers write the trial start straight into
 * preferences and save schedules, and alarmsFor counts armed alarms by the receiver class they
 * target, so schedule alarms and trial alarms can be told apart.
 */
package com.alrora.autolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alrora.autolink.activity.SubscriptionActivity;
import com.alrora.autolink.activity.SubscriptionExpiredActivity;
import com.alrora.autolink.activity.TrialExpiredActivity;
import com.alrora.autolink.activity.WelcomeActivity;
import com.alrora.autolink.bean.RepeatBean;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.helper.ScheduleHelper;
import com.alrora.autolink.receiver.BootAlarmReceiver;
import com.alrora.autolink.receiver.BootTrialManagerReceiver;
import com.alrora.autolink.receiver.TrialManagerReceiver;
import com.alrora.autolink.receiver.AlarmReceiver;
import com.alrora.autolink.service.TrialManagerService;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.util.FirstRunHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TrialAndBootTest {

    private static final long DAY = 86_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    private void trialStartedDaysAgo(int days) {
        // DAY is a long, so days * DAY is computed in long arithmetic and cannot overflow int.
        ScheduleHelper.getPrefs(app).edit().putLong("trialStartDate", System.currentTimeMillis() - days * DAY).commit();
    }

    /** The first schedule repeats weekly on its own start day; the others run once. */
    private void saveSchedules(boolean... active) {
        ArrayList<ScheduleBean> list = new ArrayList<>();
        for (boolean on : active) {
            // Every schedule starts one day ahead; only the first gets a weekly repeat, on the
            // weekday of that start and with a fresh repeat id.
            Date start = new Date(System.currentTimeMillis() + DAY);
            ArrayList<RepeatBean> repeats = new ArrayList<>();
            if (list.isEmpty())
                repeats.add(new RepeatBean(ScheduleHelper.getCalendarField(start, Calendar.DAY_OF_WEEK), AppConfig.nextRepeatId(app)));
            ScheduleBean bean = new ScheduleBean(app, "Ann", "555-0101", start, start, 0, ScheduleBean.ScheduleType.CALL.getCode(), repeats);
            bean.setScheduleId(AppConfig.nextScheduleId(app));
            bean.setActive(on);
            list.add(bean);
        }
        AppConfig.saveList(app, "scheduleDtoList", list);
    }

    /**
     * Counts the armed alarms whose PendingIntent targets the given receiver, matched on the class
     * name in the saved intent's component.
     */
    private int alarmsFor(Class<?> receiver) {
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                n++;
        return n;
    }

    @Test
    public void expiredTrialRoutesToExpiredScreenWithReasonAndSubscribe() {
        // Fifteen days ago is past the 14-day trial, and marking the first run complete makes the
        // welcome screen route onward instead of showing slides.
        trialStartedDaysAgo(15);
        new FirstRunHelper(app).setCompleted(true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(TrialExpiredActivity.class.getName(), next.getComponent().getClassName());

        TrialExpiredActivity expired = Robolectric.buildActivity(TrialExpiredActivity.class, next).setup().get();
        assertEquals(ScheduleHelper.dateFormat.format(AppConfig.getTrialStartDate(app)),
                ((TextView) expired.findViewById(R.id.textViewTrialStartDate)).getText().toString());
        // Start 15 days back plus 14 days is yesterday, so the end date is yesterday formatted
        // with the same dateFormat.
        assertEquals("Your free trial of 14 days ended on " + ScheduleHelper.dateFormat.format(new Date(System.currentTimeMillis() - DAY)) + ".",
                ((TextView) expired.findViewById(R.id.textViewTrialExpReason)).getText().toString());
        expired.findViewById(R.id.btnTrialExpSub).performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());

        // The first back press does not finish the screen; only the second one does.
        expired.onBackPressed();
        assertFalse(expired.isFinishing());
        expired.onBackPressed();
        assertTrue(expired.isFinishing());

        SubscriptionExpiredActivity lapsed = Robolectric.buildActivity(SubscriptionExpiredActivity.class).setup().get();
        lapsed.findViewById(R.id.btnSubExpSub).performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(lapsed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trialExpiryNotifiesAndCancelsEverySchedule() {
        trialStartedDaysAgo(15);
        saveSchedules(true, true);
        // Both active schedules are armed first, so the expiry has alarms to cancel.
        ScheduleHelper.rescheduleEnabledEntries(app);
        assertEquals(2, alarmsFor(AlarmReceiver.class));

        // The receiver only starts TrialManagerService; the test builds the service from the
        // recorded intent and runs one start command itself.
        new TrialManagerReceiver().onReceive(app, new Intent("com.alrora.autolink.trialExpired"));
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TrialManagerService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("AutoLink - Trial Expired", notice.extras.getString(Notification.EXTRA_TITLE));
        // After expiry no alarm targets AlarmReceiver and every stored schedule is inactive.
        assertEquals(0, alarmsFor(AlarmReceiver.class));
        for (ScheduleBean bean : AppConfig.getSchedules(app))
            assertFalse(bean.isActive());
    }

    @Test
    public void bootRearmsActiveSchedulesAndTrialAlarm() {
        trialStartedDaysAgo(3);
        // Three schedules with the middle one inactive; only the two active ones are re-armed.
        saveSchedules(true, false, true);
        new BootAlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // the weekly one on its start day gets one alarm, not a one-off beside it
        assertEquals(2, alarmsFor(AlarmReceiver.class));

        // The trial receiver's alarm is counted only after the looper is idled; exactly one alarm
        // is expected.
        new BootTrialManagerReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarmsFor(TrialManagerReceiver.class));
        // With a start 3 days ago, start plus 14 × 86,400,000 ms falls 11 days from now, and the
        // trial alarm must fire exactly then.
        long expiry = AppConfig.getTrialStartDate(app).getTime() + 14 * DAY;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (TrialManagerReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                assertEquals(expiry, alarm.triggerAtTime);
    }
}
