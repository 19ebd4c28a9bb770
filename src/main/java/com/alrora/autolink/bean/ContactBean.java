/*
 * Holds a contact's display name and phone number; isIncomplete is true when either is null or
 * empty, as judged by TextUtils.isEmpty.
 */
package com.alrora.autolink.bean;

import android.text.TextUtils;

public class ContactBean {

    private String name;
    private String number;

    public ContactBean(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isIncomplete() {
        return TextUtils.isEmpty(name) || TextUtils.isEmpty(number);
    }
}
