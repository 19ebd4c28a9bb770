package com.alrora.autolink.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.alrora.autolink.R;
import com.alrora.autolink.adapter.ScheduleAdapter;
import com.alrora.autolink.bean.AlarmLogBean;
import com.alrora.autolink.bean.RepeatBean;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.helper.ScheduleHelper;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The app's stored data: schedules, logs, ids, the trial start and a mirror of the settings, all
 * kept in ScheduleHelper's preferences file as JSON made by JsonConverter.
 */
public class AppConfig {

    private static final String NEXT_ID_KEY = "nextId";
    private static final String TRIAL_START_KEY = "trialStartDate";
    private static final String ONBOARDED_KEY = "onboarded";
    private static final String SETTING_PREFIX = "setting.";
    /** The file an older version kept its schedule list in, on external storage. */
    private static final String LEGACY_FILE = "AutoLink/schedules.json";

    private static SharedPreferences prefs(Context context) {
        return ScheduleHelper.getPrefs(context);
    }

    public static <T> void saveList(Context context, String key, List<T> list) {
        prefs(context).edit().putString(key, new JsonConverter().getGson().toJson(list)).apply();
    }

    public static ArrayList<ScheduleBean> getSchedules(Context context) {
        return getList(context, ScheduleHelper.scheduleListKey, new TypeToken<ArrayList<ScheduleBean>>() {}.getType());
    }

    public static ArrayList<AlarmLogBean> getAlarmLogs(Context context) {
        return getList(context, ScheduleHelper.alarmLogListKey, new TypeToken<ArrayList<AlarmLogBean>>() {}.getType());
    }

    private static <T> ArrayList<T> getList(Context context, String key, Type type) {
        ArrayList<T> list = new JsonConverter().getGson().fromJson(prefs(context).getString(key, null), type);
        return list == null ? new ArrayList<T>() : list;
    }

    // Schedule, repeat and alarm ids share one sequence, so no two of them are ever the same.
    private static synchronized long nextId(Context context) {
        long id = prefs(context).getLong(NEXT_ID_KEY, 1);
        prefs(context).edit().putLong(NEXT_ID_KEY, id + 1).commit();
        return id;
    }

    public static long nextScheduleId(Context context) {
        return nextId(context);
    }

    public static int nextRepeatId(Context context) {
        return (int) nextId(context);
    }

    public static long nextAlarmId(Context context) {
        return nextId(context);
    }

    /**
     * Records the trial start as now, and the last billing check as that day, once: an existing
     * start is never moved.
     */
    public static void initialize(Context context) {
        if (getTrialStartDate(context) == null) {
            long now = System.currentTimeMillis();
            prefs(context).edit().putLong(TRIAL_START_KEY, now).commit();
            ScheduleHelper.putPreference(context, ScheduleHelper.lastBillingCheckKey, ScheduleHelper.dateFormat.format(new Date(now)));
        }
    }

    public static Date getTrialStartDate(Context context) {
        long start = prefs(context).getLong(TRIAL_START_KEY, -1);
        return start < 0 ? null : new Date(start);
    }

    private static Date getTrialEndDate(Context context) {
        Date start = getTrialStartDate(context);
        int trialDays = context.getResources().getInteger(R.integer.trial_days);
        return start == null ? null : new Date(start.getTime() + TimeUnit.DAYS.toMillis(trialDays));
    }

    public static boolean isTrialExpired(Context context) {
        Date end = getTrialEndDate(context);
        return end != null && end.getTime() <= System.currentTimeMillis();
    }

    public static String getExpiryReason(Context context) {
        if (!isTrialExpired(context))
            return null;
        return "Your free trial of " + context.getResources().getInteger(R.integer.trial_days) +
                " days ended on " + ScheduleHelper.dateFormat.format(getTrialEndDate(context)) + ".";
    }

    public static long daysBetween(Date from, Date to) {
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }

