/*
 * Robolectric tests for the call and SMS schedule editors. Each test fills fields directly, picks
 * dates and times through the real picker dialogs, and presses Done. It then checks what
 * AppConfig.getSchedules stored and which alarms the shadow AlarmManager holds. Reopening an
 * editor with an "index" extra edits the stored schedule in place, keeping its id and leaving a
 * single alarm. The tests also cover validation errors, the past-time alert, dates picked after
 * times, and outdated starts being moved to today.
 */
package com.alrora.autolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alrora.autolink.activity.ScheduleCallActivity;
import com.alrora.autolink.adapter.ScheduleAdapter;
import com.alrora.autolink.activity.ScheduleListActivity;
import com.alrora.autolink.activity.ScheduleSMSActivity;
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
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Alarm manager, captured in setup and shadowed by the tests to count and inspect scheduled
     * alarms.
     */
    private AlarmManager alarms;

    @Before
    public void openScheduleList() {
        // The list screen is built before any editor opens. The last test adds schedules through
        // ScheduleAdapter.instance and expects it to be available.
        AppConfig.initialize(app);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Robolectric.buildActivity(ScheduleListActivity.class).setup();
    }

    /** The day box for a Calendar weekday, found through ResourceIds as the editors find them. */
    private CheckBox dayBox(Activity editor, int weekday) {
        // Each box's tag holds a Calendar weekday number, 1 for Sunday through 7 for Saturday, and
        // is compared against the requested weekday. The method throws if no box matches.
        for (int id : ScheduleHelper.getIntConstantsWithPrefix("checkBox")) {
            CheckBox box = (CheckBox) editor.findViewById(id);
            if (Integer.parseInt(String.valueOf(box.getTag())) == weekday)
                return box;
        }
        throw new AssertionError("no box for " + weekday);
    }

    /**
     * Sets the text directly, with no keyboard events.
     */
    private void type(Activity editor, int field, String text) {
        ((EditText) editor.findViewById(field)).setText(text);
    }

    /**
     * Clicking the time field opens a TimePickerDialog. The time is set on it, then OK is pressed
     * and the looper drained so the editor receives the choice.
     */
    private void pickTime(Activity editor, int hour, int minute) {
        editor.findViewById(R.id.editTextTimeFrom).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickDate(Activity editor, Calendar day) {
        editor.findViewById(R.id.editTextDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed through
        // unchanged. DATE is the day of the month.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callEditorSavesRepeatingScheduleAndEditKeepsId() {
        ScheduleCallActivity editor = Robolectric.buildActivity(ScheduleCallActivity.class).setup().get();
        type(editor, R.id.editTextPhoneNumber, "555-0199");
        // Five minutes ahead keeps the start in the future. day1 is the weekday after the start's
        // and day2 the one after that. For example, a Saturday start (7) gives 7 % 7 + 1 = 1
        // (Sunday) and 2 (Monday), so neither repeat day equals the start's own day.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, 5);
        int day1 = start.get(Calendar.DAY_OF_WEEK) % 7 + 1, day2 = day1 % 7 + 1;
        dayBox(editor, day1).performClick();
        dayBox(editor, day2).performClick();
        // Only the phone number and repeat days are set; the start comes from the editor's
        // defaults.
        editor.findViewById(R.id.imageButtonDone).performClick();

        assertTrue(editor.isFinishing());
        ScheduleBean saved = AppConfig.getSchedules(app).get(0);
        assertEquals("555-0199", saved.getContactNumber());
        // RepeatBean equality is compared in list order, so the repeats are stored in click order.
        assertEquals(Arrays.asList(new RepeatBean(day1), new RepeatBean(day2)), saved.getRepeats());
        // one weekly alarm per repeat day, and the one-off start, whose day is not a repeat day
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());

        // The "index" extra opens the editor on the stored schedule at that position.
        Intent edit = new Intent(app, ScheduleCallActivity.class).putExtra("index", 0);
        ScheduleCallActivity again = Robolectric.buildActivity(ScheduleCallActivity.class, edit).setup().get();
        // The Monday box is restored as checked exactly when Monday was one of the two picked
        // days.
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxMonday)).isChecked() == (day1 == Calendar.MONDAY || day2 == Calendar.MONDAY));
        type(again, R.id.editTextPhoneNumber, "555-0200");
        again.findViewById(R.id.imageButtonDone).performClick();
        // Saving an edit replaces the entry instead of appending one, and the schedule id is kept.
        assertEquals(1, AppConfig.getSchedules(app).size());
        assertEquals(saved.getScheduleId(), AppConfig.getSchedules(app).get(0).getScheduleId());
        assertEquals("555-0200", AppConfig.getSchedules(app).get(0).getContactNumber());
    }

    @Test
    public void callEditorWithoutNumberShowsErrorAndSavesNothing() {
        ScheduleCallActivity editor = Robolectric.buildActivity(ScheduleCallActivity.class).setup().get();
        // The hang-up field is emptied as well, yet with no number the error is set on the phone
        // field, and nothing is saved or scheduled.
        type(editor, R.id.editTextHangupTime, "");
        editor.findViewById(R.id.imageButtonDone).performClick();
        assertEquals(editor.getString(R.string.phone_number_error), ((EditText) editor.findViewById(R.id.editTextPhoneNumber)).getError().toString());
        assertTrue(AppConfig.getSchedules(app).isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void smsEditorSavesBodyAndSetsAlarm() {
        ScheduleSMSActivity editor = Robolectric.buildActivity(ScheduleSMSActivity.class).setup().get();
        type(editor, R.id.editTextPhoneNumber, "555-0123");
        type(editor, R.id.editTextSmsBody, "On my way");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Tomorrow's date keeps the start in the future whatever the default time of day is.
        pickDate(editor, tomorrow);
        editor.findViewById(R.id.imageButtonDone).performClick();
        ScheduleBean saved = AppConfig.getSchedules(app).get(0);
        assertEquals(ScheduleBean.ScheduleType.SMS.getCode(), saved.getType());
        assertEquals("On my way", saved.getTextBody());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // editing only the text keeps the start and its alarm; a time picked while editing is saved
        Intent edit = new Intent(app, ScheduleSMSActivity.class).putExtra("index", 0);
        ScheduleSMSActivity again = Robolectric.buildActivity(ScheduleSMSActivity.class, edit).setup().get();
        type(again, R.id.editTextSmsBody, "Running late");
        again.findViewById(R.id.imageButtonDone).performClick();
        assertEquals("Running late", AppConfig.getSchedules(app).get(0).getTextBody());
        assertEquals(saved.getTimeFrom(), AppConfig.getSchedules(app).get(0).getTimeFrom());
        // After a text-only edit, the single remaining alarm still fires at the unchanged saved
        // start.
        assertEquals(saved.getTimeFrom().getTime(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        ScheduleSMSActivity third = Robolectric.buildActivity(ScheduleSMSActivity.class, edit).setup().get();
        // A third edit changes only the time. The saved start becomes tomorrow at 06:45 with
        // seconds stripped, and the alarm count stays at one, so the old alarm is replaced.
        pickTime(third, 6, 45);
        third.findViewById(R.id.imageButtonDone).performClick();
        tomorrow.set(Calendar.HOUR_OF_DAY, 6);
        tomorrow.set(Calendar.MINUTE, 45);
        assertEquals(ScheduleHelper.stripSeconds(tomorrow.getTime()), AppConfig.getSchedules(app).get(0).getTimeFrom());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void smsEditorRejectsEmptyBodyAndPastTime() {
        ScheduleSMSActivity editor = Robolectric.buildActivity(ScheduleSMSActivity.class).setup().get();
        type(editor, R.id.editTextPhoneNumber, "555-0123");
        type(editor, R.id.editTextSmsBody, "");
        // 00:00 today is already past. With the body also empty, one Done click yields both the
        // body field error and the past-time alert.
        pickTime(editor, 0, 0);
        editor.findViewById(R.id.imageButtonDone).performClick();

        assertNotNull(((EditText) editor.findViewById(R.id.editTextSmsBody)).getError());
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Selected time is in past, Please set a future time !", alert.getText().toString());
        assertTrue(AppConfig.getSchedules(app).isEmpty());

        // a date picked after the time keeps the time shown
        type(editor, R.id.editTextSmsBody, "On my way");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Moving the date to tomorrow keeps 00:00, so the saved start is tomorrow with hour,
        // minute, second and millisecond all cleared.
        pickDate(editor, tomorrow);
        editor.findViewById(R.id.imageButtonDone).performClick();
        assertEquals(ScheduleHelper.clearFields(tomorrow.getTime(), Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND),
                AppConfig.getSchedules(app).get(0).getTimeFrom());
    }

    @Test
    public void callEditorSavesTheStartItShows() {
        // an outdated start is shown moved to today, and saved so
        Calendar start = Calendar.getInstance();
        // The start is three days ago at the current minute with seconds and milliseconds zeroed,
        // repeating on Mondays. It is added through the adapter so the editor can load it at index
        // 0.
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.DATE, -3);
        ArrayList<RepeatBean> repeats = new ArrayList<>();
        repeats.add(new RepeatBean(Calendar.MONDAY, AppConfig.nextRepeatId(app)));
        ScheduleBean outdated = new ScheduleBean(app, "Ann", "555-0101", start.getTime(), start.getTime(), 0,
                ScheduleBean.ScheduleType.CALL.getCode(), repeats);
        outdated.setScheduleId(AppConfig.nextScheduleId(app));
        ScheduleAdapter.instance.addSchedule(outdated);
        Intent edit = new Intent(app, ScheduleCallActivity.class).putExtra("index", 0);
        Robolectric.buildActivity(ScheduleCallActivity.class, edit).setup().get().findViewById(R.id.imageButtonDone).performClick();
        // Saving without changes moved the start to today at the same time of day, so adding the
        // three days back gives the expected value.
        start.add(Calendar.DATE, 3);
        assertEquals(start.getTime(), AppConfig.getSchedules(app).get(0).getTimeFrom());

        // a date picked after the time keeps the time shown
        ScheduleCallActivity editor = Robolectric.buildActivity(ScheduleCallActivity.class).setup().get();
        type(editor, R.id.editTextPhoneNumber, "555-0199");
        // The time is picked first, then a date two days ahead. The second schedule, at index 1,
        // must combine that date with 06:45.
        pickTime(editor, 6, 45);
        start.add(Calendar.DATE, 2);
        pickDate(editor, start);
        editor.findViewById(R.id.imageButtonDone).performClick();
        start.set(Calendar.HOUR_OF_DAY, 6);
        start.set(Calendar.MINUTE, 45);
        assertEquals(start.getTime(), AppConfig.getSchedules(app).get(1).getTimeFrom());
    }
}
