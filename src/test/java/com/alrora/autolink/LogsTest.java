/*
 * Exercises the alarm-log screen under Robolectric, starting every test from two stored logs, one
 * SUCCESS and one FAILED_NO_SIM, saved under "alarmLogList" before LogsListActivity is built. The
 * yes and undo helpers drive the confirmation dialog and the Snackbar action that the delete paths
 * show. Tests check how rows render and what the details dialog says, single and bulk delete with
 * undo against both the adapter and what AppConfig reads back, and that a log-update broadcast
 * handed to ActionServiceResultsReceiver reaches the visible list.
 */
package com.alrora.autolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.alrora.autolink.activity.LogsListActivity;
import com.alrora.autolink.bean.AlarmLogBean;
import com.alrora.autolink.bean.RepeatBean;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.receiver.ActionServiceResultsReceiver;
import com.alrora.autolink.service.ActionService;
import com.alrora.autolink.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LogsListActivity activity;
    private ListView list;

    /**
     * Builds a log around a schedule that gets a fresh id from AppConfig.nextScheduleId, so logs
     * made in one test carry different ids; callers vary only the status code.
     */
    private AlarmLogBean log(int status) {
        ScheduleBean bean = new ScheduleBean(app, "Ann", "555-0101", new Date(), new Date(), 0,
                ScheduleBean.ScheduleType.SMS.getCode(), new ArrayList<RepeatBean>());
        bean.setScheduleId(AppConfig.nextScheduleId(app));
        AlarmLogBean log = new AlarmLogBean(new Date(), bean, new Date(), app);
        log.setStatusCode(status);
        return log;
    }

    @Before
    public void setUp() {
        ArrayList<AlarmLogBean> logs = new ArrayList<>();
        logs.add(log(AlarmLogBean.AlarmStatus.SUCCESS.getCode()));
        logs.add(log(AlarmLogBean.AlarmStatus.FAILED_NO_SIM.getCode()));
        // Saved before the activity is built, so the list it shows after setup holds exactly these
        // two entries.
        AppConfig.saveList(app, "alarmLogList", logs);
        activity = Robolectric.buildActivity(LogsListActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.list_log);
        // Idling runs queued main-thread work, such as row layout, before the tests read child
        // views with getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the most recent dialog, which must be an AlertDialog, and
     * drains the looper so the confirmed action has finished before any assertion.
     */
    private AlertDialog yes() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Works only while a Snackbar is on screen, since its action button is found by the design
     * library's id.
     */
    private void undo() {
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
    }

    @Test
    public void rowsShowStatusAndTapShowsDetails() {
        assertEquals(2, list.getChildCount());
        TextView retries = (TextView) list.getChildAt(1).findViewById(R.id.text_view_no_of_retry);
        // Row 1 is the FAILED_NO_SIM log: it shows a retry count of 1 and a visible failure-reason
        // icon, while the SUCCESS row hides that icon.
        assertEquals("1", retries.getText().toString());
        assertEquals(android.view.View.GONE, list.getChildAt(0).findViewById(R.id.image_view_failure_reason).getVisibility());
        assertEquals(android.view.View.VISIBLE, list.getChildAt(1).findViewById(R.id.image_view_failure_reason).getVisibility());

        // Tapping the failed row opens a dialog whose message gives status, retry count and
        // failure reason on separate lines, in exactly this wording.
        list.performItemClick(list.getChildAt(1), 1, 1);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Status : Failed \nNo of Retry :1\nFailure Reason : FAILED_NO_SIM"));
    }

    @Test
    public void deleteOneAndAllWithUndo() {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        yes();
        assertEquals(1, AppConfig.getAlarmLogs(app).size());
        undo();
        assertEquals(2, AppConfig.getAlarmLogs(app).size());

        // The FAB removes every log from both the adapter and storage, and a single undo brings
        // both logs back, not just one.
        activity.findViewById(R.id.fab).performClick();
        yes();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(AppConfig.getAlarmLogs(app).isEmpty());
        undo();
        assertEquals(2, AppConfig.getAlarmLogs(app).size());
    }

    @Test
    public void logsListUpdateBroadcastUpdatesVisibleList() {
        AlarmLogBean fresh = log(AlarmLogBean.AlarmStatus.SUCCESS.getCode());
        // The shadow application records the sent intent instead of delivering it, so the test
        // passes the first recorded broadcast to a new receiver itself; the new log is then
        // expected as the third adapter item.
        ActionService.broadcastLogUpdate(fresh, app);
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        new ActionServiceResultsReceiver().onReceive(app, broadcast);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(fresh.getAlarmId(), ((AlarmLogBean) list.getAdapter().getItem(2)).getAlarmId());
    }
}
