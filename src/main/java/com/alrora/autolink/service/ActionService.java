/*
 * Runs one scheduled call or SMS action per start request, sometimes after a subscription re-check
 * through the shared billing singleton. onStartCommand loads settings into fields and applies the
 * billing gate. processAlarm then decodes the schedule or a retried log entry from JSON extras and
 * checks preconditions. It places the call or sends the SMS, queues a retry on failure, shows
 * notifications, reschedules weekly repeats and hands the entry to broadcastLogUpdate.
 * matchScheduleSlot writes the scheduledTime and currentSlot fields that processAlarm and
 * rescheduleRepeating read later in the same request, so it must run first.
 */
package com.alrora.autolink.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;

import com.alrora.autolink.R;
import com.alrora.autolink.activity.LogsListActivity;
import com.alrora.autolink.activity.ScheduleListActivity;
import com.alrora.autolink.bean.AlarmLogBean;
import com.alrora.autolink.bean.RepeatBean;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.billing.BillingManager;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.util.BillingClient;
import com.alrora.autolink.util.BillingResult;
import com.alrora.autolink.util.Inventory;
import com.alrora.autolink.util.JsonConverter;
import com.alrora.autolink.helper.ScheduleHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Acts as a listener/backend for the entire alarm processing.
 */
public class ActionService extends Service {

