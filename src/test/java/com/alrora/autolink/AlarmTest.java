/*
 * Robolectric tests that drive alarms end to end. Each one builds a schedule and fires its alarm
 * intent at AlarmReceiver or ActionServiceRetryReceiver. It then runs the ActionService that
 * receiver starts and checks saved logs, notifications, started activities, sent SMS and scheduled
 * alarms. The tests cover call and SMS actions, permission retries, weekly repeats, an expired
 * trial, settings that change retries and notices, and the call initiator's wait for an idle line.
 * State is shared through the app's preferences via AppConfig.
 */
package com.alrora.autolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.alrora.autolink.activity.SettingsActivity;
import com.alrora.autolink.bean.AlarmLogBean;
import com.alrora.autolink.bean.RepeatBean;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.helper.ScheduleHelper;
import com.alrora.autolink.receiver.ActionServiceRetryReceiver;
import com.alrora.autolink.receiver.AlarmReceiver;
import com.alrora.autolink.service.ActionService;
import com.alrora.autolink.service.CallInitiatorActivity;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.util.JsonConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowServiceManager;
import com.android.internal.telephony.ISms;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import android.telephony.SmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /** Gives the device the SMS service ("isms") that Robolectric's service manager lacks. */
    static class SmsService extends ShadowServiceManager {
        /**
         * Reflection reaches ShadowServiceManager's addBinderService and its nested BinderType
         * enum; setAccessible lets the call through whatever their declared access.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        static void install() throws Exception {
            Class type = Class.forName(ShadowServiceManager.class.getName() + "$BinderType");
            Method add = ShadowServiceManager.class.getDeclaredMethod("addBinderService", Map.class, String.class, Class.class, type);
            add.setAccessible(true);
            // Must run before SmsManager is used, as smsAlarmSendsMultipartMessage does before
            // firing its alarm.
            add.invoke(null, binderServices, "isms", ISms.class, Enum.valueOf(type, "DEEP_PROXY"));
        }
    }


    private final Application app = RuntimeEnvironment.getApplication();
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Sets the trial start and last billing check if absent; the billing test later reads and
        // rewinds both.
        AppConfig.initialize(app);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ScheduleBean schedule(ScheduleBean.ScheduleType type, ArrayList<RepeatBean> repeats) {
        ScheduleBean bean = new ScheduleBean(app, "Ann", "555-0101", new Date(), new Date(), 0, type.getCode(), repeats);
        // Ids come from the shared sequence, so schedules built within one test never collide.
        bean.setScheduleId(AppConfig.nextScheduleId(app));
        bean.setTextBody("Hello there");
        return bean;
    }

    /** Fires the alarm as AlarmManager would and runs the service AlarmReceiver starts. */
    private void fire(Intent alarm, android.content.BroadcastReceiver receiver) {
        // The receiver is called directly with the app as context; the next started service must
        // then be ActionService.
        receiver.onReceive(app, alarm);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ActionService.class.getName(), service.getComponent().getClassName());
        // Creating the service and delivering one start command with flags 0 and start id 1 runs
        // its work for the intent.
        Robolectric.buildService(ActionService.class, service).create().startCommand(0, 1);
        // Advances the main looper one second, so work the service posts with a delay, like the
        // call placed after a second, runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private Intent alarmFor(ScheduleBean bean, long scheduleTime) {
        // The bean travels as Gson JSON. repeat is true only for a positive scheduleTime, so
        // passing 0 models a one-off schedule.
        return new Intent(app, AlarmReceiver.class).putExtra("data", new JsonConverter().getGson().toJson(bean))
                .putExtra("scheduleTime", scheduleTime).putExtra("repeat", scheduleTime > 0);
    }

    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications())
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    private ShadowAlarmManager.ScheduledAlarm retryAlarm() {
        // Picks the pending alarm whose saved intent targets ActionServiceRetryReceiver; null when
        // no retry is scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (ActionServiceRetryReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    @Test
    public void callAlarmPlacesCallAfterOneSecondAndLogsSuccess() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE granted the first attempt succeeds: the call activity starts, the log is
        // a success and the success notice is posted.
        fire(alarmFor(schedule(ScheduleBean.ScheduleType.CALL, new ArrayList<RepeatBean>()), 0), new AlarmReceiver());

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0101,null", call.getDataString());
        AlarmLogBean log = AppConfig.getAlarmLogs(app).get(0);
        assertTrue(log.isSuccess());
        assertTrue(notificationTitles().contains("AutoLink - CALL Schedule Successful."));
    }

    @Test
    public void smsAlarmSendsMultipartMessage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        SmsService.install();
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_OUT_OF_SERVICE);
        // Out of service is set before firing, so the first attempt fails with
        // FAILED_OUT_OF_SERVICE and a retry alarm is scheduled.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(state);
        fire(alarmFor(schedule(ScheduleBean.ScheduleType.SMS, new ArrayList<RepeatBean>()), 0), new AlarmReceiver());
        // out of service: nothing is sent, and the retry goes out once the phone is back in service
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertEquals(AlarmLogBean.AlarmStatus.FAILED_OUT_OF_SERVICE.getCode(), AppConfig.getAlarmLogs(app).get(0).getStatusCode());
        assertEquals(AlarmLogBean.AlarmStatus.FAILED_OUT_OF_SERVICE, ScheduleHelper.getCallStatus(app));
        // Changes the ServiceState object the shadow already holds without setting it again, so
        // the retry sees the phone in service.
        state.setState(ServiceState.STATE_IN_SERVICE);
        // The intent saved in the pending retry alarm is fired as AlarmManager would deliver it.
        fire(shadowOf(retryAlarm().operation).getSavedIntent(), new ActionServiceRetryReceiver());
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("555-0101", sent.getDestinationAddress());
        assertEquals("Hello there", sent.getParts().get(0));
        assertTrue(AppConfig.getAlarmLogs(app).get(0).isSuccess());
    }

    @Test
    public void withoutPermissionRetriesUntilLimitThenNotifies() {
        // No permission is granted, so the call fails with FAILED_PERMISSION_REQUIRED.
        fire(alarmFor(schedule(ScheduleBean.ScheduleType.CALL, new ArrayList<RepeatBean>()), 0), new AlarmReceiver());
        AlarmLogBean log = AppConfig.getAlarmLogs(app).get(0);
        assertEquals(AlarmLogBean.AlarmStatus.FAILED_PERMISSION_REQUIRED.getCode(), log.getStatusCode());
        // The retry must trigger 60,000 ms after the log's fire time, within 1,000 ms: a fire time
        // t allows t+59,000 to t+61,000.
        assertEquals(60_000, retryAlarm().triggerAtTime - log.getFireTime().getTime(), 1000);
        // The first failure posts no notice while retries remain.
        assertTrue(notificationTitles().isEmpty());

        // Retries 2 and 3 update the one log's retry count instead of adding logs. After the third
        // attempt the failure and permission notices are up and the log is flagged.
        for (int retry = 2; retry <= 3; retry++) {
            Intent saved = shadowOf(retryAlarm().operation).getSavedIntent();
            fire(saved, new ActionServiceRetryReceiver());
            assertEquals(1, AppConfig.getAlarmLogs(app).size());
            assertEquals(retry, AppConfig.getAlarmLogs(app).get(0).getRetryCount());
        }
        assertTrue(notificationTitles().contains("AutoLink - CALL Schedule Failed."));
        assertTrue(notificationTitles().contains("AutoLink - Permission(s) Required !"));
        assertTrue(AppConfig.getAlarmLogs(app).get(0).isFlagged());
    }

    @Test
    public void repeatingSlotIsRearmedAWeekLater() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Zeroing seconds and milliseconds is needed for the exact trigger-time equality below.
        Calendar slot = Calendar.getInstance();
        slot.set(Calendar.SECOND, 0);
        slot.set(Calendar.MILLISECOND, 0);
        ArrayList<RepeatBean> repeats = new ArrayList<>();
        // The repeat's day is today's weekday, so the next matching slot is exactly seven days on.
        repeats.add(new RepeatBean(slot.get(Calendar.DAY_OF_WEEK), AppConfig.nextRepeatId(app)));
        fire(alarmFor(schedule(ScheduleBean.ScheduleType.CALL, repeats), slot.getTimeInMillis()), new AlarmReceiver());

        slot.add(Calendar.DATE, 7);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        // The rearmed trigger is the slot plus seven days, and its pending intent's action is the
        // repeat id as a string.
        assertEquals(slot.getTimeInMillis(), next.triggerAtTime);
        assertEquals(String.valueOf(repeats.get(0).getId()), shadowOf(next.operation).getSavedIntent().getAction());
        // The log keeps the slot that fired, seven days (7 × 86,400,000 ms) before the rearmed
        // trigger.
        assertEquals(slot.getTimeInMillis() - 7 * 86_400_000L, AppConfig.getAlarmLogs(app).get(0).getScheduledTime().getTime());
    }

    @Test
    public void billingRecheckAfterTrialDaysCancelsSchedulesOfExpiredTrial() throws Exception {
        // 20 days pass after onboarding: its trial start and first billing check move back
        Date check = ScheduleHelper.dateFormat.parse(ScheduleHelper.getPrefs(app).getString(ScheduleHelper.lastBillingCheckKey, null));
        // Rewinding both dates by 20 × 86,400,000 ms makes any trial of 20 days or fewer count as
        // ended and the last billing check 20 days old.
        ScheduleHelper.getPrefs(app).edit().putLong("trialStartDate", AppConfig.getTrialStartDate(app).getTime() - 20 * 86_400_000L)
                .putString(ScheduleHelper.lastBillingCheckKey, ScheduleHelper.dateFormat.format(new Date(check.getTime() - 20 * 86_400_000L))).commit();
        ScheduleBean bean = schedule(ScheduleBean.ScheduleType.CALL, new ArrayList<RepeatBean>());
        ArrayList<ScheduleBean> saved = new ArrayList<>();
        saved.add(bean);
        // The literal must be the key getSchedules reads, since the deactivation check reads the
        // list back through it.
        AppConfig.saveList(app, "scheduleDtoList", saved);
        fire(alarmFor(bean, 0), new AlarmReceiver());
        // Runs messages posted to the main looper after the service, before the expiry checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(notificationTitles().contains("AutoLink - Subscription Expired"));
        assertFalse(AppConfig.getSchedules(app).get(0).isActive());
        // A run stopped by expiry writes no alarm log.
        assertTrue(AppConfig.getAlarmLogs(app).isEmpty());
        assertNotNull(ScheduleHelper.getPrefs(app).getString(ScheduleHelper.lastBillingCheckKey, null));
        // The billing check date is reset to today.
        assertEquals(0, ScheduleHelper.getDaysSinceLastBillingCheck(app));
    }

    @Test
    public void settingsChangesReachTheAlarmRun() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference attempts = (ListPreference) fragment.findPreference("KEY_PREF_FAILURE_RETRY_ATTEMPTS");
        // Change listeners are called directly, as a user edit would; each returns true to accept
        // the value.
        assertTrue(attempts.getOnPreferenceChangeListener().onPreferenceChange(attempts, "1"));
        SwitchPreference failure = (SwitchPreference) fragment.findPreference("KEY_PREF_NOTIFICATION_FAILURE");
        assertTrue(failure.getOnPreferenceChangeListener().onPreferenceChange(failure, false));
        // The string "1" is mirrored and read back as Integer 1.
        assertEquals(Integer.valueOf(1), AppConfig.getPreference(app, "KEY_PREF_FAILURE_RETRY_ATTEMPTS", Integer.class));

        fire(alarmFor(schedule(ScheduleBean.ScheduleType.CALL, new ArrayList<RepeatBean>()), 0), new AlarmReceiver());
        // one attempt is the limit: the permission notice comes at once, the failure notice is off
        assertEquals(1, AppConfig.getAlarmLogs(app).get(0).getRetryCount());
        assertTrue(notificationTitles().contains("AutoLink - Permission(s) Required !"));
        assertFalse(notificationTitles().contains("AutoLink - CALL Schedule Failed."));

        // with retries off, the one failed attempt is the last, so its failure notice shows
        SwitchPreference retry = (SwitchPreference) fragment.findPreference("KEY_PREF_FAILURE_RETRY_ENABLED");
        // Attempts go back to 3 below, so a failure notice after one attempt can only come from
        // retries being off.
        assertTrue(retry.getOnPreferenceChangeListener().onPreferenceChange(retry, false));
        assertTrue(failure.getOnPreferenceChangeListener().onPreferenceChange(failure, true));
        assertTrue(attempts.getOnPreferenceChangeListener().onPreferenceChange(attempts, "3"));
        fire(alarmFor(schedule(ScheduleBean.ScheduleType.CALL, new ArrayList<RepeatBean>()), 0), new AlarmReceiver());
        assertTrue(notificationTitles().contains("AutoLink - CALL Schedule Failed."));
    }

    /** A line that is off-hook at the first look and idle after that. */
    @Implements(TelephonyManager.class)
    public static class OneCallTelephony extends ShadowTelephonyManager {
        private int looks;

        @Implementation
        protected int getCallState() {
            return looks++ == 0 ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;
        }
    }

    @Test
    @Config(shadows = OneCallTelephony.class)
    public void callInitiatorWaitsForTheLineThenStartsTheCall() throws Exception {
        // Built without CALL_PHONE: the activity finishes at once, starts no call and posts the
        // permission notice.
        CallInitiatorActivity denied = Robolectric.buildActivity(CallInitiatorActivity.class).setup().get();
        assertNull(shadowOf(denied).getNextStartedActivityForResult());
        assertTrue(denied.isFinishing());
        assertTrue(notificationTitles().contains("AutoLink - Permission(s) Required !"));

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        CallInitiatorActivity activity = Robolectric.buildActivity(CallInitiatorActivity.class).setup().get();
        // Right after setup no call has started; the activity is expected to wait for the line.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Advancing the main looper 30 seconds lets the activity find the line idle and start the
        // call for a result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ShadowActivity.IntentForResult call = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CALL, call.intent.getAction());
        assertEquals("tel:0555010000,null", call.intent.getDataString());

        // once the call returns, a change to off-hook is handled and the listener returns
        shadowOf(activity).receiveResult(call.intent, Activity.RESULT_OK, null);
        // The PhoneStateListener the activity registered is taken from the shadow so it can be
        // called off the main thread.
        final PhoneStateListener listener = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener();
        // If the listener blocked on the off-hook change, this thread would still be alive after
        // the join.
        Thread offHook = new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
            }
        });
        // Daemon, so a listener that never returns cannot keep the test JVM running.
        offHook.setDaemon(true);
        offHook.start();
        // Waits at most 5,000 ms; the assertion then fails if the listener has not returned.
        offHook.join(5000);
        assertFalse(offHook.isAlive());
    }
}
