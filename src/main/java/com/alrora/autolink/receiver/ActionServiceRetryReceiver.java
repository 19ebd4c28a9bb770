/*
 * Restarts ActionService with the received intent's extras. Broadcasts without extras are logged
 * and ignored.
 */
package com.alrora.autolink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alrora.autolink.service.ActionService;

public class ActionServiceRetryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("ActionServiceReceiver", "Broadcast Received !");

        if (intent != null && intent.getExtras() != null) {

            Intent action = new Intent(context, ActionService.class);
            // Copies every extra so the service gets the same payload as the broadcast.
            action.putExtras(intent);

            Log.d("ActionServiceReceiver", "Starting ActionService.");

            context.startService(action);

        } else {

            Log.e("ActionServiceReceiver", "Intent is null, Exiting.");

        }

    }

}
