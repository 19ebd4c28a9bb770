/*
 * ArrayList of RepeatBean that gives each added value an id from AppConfig.nextRepeatId and
 * removes entries by value alone.
 */
package com.alrora.autolink.bean;

import android.content.Context;

import com.alrora.autolink.util.AppConfig;

import java.util.ArrayList;

public class RepeatList extends ArrayList<RepeatBean> {

	Context context;
	public RepeatList(Context context){
		this.context = context;
	}

	public boolean addRepeat(int value){
		return super.add(new RepeatBean(value, AppConfig.nextRepeatId(context)));
	}

	public boolean removeRepeat(int value){
		// Matches on value only, so the probe needs no id; removes just the first match and
		// returns false when none exists.
		return super.remove(new RepeatBean(value));
	}
}
