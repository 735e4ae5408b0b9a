/*
 * Holds one user's fields and moves them between forms. parse builds an instance from a JSON
 * object, and writeToParcel and readFromParcel carry it across Parcelable boundaries, rebuilt
 * through CREATOR. The parcel order of the six fields is the only contract between writer and
 * reader, so a new field must go at the same spot in both.
 */
package com.evvovia.coolme.model;

import android.os.Parcel;

import org.json.JSONObject;

/**
 * The signed-in user, or the placeholder user (id 100000, isDefaultUser "true") when nobody is
 * signed in. The JSON keys are the field names, both in the server's answers and in the copy
 * SharedPreferenceHelper keeps through Gson.
 */
public class UserEntity extends BaseEntity {


    public long id;
    public String nick_name;
    /**
     * A string flag, not a boolean, so compare its text. parse yields "" when the key is missing.
     */
    public String isDefaultUser;
    public String user_ico_b;
    public String user_id;
    public String user_token;


    /**
     * Leaves every field at its Java default, 0 and null, unlike parse, which fills the strings
     * with "".
     */
    public UserEntity() {
    }

    /**
     * Used by CREATOR to rebuild an instance written by writeToParcel, in the same field order.
     */
    protected UserEntity(Parcel in) {
        readFromParcel(in);
    }


    /**
     * Returns null for a null object. Absent keys become "" for strings and 0 for the id, so a
     * parsed user never has null fields.
     */
    public static UserEntity parse(JSONObject object) {
        if (object == null) {
            return null;
        }

        UserEntity user = new UserEntity();
        // optLong also converts a numeric string such as "42" to 42. A value that cannot be read
        // as a number falls back to 0.
        user.id = object.optLong("id", 0);
        user.nick_name = object.optString("nick_name", "");
        user.isDefaultUser = object.optString("isDefaultUser", "");
        user.user_ico_b = object.optString("user_ico_b", "");
        user.user_id = object.optString("user_id", "");
        user.user_token = object.optString("user_token", "");
        return user;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Order must match readFromParcel: id, nick name, default flag, icon, user id, token.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.nick_name);
        dest.writeString(this.isDefaultUser);
        dest.writeString(this.user_ico_b);
        dest.writeString(this.user_id);
        dest.writeString(this.user_token);
    }

    protected void readFromParcel(Parcel in) {
        this.id = in.readLong();
        this.nick_name = in.readString();
        this.isDefaultUser = in.readString();
        this.user_ico_b = in.readString();
        this.user_id = in.readString();
        this.user_token = in.readString();
    }

    public static final Creator<UserEntity> CREATOR = new Creator<UserEntity>() {
        @Override
        public UserEntity createFromParcel(Parcel source) {
            return new UserEntity(source);
        }

        @Override
        public UserEntity[] newArray(int size) {
            return new UserEntity[size];
        }
    };
}
