/*
 * Stand-in for Firebase's FirebaseInstanceIdService (gone from firebase-iid), a host service that
 * can't be had here: a plain service that nothing binds to, as no instance id is ever issued.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
