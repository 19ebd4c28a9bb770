/*
 * Stand-in for Firebase Crash Reporting's FirebaseCrash (firebase-crash, not served), a host service
 * that can't be had here: a report goes to the device log instead of Firebase's servers.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "Crash reported", throwable);
    }
}
