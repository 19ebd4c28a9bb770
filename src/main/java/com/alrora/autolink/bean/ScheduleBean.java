/*
 * Describes one scheduled call or SMS: contact name and number, a from/to time window, duration,
 * repeat rules, and for SMS a text body. type stores a ScheduleType code, 1 for a call and 2 for
 * an SMS. defaultValue is filled at construction from ScheduleHelper.getMaterialColor with "400",
 * so building one needs a Context. Identity rests only on scheduleId, which stays 0 until
 * setScheduleId is called, so any two schedules not yet given an id compare equal. active starts
 * true and executed false.
 */
package com.alrora.autolink.bean;

import android.content.Context;

import com.alrora.autolink.helper.ScheduleHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

public class ScheduleBean implements Serializable {

	//SMS Data
	private String
			textBody;
	/**
	 * Holds a ScheduleType code; the constructor does not check it, and ScheduleType.fromCode
	 * returns null for any code other than 1 or 2.
	 */
	private int
			type;
	private int
			hangupTime,
			duration;

	private long
			scheduleId;
	private int
			defaultValue;

	private String title;
	private String
			contactName,
			contactNumber;
	private Date
			timeFrom,
			timeTo;
	/**
	 * The constructor stores the caller's list itself, so later changes the caller makes to that
	 * list show up here.
	 */
	private ArrayList<RepeatBean> repeats;
	private boolean
			executed,
			active = true;
	private Date lastExecuted;


	public ScheduleBean(Context context, String contactName, String contactNumber, Date timeFrom, Date timeTo, int duration, int type, ArrayList<RepeatBean> repeats) {
		this.defaultValue = ScheduleHelper.getMaterialColor(context, "400");

		this.contactName = contactName;
		this.contactNumber = contactNumber;
		this.timeFrom = timeFrom;
		this.timeTo = timeTo;
		this.duration = duration;
		this.type = type;

		this.repeats = repeats;
	}

	public boolean hasContactNumber() {
		// Trimming means a number made only of spaces counts as absent.
		return contactNumber != null && !contactNumber.trim().isEmpty();
	}

	public boolean hasTimeFrom() {
		return timeFrom != null;
	}

	public boolean isTimeFromSet() {
		return timeFrom != null;
	}

	public boolean hasTimeTo() {
		return timeTo != null;
	}

	/**
	 * Several numbers are stored comma-separated in one string; contactNumber must be non-null
	 * here, so check hasContactNumber first.
	 */
	public boolean hasMultipleNumbers() {
		return contactNumber.contains(",");
	}

	public String getContactName() {
		return contactName;
	}

	public String getContactNumber() {
		return contactNumber;
	}

	public Date getTimeFrom() {
		return timeFrom;
	}

	public Date getTimeTo() {

		return timeTo;
	}

	public ArrayList<RepeatBean> getRepeats() {

		return repeats;
	}

	public boolean hasRepeats() {
		// Needs a non-null repeats list; passing null to the constructor makes this throw
		// NullPointerException.
		return repeats.size() > 0;
	}

	public void setTimeFrom(Date timeFrom) {
		this.timeFrom = timeFrom;
	}

	public void setExecuted(boolean executed) {
		this.executed = executed;
	}

	public long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(long id) {
		this.scheduleId = id;
	}

	public int getDuration() {
		return duration;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setLastExecuted(Date lastExecuted) {
		this.lastExecuted = lastExecuted;
	}

	public String getTextBody() {
		return this.textBody;
	}

	public void setTextBody(String textBody) {
		this.textBody = textBody;
	}

	public int getType() {
		return type;
	}

	public int getHangupTime() {
		return hangupTime;
	}

	public void setHangupTime(int hangupTime) {
		this.hangupTime = hangupTime;
	}

	public int getDefaultValue() {
		return defaultValue;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return "ScheduleBean{" +
				"id=" + scheduleId +
				", contactName='" + contactName + '\'' +
				", contactNumber='" + contactNumber + '\'' +
				", timeFrom=" + timeFrom +
				", timeTo=" + timeTo +
				", duration=" + duration +
				", hangupTime=" + hangupTime +

				", textBody='" + textBody + '\'' +
				", repeat=" + repeats +
				", executed=" + executed +
				", active=" + active +
				", lastExecuted=" + lastExecuted +
				", type=" + type +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		// Compares ids only, so two schedules that both still have id 0 are equal and collide in
		// sets and maps.
		return o instanceof ScheduleBean && this.scheduleId == ((ScheduleBean) o).getScheduleId();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.scheduleId);
	}

	public enum ScheduleType {
		CALL(1),
		SMS(2);

		int code;

		ScheduleType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Filled once at enum initialization with codes 1 and 2.
		 */
		private static final HashMap<Integer, ScheduleType> BY_CODE = new HashMap<Integer, ScheduleType>() {{
			for (ScheduleType scheduleType : ScheduleType.values()) {
				put(scheduleType.getCode(), scheduleType);
			}
		}};

		public static ScheduleType fromCode(int code){
			return BY_CODE.get(code);
		}
	}

}
