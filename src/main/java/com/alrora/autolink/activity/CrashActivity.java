package com.alrora.autolink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.alrora.autolink.R;
import com.alrora.autolink.util.AppConfig;

/**
 * Crash screen. It expects its intent to carry the uncaught throwable under "exception". Without
 * extras, getExtras returns null and onCreate throws.
 */
public class CrashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CrashActivity", "wich");
        Throwable e = (Throwable) getIntent().getExtras().getSerializable("exception");
        // Not cancelable, so the user must choose one of the two buttons.
        new AlertDialog.Builder(this, R.style.AlertDialogStyleBad)
                .setTitle("Auto-Link Stopped working!")
                .setMessage("Unfortunately autolink has stopped working. Do you want to Attempt Recovery ?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Case where user wants to auto recover.
                        // Recovery clears the stored app data and the default preferences,
                        // then launches the SplashActivity again
                        AppConfig.clearData(getApplicationContext());
                        // Default preferences are cleared as well as app data, so the restart has
                        // no old state. apply writes them asynchronously.
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().apply();
                        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                        // Brings an existing SplashActivity in the task to the front instead of
                        // stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish(); // Crash activity dies, as it should
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Case where user wants to recover on his/her own - IGNORE
                        finish(); // Dismiss Dialog and finish crash Activity
                        // finish alone would keep the process alive. This ends the process with
                        // status 1.
                        System.exit(1); // Kill the process
                    }
                })
                .setCancelable(false)
                .show();
    }
}
