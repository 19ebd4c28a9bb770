/*
 * Alarm manager alarms are cleared on reboot, so this asks ScheduleHelper to re-register the
 * enabled entries.
 */
package com.alrora.autolink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alrora.autolink.helper.ScheduleHelper;

public class BootAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootAlarmReceiver", "Rescheduling Action Alarms On Reboot");
        ScheduleHelper.rescheduleEnabledEntries(context);
    }
}