    public static void markOnboarded(Context context) {
        prefs(context).edit().putBoolean(ONBOARDED_KEY, true).apply();
    }

    private static File legacyFile() {
        return new File(Environment.getExternalStorageDirectory(), LEGACY_FILE);
    }

    public static boolean hasLegacyData() {
        return legacyFile().isFile();
    }

    /**
     * Adds the legacy file's schedules to the saved list, with a fresh id where the id is taken,
     * sets the alarms of the active ones, then deletes the file.
     */
    public static void migrateLegacyData(Context context) {
        ArrayList<ScheduleBean> schedules = getSchedules(context);
        Set<Long> ids = new HashSet<Long>();
        for (ScheduleBean bean : schedules)
            ids.add(bean.getScheduleId());
        try (Reader reader = new InputStreamReader(new FileInputStream(legacyFile()), "UTF-8")) {
            ArrayList<ScheduleBean> legacy = new JsonConverter().getGson().fromJson(reader,
                    new TypeToken<ArrayList<ScheduleBean>>() {}.getType());
            if (legacy != null) {
                // The id sequence moves past every id the legacy schedules and their repeats carry.
                long next = prefs(context).getLong(NEXT_ID_KEY, 1);
                for (ScheduleBean bean : legacy) {
                    next = Math.max(next, bean.getScheduleId() + 1);
                    for (RepeatBean repeat : bean.getRepeats())
                        next = Math.max(next, repeat.getId() + 1);
                }
                prefs(context).edit().putLong(NEXT_ID_KEY, next).commit();
                for (ScheduleBean bean : legacy) {
                    // A fresh id comes after every id above, so it is never taken.
                    if (!ids.add(bean.getScheduleId()))
                        bean.setScheduleId(nextScheduleId(context));
                    schedules.add(bean);
                    if (bean.isActive())
                        ScheduleHelper.rescheduleEntry(context, bean);
                }
            }
        } catch (IOException e) {
            Log.e("AppConfig", "Legacy data could not be read", e);
            return;
        }
        // Saved in the order ScheduleAdapter keeps, by schedule id.
        new ScheduleAdapter(context, schedules).sort();
        saveList(context, ScheduleHelper.scheduleListKey, schedules);
        legacyFile().delete();
    }

    /**
     * Mirrors a setting; a null value removes it.
     */
    public static void savePreference(Context context, String key, Object value) {
        if (value == null)
            prefs(context).edit().remove(SETTING_PREFIX + key).apply();
        else
            prefs(context).edit().putString(SETTING_PREFIX + key, String.valueOf(value)).apply();
    }

    /**
     * The mirrored setting as Integer, Boolean or String; null when absent.
     */
    public static <T> T getPreference(Context context, String key, Class<T> cls) {
        String value = prefs(context).getString(SETTING_PREFIX + key, null);
        if (value == null)
            return null;
        if (cls.equals(Integer.class))
            return cls.cast(Integer.valueOf(value));
        if (cls.equals(Boolean.class))
            return cls.cast(Boolean.valueOf(value));
        return cls.cast(value);
    }

    public static void commitPreferences(Context context) {
        prefs(context).edit().commit();
    }

    /**
     * Cancels the stored schedules' alarms, then removes schedules, logs and the settings mirror;
     * the trial start and the id sequence stay.
     */
    public static void clearData(Context context) {
        ScheduleHelper.cancelAllSchedules(context);
        SharedPreferences.Editor editor = prefs(context).edit()
                .remove(ScheduleHelper.scheduleListKey)
                .remove(ScheduleHelper.alarmLogListKey);
        for (String key : prefs(context).getAll().keySet()) {
            if (key.startsWith(SETTING_PREFIX))
                editor.remove(key);
        }
        editor.commit();
    }

    /**
     * The key purchase signatures are checked with. None ships, so no signature verifies.
     */
    public static String getPublicKey() {
        return "";
    }

    public static String getStackTraceString(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
