/*
 * Gives Parcelable entities a toString that uses Gson to serialize the runtime subclass's fields
 * as JSON.
 */
package com.evvovia.coolme.model;

import android.os.Parcelable;

import com.google.gson.Gson;

public abstract class BaseEntity implements Parcelable {
    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
