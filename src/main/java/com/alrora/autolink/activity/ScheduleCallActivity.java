/*
 * Lets the user create or edit one scheduled call: a contact name and number, a SIM/PIN text
 * stored as the schedule's title, a start date and time, a duration and hangup time in minutes,
 * and optional weekday repeats. onCreate either fills the form from an existing ScheduleBean
 * picked by adapter index or fills in defaults. The pickers and dialogs update the shared
 * startTime, repeatDays and recent-value fields. The done button builds a new ScheduleBean from
 * them, validates it, and replaces the old entry in ScheduleAdapter.instance and in
 * ScheduleHelper's scheduling before finishing with RESULT_OK.
 */
package com.alrora.autolink.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alrora.autolink.R;
import com.alrora.autolink.adapter.ScheduleAdapter;
import com.alrora.autolink.bean.ContactBean;
import com.alrora.autolink.bean.RepeatBean;
import com.alrora.autolink.bean.RepeatList;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.helper.ScheduleHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Acts as an edit screen when scheduledCall is set, and as a create screen otherwise; the done
 * handler checks the same field to choose between reusing the schedule id and asking AppConfig for
 * a new one.
 */
public class ScheduleCallActivity extends AppCompatActivity {

    Context context;
    TextView nameView = null;
    EditText phoneView = null;
    EditText simPinView = null;
    EditText dateView = null;
    EditText timeFromView = null;
    EditText timeToView = null;
    EditText hangupTimeView = null;

    FloatingActionButton contactButton = null;

    ImageButton doneButton = null;
    ImageButton cancelButton = null;

