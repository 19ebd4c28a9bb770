/*
 * Shows the saved call and SMS schedules in a list and is where they are created, edited and
 * deleted. On creation it builds a shared ScheduleAdapter from the schedules stored in AppConfig.
 * Tapping a row opens the matching editor for that position. A long press deletes the row, with an
 * undo that re-adds the schedule and re-registers it through ScheduleHelper. The two floating
 * buttons open a blank call or SMS editor once the needed runtime permission is granted, and
 * editor replies that come back OK redraw the list. Each resume sets the static active flag and,
 * when the trial is over without a subscription, moves to the trial-expired screen; onDestroy
 * clears the flag.
 */
package com.alrora.autolink.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.github.clans.fab.FloatingActionButton;
import com.alrora.autolink.R;
import com.alrora.autolink.adapter.ScheduleAdapter;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.billing.BillingManager;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.helper.FloatingActionMenu;
import com.alrora.autolink.helper.ScheduleHelper;
import com.alrora.autolink.helper.ScrollDirectionCallback;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class ScheduleListActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance and can be read through isActive without a
     * reference to the activity. It is true from the first onResume until onDestroy.
     */
    private static boolean active = false;
    private FloatingActionButton callFab, smsFab;
    private FloatingActionMenu fabMenu;
    /**
     * Request codes for the editor screens, returned through onActivityResult. Values 1 and 2 are
     * also used as permission request codes, but those come back through a separate callback, so
     * the two uses do not clash.
     */
    private int requestCodeNewCall = 1, requestCodeEditCall = 2, requestCodeNewSms = 3, requestCodeEditSms = 4;
    /**
     * Holds the schedule most recently long-pressed; it is null until the first long press.
     */
    private ScheduleBean selectedSchedule = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the list is bound below. The list, the click handlers and
        // onActivityResult all reach the adapter through the static ScheduleAdapter.instance, and
        // each recreation replaces it with a new one built from the stored schedules.
        ScheduleAdapter.setInstance(new ScheduleAdapter(this, AppConfig.getSchedules(getApplicationContext())));

        setContentView(R.layout.activity_schedule_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        smsFab = (FloatingActionButton) findViewById(R.id.fab2);
        callFab = (FloatingActionButton) findViewById(R.id.fab1);
        fabMenu = (FloatingActionMenu) findViewById(R.id.fab_menu);

        ListView listView = (ListView) findViewById(R.id.list_schedule);
        // The ListView shows this view instead of rows whenever the adapter reports no items.
        listView.setEmptyView(findViewById(R.id.emptyView));
        listView.setAdapter(ScheduleAdapter.instance);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The editor is chosen from the bean's type code. An exact match with the CALL
                // code opens the call editor, and any other code opens the SMS editor.
                boolean isCall = ScheduleBean.ScheduleType.CALL.getCode() == ((ScheduleBean) ScheduleAdapter.instance.getItem(position)).getType();
                Intent nextActivity = new Intent(getBaseContext(), (isCall ? ScheduleCallActivity.class : ScheduleSMSActivity.class));
                // The list position, under the extra name "index", is the only thing in the intent
                // that identifies the schedule.
                nextActivity.putExtra("index", position);
                startActivityForResult(nextActivity, (view == callFab ? requestCodeEditCall : requestCodeEditSms));
                // This redraw happens right after the editor is launched, before any reply has
                // arrived.
                ScheduleAdapter.instance.notifyDataSetChanged();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The tapped item is kept in a field until the delete is confirmed. Each long press
                // overwrites it.
                selectedSchedule = (ScheduleBean) ScheduleAdapter.instance.getItem(position);
                new AlertDialog.Builder(ScheduleListActivity.this, R.style.AlertDialogStyleBad)
                        .setTitle("Delete Schedule")
                        .setMessage("Do you really want to delete this schedule ? ")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The item is removed by position, but its schedule is cancelled
                                // using the bean captured before removal. Undo keeps this bean even
                                // if a later long press changes the field.
                                final ScheduleBean deletedSchedule = selectedSchedule;
                                ScheduleAdapter.instance.removeScheduleAt(position);
                                ScheduleHelper.cancelSchedule(getApplicationContext(), deletedSchedule);
                                Snackbar.make(findViewById(R.id.layout_schedule_list), "Schedule has been deleted.", Snackbar.LENGTH_LONG).setAction("Undo", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Undo re-adds the same bean object and schedules it again
                                        // with ScheduleHelper, reversing both steps of the delete
                                        // in the same order.
                                        ScheduleAdapter.instance.addSchedule(deletedSchedule);
                                        ScheduleHelper.scheduleEntry(getApplicationContext(), deletedSchedule);
                                    }
                                }).show();
                            }

                        })
                        .setNegativeButton(android.R.string.no, null).show();
                // Returning true consumes the long press, so the row's plain click listener does
                // not also fire.
                return true;
            }
        });

        // Fab Click Actions
        callFab.setOnClickListener(createFabClickListener());
        // Each button gets its own listener from the same factory. The listener tells which button
        // was pressed by comparing the clicked view with the stored button references.
        smsFab.setOnClickListener(createFabClickListener());

        // Animate Fab Items
        fabMenu.attachToListView(listView, new ScrollDirectionCallback() {
            @Override
            public void onScrollUp() {
            }

            @Override
            public void onScrollDown() {
            }
        }, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // This runs at the end of every onCreate, so a recreated activity reads the skip
        // preference again.
        showProtectedAppsMessage();
    }

    // region Schedulers :

    private View.OnClickListener createFabClickListener() {
        // The listener first closes the menu with animation. It then either asks for the matching
        // permission or opens the matching editor. On the permission path it only makes the
        // request; the editor is opened later by onRequestPermissionsResult, and only if the
        // permission was granted.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);

                if (v == callFab) {
                    if (ContextCompat.checkSelfPermission(ScheduleListActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        requestCallPermission();
                    } else {
                        // The editor is opened 270 ms after the animated close starts. The delay
                        // is posted on a Handler for the click's thread rather than run inside the
                        // click.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openCallScheduler();
                            }
                        }, 270);
                    }
                } else if (v == smsFab) {
                    if (ContextCompat.checkSelfPermission(ScheduleListActivity.this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED && v == smsFab) {
                        requestSmsPermission();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openSmsScheduler();
                            }
                        }, 270);
                    }
                }
            }
        };
    }

    /**
     * Opens the call editor with no index extra, unlike a list tap, under the new-call request
     * code.
     */
    void openCallScheduler() {
        Intent nextActivity = new Intent(getBaseContext(), ScheduleCallActivity.class);
        startActivityForResult(nextActivity, requestCodeNewCall);
    }

    void openSmsScheduler() {
        Intent nextActivity = new Intent(getBaseContext(), ScheduleSMSActivity.class);
        startActivityForResult(nextActivity, requestCodeNewSms);
    }

    /**
     * The permission request codes, 1 here and 2 in requestSmsPermission, are the only cases
     * onRequestPermissionsResult switches on. Any other code falls through the switch and is
     * ignored.
     */
    void requestCallPermission() {
        ActivityCompat.requestPermissions(ScheduleListActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
    }

    void requestSmsPermission() {
        ActivityCompat.requestPermissions(ScheduleListActivity.this, new String[]{Manifest.permission.SEND_SMS}, 2);
    }

    // endregion

    // region Override Methods :

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean showRationale;
        // An interrupted request comes back with empty arrays and counts as cancelled.
        if (grantResults.length == 0)
            return;
        // For either code, a grant opens the matching editor at once, without the 270 ms delay
        // used on the button path. A denial shows a snackbar whose Allow action asks again when a
        // rationale is due; otherwise it opens the app settings screen through ScheduleHelper.
        switch (requestCode) {
            case 1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCallScheduler();
                } else {
                    // The SDK check short-circuits, so shouldShowRequestPermissionRationale, added
                    // in API 23, is never called on older releases. There showRationale stays
                    // false and the settings branch runs. After a denial marked "don't ask again",
                    // the platform also returns false, so the user goes to settings instead of a
                    // request that would be denied again without any prompt.
                    showRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(permissions[0]);
                    if (showRationale) {
                        Snackbar.make(findViewById(R.id.layout_schedule_list), "Permission To Make Phone Call Is Required To Add Call Schedules.", Snackbar.LENGTH_LONG)
                                .setAction("Allow", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        requestCallPermission();
                                    }
                                }).show();
                    } else {
                        ScheduleHelper.openAppSettings(this);
                    }
                }
                break;
            case 2:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openSmsScheduler();
                } else {
                    showRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(permissions[0]);
                    if (showRationale) {
                        Snackbar.make(findViewById(R.id.layout_schedule_list), "Permission To Send SMS Is Required To Add SMS Schedules.", Snackbar.LENGTH_LONG)
                                .setAction("Allow", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        requestSmsPermission();
                                    }
                                }).show();
                    } else {
                        ScheduleHelper.openAppSettings(this);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_schedule_list, menu);
        // The first item of the inflated menu is hidden every time the menu is created, whatever
        // that item is.
        menu.getItem(0).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each handled item returns true. The about item instead falls through to the superclass
        // call after showing its dialog.
        if (id == R.id.action_setting) {
            Intent nextActivity = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(nextActivity);
            return true;
        } else if (id == R.id.action_logs) {
            Intent nextActivity = new Intent(getBaseContext(), LogsListActivity.class);
            startActivity(nextActivity);
            return true;
        } else if (id == R.id.action_subscription) {
            Intent nextActivity = new Intent(getBaseContext(), SubscriptionActivity.class);
            startActivity(nextActivity);
            return true;
        } else if (id == R.id.action_share) {
            // Shares a fixed text through the system chooser, so the user picks the receiving app
            // each time.
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            // Add data to the intent, the receiving app will decide
            // what to do with it.
            String shareText = getString(R.string.share_message);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Auto Link App");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(shareIntent, "Sharing Option"));
            return true;
        } else if (id == R.id.action_test) {
            int i = 1/0;
            return true;
        } else if (id == R.id.action_about) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("App version 2.1\nsend feedback at feedback@mail.example")
                    .show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply redraws the shared adapter. Cancelled or other results, and the
        // request code itself, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            ScheduleAdapter.instance.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Lets code without a reference to this activity ask whether one is between its first resume
     * and its destruction.
     */
    public static boolean isActive() {
        return active;
    }

    public static void markActive() {
        ScheduleListActivity.active = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set on every resume, so a new instance created after an earlier one was
        // destroyed turns it back on.
        markActive();

        boolean trialExpired = AppConfig.isTrialExpired(getApplicationContext());
        boolean subscribed = BillingManager.getInstance().isSubscribed();

        // Both conditions must hold: an expired trial with a subscription, or an unexpired trial,
        // keeps the user here. REORDER_TO_FRONT brings an existing trial-expired screen forward
        // instead of stacking a new one, and finish takes this list off the back stack. The active
        // flag stays true until this finished instance's onDestroy runs.
        if (trialExpired && !subscribed) {
            Intent i = new Intent(getApplicationContext(), TrialExpiredActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            finish();
        }
    }

    private void showProtectedAppsMessage() {
        final SharedPreferences prefs = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        boolean skipMessage = prefs.getBoolean("skipProtectedAppsMessage", false);

        // Once the skip flag is stored as true, the lookup and the dialog are skipped on every
        // later creation.
        if (!skipMessage) {
            final SharedPreferences.Editor editor = prefs.edit();
            Intent intent = new Intent();
            // The intent names an explicit component, so it resolves only on devices where that
            // system-manager package provides the activity.
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");

            if (isIntentResolvable(intent)) {
                AppCompatCheckBox checkbox = new AppCompatCheckBox(this);
                checkbox.setText("Do not show again");
                checkbox.setTextColor(Color.WHITE);
                // A single editor, made before the dialog, is shared by this listener. Each toggle
                // writes and applies at once, so unchecking the box again stores false and the
                // dialog keeps appearing.
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        editor.putBoolean("skipProtectedAppsMessage", isChecked);
                        editor.apply();
                    }
                });
                new AlertDialog.Builder(this, R.style.AlertDialogStyleDefault)
                        .setTitle("Huawei Protected Apps")
                        .setMessage(String.format("%s requires to be enabled in 'Protected Apps' to function properly.%n", getString(R.string.app_name)))
                        .setView(checkbox)
                        .setPositiveButton("Protected Apps", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openProtectedAppsSettings();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                // On devices without that screen the flag is stored as true, so there the lookup
                // runs only once.
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    private boolean isIntentResolvable(Intent intent) {
        // Returns true when the package manager finds at least one activity for the intent.
        // MATCH_DEFAULT_ONLY limits the query to activities that accept the default category.
        return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    private void openProtectedAppsSettings() {
        try {
            String command;
            // From API 17, the shell command names the user through --user with the serial number
            // from getUserSerialNumber. Older releases run the command without that option.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                command = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerialNumber();
            } else {
                command = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }
            // Runtime.exec starts the command in a separate process and returns without waiting
            // for it. An IOException from starting it is swallowed, so a failure is not reported
            // to the user.
            Runtime.getRuntime().exec(command);
        } catch (IOException ignored){
        }
    }

    private String getUserSerialNumber() {
        Object userManager = getSystemService(Context.USER_SERVICE);
        String userSerialNumber;
        if (userManager == null) {
            //the ability to obtain the current user is not available, so return an empty value
            userSerialNumber = "";
        } else {
            try {
                // Both steps use reflection. Process.myUserHandle is invoked as a static method,
                // so the target argument is ignored. Then getSerialNumberForUser is looked up on
                // the user manager's runtime class, with the handle's class as its parameter type.
                // Any lookup or invocation failure, or a null result, gives an empty string.
                Object userHandle = android.os.Process.class.getMethod("myUserHandle").invoke(android.os.Process.class);
                Long userSerial = (Long) userManager.getClass().getMethod("getSerialNumberForUser", userHandle.getClass()).invoke(userManager, userHandle);
                userSerialNumber = userSerial != null ? String.valueOf(userSerial) : "";
            } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
                userSerialNumber = "";
            }
        }
        return userSerialNumber;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared here and not in onPause or onStop, which only call super, so it
        // stays true while the activity is paused or stopped.
        ScheduleListActivity.active = false;
    }

    // endregion
}
