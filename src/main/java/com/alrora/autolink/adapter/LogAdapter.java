/*
 * Adapts a list of AlarmLogBean to log rows and keeps that list in storage in step with every
 * edit. The list handed to the constructor is the one ArrayAdapter works on, so that same object
 * is changed by the inherited add, remove and clear calls, returned by getLogs and written by
 * save. Each mutating method first calls the ArrayAdapter version, which updates the rows, then
 * save; the add and remove overrides redirect to addLog and removeLog so generic callers also
 * save. A shared adapter is kept in the static instance, set through setInstance.
 */
package com.alrora.autolink.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrora.autolink.R;
import com.alrora.autolink.bean.AlarmLogBean;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.helper.ScheduleHelper;

import java.util.ArrayList;
import java.util.Collection;

public class LogAdapter extends ArrayAdapter {

    /**
     * Assigned by setInstance and read directly by callers, so it is null until a screen sets it.
     */
    public static LogAdapter instance = null;
    private Context context = null;
    private ArrayList<AlarmLogBean> logs = null;

    public LogAdapter(Context context, ArrayList<AlarmLogBean> logs) {
        // The layout passed here is only used by ArrayAdapter's own getView, which this class
        // overrides to inflate list_item_log instead.
        super(context, R.layout.list_item_schedule, logs);
        this.context = context;
        this.logs = logs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.list_item_log, parent, false);
        TextView firstLine = (TextView) rowView.findViewById(R.id.firstLine_log);
        TextView secondLine = (TextView) rowView.findViewById(R.id.secondLine_log);
        TextView numberLine = (TextView) rowView.findViewById(R.id.numberLine_log);
        TextView alarmId = (TextView) rowView.findViewById(R.id.idBadgeView);
        ImageView type = (ImageView) rowView.findViewById(R.id.type_log);
        ImageView status = (ImageView) rowView.findViewById(R.id.status_log);
        ImageView failureReasonImage = (ImageView) rowView.findViewById(R.id.image_view_failure_reason);
        TextView noOfRetry = (TextView) rowView.findViewById(R.id.text_view_no_of_retry);

        AlarmLogBean alarmLogBean = (AlarmLogBean) getItem(position);