    /**
     * Captured once when the activity object is built; year, month, day, hour and minute below are
     * read from it and later seed the date and time pickers.
     */
    Calendar calendar = Calendar.getInstance();
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);

    /**
     * Default start is five minutes after construction, so a new call is not already past when
     * validated; for example, 14:02:30 gives 14:07:30.
     */
    Date startTime = new Date(calendar.getTime().getTime() + 5 * 60 * 1000);
    /**
     * Recomputed in the done handler as startTime plus the duration, so this initial copy matters
     * only until the user saves.
     */
    Date endTime = new Date(startTime.getTime());

    /**
     * Weekday repeats as Calendar day constants, filled from the edited schedule or by the
     * checkbox handler, and handed to the new ScheduleBean.
     */
    RepeatList repeatDays = null;
    /**
     * Set only when an "index" extra is present; null means a new schedule.
     */
    ScheduleBean scheduledCall = null;
    /**
     * Loaded from preferences in onCreate and replaced after a contact is picked, so the contact
     * button can offer it again.
     */
    ContactBean recentContact = null;
    /**
     * Loaded from preferences in onCreate and rewritten after each successful save with the title
     * of the saved schedule.
     */
    String recentSinPin = null;

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used for preferences and for RepeatList, which must outlive
        // this screen's dialogs.
        context = getApplicationContext();
        recentContact = ScheduleHelper.getLastSelectedContact(context);
        recentSinPin = ScheduleHelper.getLastSelectedSinNpin(context);

        setContentView(R.layout.activity_schedule_call);

        // Keeps the keyboard closed when the screen opens; the SIM/PIN field opens it itself
        // through showSinPinDialog.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        nameView = (TextView) findViewById(R.id.textViewName);
        phoneView = (EditText) findViewById(R.id.editTextPhoneNumber);
        simPinView = (EditText) findViewById(R.id.editTextSimNpin);
        dateView = (EditText) findViewById(R.id.editTextDate);
        timeFromView = (EditText) findViewById(R.id.editTextTimeFrom);
        timeToView = (EditText) findViewById(R.id.editTextTimeTo);
        hangupTimeView = (EditText) findViewById(R.id.editTextHangupTime);

        repeatDays = new RepeatList(getApplicationContext());

        Bundle b = getIntent().getExtras();
        // The index is a position in ScheduleAdapter.instance, so the adapter must already hold
        // its items when this screen starts.
        if (b != null && b.get("index") != null) {
            scheduledCall = (ScheduleBean) ScheduleAdapter.instance
                    .getItem(b.getInt("index"));

            endTime = scheduledCall.getTimeTo();

            nameView.setText(scheduledCall.getContactName());
            phoneView.setText(scheduledCall.getContactNumber());
            // The SIM/PIN field is stored in and read from the schedule's title.
            simPinView.setText(scheduledCall.getTitle());

            // A start time that is already outdated is moved to today with truncateToMinute before the
            // date and time are shown, and startTime follows it.
            if (ScheduleHelper.isBeforeToday(scheduledCall.getTimeFrom()))
                scheduledCall.setTimeFrom(ScheduleHelper.truncateToMinute(scheduledCall.getTimeFrom()));
            startTime = scheduledCall.getTimeFrom();

            dateView.setText(ScheduleHelper.dateFormat.format(scheduledCall
                    .getTimeFrom()));
            timeFromView.setText(ScheduleHelper.timeFormat
                    .format(scheduledCall.getTimeFrom()));
            // The "to" field holds the duration in minutes, not an end time.
            timeToView.setText(String.valueOf(scheduledCall.getDuration()));

            hangupTimeView.setText(String.valueOf(scheduledCall.getHangupTime()));
            repeatDays.addAll(scheduledCall.getRepeats());

            // Must run after repeatDays is filled so the matching weekday boxes are ticked.
            restoreDays(repeatDays);
        } else {
            dateView.setText(ScheduleHelper.dateFormat.format(calendar
                    .getTime()));
            timeFromView.setText(ScheduleHelper.timeFormat.format(startTime
                    .getTime()));
            // New schedules default to a duration of 0 and a hangup time of 5 minutes.
            timeToView.setText("0");

            hangupTimeView.setText("5");
        }

        contactButton = (FloatingActionButton) findViewById(R.id.fabSelectContact);

        View.OnClickListener dateDialog = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        };
        // A tap on the date field opens the date picker instead of typing.
        dateView.setOnClickListener(dateDialog);
        doneButton = (ImageButton) findViewById(R.id.imageButtonDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int timeTo;

                // An empty duration counts as 0 minutes.
                if (timeToView.getText().toString().isEmpty())
                    timeTo = 0;
                else
                    timeTo = Integer.parseInt(timeToView.getText().toString());

                // The duration in minutes becomes milliseconds; for example, a start of 10:00 and
                // "15" adds 900000 ms, giving 10:15.
                endTime = new Date(startTime.getTime()
                        + (timeTo * 60 * 1000));

                // The start goes through stripSeconds, but endTime above was computed from the
                // raw startTime.
                ScheduleBean newSchedule = new ScheduleBean(
                        getApplicationContext(),
                        nameView.getText().toString(), phoneView.getText()
                        .toString(),
                        ScheduleHelper.stripSeconds(startTime), endTime,
                        timeTo, ScheduleBean.ScheduleType.CALL.getCode(),
                        repeatDays);

                newSchedule.setTitle(simPinView.getText().toString());
                // Editing keeps the old id so the replacement stands for the same schedule.
                newSchedule
                        .setScheduleId(scheduledCall == null ? AppConfig
                                .nextScheduleId(getApplicationContext())
                                : scheduledCall.getScheduleId());
                // An empty hangup field counts as 0 minutes, as the duration field does.
                newSchedule.setHangupTime(hangupTimeView.getText().toString().isEmpty() ? 0
                        : Integer.parseInt(hangupTimeView.getText().toString()));
                // Nothing is saved or scheduled unless every check passes; on failure the screen
                // stays open with the error marks shown.
                if (validate(newSchedule)) {
                    recentSinPin = newSchedule.getTitle();
                    ScheduleHelper.putPreference(getApplicationContext(),
                            ScheduleHelper.lastSelectedSinNpinKey, recentSinPin);
                    setResult(RESULT_OK, null);
                    // The old entry is removed and its scheduling cancelled before the replacement
                    // is added and scheduled, so only the new version stays active.
                    if (scheduledCall != null) {
                        ScheduleAdapter.instance.removeSchedule(newSchedule);
                        ScheduleHelper.cancelSchedule(ScheduleCallActivity.this,
                                scheduledCall);
                    }
                    ScheduleAdapter.instance.addSchedule(newSchedule);
                    ScheduleHelper.scheduleEntry(ScheduleCallActivity.this,
                            newSchedule);

                    finish();
                }
            }
        });
        cancelButton = (ImageButton) findViewById(R.id.imageButtonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without the confirmation that the back key asks for.
                finish();
            }
        });
        View.OnClickListener timeDialog = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimeSetHandler tsh = new TimeSetHandler(timeFromView);

                // The picker opens at the hour and minute taken when the activity was created, and
                // its result is written to the start time field and startTime.
                showTimePicker(tsh, hour, minute);
            }
        };
        timeFromView.setOnClickListener(timeDialog);

        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // A stored contact is offered only when it is complete; otherwise the system
                // picker opens straight away.
                if (recentContact != null && !recentContact.isIncomplete()) {
                    new AlertDialog.Builder(ScheduleCallActivity.this, R.style.AlertDialogStyleDefault)
                            .setTitle(
                                    "Recent Contact")
                            .setSingleChoiceItems(new String[]{recentContact.getNumber()}, 0,
                                    null).setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    nameView.setText(recentContact
                                            .getName());
                                    phoneView.setText(recentContact
                                            .getNumber());
                                }
                            })
                            .setNegativeButton("select new contact", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    pickContact();
                                }
                            }).show();
                } else
                    pickContact();
            }
        });


        // Opening the SIM/PIN dialog on focus as well as on click covers both ways the field can
        // become active.
        simPinView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean focused) {

                if (focused)
                    showSinPinDialog();

            }
        });

        simPinView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showSinPinDialog();
            }
        });

    }

    /**
     * With a stored SIM/PIN, lets the user reuse it or clear the field and type a new one; with
     * none, just shows the keyboard.
     */
    private void showSinPinDialog() {
        if (!TextUtils.isEmpty(recentSinPin)) {
            new AlertDialog.Builder(this, R.style.AlertDialogStyleDefault).setTitle(
                    "Recent Sin & Pin").setSingleChoiceItems(new String[]{recentSinPin}, 0, null)
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    simPinView.setText(recentSinPin);
                                }
                            })
                    .setNegativeButton("enter new", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            simPinView.requestFocus();
                            ScheduleHelper.showKeyboard(ScheduleCallActivity.this);
                            simPinView.setText("");
                        }
                    }).show();
        } else
            ScheduleHelper.showKeyboard(ScheduleCallActivity.this);
    }

    /**
     * Asks for a phone-number row rather than a whole contact, so the result URI points straight
     * at a number; the result comes back to onActivityResult with request code 1.
     */
    private void pickContact() {
        Uri myContacts = Uri.parse("content://contacts");
        Intent contactIntent = new Intent(Intent.ACTION_PICK, myContacts);
        contactIntent.setType("vnd.android.cursor.dir/phone_v2");
        startActivityForResult(contactIntent, 1);

    }

    public void onRecentSinNpinClicked(View view) {
        if (!TextUtils.isEmpty(recentSinPin))
            ;
    }

    protected void onPause() {
        super.onPause();
        clearErrors();
    }

    /**
     * Clears the error marks that validate sets, so they do not show when the screen returns; the
     * SIM/PIN and hangup fields never get marks.
     */
    private void clearErrors() {
        phoneView.setError(null);
        dateView.setError(null);
        timeFromView.setError(null);
        timeToView.setError(null);
    }

    /**
     * Each weekday box adds or removes its java.util.Calendar day constant, for example Monday as
     * 2 and Sunday as 1.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        switch (view.getId()) {
            case R.id.checkBoxMonday:
                if (checked)
                    repeatDays.addRepeat(Calendar.MONDAY);
                else
                    repeatDays.removeRepeat(Calendar.MONDAY);
                break;
            case R.id.checkBoxTuesday:
                if (checked)
                    repeatDays.addRepeat(Calendar.TUESDAY);
                else
                    repeatDays.removeRepeat(Calendar.TUESDAY);
                break;
            case R.id.checkBoxWednesday:
                if (checked)
                    repeatDays.addRepeat(Calendar.WEDNESDAY);
                else
                    repeatDays.removeRepeat(Calendar.WEDNESDAY);
                break;
            case R.id.checkBoxThursday:
                if (checked)
                    repeatDays.addRepeat(Calendar.THURSDAY);
                else
                    repeatDays.removeRepeat(Calendar.THURSDAY);
                break;
            case R.id.checkBoxFriday:
                if (checked)
                    repeatDays.addRepeat(Calendar.FRIDAY);
                else
                    repeatDays.removeRepeat(Calendar.FRIDAY);
                break;
            case R.id.checkBoxSaturday:
                if (checked)
                    repeatDays.addRepeat(Calendar.SATURDAY);
                else
                    repeatDays.removeRepeat(Calendar.SATURDAY);
                break;
            case R.id.checkBoxSunday:
                if (checked)
                    repeatDays.addRepeat(Calendar.SUNDAY);
                else
                    repeatDays.removeRepeat(Calendar.SUNDAY);
                break;
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Request code 1 is the one pickContact uses.
        if (reqCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri contactUri = data.getData();
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                // Queries only the number and display name of the picked phone row and reads the
                // first row.
                Cursor cursor = getContentResolver().query(contactUri, projection,
                        null, null, null);
                cursor.moveToFirst();

                int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(numberColumn);
                int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String name = cursor.getString(nameColumn);
                cursor.close();
                nameView.setText(name);
                phoneView.setText(number);

                //set recent contact
                recentContact = new ContactBean(name, number);
                // Stored so the contact button can offer this contact next time, even after a
                // restart.
                ScheduleHelper.putPreference(getApplicationContext(),
                        ScheduleHelper.lastSelectedContactKey, recentContact);
            }
        }
    }

    /**
     * Builds the start from the chosen day and the hour and minute of startTime, so a time picked
     * before the date is kept.
     */
    class DateSetHandler implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            // Calendar.set only records fields and resolves them at getTime, so setting the day
            // before the month still gives the chosen date.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, selectedYear);
            cal.set(Calendar.DAY_OF_MONTH, selectedDay);
            cal.set(Calendar.MONTH, selectedMonth);
            cal.set(Calendar.HOUR_OF_DAY, ScheduleHelper.getCalendarField(startTime, Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, ScheduleHelper.getCalendarField(startTime, Calendar.MINUTE));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            dateView.setText(ScheduleHelper.dateFormat.format(cal.getTime()));
            startTime = cal.getTime();
        }
    }

    /**
     * Keeps the year, month and day of startTime and replaces only the hour and minute, so a date
     * picked earlier survives.
     */
    class TimeSetHandler implements TimePickerDialog.OnTimeSetListener {
        EditText timeField = null;

        public TimeSetHandler(EditText timeField) {

            this.timeField = timeField;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, ScheduleHelper.getCalendarField(startTime, Calendar.YEAR));
            calendar.set(Calendar.MONTH, ScheduleHelper.getCalendarField(startTime,
                    Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, ScheduleHelper.getCalendarField(startTime,
                    Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            timeField
                    .setText(ScheduleHelper.timeFormat.format((calendar.getTime())));
            Log.d("Time: ", "calendar.getTime() = " + calendar.getTime()
                    .toString());
            startTime = calendar.getTime();
            Log.d("Time: ", "time = " + startTime);
        }
    }

    /**
     * The minimum date is one second before now, which keeps past days out of the picker while
     * today stays selectable; the picker opens at the date the activity was created.
     */
    private void showDatePicker() {

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DateSetHandler(), year, month, day) {
            {
                getDatePicker()
                        .setMinDate(
                                (new Date()).getTime() - 1000);
            }
        };
        datePickerDialog.show();
    }

    private void showTimePicker(TimePickerDialog.OnTimeSetListener timeListener,
                                int hour, int minute) {

        // The last argument gives a 24-hour picker.
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                this, timeListener, hour, minute, true);

        timePickerDialog.show();
    }

    /**
     * Every check runs instead of stopping at the first failure, so all invalid fields show their
     * errors together, and any single failure returns false.
     */
    private boolean validate(ScheduleBean call) {
        boolean done = true;
        if (!call.hasContactNumber()) {
            phoneView.setError(getString(R.string.phone_number_error));
            done = false;
        }
        if (!call.hasTimeFrom()
                || dateView.getText().toString().trim().isEmpty()) {
            dateView.setError(getString(R.string.date_error));
            done = false;
        }
        if (!call.isTimeFromSet()
                || timeFromView.getText().toString().trim().isEmpty()) {
            timeFromView.setError(getString(R.string.time_from_error));
            done = false;
        }
        if (!call.hasTimeTo()
                || timeToView.getText().toString().trim().isEmpty()) {
            timeToView.setError(getString(R.string.time_to_error));
            done = false;
        }
        // The past-time check applies only to one-off calls; a repeating schedule may start at a
        // time already gone.
        if (!call.hasRepeats()) {
            // opps time in past
            if (ScheduleHelper.isPastOrNow(startTime)) {
                new AlertDialog.Builder(this, R.style.AlertDialogStyleDefault)
                        .setTitle("oops!")
                        .setMessage(
                                "Selected time is in past, Please set a future time !")
                        .setNeutralButton(getString(R.string.ok), null).show();
                done = false;
            }
        }

        return done;
    }

    /**
     * Each checkbox's tag holds its Calendar day number; a box is ticked when the list contains a
     * RepeatBean for that day, and boxes are never unticked here.
     */
    private void restoreDays(RepeatList repeat) {

        for (Integer i : ScheduleHelper.getIntConstantsWithPrefix("checkBox")) {
            CheckBox box = (CheckBox) findViewById(i);

            if (repeat.contains(new RepeatBean(Integer
                    .parseInt(String.valueOf(box.getTag())))))
                box.setChecked(true);
        }
    }

    @Override
    public void onBackPressed() {

        // Leaves only when the user confirms with yes; no keeps the screen and its edits.
        new AlertDialog.Builder(this, R.style.AlertDialogStyleBad)
                .setTitle("Cancel")
                .setMessage("Do you  want to discard changes ?")
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                ScheduleCallActivity.super
                                        .onBackPressed();
                            }
                        }).setNegativeButton(android.R.string.no, null)
                .show();

    }

}
