package com.alrora.autolink.util;

import android.content.Context;

import com.alrora.autolink.helper.ScheduleHelper;

/**
 * Remembers whether onboarding is done. The stored flag is false until WelcomeActivity's
 * launchNextScreen sets it true, so false means the welcome slides still have to be shown.
 */
public class FirstRunHelper {

    private static final String KEY = "firstRunCompleted";
    private final Context context;

    public FirstRunHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isCompleted() {
        return ScheduleHelper.getPrefs(context).getBoolean(KEY, false);
    }

    public void setCompleted(boolean completed) {
        ScheduleHelper.getPrefs(context).edit().putBoolean(KEY, completed).commit();
    }
}
