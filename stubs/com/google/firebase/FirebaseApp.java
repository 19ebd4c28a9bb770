/*
 * Stand-in for Firebase's FirebaseApp (firebase-common), a host service that can't be had here:
 * initializeApp only hands back the one app instance, as no Firebase project is reached.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return INSTANCE;
    }
}
