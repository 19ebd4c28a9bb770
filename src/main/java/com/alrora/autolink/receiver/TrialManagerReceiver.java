/*
 * Forwards the broadcast to TrialManagerService, copying only its action so the service can tell
 * which event started it.
 */
package com.alrora.autolink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alrora.autolink.service.TrialManagerService;

public class TrialManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("TrialManagerReceiver", "Checking Expiry...");

        Intent service_intent = new Intent(context, TrialManagerService.class);
        // Extras from the broadcast are not carried over.
        service_intent.setAction(intent.getAction());

        context.startService(service_intent);

    }
}
