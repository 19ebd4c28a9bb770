/*
 * Receives action result broadcasts and, only while the logs list is visible, parses the JSON
 * "alarmLogBean" extra and hands the bean to the shared LogAdapter instance.
 */
package com.alrora.autolink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alrora.autolink.activity.LogsListActivity;
import com.alrora.autolink.activity.ScheduleListActivity;
import com.alrora.autolink.adapter.LogAdapter;
import com.alrora.autolink.bean.AlarmLogBean;
import com.alrora.autolink.util.JsonConverter;

public class ActionServiceResultsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // ScheduleListActivity's state is only logged and does not affect the outcome.
        Log.d("ActionServiceBcReceiver", "LogsListActivity.isActivityAlive() = " + LogsListActivity.isVisible() + " " +
                "ScheduleListActivity.isActivityAlive() = " + ScheduleListActivity.isActive());


        // When the logs list is not visible, the broadcast is dropped without parsing.
        if (LogsListActivity.isVisible()) {

            Log.d("ActionServiceBcReceiver", "serviceResultsReceiver Updating AlarmLogArrayAdapter.");

            String jsonString = intent.getExtras().getString("alarmLogBean");

            AlarmLogBean alarmLogBean = new JsonConverter().getGson().fromJson(jsonString,
                    AlarmLogBean.class);

            // A null parse result is logged and leaves the adapter unchanged.
            if (alarmLogBean != null) {
                LogAdapter.instance.updateLog(alarmLogBean);
            } else {
                Log.e("ActionServiceBcReceiver", "alarmLogBean is null !");
            }

        }

    }

}
