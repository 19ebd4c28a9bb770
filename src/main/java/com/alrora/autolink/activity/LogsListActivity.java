/*
 * Shows the stored alarm logs in a list backed by the shared LogAdapter.instance, which onCreate
 * builds from AppConfig.getAlarmLogs and onResume refills from the same source. Every edit made
 * here (delete all, delete one, and their undo) goes through LogAdapter methods that save the list
 * after changing it, so storage keeps pace with the screen. A tap opens a detail dialog built from
 * the AlarmLogBean, and a long press offers deletion with a Snackbar undo. The static visible flag
 * is set on resume and cleared on destroy, and other code reads it through isVisible.
 */
package com.alrora.autolink.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alrora.autolink.R;
import com.alrora.autolink.adapter.LogAdapter;
import com.alrora.autolink.bean.AlarmLogBean;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.helper.CustomFloatingActionButton;
import com.alrora.autolink.helper.ScheduleHelper;
import com.alrora.autolink.helper.ScrollDirectionCallback;

import java.util.ArrayList;

public class LogsListActivity extends AppCompatActivity {


    /**
     * Static, so it is shared by all instances of this screen; it turns true in onResume and only
     * turns false in onDestroy, so it stays true while the screen is paused or stopped.
     */
    private static boolean visible = false;
    private ListView listView;

    public static boolean isVisible() {
        return visible;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        Log.d("LogsListActivity", "onResume  reinitializing from preferences!");
        // Clears the backing list directly rather than through LogAdapter.clear, so no empty list
        // is saved; addAll then refills it and saves, and the explicit notify redraws because the
        // direct clear did not notify.
        LogAdapter.instance.getLogs().clear();
        LogAdapter.instance.addAll(AppConfig.getAlarmLogs(getApplicationContext()));
        LogAdapter.instance.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The shared adapter is created before super.onCreate so LogAdapter.instance exists when
        // onResume runs; its constructor takes the stored logs, which onResume then reloads again.
        LogAdapter.setInstance(new LogAdapter(this, AppConfig.getAlarmLogs(getApplicationContext())));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_list);
        listView = (ListView) findViewById(R.id.list_log);
        listView.setAdapter(LogAdapter.instance);
        // The ListView shows this empty view whenever the adapter has no rows, for example after
        // deleting all logs.
        listView.setEmptyView(findViewById(R.id.logs_empty_view));

        CustomFloatingActionButton floatingActionButton = (CustomFloatingActionButton) findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(LogsListActivity.this, R.style.AlertDialogStyleBad)
                        .setTitle("Delete Logs")
                        .setMessage("Do you really want to delete all logs ?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The copy has to be taken before clear, because getLogs returns
                                // the very list the adapter empties; without it the undo would
                                // have nothing to restore.
                                final ArrayList<AlarmLogBean> removedLogs = (ArrayList<AlarmLogBean>)
                                        LogAdapter.instance.getLogs().clone();
                                LogAdapter.instance.clear();
                                Snackbar
                                        .make(findViewById(R.id.layout_log_list), "All Logs Deleted.", Snackbar.LENGTH_LONG)
                                        .setAction("Undo", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Undo re-adds every copied log through addAll,
                                                // which saves them again in one write.
                                                LogAdapter.instance.addAll(removedLogs);
                                            }
                                        })
                                        .show();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlarmLogBean alarmLogBean = ((AlarmLogBean) LogAdapter.instance.getItem(position));
                // Any type code other than CALL is labelled SMS.
                String sType = alarmLogBean.getScheduleBean().getType() == ScheduleBean.ScheduleType.CALL.getCode() ? "Call" : "SMS";
                String status = alarmLogBean.isSuccess() ? " Successful " : " Failed ";
                // The failure line appears only for failed logs and shows the enum constant name
                // looked up from the stored status code.
                String reason = alarmLogBean.isSuccess() ? "" :
                        "\nFailure Reason : " + AlarmLogBean.AlarmStatus.fromCode(alarmLogBean.getStatusCode()).name();

                // For a successful call log the message lists, one per line, the schedule ID, log
                // ID, Type : Call, Status : Successful, the retry count, then the scheduled and
                // executed times in logDateTimeFormat.
                String message = "ID :" + alarmLogBean.getScheduleBean().getScheduleId() +
                        "\nLog ID :" + alarmLogBean.getAlarmId() +
                        "\nType : " + sType + " " +
                        "\nStatus :" + status +
                        "\nNo of Retry :" + alarmLogBean.getRetryCount() +
                        reason +
                        "\nScheduled at :" + ScheduleHelper.logDateTimeFormat.format(alarmLogBean.getScheduledTime()) +
                        "\nExecuted at :" + ScheduleHelper.logDateTimeFormat.format(alarmLogBean.getFireTime());
                // Both the dialog style and the icon follow success: the good style with a check
                // icon, otherwise the bad style with a close icon.
                new AlertDialog.Builder(LogsListActivity.this, alarmLogBean.isSuccess() ? R.style.AlertDialogStyleGood : R.style.AlertDialogStyleBad)
                        .setTitle("Schedule Log")
                        .setIcon(alarmLogBean.isSuccess() ?
                                R.drawable.ic_check_circle_white_24dp :
                                R.mipmap.ic_circle_close)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The bean is captured now so the Snackbar undo can restore it after its row is
                // gone.
                final AlarmLogBean alarmLogBean = ((AlarmLogBean) LogAdapter.instance.getItem(position));
                new AlertDialog.Builder(LogsListActivity.this, R.style.AlertDialogStyleBad)
                        .setTitle("Delete Log")
                        .setIcon(R.drawable.ic_delete_white_24dp)
                        .setMessage("Do you really want to delete this Log ?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Deletes by the position the long press reported, then saves.
                                LogAdapter.instance.removeLogAt(position);
                                Snackbar
                                        .make(findViewById(R.id.layout_log_list), "Log has been deleted.", Snackbar.LENGTH_LONG)
                                        .setAction("Undo", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // addLog appends and saves, so an undone log comes
                                                // back at the end of the list rather than at its
                                                // former position.
                                                LogAdapter.instance.addLog(alarmLogBean);
                                            }
                                        })
                                        .show();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });
        floatingActionButton.attachToListView(listView, new ScrollDirectionCallback() {
            @Override
            public void onScrollDown() {
            }

            @Override
            public void onScrollUp() {
            }
        }, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        visible = false;
    }
}
