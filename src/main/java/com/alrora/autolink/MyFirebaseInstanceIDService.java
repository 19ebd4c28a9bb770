/*
 * Extends the Firebase instance ID service without overriding anything, keeping the inherited
 * behavior.
 */
package com.alrora.autolink;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
