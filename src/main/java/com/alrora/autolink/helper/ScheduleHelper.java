/*
 * Turns schedule records into system alarms aimed at AlarmReceiver, and also gathers the app's
 * date helpers, notifications, preference access and phone-readiness checks. scheduleEntry and
 * rescheduleEntry arm a one-off alarm keyed by schedule id and one alarm per repeat weekday keyed
 * by repeat id. cancelSchedule and cancelAllSchedules undo them by rebuilding PendingIntents with
 * the same action and request code. Every alarm goes through setAlarm, which drops any time
 * already past. Shared state is limited to the static formatters, the weekday name table and the
 * SharedPreferences file named by prefsName, which putPreference writes and getPreference does not
 * read.
 */
package com.alrora.autolink.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alrora.autolink.R;
import com.alrora.autolink.ResourceIds;
import com.alrora.autolink.activity.LogsListActivity;
import com.alrora.autolink.activity.NotificationActivity;
import com.alrora.autolink.activity.SubscriptionExpiredActivity;
import com.alrora.autolink.activity.TrialExpiredActivity;
import com.alrora.autolink.bean.AlarmLogBean;
import com.alrora.autolink.bean.ContactBean;
import com.alrora.autolink.bean.RepeatBean;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.util.JsonConverter;
import com.alrora.autolink.receiver.ActionServiceRetryReceiver;
import com.alrora.autolink.receiver.AlarmReceiver;
import com.alrora.autolink.receiver.TrialManagerReceiver;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so the class is used without making instances.
 */
public class ScheduleHelper {
    // start date is today's date
    public static final Date startDate = new Date(System.currentTimeMillis());
    /**
     * These formatters are built with the default locale, so month and weekday names in the output
     * follow the device language.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EEE : MMM dd, yyyy hh:mm a");
    public static final SimpleDateFormat logDateTimeFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    /**
     * The array is indexed by Calendar.SUNDAY through Calendar.SATURDAY (1 to 7), so a RepeatBean
     * value can index it directly and slot 0 goes unused.
     */
    public static final String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
    /**
     * The name of the private SharedPreferences file used by putPreference, getPrefs,
     * removePreference and the getLastSelected readers.
     */
    public static String prefsName = "autoSchedulePrefs";
    public static String scheduleListKey = "scheduleDtoList";
    public static String alarmLogListKey = "alarmLogList";
    public static String lastBillingCheckKey = "lastBillingCheck";
    public static String lastSelectedContactKey = "lastSelectedContact";
    public static String lastSelectedSinNpinKey = "lastSelectedSinNpin";
    public static String lastPendingLogKey = "lastPendingLog";
    public static String lastPendingIntentKey = "lastPendingIntent";

