/*
 * Pairs a repeat value with an id, but equality and hashing look only at the value.
 */
package com.alrora.autolink.bean;

import java.io.Serializable;
import java.util.Objects;

public class RepeatBean implements Serializable {

	private int value;
	private int id;

	public RepeatBean(int value, int id) {
		this.value = value;
		this.id = id;
	}

	/**
	 * Leaves id at 0; such an instance still equals any stored bean with the same value, which
	 * lets it serve as a lookup key for list removal.
	 */
	public RepeatBean(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public int getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof RepeatBean) && (((RepeatBean)o).getValue() == getValue());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.value);
	}

	@Override
	public String toString() {
		return "RepeatBean{" +
				"value=" + value +
				", id=" + id +
				'}';
	}
}
