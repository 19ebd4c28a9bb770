/*
 * Shows a progress dialog, builds a call schedule from fixed values and dials it once the line is
 * not off-hook, re-checking every 30 s through waitHandler. Without CALL_PHONE it posts the
 * permission notice and finishes. When the call activity returns with request code 1,
 * CallStateListener is registered; it logs every state and, on off-hook, reads the foreground call
 * state by reflection. onDestroy cancels pending re-checks and unregisters the listener.
 */
package com.alrora.autolink.service;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alrora.autolink.R;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.helper.ScheduleHelper;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Waits until no call is off-hook, then starts a call for result and listens for call state
 * changes afterwards, until it is destroyed.
 */
public class CallInitiatorActivity extends Activity {

    /**
     * Posts the 30-second re-checks; onDestroy clears it, so no check runs after the activity is
     * gone.
     */
    private final Handler waitHandler = new Handler();
    /**
     * Null until the call activity returns, which is why onDestroy checks it before unregistering.
     */
    private CallStateListener phoneStateListener = null;

    /**
     * Logs each call state; only the off-hook case does further work.
     */
    class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state,String incomingNumber){
            super.onCallStateChanged(state, incomingNumber);
            switch(state){
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d("PhoneStateListener", "CALL_STATE_IDLE");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d("PhoneStateListener", "CALL_STATE_OFFHOOK");

                    try {
                        // CallManager is an internal telephony class reached by name through
                        // reflection; any lookup or invocation failure is caught and printed, so
                        // the listener keeps running.
                        Class<?> callManagerClass = Class.forName("com.android.internal.telephony.CallManager");
                        Method getInstance = callManagerClass.getMethod("getInstance");
                        Method getActiveFgCallState = callManagerClass.getMethod("getActiveFgCallState");

                        Object callManager = getInstance.invoke(null);
                        getActiveFgCallState.invoke(callManager);

                        // Logged once for each change to off-hook.
                        Object callState = getActiveFgCallState.invoke(callManager);
                        Log.d("PhoneStateListener",String.valueOf(callState));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d("PhoneStateListener", "CALL_STATE_RINGING");
                    break;
            }

        }
    }
   

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_intitiator);
        ScheduleHelper.makeStatusBarTransparent(this);
        // Stays up until the call starts or the activity gives up for lack of permission.
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AlertDialogStyleDefault);
        progressDialog.setTitle("Auto Link");
        progressDialog.setMessage("Initiating Call Sequence...");
        progressDialog.setIcon(R.drawable.auto_link_logo_white);
        progressDialog.show();

        // The schedule is built here from fixed values, not read from the intent.
        ScheduleBean scheduleBean = new ScheduleBean(getApplicationContext(),
                "Alex", "0555010000", new Date(), new Date(), 0, ScheduleBean.ScheduleType.CALL.getCode(), null);
        final TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (scheduleBean != null) {

            String contactNumber = scheduleBean.getContactNumber();
            // Same number format as ActionService.placeCall: a single number gets a comma and the
            // title appended.
            if (!scheduleBean.hasMultipleNumbers())
                contactNumber += ","+scheduleBean.getTitle();

            final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactNumber));
            if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission the call can't start; the permission notice leads to the
                // app's settings.
                ScheduleHelper.showPermissionNotification(getApplicationContext(), 1, Manifest.permission.CALL_PHONE);
                progressDialog.dismiss();
                finish();
                return;
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Looks again every 30 s without blocking the main thread, and only goes on once the
            // line is no longer off-hook.
            new Runnable() {
                @Override
                public void run() {
                    // The runnable's first run happens synchronously in onCreate and later runs
                    // come from waitHandler. Any state other than off-hook, including idle and
                    // ringing, proceeds to the call.
                    int state = tmgr.getCallState();
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        Log.d("ActionService", "BC is on call !");
                        waitHandler.postDelayed(this, TimeUnit.SECONDS.toMillis(30));
                        return;
                    }

                    progressDialog.dismiss();
                    // Request code 1 is what onActivityResult matches before it starts listening.
                    startActivityForResult(intent,1);
                }
            }.run();
        }
    }
    /**
     * Only request code 1 registers a listener; other results go only to the superclass.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==1) {
           Log.d("CallInitiatorActivity","onActivityResult");
            Log.d("outGoingCallReceiver", "NEW_OUTGOING_CALL");
            phoneStateListener = new CallStateListener();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, which ends the polling loop.
        waitHandler.removeCallbacksAndMessages(null);
        if (phoneStateListener != null)
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }



}