    /**
     * Uses reflection on the public fields of ResourceIds.ViewIds and collects the int value of
     * each field whose name starts with matchString. getInt(null) reads static fields, so a
     * non-static field or one that is not an int throws; that field is logged and skipped. The
     * result follows getFields order, which the JDK does not guarantee.
     */
    public static ArrayList<Integer> getIntConstantsWithPrefix(String matchString) {
        Field[] myFields = ResourceIds.ViewIds.class.getFields();
        ArrayList<Integer> fieldsWithSpecificPrefix = new ArrayList<Integer>();

        for (int i = 0; i < myFields.length; i++) {
            try {
                if (myFields[i].getName().startsWith(matchString)) {
                    fieldsWithSpecificPrefix.add(myFields[i].getInt(null));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return fieldsWithSpecificPrefix;
    }

    /**
     * With no repeats, arms only the one-off alarm. With repeats, arms one alarm per weekday and
     * adds the one-off alarm only when the start date's weekday is not in the repeat list, so the
     * first run is not doubled. It then shows a toast such as "Call Scheduled at 09:30:00[Monday,
     * Friday]".
     */
    public static String scheduleEntry(Context context, ScheduleBean bean) {
        // if repeat is empty
        if (bean.getRepeats().isEmpty()) {
            // set alarm once at this time and that's it
            // only set if schedule time is not in the past
            setNonRepeatingAlarm(context, bean);
        } else {
            // repeat is not empty
            // start setting alarms for all repeats in future
            setRepeatingAlarms(context, bean);

            // if nonRepeating schedule day is not in the repeatList
            if (!bean.getRepeats().contains(new RepeatBean(getCalendarField(bean.getTimeFrom(), Calendar.DAY_OF_WEEK))))
                setNonRepeatingAlarm(context, bean);
        }

        // Any type code other than CALL's is labelled "SMS".
        String command = (bean.getType() == ScheduleBean.ScheduleType.CALL.getCode()) ? "Call" : "SMS";

        // The bracketed weekday list comes straight after the time, with no separator.
        String repeat = (bean.hasRepeats()) ? getWeekdayNames(bean.getRepeats()).toString() : "";

        Toast.makeText(context, command + " Scheduled at " + timeFormat.format(bean.getTimeFrom()) + repeat,
                Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * Does the reverse of scheduleEntry. It cancels the per-weekday alarms keyed by repeat id and,
     * under the weekday check below, the one-off alarm keyed by schedule id, then shows a
     * "Schedule Cancelled" toast.
     */
    public static void cancelSchedule(Context context, ScheduleBean bean) {
        // if repeat is empty
        if (bean.getRepeats().isEmpty()) {
            // cancel the one-time alarm
            cancelNonRepeatingAlarm(context, bean);
        } else {
            // repeat is not empty
            // cancel alarms for all repeats
            cancelRepeatingAlarms(context, bean);

            // if nonRepeating schedule day is not in the repeatList
            if (!bean.getRepeats().contains(getCalendarField(bean.getTimeFrom(), Calendar.DAY_OF_WEEK)))
                cancelNonRepeatingAlarm(context, bean);
        }

        String command = (bean.getType() == ScheduleBean.ScheduleType.CALL.getCode()) ? "Call" : "SMS";
        String repeat = (bean.hasRepeats()) ? getWeekdayNames(bean.getRepeats()).toString() : "";

        Toast.makeText(context, command + " Schedule Cancelled at " + timeFormat.format(bean.getTimeFrom()) + repeat,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Arms alarms the same way as scheduleEntry, but shows no toast. rescheduleEnabledEntries uses
     * it to restore alarms for active schedules.
     */
    public static void rescheduleEntry(Context context, ScheduleBean bean) {
        // if repeat is empty
        if (bean.getRepeats().isEmpty()) {
            // set alarm once at this time and that's it
            // only set if schedule time is not in the past
            setNonRepeatingAlarm(context, bean);
        } else {
            // repeat is not empty
            // start setting alarms for all repeats in future
            setRepeatingAlarms(context, bean);

            // if nonRepeating schedule day is not in the repeatList
            if (!bean.getRepeats().contains(new RepeatBean(getCalendarField(bean.getTimeFrom(), Calendar.DAY_OF_WEEK))))
                setNonRepeatingAlarm(context, bean);
        }
    }

    /**
     * Keeps the date and hour and minute and sets seconds and milliseconds to zero. For example,
     * 09:30:47.123 becomes 09:30:00.000.
     */
    public static Date stripSeconds(Date timeFrom) {
        return clearFields(timeFrom, Calendar.SECOND, Calendar.MILLISECOND);
    }

    /**
     * Compares at minute precision. A schedule at 09:30:10 checked at 09:30:55 counts as now, so
     * it returns true. A schedule at 09:31 checked at 09:30:59 returns false.
     */
    public static boolean isPastOrNow(Date timeFrom) {
        // if timeFrom <= now time
        // then it has passed
        // otherwise it has not passed
        Date time1 = clearFields(timeFrom, Calendar.SECOND, Calendar.MILLISECOND);

        Calendar c1 = Calendar.getInstance();
        Date now = c1.getTime();
        Date time2 = clearFields(now, Calendar.SECOND, Calendar.MILLISECOND);

        // Equal truncated times count as past, so a schedule for the current minute is never
        // treated as upcoming.
        if (time1.getTime() == time2.getTime() || time1.before(time2))
            return true;

        return false;
    }

    /**
     * Compares against midnight at the start of today, so any time earlier today is not "before
     * today".
     */
    public static boolean isBeforeToday(Date d) {
        return d.before(clearFields(Calendar.getInstance().getTime(), Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND));
    }

    /**
     * Sets each listed Calendar field to 0 on a copy of the date and leaves the Date passed in
     * unchanged. HOUR_OF_DAY goes to midnight. Passing Calendar.HOUR instead would only reset
     * within the AM/PM half.
     */
    public static Date clearFields(Date date, int... fields) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        for (int field : fields)
            c.set(field, 0);
        return c.getTime();
    }

    /**
     * Starts from the current week, moves to the requested weekday, and copies in the hour and
     * minute of timeFrom, ignoring its date. If that moment falls before the current minute, it
     * adds a week. For example, on a Wednesday at 10:00, a Monday 09:00 repeat becomes next
     * Monday, and a Friday 09:00 repeat stays this Friday.
     */
    public static Date nextWeekdayTime(Date timeFrom, int weekday) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, weekday);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.HOUR_OF_DAY, getCalendarField(timeFrom, Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, getCalendarField(timeFrom, Calendar.MINUTE));

        Date d1 = c.getTime();
        Date d2 = clearFields(Calendar.getInstance().getTime(), Calendar.SECOND, Calendar.MILLISECOND);
        // before() is strict, so a slot in the current minute is kept this week. setAlarm may
        // still drop it if its milliseconds fall behind the clock.
        if (d1.before(d2)) // go to next week
            c.add(Calendar.WEEK_OF_MONTH, 1);

        return c.getTime();
    }

    /**
     * Only the hour and minute of the argument are kept. They are put on today's date, so a date
     * from another day comes back as today at that time.
     */
    public static Date truncateToMinute(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        Calendar c2 = Calendar.getInstance();
        c2.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
        c2.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
        c2.set(Calendar.SECOND, 0);
        c2.set(Calendar.MILLISECOND, 0);
        return c2.getTime();
    }

    /**
     * The Intent carries the whole schedule as JSON under "data". The schedule id is both the
     * action and the request code, so a later call for the same id updates that PendingIntent and
     * replaces its alarm.
     */
    public static void setNonRepeatingAlarm(Context context, ScheduleBean bean) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtra("data", new JsonConverter().getGson().toJson(bean));
        alarmIntent.setAction(String.valueOf(bean.getScheduleId()));
        // The long schedule id is narrowed to int for the request code, so ids outside the int
        // range wrap to another value.
        PendingIntent pIntentAlarm = PendingIntent.getBroadcast(context, (int) bean.getScheduleId(), alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The base time keeps its seconds. Any random offset is added on top.
        long alarmTime = bean.getTimeFrom().getTime();
        // if duration is greater than zero
        if (bean.getDuration() > 0) {
            // duration is in minutes, convert to millis
            int timeUpTo = randomUpTo(bean.getDuration()) * 60 * 1000;
            // For a duration of 5 minutes the offset is 0 to 5 whole minutes; a draw of 3 adds
            // 180000 ms. The product is computed in int, so durations above 35791 minutes
            // overflow.
            alarmTime += timeUpTo;
        }

        // compute time string
        String schedule = "Status Update Scheduled for : " +
                new SimpleDateFormat("MMM dd, yyyy").format(bean.getTimeFrom()) + " " +
                new SimpleDateFormat("HH:mm:ss").format(new Date(alarmTime));

        // If the resulting time is already past, setAlarm arms nothing. Only the log line below is
        // written.
        setAlarm(alarmTime, pIntentAlarm, context);

        Log.d("setNonRepeatingAlarm", schedule);
    }

    /**
     * Arms a single alarm for one repeat at the given time, reusing the schedule stored in the
     * earlier log entry. Because it uses the repeat id as both action and request code, it
     * replaces the pending alarm for that repeat.
     */
    public static void setRepeatSpecialAlarm(Context context, AlarmLogBean previousSchedule, Date time, RepeatBean repeat) {
        ScheduleBean bean = previousSchedule.getScheduleBean();

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtra("data", new JsonConverter().getGson().toJson(bean));
        // Unlike setRepeatingAlarms, this Intent carries no "repeat" extra.
        alarmIntent.setAction(String.valueOf(repeat.getId()));
        // "scheduleTime" holds the planned time before any random offset, so the receiver can tell
        // the intended slot from the actual firing time.
        alarmIntent.putExtra("scheduleTime", time.getTime());
        // we must pass repeat id here to distinguish between various repeats
        PendingIntent pIntentAlarm = PendingIntent.getBroadcast(context, repeat.getId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The offset is drawn anew on each call, with the same 0 to duration-minute range as the
        // one-off alarm.
        long alarmTime = time.getTime();
        // if duration is greater than zero
        if (bean.getDuration() > 0) {
            // duration is in minutes, convert to millis
            int timeUpTo = randomUpTo(bean.getDuration()) * 60 * 1000;
            alarmTime += timeUpTo;
        }

        // compute time string
        String schedule = "Status Update Scheduled for : " +
                new SimpleDateFormat("MMM dd, yyyy").format(time) + " " +
                new SimpleDateFormat("HH:mm:ss").format(new Date(alarmTime));

        // A time already past is dropped here, just as it is for the other alarms.
        setAlarm(alarmTime, pIntentAlarm, context);

        Log.d("setNonRepeatSpecial", " Fire Time = " + previousSchedule.getFireTime() + " Setting Repeat Alarm for Schedule ID: " + previousSchedule.getScheduleBean().getScheduleId() +
                "," + repeat.getId() + " scheduledTime : " + time + " Next Fire Time " + time.getTime());
    }

    /**
     * Arms one alarm per RepeatBean at the next matching weekday, keyed by repeat id. Every repeat
     * uses the same random offset.
     */
    private static void setRepeatingAlarms(Context context, ScheduleBean bean) {
        Date time = stripSeconds(bean.getTimeFrom());
        // randomUpTo runs even when the duration is 0, and then returns 0. A duration below -1
        // gives nextInt a bound that is not positive, which throws.
        int timeUpTo = randomUpTo(bean.getDuration()) * 60 * 1000;
        List<String> list = new ArrayList<String>();
        for (RepeatBean repeat : bean.getRepeats()) {
            // Seconds are already stripped from time, and nextWeekdayTime takes only its hour and
            // minute.
            Date nextWeekDayTime = nextWeekdayTime(time, repeat.getValue()); // get next week day date
            // convert day index into "Sunday" etc
            list.add(weekdays[repeat.getValue()]);

            // just change week day to set repeating for it
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("data", new JsonConverter().getGson().toJson(bean));
            intent.setAction(String.valueOf(repeat.getId()));
            // The receiver reads this flag to tell weekday repeats from the one-off alarm, which
            // never sets it.
            intent.putExtra("repeat", true); // tells broadcast receiver that its repeated
            // The planned weekday slot without the offset, which matches what
            // setRepeatSpecialAlarm sends.
            intent.putExtra("scheduleTime", nextWeekDayTime.getTime());
            // we must pass repeat id here to distinguish between various repeats
            PendingIntent pIntent = PendingIntent.getBroadcast(context, repeat.getId(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            long alarmTime = nextWeekDayTime.getTime();
            // if duration is greater than zero
            if (bean.getDuration() > 0) {
                // The shared offset is added only for a positive duration, so a duration of 0
                // fires exactly on the slot.
                alarmTime += timeUpTo;
            }

            // The schedule id and repeat id are joined with no separator, so ids 12 and 3 log as
            // "123".
            Log.d("setRepeatingAlarm", "Schedule ID, " + bean.getScheduleId() + repeat.getId() + " Setting alarm for : " + new Date(alarmTime));
            setAlarm(alarmTime, pIntent, context);
        }
        // compute time string
        String message = "Status Update Scheduled for : " +
                new SimpleDateFormat("MMM dd, yyyy").format(bean.getTimeFrom()) + " " +
                new SimpleDateFormat("HH:mm:ss").format(new Date(timeUpTo + time.getTime())) + "Will Repeat on : "
                + list.toString();

        // The logged time is the start time plus the shared offset. It is not the date of any
        // weekday alarm.
        Log.d("setRepeatingAlarm", message);
    }

    /**
     * Maps each RepeatBean value, a Calendar weekday from 1 to 7, to its name in the default
     * locale, keeping list order and duplicates.
     */
    public static ArrayList<String> getWeekdayNames(ArrayList<RepeatBean> beans) {
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
        ArrayList<String> weekdayNames = new ArrayList<String>();
        for (RepeatBean bean : beans)
            weekdayNames.add(weekdays[bean.getValue()]);
        return weekdayNames;
    }

    /**
     * Rebuilds the Intent that setNonRepeatingAlarm used, with the same action and request code,
     * and cancels the matching alarm.
     */
    private static void cancelNonRepeatingAlarm(Context context, ScheduleBean bean) {
        Date time = stripSeconds(bean.getTimeFrom());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String schedule = "Status Update Cancelled for : " +
                new SimpleDateFormat("MMM dd, yyyy").format(bean.getTimeFrom()) + " " +
                new SimpleDateFormat("HH:mm:ss").format(time);

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtra("data", new JsonConverter().getGson().toJson(bean));
        alarmIntent.setAction(String.valueOf(bean.getScheduleId()));
        PendingIntent pIntentAlarm = PendingIntent.getBroadcast(context, (int) bean.getScheduleId(), alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // PendingIntent matching ignores extras, so the JSON payload here does not affect which
        // alarm is cancelled.
        alarmManager.cancel(pIntentAlarm);

        Log.d("cancelNonRepeatingAlarm", schedule);
    }

    /**
     * For each repeat it rebuilds only the component, action and request code. That is enough to
     * match the PendingIntent made by setRepeatingAlarms or setRepeatSpecialAlarm, since extras
     * are not compared.
     */
    public static void cancelRepeatingAlarms(Context context, ScheduleBean bean) {
        Date time = stripSeconds(bean.getTimeFrom());

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<String> list = new ArrayList<String>();
        for (RepeatBean repeat : bean.getRepeats()) {
            // convert day index into "Sunday" etc
            list.add(weekdays[repeat.getValue()]);

            // to cancel just simply reconstruct intent with same action
            // and same request code
            Intent intent = new Intent(context, AlarmReceiver.class);
            // Must match the repeat id used when arming. A different action would match nothing
            // and would leave the alarm in place.
            intent.setAction(String.valueOf(repeat.getId()));

            // FLAG_UPDATE_CURRENT creates a PendingIntent if none exists, so cancel is called even
            // for a repeat that was never armed.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, repeat.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pIntent);
        }
        // compute time string
        String schedule = "Status Update Scheduled for : " +
                new SimpleDateFormat("MMM dd, yyyy").format(bean.getTimeFrom()) + " " +
                new SimpleDateFormat("HH:mm:ss").format(time) + "Repeat on : "
                + list.toString();

        Log.d("cancelRepeatingAlarm", schedule);
    }

    /**
     * Returns a uniformly random whole number from 0 to range inclusive. For example, range 3
     * gives nextInt(4), so one of 0, 1, 2 or 3.
     */
    public static int randomUpTo(int range) {
        Random rand = new Random();
        int min = 0;
        int max = range;
        return (rand.nextInt((max - min) + 1) + min);
    }

    /**
     * Reads one Calendar field, such as DAY_OF_WEEK or HOUR_OF_DAY, from the date in the default
     * time zone.
     */
    public static int getCalendarField(Date timeFrom, int fieldId) {
        Calendar c = Calendar.getInstance();
        c.setTime(timeFrom);
        return (c.get(fieldId));
    }

    /**
     * Reads the contact stored as JSON under lastSelectedContactKey.
     */
    public static ContactBean getLastSelectedContact(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String contactStr = prefs.getString(lastSelectedContactKey, null);
        // With no stored value the string is null, and Gson's fromJson returns null for null
        // input, so callers must handle a missing contact.
        return new Gson().fromJson(contactStr, ContactBean.class);
    }

    /**
     * Returns null when nothing has been stored under this key.
     */
    public static String getLastSelectedSinNpin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getString(lastSelectedSinNpinKey, null);
    }

    /**
     * The single path every alarm goes through. It chooses the most exact wake-up alarm the API
     * level offers.
     */
    private static void setAlarm(long alarmTime, PendingIntent pIntentAlarm, Context context) {
        // alarms whose time has already passed are skipped
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A time equal to the current millisecond is still armed. Anything earlier is dropped
        // without a log entry.
        if (alarmTime >= System.currentTimeMillis()) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23, this call fires in Doze idle mode, which setExact does not.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
            }
        }
    }

    /**
     * Only does anything on API 21 and above. The context must be an Activity, or the cast throws.
     */
    public static void makeStatusBarTransparent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Activity activity = (Activity) context;
            // Lets the layout extend under the status bar, which makes the transparent color below
            // visible over the content.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            activity.getWindow().getDecorView().setSystemUiVisibility(flags);

            // finally change the color
            Window window = activity.getWindow();

            // The window must draw the system bar backgrounds itself, or setStatusBarColor has no
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Arms the trial-end broadcast at the trial start plus trialDays whole days. When no start
     * date is stored, nothing is armed.
     */
    public static void scheduleTrialExpiry(Context context, int trialDays) {
        Intent intent = new Intent(context, TrialManagerReceiver.class);
        // This action sets it apart from the retry alarm, which also uses request code 0, so the
        // two PendingIntents do not replace each other.
        intent.setAction("com.alrora.autolink.trialExpired");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Date trialExp = AppConfig.getTrialStartDate(context);
        if (trialExp != null) {
            // For example, a start at midnight and 7 trial days gives 604800000 ms later. A past
            // result is dropped by setAlarm.
            long alarmTime = trialExp.getTime() + TimeUnit.DAYS.toMillis(trialDays);
            Log.d("ScheduleHelper", "Trial Expiry set for :" + new Date(alarmTime));
            setAlarm(alarmTime, pendingIntent, context);
        }
    }

    /**
     * Arms a one-off broadcast to ActionServiceRetryReceiver, delay milliseconds from now,
     * carrying the log entry as JSON.
     */
    public static void scheduleActionRetry(Context context, AlarmLogBean alarmLogBean, long delay) {
        Log.d("ScheduleHelper", "Scheduling Action Service Retry after " + delay + " ms.");
        Intent intent = new Intent(context, ActionServiceRetryReceiver.class);
        intent.setAction("com.alrora.autolink.actionServiceRetry");
        intent.putExtra("alarmLogBean", new JsonConverter().getGson().toJson(alarmLogBean));
        // Request code 0 and a fixed action mean there is only one retry PendingIntent. A newer
        // call swaps in its extras and replaces any pending retry alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A negative delay gives a past time, which setAlarm drops.
        long alarmTime = (new Date().getTime() + delay);
        setAlarm(alarmTime, pendingIntent, context);
    }

    /**
     * Posts a notification that opens TrialExpiredActivity, bringing an existing instance forward
     * where one exists.
     */
    public static void showTrialExpiredNotification(Context context) {
        // prepare intent which is triggered if the
        // notification is selected
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        Intent notificationIntent = new Intent(context, TrialExpiredActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 and no flags, so an existing matching PendingIntent is reused as it is.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        mBuilder.setContentIntent(intent);
        mBuilder.setSmallIcon(R.drawable.auto_link_logo_white);
        mBuilder.setContentTitle("AutoLink - Trial Expired");
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        mBuilder.setContentText("Your Trial period has been expired. Please Subscribe.");

        // notifyID allows you to update the notification later on.
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is shared with the subscription notice, so whichever is posted last
        // replaces the other.
        mNotificationManager.notify(1, mBuilder.build());
    }

    public static void showSubscriptionExpiredNotification(Context context) {
        // prepare intent which is triggered if the
        // notification is selected
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        Intent notificationIntent = new Intent(context, SubscriptionExpiredActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        mBuilder.setContentIntent(intent);
        mBuilder.setSmallIcon(R.drawable.auto_link_logo_white);
        mBuilder.setContentTitle("AutoLink - Subscription Expired");
        mBuilder.setContentText("Your Subscription has been expired. Please Re-Subscribe.");
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        // notifyID allows you to update the notification later on.
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id 1 as the trial notice, so only one of the two can be shown at a time.
        mNotificationManager.notify(1, mBuilder.build());
    }


    /**
     * Posts a failure notice that opens the log list. Sound and vibration follow the user's
     * notification preferences.
     */
    public static void showScheduleFailedNotification(Context context, AlarmLogBean alarmLogBean) {
        ScheduleBean.ScheduleType type = ScheduleBean.ScheduleType.fromCode(alarmLogBean.getScheduleBean().getType());

        // Both settings come from the default SharedPreferences, not from the prefsName file.
        String sound = ScheduleHelper.getPreference(context, "KEY_PREF_NOTIFICATION_SOUND", String.class);
        // getPreference always returns a Boolean for this class, false when unset, so the unboxing
        // below does not meet null.
        Boolean vibrate = ScheduleHelper.getPreference(context, "KEY_PREF_NOTIFICATION_VIBRATE", Boolean.class);

        Log.d("ScheduleHelper", " Generating Notification ....for Type :" + type.name());
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        Intent notificationIntent = new Intent(context, LogsListActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        mBuilder.setContentIntent(intent);
        mBuilder.setSmallIcon(R.drawable.auto_link_logo_white);
        mBuilder.setContentTitle("AutoLink - " + type.name() + " Schedule Failed.");
        // The type name is lower-cased in the text, so CALL reads as "call".
        mBuilder.setContentText("A scheduled " + type.name().toLowerCase() + " # " + alarmLogBean.getScheduleBean().getScheduleId() + " has become failed.");
        mBuilder.setAutoCancel(true);

        // A null or empty sound preference falls back to DEFAULT_SOUND, not a custom sound URI.
        if (!TextUtils.isEmpty(sound))
            mBuilder.setSound(Uri.parse(sound));
        else
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        // The pattern waits 1000 ms and then vibrates for 1000 ms.
        if (vibrate)
            mBuilder.setVibrate(new long[]{1000, 1000});

        // notifyID allows you to update the notification later on.
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the alarm id narrowed to int. A later success or failure notice for the same
        // alarm replaces this one.
        mNotificationManager.notify((int) alarmLogBean.getAlarmId(), mBuilder.build());
    }

    /**
     * Same as showScheduleFailedNotification except for the wording. It posts under the same alarm
     * id, so it replaces any earlier failure notice for that alarm.
     */
    public static void showScheduleSuccessNotification(Context context, AlarmLogBean alarmLogBean) {
        ScheduleBean.ScheduleType type = ScheduleBean.ScheduleType.fromCode(alarmLogBean.getScheduleBean().getType());

        String sound = ScheduleHelper.getPreference(context, "KEY_PREF_NOTIFICATION_SOUND", String.class);
        Boolean vibrate = ScheduleHelper.getPreference(context, "KEY_PREF_NOTIFICATION_VIBRATE", Boolean.class);

        Log.d("ScheduleHelper", " Generating Notification ....for Type :" + type.name());
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        Intent notificationIntent = new Intent(context, LogsListActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        mBuilder.setContentIntent(intent);
        mBuilder.setSmallIcon(R.drawable.auto_link_logo_white);
        mBuilder.setContentTitle("AutoLink - " + type.name() + " Schedule Successful.");
        mBuilder.setContentText("A scheduled " + type.name().toLowerCase() + " # " + alarmLogBean.getScheduleBean().getScheduleId() + " is successfully executed.");
        mBuilder.setAutoCancel(true);

        if (!TextUtils.isEmpty(sound))
            mBuilder.setSound(Uri.parse(sound));
        else
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        if (vibrate)
            mBuilder.setVibrate(new long[]{1000, 1000});

        // notifyID allows you to update the notification later on.
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm id is narrowed to int the same way as in the failure notice, which is what
        // makes the two replace each other.
        mNotificationManager.notify((int) alarmLogBean.getAlarmId(), mBuilder.build());
    }

    /**
     * The args are positional: an Intent to open, then the title, text and group name. When args
     * are given, all four must be present in that order, or the casts or the index fail.
     */
    public static void showNotification(Context context, int notificationId, Object... args) {
        Intent notificationIntent = null;
        String title = "Auto-Link", text = "", group = "";
        // With no args, the title is "Auto-Link", the text and group are empty, and the Intent
        // stays null.
        if (args != null && args.length > 0) {
            notificationIntent = ((Intent) args[0]);
            title = (String) args[1];
            text = (String) args[2];
            group = (String) args[3];
        }

        String sound = ScheduleHelper.getPreference(context, "KEY_PREF_NOTIFICATION_SOUND", String.class);
        Boolean vibrate = ScheduleHelper.getPreference(context, "KEY_PREF_NOTIFICATION_VIBRATE", Boolean.class);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        // Request code 0 with no flags, so notifications that share an equal Intent also share one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        mBuilder.setContentIntent(pendingIntent) //set intent
                .setSmallIcon(R.drawable.auto_link_logo_white) // your icon
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true) // to auto dismiss when selected
                .setGroup(group);

        if (!TextUtils.isEmpty(sound))
            mBuilder.setSound(Uri.parse(sound));
        else
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        if (vibrate)
            mBuilder.setVibrate(new long[]{1000, 1000});

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Posts a permission notice under requestCode, so each request code keeps its own notification
     * while all of them share one group.
     */
    public static void showPermissionNotification(Context context, int requestCode, String permission) {
        // get only permission name
        String[] nameParts = permission.split("\\.");
        // Takes the last dotted part of the permission and swaps underscores for spaces. For
        // example, android.permission.CALL_PHONE becomes "A permission to CALL PHONE is required
        // to let AutoLink work."
        String permName = "A permission to " + nameParts[nameParts.length - 1].replace("_", " ") +
                " is required to let AutoLink work.";
        Intent intent = new Intent(context, NotificationActivity.class);
        showNotification(context, requestCode, intent, "AutoLink - Permission(s) Required !", permName, "group_autolink_permission");
    }

    /**
     * Cancels the alarms of every stored schedule, marks each one inactive and writes the whole
     * list back. Each cancellation also shows its own toast.
     */
    public static void cancelAllSchedules(Context context) {
        ArrayList<ScheduleBean> schedules = AppConfig.getSchedules(context);
        ArrayList<ScheduleBean> cancelledSchedules = new ArrayList<ScheduleBean>();
        Log.d("ScheduleHelper", "Total # of Schedules to be canceled = " + schedules.size());
        for (ScheduleBean bean : schedules) {
            Log.d("ScheduleHelper", "cancelScheduleAlarm for : " + bean.getScheduleId());
            cancelSchedule(context, bean);
            bean.setActive(false);
            cancelledSchedules.add(bean);
        }
        // With no stored schedules nothing is written, so the saved list stays as it was.
        if (!cancelledSchedules.isEmpty()) {
            AppConfig.saveList(context, scheduleListKey, cancelledSchedules);
        }
    }

    /**
     * Arms alarms only for active schedules. Inactive ones are left with no alarms set.
     */
    public static void rescheduleEnabledEntries(Context context) {
        for (ScheduleBean bean : AppConfig.getSchedules(context)) {
            if (bean.isActive()) {
                rescheduleEntry(context, bean);
            }
        }
    }

    /**
     * Counts the days from the stored date of the last billing check to today.
     */
    public static int getDaysSinceLastBillingCheck(Context context) {
        int days = 0;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // When the key is missing, the default is today's date in the same format, which gives 0
        // days.
        String lastCheck = prefs.getString(lastBillingCheckKey, dateFormat.format(new Date()));
        try {
            // The parse uses the locale-dependent dateFormat. A date stored under a different
            // locale may fail to parse and so count as 0.
            days = (int) AppConfig.daysBetween(dateFormat.parse(lastCheck), new Date());
        } catch (ParseException e) {
            // an unparsable date counts as zero days
        }
        return days;
    }

    /**
     * Writes one value into the prefsName file, choosing the setter from the runtime type of the
     * value. getPreference reads the default preferences instead, so a value written here is not
     * read back there.
     */
    public static <T> void putPreference(Context context, String key, T object) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (object instanceof String) {
            prefsEditor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            prefsEditor.putInt(key, (Integer) object);
        } else if (object instanceof Double) {
            // A Double is stored as a float, so precision drops to about 7 significant digits, and
            // it must be read back with getFloat.
            prefsEditor.putFloat(key, ((Double) object).floatValue());
        } else if (object instanceof Float) {
            prefsEditor.putFloat(key, (Float) object);
        } else if (object instanceof Boolean) {
            prefsEditor.putBoolean(key, (Boolean) object);
        } else if (object instanceof List) {
            List objects = ((List<T>) object);
            // A null or empty list removes the key instead of storing "[]", so readers see it as
            // absent.
            if (objects != null && objects.size() > 0) {
                String list = new Gson().toJson(objects);
                Log.d(key + " = ", list);
                prefsEditor.putString(key, list);
            } else {
                Log.d(key + " = ", "null");
                prefsEditor.remove(key);
            }
        } else {
            prefsEditor.putString(key, new Gson().toJson(object));
        }
        // apply() writes asynchronously, so a process killed right afterwards may not save the
        // value.
        prefsEditor.apply();
    }

    /**
     * XORs every UTF-16 char with key. Running it again with the same key gives back the original
     * string. For example, 'A' (65) with key 1 becomes '@' (64) and then 'A' again.
     */
    public static String xorWithKey(String message, int key) {
        char[] chars = message.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            // Only the low 16 bits of key affect each char, because the compound assignment
            // narrows the result back to char.
            chars[i] ^= key;
        }

        return String.valueOf(chars);
    }

    /**
     * The same file that putPreference, removePreference and getDaysSinceLastBillingCheck use.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static void removePreference(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }

    /**
     * Runs the checks in order and returns the first failure: a call in progress, a SIM not ready,
     * no service, airplane mode, then a missing CALL_PHONE permission. It returns SUCCESS only
     * when all pass.
     */
    public static AlarmLogBean.AlarmStatus getCallStatus(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = manager.getCallState();
        ServiceState serviceState = getServiceState(context, manager);

        // fail if a call is already in progress
        if (callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == TelephonyManager.CALL_STATE_RINGING) {
            // Both an active call and a ringing one block a new call.
            return AlarmLogBean.AlarmStatus.FAILED_CALL_IN_PROGRESS;
        } else if (manager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return AlarmLogBean.AlarmStatus.FAILED_NO_SIM;
        } else if (serviceState != null && serviceState.getState() != ServiceState.STATE_IN_SERVICE) {
            return AlarmLogBean.AlarmStatus.FAILED_OUT_OF_SERVICE;
        } else if (isAirplaneModeOn(context)) { // check for airplane mode
            return AlarmLogBean.AlarmStatus.FAILED_AIRPLANE_MODE;
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) { // check call permission
            return AlarmLogBean.AlarmStatus.FAILED_PERMISSION_REQUIRED;
        }
        return AlarmLogBean.AlarmStatus.SUCCESS;
    }

    /**
     * Like getCallStatus, but it has no call-state check, since an SMS can go out during a call,
     * and it needs SEND_SMS.
     */
    public static AlarmLogBean.AlarmStatus getSmsStatus(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ServiceState serviceState = getServiceState(context, manager);

        // send sms only if a sim is ready
        if (manager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return AlarmLogBean.AlarmStatus.FAILED_NO_SIM;
        } else if (serviceState != null && serviceState.getState() != ServiceState.STATE_IN_SERVICE) {
            return AlarmLogBean.AlarmStatus.FAILED_OUT_OF_SERVICE;
        } else if (isAirplaneModeOn(context)) { // is airplane mode on?
            return AlarmLogBean.AlarmStatus.FAILED_AIRPLANE_MODE;
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return AlarmLogBean.AlarmStatus.FAILED_PERMISSION_REQUIRED;
        }

        return AlarmLogBean.AlarmStatus.SUCCESS;
    }

    /**
     * The phone's current service state, or null where it can't be read: before API 26, or
     * without READ_PHONE_STATE.
     */
    private static ServiceState getServiceState(Context context, TelephonyManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return null;
        return manager.getServiceState();
    }

    /**
     * Gets the state of Airplane Mode.
     */
    private static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Reads from the default SharedPreferences. Any class other than String, Integer, Float or
     * Boolean returns null.
     */
    public static <T> T getPreference(Context context, String key, Class<T> cls) {
        T object = null;
        // This is a different file from prefsName, so values saved with putPreference are not
        // found here.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultPrefs != null) {
            if (cls.equals(String.class)) {
                object = (T) defaultPrefs.getString(key, null);
            } else if (cls.equals(Integer.class)) {
                // -1 marks a missing value, so a stored -1 also comes back as null. Float works
                // the same way.
                int value = defaultPrefs.getInt(key, -1);
                if (value != -1)
                    object = (T) new Integer(value);
            } else if (cls.equals(Float.class)) {
                float value = defaultPrefs.getFloat(key, -1);
                if (value != -1)
                    object = (T) new Float(value);
            } else if (cls.equals(Boolean.class)) {
                // A Boolean is never null. A missing key comes back as false.
                object = (T) (new Boolean(defaultPrefs.getBoolean(key, false)));
            }
        }


        return object;
    }

    /**
     * Looks up an array resource named "mdcolor_" plus typeColor and returns a random color from
     * it. If the array is missing, the theme's colorPrimary is used.
     */
    public static int getMaterialColor(Context context, String typeColor) {
        int returnColor = context.getResources().getColor(R.color.colorPrimary);

        // getIdentifier returns 0 when no such resource exists, and that skips the random pick.
        int arrayId = context.getResources().getIdentifier("mdcolor_" + typeColor, "array", context.getPackageName());

        if (arrayId != 0) {
            TypedArray colors = context.getResources().obtainTypedArray(arrayId);
            // Math.random() is below 1, so the index runs from 0 to length minus 1. An entry that
            // isn't a color gives Color.BLACK.
            int index = (int) (Math.random() * colors.length());
            returnColor = colors.getColor(index, Color.BLACK);
            colors.recycle();
        }
        return returnColor;
    }

    /**
     * Toggles the soft keyboard with SHOW_FORCED, so it shows even without a focused text field.
     * Calling it while the keyboard is up hides it.
     */
    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Shows a two-button dialog. Allow opens this app's system settings page, and the negative
     * button only closes the dialog.
     */
    public static void showPermissionDeniedDialog(Activity activity) {
        new AlertDialog.Builder(activity, R.style.AlertDialogStyleDefault)
                .setTitle("Permission Denied")
                .setMessage("Without required permissions " +
                        activity.getString(R.string.app_name) + " is unable to work properly. " +
                        "Please Allow permissions to continue !")
                .setPositiveButton(R.string.Allow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // open app settings to enable permissions
                        openAppSettings(activity);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Opens the system details screen for this package, where the user can grant permissions.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }
}
