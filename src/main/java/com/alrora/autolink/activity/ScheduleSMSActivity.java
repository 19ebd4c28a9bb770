/*
 * Runs the screen that creates a new SMS schedule entry or edits an existing one. In onCreate the
 * fields are filled either from the entry that the "index" extra picks out of
 * ScheduleAdapter.instance, or from defaults for a new entry. The date and time pickers both write
 * into the shared scheduledTime, and each keeps the part the other set, while the weekday
 * checkboxes add days to or remove them from repeatDays. Done builds a ScheduleBean from the
 * fields, scheduledTime and repeatDays and validates it. On success it replaces any edited entry
 * in the adapter, schedules the new one and finishes.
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
import com.alrora.autolink.bean.RepeatBean;
import com.alrora.autolink.bean.RepeatList;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.helper.ScheduleHelper;

import java.util.Calendar;
import java.util.Date;

public class ScheduleSMSActivity extends AppCompatActivity {
    
    TextView     nameView                = null;
    EditText     phoneField              = null;
    EditText     simPinField             = null;
    EditText     dateField               = null;
    EditText     timeFromField           = null;
    EditText     timeToField             = null;
    FloatingActionButton contactButton     = null;
    ImageButton  doneButton              = null;
    ImageButton  cancelButton            = null;
    
    
    /**
     * Captured once when the activity is built; year, month, day, hour and minute are snapshots
     * used as the pickers' starting values, and later picks do not update them.
     */
    Calendar calendar = Calendar.getInstance();
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);
    /**
     * A new entry starts five minutes ahead: 5 * 60 * 1000 = 300000 ms past construction time, and
     * endTime is a further 300000 ms after that.
     */
    Date scheduledTime = new Date(calendar.getTime().getTime() + 5 * 60 * 1000);
    Date endTime = new Date(scheduledTime.getTime() + 5 * 60 * 1000);
    /**
     * Built in onCreate because RepeatList needs a Context; it holds the weekdays that Done passes
     * into the new ScheduleBean.
     */
    RepeatList repeatDays =  null;
    Context appContext;
    /**
     * Non-null only in edit mode, where it decides both that the schedule id is reused and that
     * the old entry is removed and cancelled on Done.
     */
    ScheduleBean editedSchedule = null;
    
    private EditText smsBodyField   = null;
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_schedule_sms);
        
        // Initialize
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        nameView       = (TextView)     findViewById(R.id.textViewName);
        phoneField     = (EditText)     findViewById(R.id.editTextPhoneNumber);
        simPinField    = (EditText)     findViewById(R.id.editTextSimNpin);
        dateField      = (EditText)     findViewById(R.id.editTextDate);
        timeFromField  = (EditText)     findViewById(R.id.editTextTimeFrom);
        timeToField    = (EditText)     findViewById(R.id.editTextTimeTo);
        smsBodyField   = (EditText)     findViewById(R.id.editTextSmsBody);
        
        // The SIM pin field is kept in the layout but never shown on this screen.
        simPinField.setVisibility(View.GONE);
        
        repeatDays = new RepeatList(getApplicationContext());
        Bundle callerBundle = getIntent().getExtras();
        // Edit mode is chosen only when the extras contain an "index" value; without it the
        // defaults branch runs.
        if((callerBundle != null) && (callerBundle.get("index") != null)){
            int index = callerBundle.getInt("index");
            // The index is a position in the adapter singleton's item list, so that list must
            // already hold the entry when this screen opens.
            editedSchedule = (ScheduleBean) ScheduleAdapter.instance.getItem(index);
            nameView.setText(editedSchedule.getContactName());
            phoneField.setText(editedSchedule.getContactNumber());
            
            // A stored start that falls before today is passed through
            // ScheduleHelper.truncateToMinute before it is shown and copied into scheduledTime.
            if(ScheduleHelper.isBeforeToday(editedSchedule.getTimeFrom())){
                editedSchedule.setTimeFrom(ScheduleHelper.truncateToMinute(editedSchedule.getTimeFrom()));
            }
            
            // The fields and scheduledTime take the stored start, so Done keeps it unless a
            // picker is used.
            scheduledTime = editedSchedule.getTimeFrom();
            dateField.setText(ScheduleHelper.dateFormat.format(editedSchedule.getTimeFrom()));
            timeFromField.setText(ScheduleHelper.timeFormat.format(editedSchedule.getTimeFrom()));
            // The duration field holds whole minutes, which Done multiplies by 60 * 1000 to get
            // the end time.
            timeToField.setText(String.valueOf(editedSchedule.getDuration()));
            smsBodyField.setText(String.valueOf(editedSchedule.getTextBody()));
            // The stored repeats are copied into this screen's list, so checkbox toggles change
            // this list and leave the bean's own repeats alone.
            repeatDays.addAll(editedSchedule.getRepeats());
            
            restoreCheckboxes(repeatDays);
        } else {
            // For a new entry the date shows today, the time shows scheduledTime (five minutes
            // from now) and the duration is zero.
            dateField.setText(ScheduleHelper.dateFormat.format(calendar.getTime()));
            timeFromField.setText(ScheduleHelper.timeFormat.format(scheduledTime.getTime()));
            timeToField.setText("0");
            smsBodyField.setText("Hey There, wakey up :)");
        }
        
        contactButton = (FloatingActionButton) findViewById(R.id.fabSelectContact);
        TextView.OnClickListener dateListener = new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        };
        
        dateField.setOnClickListener(dateListener);
        
        doneButton = (ImageButton) findViewById(R.id.imageButtonDone);
        doneButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank duration counts as 0 minutes. For example, "15" gives endTime =
                // scheduledTime + 15 * 60 * 1000 = scheduledTime + 900000 ms. Text that is not a
                // number makes parseInt throw.
                int timeToFieldValue = timeToField.getText().toString().isEmpty() ? 0 : Integer.parseInt(timeToField.getText().toString());
                endTime = new Date(scheduledTime.getTime() + timeToFieldValue * 60 * 1000);

                ScheduleBean schedule = new ScheduleBean(
                        getApplicationContext(),
                        nameView.getText().toString(),
                        phoneField.getText().toString(),
                        ScheduleHelper.stripSeconds(scheduledTime),
                        endTime,
                        timeToFieldValue, // duration
                        ScheduleBean.ScheduleType.SMS.getCode(),
                        repeatDays
                        );
                // An edit keeps its id so that the replaced entry stays the same schedule, while a
                // new entry takes the next id from AppConfig.
                schedule.setScheduleId(editedSchedule == null ?  AppConfig.nextScheduleId(getApplicationContext()) : editedSchedule.getScheduleId());
                schedule.setTextBody(smsBodyField.getText().toString());
                // If validation fails, the errors are shown on the fields and the screen stays
                // open without changing anything.
                if(validateSchedule(schedule)){
                    setResult(RESULT_OK, null);
                    
                    // removeSchedule gets the new bean, which carries the edited entry's id, while
                    // cancelSchedule gets the old bean with its old timing.
                    if(editedSchedule != null){
                        ScheduleAdapter.instance.removeSchedule(schedule);
                        ScheduleHelper.cancelSchedule(ScheduleSMSActivity.this,editedSchedule);
                    }
                    
                    // The old entry is removed and cancelled before this point, so only the new
                    // bean with the shared id is added and scheduled.
                    ScheduleAdapter.instance.addSchedule(schedule);
                    ScheduleHelper.scheduleEntry(ScheduleSMSActivity.this, schedule);    
                    
                    ScheduleSMSActivity.this.finish();
                }
            }
        });
        
        cancelButton = (ImageButton) findViewById(R.id.imageButtonCancel);
        cancelButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScheduleSMSActivity.this.finish();
            }
        });

        TextView.OnClickListener timeListener = new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens at the hour and minute captured at creation, not at the
                // time currently in scheduledTime.
                showTimePicker(new TimePickerListener(timeFromField), hour, minute);
            }
        };
        timeFromField.setOnClickListener(timeListener);

        contactButton.setOnClickListener(new FloatingActionButton.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Request code 1 must match the check in onActivityResult, which fills the name
                // and number from the chosen phone contact.
                Uri uri = Uri.parse("content://contacts");
                Intent intent = new Intent(Intent.ACTION_PICK,uri);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, 1);
            }
        });

    }
    
    @Override
    protected void onPause() {
        super.onPause();
        clearErrors();
    }

    /**
     * Removes the error marks that validateSchedule may have set on the phone, date, start and
     * duration fields.
     */
    private void clearErrors() {
        phoneField.setError(null);
        dateField.setError(null);
        timeFromField.setError(null);
        timeToField.setError(null);
    }

    /**
     * Each weekday box maps to its Calendar day constant: checking a box adds that day to
     * repeatDays and unchecking it removes the day.
     */
    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.checkBoxMonday:
                if (checked){
                    repeatDays.addRepeat(Calendar.MONDAY);
                }
                else{
                    repeatDays.removeRepeat(Calendar.MONDAY);
                }
                break;
            case R.id.checkBoxTuesday:
                if (checked){
                    repeatDays.addRepeat(Calendar.TUESDAY);
                }
                else{
                    repeatDays.removeRepeat(Calendar.TUESDAY);
                }
                break;
            case R.id.checkBoxWednesday:
                if (checked){
                    repeatDays.addRepeat(Calendar.WEDNESDAY);
                }
                else{
                    repeatDays.removeRepeat(Calendar.WEDNESDAY);
                }
                break;
            case R.id.checkBoxThursday:
                if (checked){
                    repeatDays.addRepeat(Calendar.THURSDAY);
                }
                else{
                    repeatDays.removeRepeat(Calendar.THURSDAY);
                }
                break;
            case R.id.checkBoxFriday:
                if (checked){
                    repeatDays.addRepeat(Calendar.FRIDAY);
                }
                else{
                    repeatDays.removeRepeat(Calendar.FRIDAY);
                }
                break;
            case R.id.checkBoxSaturday:
                if (checked){
                    repeatDays.addRepeat(Calendar.SATURDAY);
                }
                else{
                    repeatDays.removeRepeat(Calendar.SATURDAY);
                }
                break;
            case R.id.checkBoxSunday:
                if (checked){
                    repeatDays.addRepeat(Calendar.SUNDAY);
                }
                else{
                    repeatDays.removeRepeat(Calendar.SUNDAY);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 1 is handled, so a cancelled pick leaves the
        // name and phone fields as they were.
        if(requestCode == 1 && resultCode == RESULT_OK){
            Uri contactData = data.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.Contacts.DISPLAY_NAME};
            Cursor cursor =  getContentResolver().query(contactData, projection, null, null, null);
            // Only the first row of the picked contact is read, for both the number and the
            // display name.
            cursor.moveToFirst();

            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String number = cursor.getString(numberIndex);
            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            String name = cursor.getString(nameIndex);
            cursor.close();

            nameView.setText(name);
            phoneField.setText(number);
        }
    }

    private void showDatePicker() {
        // The minimum date is now minus one second, which keeps today selectable while earlier
        // days are blocked.
        DatePickerDialog date = new DatePickerDialog(this, new DatePickerListener(), year, month, day){
            { this.getDatePicker().setMinDate(System.currentTimeMillis() - 1000); }
        };
        date.show();
    }

    private void showTimePicker(TimePickerDialog.OnTimeSetListener listener, int hour, int minute) {
        // The final true argument makes the picker use a 24-hour clock.
        TimePickerDialog time = new TimePickerDialog(this, listener, hour, minute,true);
        time.show();
    }

    private boolean validateSchedule(ScheduleBean schedule){
        boolean valid = true;

        if (!schedule.hasContactNumber()) {
            phoneField.setError(getString(R.string.phone_number_error));
            valid = false;
        }
        // The date error is set when the bean has no start time or the date field is blank.
        if (!schedule.hasTimeFrom() || dateField.getText().toString().trim().isEmpty()) {
            dateField.setError(getString(R.string.date_error));
            valid = false;
        }
        if (!schedule.isTimeFromSet() || timeFromField.getText().toString().trim().isEmpty()) {
            timeFromField.setError(getString(R.string.time_from_error));
            valid = false;
        }
        if (!schedule.hasTimeTo() || timeToField.getText().toString().trim().isEmpty()){
            timeToField.setError(getString(R.string.time_to_error));
            valid = false;
        }
        if (schedule.getTextBody().isEmpty()){
            smsBodyField.setError(getString(R.string.sms_body_error));
            valid = false;
        }
        // The past-time check applies only to one-off entries. A one-off set for 09:00 when it is
        // 09:05 shows this dialog and fails validation, while an entry with repeat days passes
        // even with a past start.
        if (!schedule.hasRepeats() && ScheduleHelper.isPastOrNow(scheduledTime)) {
            new AlertDialog.Builder(this, R.style.AlertDialogStyleDefault)
                    .setTitle("ooops!")
                    .setMessage("Selected time is in past, Please set a future time !")
                    .setNeutralButton(getString(R.string.ok), null)
                    .show();
            valid = false;
        }

        return valid;
    }

    /**
     * Each checkbox id found by ScheduleHelper.getIntConstantsWithPrefix("checkBox") has its tag
     * parsed as an int and matched against repeatDays. Boxes are only ever checked here, never
     * unchecked.
     */
    private void restoreCheckboxes(RepeatList repeatDays) {
        for (Integer element : ScheduleHelper.getIntConstantsWithPrefix("checkBox")) {
            CheckBox checkBox = (CheckBox) findViewById(element);
            if(repeatDays.contains(new RepeatBean(Integer.parseInt(String.valueOf(checkBox.getTag()))))){
                checkBox.setChecked(true);
            }
        }
    }

    /**
     * Writes the picked time into the given field and into scheduledTime, keeping the date already
     * in scheduledTime. For example, with scheduledTime at day D 10:00, picking 18:30 gives day D
     * 18:30:00.
     */
    class TimePickerListener implements TimePickerDialog.OnTimeSetListener {

        EditText timeField = null;
        public TimePickerListener(EditText timeField){
            this.timeField = timeField;
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, ScheduleHelper.getCalendarField(scheduledTime, Calendar.YEAR));
            calendar.set(Calendar.MONTH, ScheduleHelper.getCalendarField(scheduledTime, Calendar.MONTH));
            calendar.set(Calendar.DATE, ScheduleHelper.getCalendarField(scheduledTime, Calendar.DATE));
            calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
            calendar.set(Calendar.MINUTE, selectedMinute);
            calendar.set(Calendar.SECOND, 0);
            timeField.setText(ScheduleHelper.timeFormat.format(calendar.getTime()));

            Log.d("Time: ", "calendar.getTime() = " + calendar.getTime().toString());
            scheduledTime = calendar.getTime();
            Log.d("Time: ", "time = " + scheduledTime);
        }
    }

    class DatePickerListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Hour and minute come from scheduledTime, so a time picked before the date is kept.
            // Calendar resolves set fields lazily, so setting DATE before MONTH is fine.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.DATE, day);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.HOUR_OF_DAY, ScheduleHelper.getCalendarField(scheduledTime, Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, ScheduleHelper.getCalendarField(scheduledTime, Calendar.MINUTE));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND,0);
            dateField.setText(ScheduleHelper.dateFormat.format(calendar.getTime()));
            scheduledTime = calendar.getTime();
        }
    }

    @Override
    public void onBackPressed(){
        new AlertDialog.Builder(this, R.style.AlertDialogStyleBad)
                .setTitle("Cancel")
                .setMessage("Do you  want to discard changes ?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ScheduleSMSActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
