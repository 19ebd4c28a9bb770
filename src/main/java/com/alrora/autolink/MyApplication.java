/*
 * Installs a process-wide handler for uncaught exceptions when the app starts. Each crash is
 * logged, reported through Firebase Crash, then shown on a crash screen before the process ends.
 */
package com.alrora.autolink;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.alrora.autolink.activity.CrashActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crash.FirebaseCrash;

import java.io.Serializable;

public class MyApplication extends Application implements Serializable {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                handleCrash(thread, e);
            }
        });

    }

    public void handleCrash(Thread thread, Throwable e) {
        Log.e("MyApplication", "Error", e);
        // Firebase is set up before reporting so the default Firebase app exists when the report
        // is sent.
        FirebaseApp.initializeApp(getApplicationContext());
        FirebaseCrash.report(e);
        Intent intent = new Intent(getApplicationContext(), CrashActivity.class);
        // Starting an activity from the application context, outside any activity, requires a new
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("exception", e);
        startActivity(intent);
        System.exit(1);
    }
}