        // A null bean, or one without a schedule, leaves the row as inflated from the layout.
        if (alarmLogBean != null && alarmLogBean.getScheduleBean() != null) {
            // Is call - if not SMS
            boolean isCall = ScheduleBean.ScheduleType.CALL.getCode() ==
                    alarmLogBean.getScheduleBean()
                            .getType();
            // Starts as the success icon; a failure swaps it for a close icon when the log is
            // flagged and an orange error icon when it is not.
            int statusDrawableIcon = R.drawable.ic_check_ok_24dp;
            boolean isSuccess = alarmLogBean.isSuccess();

            alarmId.setBackgroundResource(R.drawable.round_bg_log);
            type.setImageResource(isCall ? R.drawable.ic_call_end_gray_24dp : R.drawable.ic_sms_gray_24dp);
            if (isSuccess) {
                failureReasonImage.setVisibility(View.GONE);
            } else {
                statusDrawableIcon = alarmLogBean.isFlagged() ? R.drawable.ic_close_no_24dp : R.drawable.ic_error_outline_orange_24dp;
                // Failure codes other than the four checked below keep this generic warning icon.
                int failureIconResId = R.drawable.ic_warning_black_24dp;
                int code = alarmLogBean.getStatusCode();
                if (AlarmLogBean.AlarmStatus.FAILED_CALL_IN_PROGRESS.getCode() == code) {
                    failureIconResId = R.drawable.ic_call_missed_outgoing_black_24dp;
                } else if (AlarmLogBean.AlarmStatus.FAILED_OUT_OF_SERVICE.getCode() == code) {
                    failureIconResId = R.drawable.ic_signal_cellular_connected_no_internet_0_bar_red_24dp;
                } else if (AlarmLogBean.AlarmStatus.FAILED_AIRPLANE_MODE.getCode() == code) {
                    failureIconResId = R.drawable.ic_airplanemode_active_grey_24dp;
                } else if (AlarmLogBean.AlarmStatus.FAILED_NO_SIM.getCode() == code) {
                    failureIconResId = R.drawable.ic_sim_card_alert_grey_24dp;
                }
                failureReasonImage.setVisibility(View.VISIBLE);
                failureReasonImage.setImageResource(failureIconResId);
            }

            noOfRetry.setText(String.valueOf(alarmLogBean.getRetryCount()));
            status.setImageResource(statusDrawableIcon);
            firstLine.setText(alarmLogBean.getScheduleBean().getContactName());
            String title = alarmLogBean.getScheduleBean().getTitle();
            // Example: number 555 with title Gym shows 555 - Gym; an empty or null title leaves
            // only the number.
            numberLine.setText(alarmLogBean.getScheduleBean().getContactNumber() +
                    (TextUtils.isEmpty(title) ? "" : (" - " + title)));
            String schTime = ScheduleHelper.logDateTimeFormat.format(alarmLogBean.getScheduledTime());
            String actualTime = ScheduleHelper.logDateTimeFormat.format(alarmLogBean.getFireTime());
            // Shows the scheduled time and the actual fire time side by side, both in
            // logDateTimeFormat.
            secondLine.setText(schTime + " | " + actualTime);
            alarmId.setText(String.valueOf(alarmLogBean.getScheduleBean().getScheduleId()));
            // The background set above is tinted colorGood for success and colorBad for failure;
            // only the three drawable kinds checked below are tinted, any other keeps its own
            // color.
            Drawable drawable = alarmId.getBackground();
            int color;
            if (alarmLogBean.isSuccess()) {
                color = ContextCompat.getColor(context, R.color.colorGood);
            } else {
                color = ContextCompat.getColor(context, R.color.colorBad);
            }
            if (drawable instanceof ShapeDrawable) {
                ((ShapeDrawable) drawable).getPaint().setColor(color);
            } else if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(color);
            } else if (drawable instanceof ColorDrawable) {
                ((ColorDrawable) drawable).setColor(color);
            }
        }

        return rowView;
    }

    public static void setInstance(LogAdapter logAdapter) {
        LogAdapter.instance = logAdapter;
    }

    public void updateLog(AlarmLogBean alarmLogBean) {
        // Removing and re-adding moves the log to the end of the list, and each step saves, so the
        // list is written twice.
        removeLog(alarmLogBean);
        addLog(alarmLogBean);
    }

    public void removeLog(AlarmLogBean alarmLogBean) {
        // indexOf matches by equals on the backing list; a log that is not present is ignored and
        // nothing is saved.
        int i = logs.indexOf(alarmLogBean);
        if (i > -1) {
            AlarmLogBean logItem = ((AlarmLogBean) getItem(i));
            if (logItem != null) {
                super.remove(logItem);
                save();
            }
        }
    }

    public void removeLogAt(int i) {
        // getItem reads the backing list, so an index outside it throws rather than returning
        // null.
        AlarmLogBean logItem = ((AlarmLogBean) getItem(i));
        if (logItem != null) {
            super.remove(logItem);
            save();
        }
    }

    public void addLog(AlarmLogBean alarmLogBean) {
        // Calls the ArrayAdapter add directly; calling this.add would loop back here through the
        // override below.
        super.add(alarmLogBean);
        save();
    }

    @Override
    public void add(Object object) {
        // Routes inherited and outside add calls through addLog so they are saved; anything that
        // is not an AlarmLogBean fails the cast.
        addLog((AlarmLogBean) object);
    }

    public ArrayList<AlarmLogBean> getLogs() {
        // Returns the live backing list; changes made through it are neither saved nor shown until
        // the caller acts, as LogsListActivity.onResume does with addAll and notifyDataSetChanged.
        return logs;
    }

    @Override
    public void clear() {
        // Empties the rows, then saves the empty list.
        super.clear();
        save();
    }

    @Override
    public void addAll(Collection collection) {
        // ArrayAdapter adds the whole collection in one step, so the list is saved once rather
        // than once per item.
        super.addAll(collection);
        save();
    }

    @Override
    public void remove(Object object) {
        removeLog((AlarmLogBean) object);
    }

    private void save() {
        // Writes the whole backing list under ScheduleHelper.alarmLogListKey, so after any edit
        // through this adapter storage holds the list as shown.
        AppConfig.saveList(context, ScheduleHelper.alarmLogListKey, logs);
    }
}
