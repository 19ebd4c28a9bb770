/*
 * Stand-in for Firebase's FirebaseApp (firebase-common), a host service that can't be had here:
 * initializeApp only records the application context, as no Firebase project is reached.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null)
            instance = new FirebaseApp(context);
        return instance;
    }
}