    /**
     * Read again by loadSettings on every start; maxRetries caps how many attempts processAlarm
     * runs for one log entry, by comparison with the entry's retry count.
     */
    private Integer maxRetries;
    private Boolean retryEnabled;
    private Boolean notificationEnabled;
    private Boolean successNotificationEnabled;
    private Boolean failureNotificationEnabled;
    /**
     * Passed to ScheduleHelper.scheduleActionRetry and always held in milliseconds once
     * loadSettings has converted it.
     */
    private long retryDelayMs;
    /**
     * Written by matchScheduleSlot as a side effect and read later in the same request.
     * scheduledTime becomes the log entry's scheduled time and the base for the next weekly run,
     * and currentSlot is handed to setRepeatSpecialAlarm. When no slot matches, both keep their
     * values from earlier requests.
     */
    private RepeatBean currentSlot = null;
    private Date scheduledTime = null;
    /**
     * Singleton billing manager, also used by TrialManagerService; it is set up before each
     * inventory query and released in the callback.
     */
    private BillingManager trialManager = BillingManager.getInstance();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, int startId) {

        // With no intent there are no extras to decode, so the request ends here.
        if (intent == null) {
            Log.d("ActionService", "Intent is null , exiting Action service.");
            stopWithId(startId);
        } else {
            Log.d("ActionService", "onStartCommand Intent = " + intent);
            // Must run before processAlarm, which reads every retry and notification field.
            loadSettings();

            int maxDays = getResources().getInteger(R.integer.trial_days);
            long days = ScheduleHelper.getDaysSinceLastBillingCheck(this);

            // A billing re-check runs only once the days since the last recorded check reach the
            // trial_days resource. For example, with trial_days 7 a check recorded 7 days ago
            // triggers one, while one recorded 6 days ago goes straight to processAlarm.
            if (days >= maxDays) {

                // The inventory query is asynchronous, so in this branch processAlarm runs inside
                // the callback. If the query fails, the alarm is not processed in this request;
                // release runs on both outcomes.
                trialManager.setup(this, new BillingClient.InventoryListener() {
                    @Override
                    public void onInventoryLoaded(BillingResult result, Inventory inv) {
                        trialManager.onInventoryLoaded(result, inv);
                        if (result.isFailure()) {
                            Log.d("ActionService", "Failed to query inventory: " + result);
                        } else {
                            // Only a successful query stamps today as the last check date, so
                            // after a failed query the next start checks again.
                            ScheduleHelper.putPreference(ActionService.this, ScheduleHelper.lastBillingCheckKey, ScheduleHelper.dateFormat.format(new Date()));
                            // An expired trial without a subscription cancels every schedule and
                            // stops the service instead of running this alarm.
                            if (AppConfig.isTrialExpired(getApplicationContext()) &&
                                    !BillingManager.getInstance().isSubscribed()) {
                                ScheduleHelper.showSubscriptionExpiredNotification(ActionService.this);
                                ScheduleHelper.cancelAllSchedules(ActionService.this);
                                stopSelf();
                            } else
                                processAlarm(intent,flags);
                        }
                        trialManager.release(ActionService.this);
                    }

                });

            } else
                processAlarm(intent,flags);

            // stopSelf(int) stops the service only when startId is the latest start request, so a
            // newer pending start keeps it alive.
            stopWithId(startId);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service for
        // this request.
        return START_NOT_STICKY;
    }


    /**
     * Runs one attempt for a schedule and accepts two intent shapes. A retry carries the
     * serialized log entry under "alarmLogBean". A first run carries the serialized schedule under
     * "scheduleBean" and its trigger time under "scheduleTime".
     */
    private void processAlarm(Intent intent,int flags){

        Log.d("ActionService", "processCallOrSms() called with flags = " + flags);
        AlarmLogBean alarmLogBean;
        boolean isSpecialAlarm;
        ScheduleBean scheduleBean;

        if (intent.getExtras().getString("alarmLogBean") != null) {
            Log.d("ActionService", "Retrying Action Service ...");
            alarmLogBean = (new JsonConverter()).getGson().fromJson(intent.getExtras().getString("alarmLogBean"), AlarmLogBean.class);
            long time = alarmLogBean.getScheduledTime().getTime();
            scheduleBean = alarmLogBean.getScheduleBean();
            // A retry re-derives isSpecialAlarm from the entry's stored scheduled time, and the
            // match call also refreshes scheduledTime and currentSlot for rescheduling.
            isSpecialAlarm = matchScheduleSlot(scheduleBean,time) && time > 1L;
        } else {
            scheduleBean = (new JsonConverter()).getGson().fromJson(intent.getExtras().getString("scheduleBean"), ScheduleBean.class);
            long time = intent.getExtras().getLong("scheduleTime");
            // An alarm is special only when the schedule has a repeat entry for the trigger's
            // weekday and the time is above 1 ms. Because the match call comes first, its fields
            // are set even when the time check then fails.
            isSpecialAlarm = matchScheduleSlot(scheduleBean,time) && time > 1L;
            // A special alarm records the matched slot time as its scheduled time; any other alarm
            // uses the schedule's start time.
            alarmLogBean = new AlarmLogBean(new Date(), scheduleBean, isSpecialAlarm ? scheduledTime : scheduleBean.getTimeFrom(), getApplicationContext());
            Log.d("ActionService", "Executing First Time ... alarmLogBean ID = " + alarmLogBean.getAlarmId());
        }
        AppConfig.commitPreferences(getApplicationContext());
        AlarmLogBean.AlarmStatus codeEnum;
        Log.d("ActionService", "alarmLogBean.getNoOfRetry() = " + alarmLogBean.getRetryCount() + ", MAX_RETRY = " + this.maxRetries);
        // The fire time is stamped on every attempt, so a retried entry shows its latest attempt.
        alarmLogBean.setFireTime(new Date());

        // With maxRetries 3, an attempt runs for retry counts 0, 1 and 2 and is skipped at 3.
        if (alarmLogBean.getRetryCount() < maxRetries) {

            if (ScheduleBean.ScheduleType.CALL.getCode() == scheduleBean.getType()) {
                codeEnum = ScheduleHelper.getCallStatus(getApplicationContext());
                Log.d("ActionService", " Call Precondition Code  = " + codeEnum.name());
                // The precondition status is recorded on the entry before acting, so the
                // notifications and the broadcast carry it.
                alarmLogBean.setStatusCode(codeEnum.getCode());

                if (codeEnum != AlarmLogBean.AlarmStatus.SUCCESS) {
                    // On a failed precondition the same entry is queued for retry after
                    // retryDelayMs, and no call is placed.
                    if (retryEnabled)
                        ScheduleHelper.scheduleActionRetry(getApplicationContext(), alarmLogBean, retryDelayMs);
                    else
                        Log.d("ActionService", "FAILURE_RETRY_ENABLED is disabled by user !");
                } else
                    placeCall(alarmLogBean);

            } else if (ScheduleBean.ScheduleType.SMS.getCode() == scheduleBean.getType()) {

                codeEnum = ScheduleHelper.getSmsStatus(getApplicationContext());
                alarmLogBean.setStatusCode(codeEnum.getCode());
                Log.d("ActionService", " SMS Precondition Code  = " + codeEnum.name());

                if (codeEnum != AlarmLogBean.AlarmStatus.SUCCESS) {
                    if (retryEnabled)
                        ScheduleHelper.scheduleActionRetry(getApplicationContext(), alarmLogBean, retryDelayMs);
                    else
                         Log.d("ActionService", "FAILURE_RETRY_ENABLED is disabled by user !");
                } else {
                    // divideMessage splits a body longer than one SMS into parts that
                    // sendMultipartTextMessage sends together. The nulls select the default
                    // service center and request no sent or delivery callbacks.
                    ArrayList<String> divideMessage = SmsManager.getDefault().divideMessage(scheduleBean.getTextBody());
                    SmsManager.getDefault().sendMultipartTextMessage(scheduleBean.getContactNumber(), null, divideMessage, null, null);
                }
            }

            // The failure notification is shown only for a bean that is unsuccessful and gets no
            // further retry: retries are off or its retry count has reached maxRetries.
            if (!alarmLogBean.isSuccess() && (!retryEnabled || alarmLogBean.getRetryCount() >= maxRetries)) {

                // A permission failure also posts a permission notice: CALL_PHONE for call
                // schedules, SEND_SMS for any other type.
                if (alarmLogBean.getStatusCode() == AlarmLogBean.AlarmStatus.FAILED_PERMISSION_REQUIRED.getCode()) {
                    ScheduleHelper.showPermissionNotification(getApplicationContext(),1,
                                                              ScheduleBean.ScheduleType.CALL.getCode() == scheduleBean.getType() ?
                                                                      Manifest.permission.CALL_PHONE : Manifest.permission.SEND_SMS);
                }

                if (notificationEnabled && failureNotificationEnabled)
                    ScheduleHelper.showScheduleFailedNotification(getApplicationContext(), alarmLogBean);
                else
                    Log.d("ActionService", " NOTIFICATION_ENABLED or FAILURE_NOTIFICATION is disabled by user!");
            }

            // An entry is flagged as stopped when no further retry follows: retries are off, its
            // count equals maxRetries exactly, or it succeeded. Only the success case gets the
            // success notification here.
            if (!retryEnabled || alarmLogBean.getRetryCount() == maxRetries || alarmLogBean.isSuccess()) {
                alarmLogBean.setFlagged(true);
                Log.d("ActionService", " alarmLogBean is set to STOPPED!");
                if (alarmLogBean.isSuccess()) {
                    if (notificationEnabled && successNotificationEnabled)
                        ScheduleHelper.showScheduleSuccessNotification(getApplicationContext(), alarmLogBean);
                    else
                        Log.d("ActionService", " NOTIFICATION_ENABLED or SUCCESS_NOTIFICATION is disabled by user!");
                }
            }

            // A special alarm's slot is rescheduled on every attempt that passes the gate, whether
            // it succeeded or not.
            if (isSpecialAlarm)
                rescheduleRepeating(alarmLogBean, scheduledTime);

            // Every attempt that passed the retry gate is broadcast and persisted.
            broadcastLogUpdate(alarmLogBean, getApplicationContext());

        } else if (!retryEnabled) {
             Log.d("ActionService", " FAILURE_RETRY_ENABLED is disabled by user!");
        } else
             Log.d("ActionService", " alarmLogBean.getNoOfRetry() Exceeds MAX_RETRY limit, will just skip!");


    }

    /**
     * Computes the slot's next occurrence from slotTime and hands it, with currentSlot, to
     * ScheduleHelper.setRepeatSpecialAlarm.
     */
    private void rescheduleRepeating(AlarmLogBean alarmLogBean, Date slotTime) {
        Log.d("ActionService", " Rescheduling repeatable alarm...");

        int repeatDayOfWeek = ScheduleHelper.getCalendarField(slotTime, Calendar.DAY_OF_WEEK);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(slotTime);
        int currDayOfWeek = ScheduleHelper.getCalendarField(calendar.getTime(), Calendar.DAY_OF_WEEK);

        // Both weekday reads come from the same instant. When they agree, the else branch moves
        // exactly one week ahead, e.g. Tuesday 09:00 becomes the next Tuesday 09:00. When they
        // differ, the loop adds one day at a time until the weekday matches.
        if (currDayOfWeek != repeatDayOfWeek) {
            do {
                calendar.add(Calendar.DATE, 1);
                currDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            } while (currDayOfWeek != repeatDayOfWeek);

        } else
            calendar.add(Calendar.DATE, 7);

        // currentSlot comes from the matchScheduleSlot call made earlier in processAlarm.
        ScheduleHelper.setRepeatSpecialAlarm(this, alarmLogBean, calendar.getTime(), currentSlot);
    }

    /**
     * Finds the repeat entry for the weekday of scheduleTime. A null or empty repeat list, or a
     * time of zero or less, returns false without touching the fields. Otherwise the time goes
     * into scheduledTime and, on a match, the entry goes into currentSlot.
     */
    private boolean matchScheduleSlot(ScheduleBean scheduleBean, long scheduleTime) {
        ArrayList<RepeatBean> repeats = scheduleBean.getRepeats();
        if (repeats == null || repeats.isEmpty() || scheduleTime <= 0L)
            return false;

        scheduledTime = new Date(scheduleTime);

        // indexOf compares against a probe built from the weekday value using RepeatBean.equals,
        // so a match depends on how RepeatBean compares instances.
        int index = repeats.indexOf(new RepeatBean(ScheduleHelper.getCalendarField(scheduledTime, Calendar.DAY_OF_WEEK)));
        if (index > -1) {
            currentSlot = repeats.get(index);
            return currentSlot != null;
        }
        return false;
    }

    private void placeCall(AlarmLogBean logBean) {
      Log.d("ActionService", "Making Phone call now...");
        ScheduleBean scheduleBean = logBean.getScheduleBean();
        String contactNumber = scheduleBean.getContactNumber();

        // For a single number, a comma and the schedule title are appended after the number in the
        // tel: URI; with multiple numbers the stored string is used as is.
        if(!scheduleBean.hasMultipleNumbers())
            contactNumber+=","+ scheduleBean.getTitle();

        final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+contactNumber));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // The call is placed regardless of the permission state.
        }
        // NEW_TASK is required to start an activity from a Service context, which has no task of
        // its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Handler() binds to the calling thread's Looper, which is the main thread when called
        // from onStartCommand, so the call activity starts about 1000 ms later on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
            }
        }, 1000);
    }

    /**
     * Static so that it needs only a Context. It notifies listeners and updates the stored log
     * list.
     */
    public static void broadcastLogUpdate(AlarmLogBean alarmLogBean, Context context){
        Log.d("ActionService", "LogsListActivity.isActivityAlive() = " + LogsListActivity.isVisible() + " ScheduleListActivity.isActivityAlive() = " + ScheduleListActivity.isActive());
        Log.d("ActionService", "Sending Broadcast !");
        // Receivers registered for this action get the entry as JSON in the "alarmLogBean" extra.
        Intent intent = new Intent("com.alrora.autolink.activity.LogsListUpdate");
        intent.putExtra("alarmLogBean", (new JsonConverter()).getGson().toJson(alarmLogBean));
        context.sendBroadcast(intent);

        Log.d("ActionService", "Updating Logs in preferences.");
        ArrayList<AlarmLogBean> logs = AppConfig.getAlarmLogs(context);
        Log.d("ActionService", "Removing alarmLogBean ID ="+alarmLogBean.getAlarmId());
        // Remove then add replaces the first stored entry equal to this one by AlarmLogBean.equals
        // and puts the new state at the end; if none matches, the entry is simply appended.
        logs.remove(alarmLogBean);
        logs.add(alarmLogBean);
        AppConfig.saveList(context, ScheduleHelper.alarmLogListKey, logs);
    }

    /**
     * Clears the stored pending-log and pending-intent keys before stopping, so they do not
     * outlive the request.
     */
    private void stopWithId(int startId) {
        Log.d("ActionService", "Stopping Service , startId = " + startId);
        ScheduleHelper.removePreference(getApplicationContext(), ScheduleHelper.lastPendingLogKey);
        ScheduleHelper.removePreference(getApplicationContext(), ScheduleHelper.lastPendingIntentKey);
        stopSelf(startId);
    }

    /**
     * Each value falls back to an integer resource when its preference is missing, and the boolean
     * settings treat a resource value of 1 as enabled.
     */
    private void loadSettings() {
        Log.d("ActionService", "Initializing Setting Prefs ....");

        Integer delay = AppConfig.getPreference(getApplicationContext(), "KEY_PREF_FAILURE_RETRY_DELAY", Integer.class);
        maxRetries = AppConfig.getPreference(getApplicationContext(), "KEY_PREF_FAILURE_RETRY_ATTEMPTS", Integer.class);
        maxRetries = maxRetries == null ? getResources().getInteger(R.integer.failure_retry_attempts) : maxRetries;

        // A stored delay is in minutes and the default resource is in seconds. A stored 5 gives
        // 300 s, or 300000 ms; a default of 60 gives 60000 ms.
        retryDelayMs = delay == null ? TimeUnit.SECONDS.toMillis(getResources().getInteger(R.integer.failure_retry_delay_sec)) : TimeUnit.SECONDS.toMillis(TimeUnit.MINUTES.toSeconds(delay));

        retryEnabled = AppConfig.getPreference(getApplicationContext(), "KEY_PREF_FAILURE_RETRY_ENABLED", Boolean.class);
        retryEnabled = retryEnabled == null ? getResources().getInteger(R.integer.failure_retry_enabled) == 1 : retryEnabled;

        notificationEnabled = AppConfig.getPreference(getApplicationContext(), "KEY_PREF_NOTIFICATION_ENABLED", Boolean.class);
        notificationEnabled = notificationEnabled == null ? getResources().getInteger(R.integer.notification_enabled) == 1 : notificationEnabled;

        successNotificationEnabled = AppConfig.getPreference(getApplicationContext(), "KEY_PREF_NOTIFICATION_SUCCESS", Boolean.class);
        successNotificationEnabled = successNotificationEnabled == null ? getResources().getInteger(R.integer.success_notification) == 1 : successNotificationEnabled;

        failureNotificationEnabled = AppConfig.getPreference(getApplicationContext(), "KEY_PREF_NOTIFICATION_FAILURE", Boolean.class);
        failureNotificationEnabled = failureNotificationEnabled == null ? getResources().getInteger(R.integer.failure_notification) == 1 : failureNotificationEnabled;


        Log.d("ActionService",
                "\nFAILURE_RETRY_MAX_ATTEMPTS = " + maxRetries +
                        "\nFAILURE_RETRY_DELAY_MS = " + retryDelayMs +
                        "\nFAILURE_NOTIFICATION = " + failureNotificationEnabled +
                        "\nSUCCESS_NOTIFICATION = " + successNotificationEnabled +
                        "\nFAILURE_RETRY_ENABLED = " + retryEnabled +
                        "\nNOTIFICATION_ENABLED = " + notificationEnabled
        );

    }
}
