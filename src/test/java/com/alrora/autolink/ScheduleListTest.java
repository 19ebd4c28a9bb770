/*
 * Covers ScheduleListActivity with two future CALL schedules saved and armed before the activity
 * is built: delete with undo, the per-row active switch, the call FAB's permission flow and the
 * options menu. setUp arms each schedule through ScheduleHelper.scheduleEntry, so the shadow
 * AlarmManager starts with one alarm per schedule. The tests compare that count with the adapter
 * and with what AppConfig reads back, checking that the list, storage and alarms stay in step.
 */
package com.alrora.autolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Switch;

import com.alrora.autolink.activity.LogsListActivity;
import com.alrora.autolink.activity.ScheduleCallActivity;
import com.alrora.autolink.activity.ScheduleListActivity;
import com.alrora.autolink.activity.SettingsActivity;
import com.alrora.autolink.activity.SubscriptionActivity;
import com.alrora.autolink.bean.RepeatBean;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.helper.ScheduleHelper;
import com.alrora.autolink.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ScheduleListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AlarmManager alarms;
    private ScheduleListActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        // initialize runs before any id is drawn; the tests then expect the two schedules to carry
        // ids 1 and 2.
        AppConfig.initialize(app);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ArrayList<ScheduleBean> saved = new ArrayList<>();
        for (String number : new String[]{"555-0101", "555-0102"}) {
            // Both start an hour ahead, so they are in the future when armed.
            ScheduleBean bean = new ScheduleBean(app, "Ann", number, new Date(System.currentTimeMillis() + 3600_000),
                    new Date(System.currentTimeMillis() + 3600_000), 0, ScheduleBean.ScheduleType.CALL.getCode(), new ArrayList<RepeatBean>());
            bean.setScheduleId(AppConfig.nextScheduleId(app));
            ScheduleHelper.scheduleEntry(app, bean);
            saved.add(bean);
        }
        AppConfig.saveList(app, "scheduleDtoList", saved);
        activity = Robolectric.buildActivity(ScheduleListActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.list_schedule);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the schedule id at a position in the adapter, which reflects the list order after each
     * delete or undo.
     */
    private long idAt(int position) {
        return ((ScheduleBean) list.getAdapter().getItem(position)).getScheduleId();
    }

    @Test
    public void longPressDeletesWithUndoAndCancelsAlarm() {
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(idAt(0), idAt(1)));
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // Confirming the delete of row 0 (id 1) leaves id 2 on top, one stored schedule and one
        // alarm, so the deleted schedule's alarm is cancelled as well.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(2L, idAt(0));
        assertEquals(1, AppConfig.getSchedules(app).size());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // the FAB menu moves up above the Snackbar
        assertTrue(activity.findViewById(R.id.fab_menu).getTranslationY() < 0);

        // a long press on the other row, not confirmed, leaves Undo with the deleted schedule
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Undo puts id 1 back ahead of id 2 and re-arms it, bringing storage and alarms back to
        // two.
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(idAt(0), idAt(1)));
        assertEquals(2, AppConfig.getSchedules(app).size());
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void rowSwitchOffCancelsAlarmAndSavesInactive() {
        // Switching row 0 off drops its alarm, leaving only the other schedule's, and saves it as
        // inactive.
        list.getChildAt(0).findViewById(R.id.switchActive).performClick();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertFalse(AppConfig.getSchedules(app).get(0).isActive());

        // switched on with its start passed, it gets no alarm and stays off
        ((ScheduleBean) list.getAdapter().getItem(0)).setTimeFrom(new Date(System.currentTimeMillis() - 60_000));
        list.getChildAt(0).findViewById(R.id.switchActive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm count stays at 1, the other schedule's, so no alarm was added for the past
        // start.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertFalse(AppConfig.getSchedules(app).get(0).isActive());
        assertFalse(((Switch) list.getChildAt(0).findViewById(R.id.switchActive)).isChecked());
    }

    @Test
    public void callFabAsksForCallPermissionAndOpensEditorOnceGranted() {
        // The first FAB asks for CALL_PHONE; under Robolectric the request also appears as a
        // started permission-request activity.
        activity.findViewById(R.id.fab1).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // an interrupted request, with empty arrays, changes nothing
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        // getNextStartedActivity removes the intent it returns, and the permission intent was
        // already taken above, so null here means the empty result started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ScheduleCallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensScreensAndShares() {
        int[] items = {R.id.action_logs, R.id.action_setting, R.id.action_subscription};
        Class<?>[] screens = {LogsListActivity.class, SettingsActivity.class, SubscriptionActivity.class};
        // Each item is clicked and checked in turn; since each read removes the started intent,
        // each check sees only the launch from its own item.
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Share opens a chooser that wraps a send intent whose text is the share_message string.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
