/*
 * On an alarm, decodes the "data" JSON into a ScheduleBean and marks it executed at the current
 * time. It then re-serializes the bean and starts ActionService with it plus the repeat flag and
 * schedule time.
 */
package com.alrora.autolink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.util.JsonConverter;
import com.alrora.autolink.service.ActionService;

import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // getLong yields 0 when the key is missing, so the time then reads as the epoch.
            final Long scheduleTime = extras.getLong("scheduleTime");
            final ScheduleBean scheduleBean = new JsonConverter().getGson().fromJson(extras.getString("data"), ScheduleBean.class);
            if (scheduleBean == null) Log.d("AlarmReceiver" , "ScheduleBean is null !");
            final boolean repeat = extras.getBoolean("repeat");
            if (scheduleBean != null) {
                scheduleBean.setExecuted(true);
                scheduleBean.setLastExecuted(new Date(System.currentTimeMillis()));
                // The anonymous Intent subclass adds the extras in an instance initializer before
                // the service starts.
                context.startService(new Intent(context, ActionService.class) {{
                    putExtra("scheduleBean", new JsonConverter().getGson().toJson(scheduleBean));
                    putExtra("repeat", repeat);
                    putExtra("scheduleTime", scheduleTime);
                }});
            }
            // Logged even when the bean is null and no service was started.
            Log.d("AlarmReceiver", "Alarm Received : " + scheduleBean + " scheduleTime " + new Date(scheduleTime));
        }

    }
}
