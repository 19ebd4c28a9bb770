/*
 * Adapts a list of ScheduleBean to rows whose on/off switch calls ScheduleHelper.scheduleEntry or
 * cancelSchedule for that schedule. The constructor's list is the one ArrayAdapter edits, and
 * every add, remove or update goes through ArrayAdapter first and then save, which writes the list
 * under ScheduleHelper.scheduleListKey. notifyDataSetChanged is overridden to sort by schedule ID
 * first, and because ArrayAdapter's add and remove notify, a change is sorted before it is saved.
 * The switch listener updates the schedule through the static instance set by setInstance.
 */
package com.alrora.autolink.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alrora.autolink.R;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.helper.ScheduleHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScheduleAdapter extends ArrayAdapter {

    private final Context context;
    private final ArrayList<ScheduleBean> schedules;
    public static ScheduleAdapter instance = null;

    public static void setInstance(ScheduleAdapter adapter) {
        ScheduleAdapter.instance = adapter;
    }

    public ScheduleAdapter(Context context, ArrayList<ScheduleBean> schedules) {
        super(context, R.layout.list_item_schedule, schedules);
        this.context = context;
        this.schedules = schedules;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_item_schedule, parent, false);
        TextView firstLine = (TextView) rowView.findViewById(R.id.firstLine);
        TextView avatarView = (TextView) rowView.findViewById(R.id.avatarView);
        TextView avatarType = (TextView) rowView.findViewById(R.id.avatarType);
        TextView numberLine = (TextView) rowView.findViewById(R.id.numberLine);
        TextView secondLine = (TextView) rowView.findViewById(R.id.secondLine);
        final Switch switchActive = (Switch) rowView.findViewById(R.id.switchActive);
        avatarView.setBackgroundResource(R.drawable.round_bg);
        ImageView type = (ImageView) rowView.findViewById(R.id.type);
        // Reads the backing list directly by position rather than through getItem.
        final ScheduleBean schedule = schedules.get(position);
        type.setImageResource(ScheduleBean.ScheduleType.CALL.getCode() ==
                schedule.getType() ?
                R.drawable.ic_call_white_24dp : R.drawable.ic_mail_white_24dp);

        if (position % 2 == 0) {
            type.setBackgroundResource(R.drawable.round_button_super_primary);

        } else {
            type.setBackgroundResource(R.drawable.round_button_super_primary);
        }
        firstLine.setText(schedule.getContactName());
        String title = schedule.getTitle();
        numberLine.setText(schedule.getContactNumber() +
                (TextUtils.isEmpty(title) ? "" : (" - " + title)));
        // The second line shows the start and end times in ScheduleHelper.timeFormat.
        secondLine.setText(ScheduleHelper.timeFormat.format(schedule.getTimeFrom()) +
                " - " + ScheduleHelper.timeFormat.format(schedule.getTimeTo()));
        // The state is set before the listener is attached, so filling in the row does not fire
        // the listener and reschedule.
        switchActive.setChecked(schedule.isActive());
        switchActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is stored first, and the alarm call below follows it.
                schedule.setActive(isChecked);
                if (!isChecked) {
                    ScheduleHelper.cancelSchedule(context, schedule);
                } else {
                    // A one-off schedule whose start is now or already past is turned back off; a
                    // repeating one is scheduled whatever its start time.
                    if (!schedule.hasRepeats() && ScheduleHelper.isPastOrNow(schedule.getTimeFrom())) {
                        // No alarm is set, so the schedule stays off.
                        schedule.setActive(false);
                        Toast.makeText(context, "Can't Schedule in past, please update date/time.", Toast.LENGTH_SHORT).show();
                    } else {
                        ScheduleHelper.scheduleEntry(context, schedule);
                    }
                }
                // Remove and re-add save the changed active flag and, by notifying, sort and
                // redraw the list; the redrawn row reads isActive again, so a refused switch shows
                // off.
                ScheduleAdapter.instance.updateSchedule(schedule);
            }
        });
        // Shows the type's enum name in lower case, for example call for a CALL schedule.
        avatarType.setText(ScheduleBean.ScheduleType.fromCode(schedule.getType()).name().toLowerCase());
        avatarView.setText(String.valueOf(schedule.getScheduleId()));
        // A nonzero default value is used directly as the avatar color; zero makes the avatar fall
        // back by position, even rows round_button_primary and odd rows round_button_good, so
        // position 0 is primary and 1 is good.
        if (schedule.getDefaultValue() != 0) {
            Drawable drawable = avatarView.getBackground();
            if (drawable instanceof ShapeDrawable) {
                ((ShapeDrawable) drawable).getPaint().setColor(schedule.getDefaultValue());
            } else if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(schedule.getDefaultValue());
            } else if (drawable instanceof ColorDrawable) {
                ((ColorDrawable) drawable).setColor(schedule.getDefaultValue());
            }
        } else {
            avatarView.setBackgroundResource(position % 2 == 0 ? R.drawable.round_button_primary :
                    R.drawable.round_button_good);
        }
        return rowView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorts through the static instance before ArrayAdapter redraws the rows.
        instance.sort();
        super.notifyDataSetChanged();
    }

    @Override
    public void add(Object object) {
        // Redirects generic add calls to addSchedule so they are saved.
        addSchedule((ScheduleBean) object);
    }

    @Override
    public void remove(Object object) {
        removeSchedule((ScheduleBean) object);
    }

    public ArrayList<ScheduleBean> getSchedules() {
        return schedules;
    }

    public void addSchedule(ScheduleBean scheduleBean) {
        // When this adapter is the shared instance, ArrayAdapter.add notifies and so sorts, so the
        // list is already in ID order when save runs.
        super.add(scheduleBean);
        save();
    }

    public void removeScheduleAt(int i) {
        ScheduleBean scheduleItem = ((ScheduleBean) getItem(i));
        if (scheduleItem != null) {
            super.remove(scheduleItem);
            save();
        }
    }

    public void removeSchedule(ScheduleBean scheduleBean) {
        // Found by equals; an absent schedule changes nothing and saves nothing.
        int i = schedules.indexOf(scheduleBean);
        if (i > -1) {
            ScheduleBean scheduleItem = (ScheduleBean) getItem(i);
            if (scheduleItem != null) {
                super.remove(scheduleItem);
                save();
            }
        }
    }

    public void updateSchedule(ScheduleBean scheduleBean) {
        // The schedule lands at the end, and the sort set off by the add puts it back in ID order:
        // with IDs 1, 2, 3, updating 2 gives 1, 3, 2 and then 1, 2, 3.
        removeSchedule(scheduleBean);
        addSchedule(scheduleBean);
    }

    public void sort() {
        // Sorts the backing list in place, ascending by schedule ID; it neither saves nor notifies
        // by itself.
        Collections.sort(schedules, new Comparator() {
            @Override
            public int compare(Object lhs,
                               Object rhs) {
                return compareByScheduleId((ScheduleBean) lhs,
                        (ScheduleBean) rhs);
            }

            // lhs ID 5 and rhs ID 3 give 2, so the schedule with ID 3 sorts before the one with ID
            // 5.
            public int compareByScheduleId(ScheduleBean lhs,
                                           ScheduleBean rhs) {
                // Here we compare the ids of the Schedules and return the difference
                return (int) (lhs.getScheduleId() - rhs.getScheduleId());
            }
        });
    }

    private void save() {
        // Writes the whole list under ScheduleHelper.scheduleListKey after every change made
        // through this adapter.
        AppConfig.saveList(context, ScheduleHelper.scheduleListKey, schedules);
    }
}
