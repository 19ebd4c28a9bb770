/*
 * Records one firing of a scheduled alarm: when it fired, the schedule it belongs to, when it was
 * due and its outcome status. Each instance takes its id from AppConfig.nextAlarmId at
 * construction, and equality and hashing use that id alone. Every setStatusCode call also bumps
 * retryCount, so the count tracks how many outcomes were recorded. The nested AlarmStatus enum
 * maps the stored integer status codes to named outcomes.
 */
package com.alrora.autolink.bean;

import android.content.Context;

import com.alrora.autolink.util.AppConfig;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

public class AlarmLogBean implements Serializable {

    private Date fireTime;
    private ScheduleBean scheduleBean;
    private Date scheduledTime;
    private int
			statusCode,
			retryCount;
    private long alarmId;
    private boolean flagged;

    public AlarmLogBean(Date fireTime, ScheduleBean scheduleBean, Date scheduledTime, Context context) {
	    // The id is drawn once here and has no setter, so it fixes the log's identity for equals
	    // and hashCode.
	    alarmId = AppConfig.nextAlarmId(context);
        this.fireTime = fireTime;
        this.scheduleBean = scheduleBean;
        this.scheduledTime = scheduledTime;

    }

    public Date getFireTime() {
        return fireTime;
    }

    public void setFireTime(Date fireTime) {
        this.fireTime = fireTime;
    }

    public ScheduleBean getScheduleBean() {
        return scheduleBean;
    }

    public Date getScheduledTime() {
        return scheduledTime;
    }

	public long getAlarmId() {
		return alarmId;
	}

    @Override
    public String toString() {
        return "AlarmLogBean{" +
				"id=" + alarmId +
                ", fireTime=" + fireTime +
                ", scheduleBean=" + scheduleBean +
                ", scheduledTime=" + scheduledTime +
                ", statusCode=" + statusCode +
		        ", noOfRetry=" + (retryCount) +
                '}';
    }

	@Override
	public boolean equals(Object o) {
		// Two logs with the same id are equal even if their times, schedule or status differ;
		// hashCode hashes the same id, so the two agree.
		return (o instanceof AlarmLogBean) && (this.alarmId == ((AlarmLogBean) o).getAlarmId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(alarmId);
	}

	public static enum AlarmStatus {

	    SUCCESS(1),
		FAILED_CALL_IN_PROGRESS(2),
		FAILED_OUT_OF_SERVICE(3),
		FAILED_AIRPLANE_MODE(4),
	    FAILED_NO_SIM(5),
	    FAILED_PERMISSION_REQUIRED(6),

	    FAILED_UNKNOWN(7);

	    private int code;

	    /**
	     * Built once when the enum class initializes; codes 1 to 7 each map to one constant.
	     */
	    private static final HashMap<Integer, AlarmStatus> byCode = new HashMap<Integer, AlarmStatus>() {{
			for (AlarmStatus alarmStatus : AlarmStatus.values()) {
				put(alarmStatus.getCode(), alarmStatus);
			}
	    }};

	    public int getCode() {
		    return code;
	    }

	    AlarmStatus(int code) {
		    this.code = code;
	    }

	   /**
	    * Returns null for any code outside the table, for example 0 or 8.
	    */
	   public static AlarmStatus fromCode(int code){
		   return byCode.get(code);
	   }
    }

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
		// Each status write counts, the first included: a failure followed by a success leaves
		// retryCount at 2.
		retryCount++;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * statusCode starts at 0, which matches no AlarmStatus, so this is false until a status is
	 * set.
	 */
	public boolean isSuccess() {
		return this.statusCode == AlarmStatus.SUCCESS.getCode();
	}
}
