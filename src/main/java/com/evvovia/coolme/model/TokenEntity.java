/*
 * Holds token fields read from a JSON object and passes them through a Parcel. Its toString is the
 * Gson-based one inherited from BaseEntity. parse fills missing keys with empty strings or zero,
 * while the Parcel path restores whatever was written, nulls included.
 */
package com.evvovia.coolme.model;

import android.os.Parcel;

import org.json.JSONObject;

public class TokenEntity extends BaseEntity {


    public String access_token;
    public String token_type;
    public long refresh_time;
    public int expires_in;
    public String refresh_token;
    public String scope;
    public String token_secret;


    public TokenEntity() {
    }

    protected TokenEntity(Parcel in) {
        readFromParcel(in);
    }


    /**
     * Returns null for null input. Otherwise every field gets a value: for example, an object
     * without expires_in gives 0, and one without access_token gives "".
     */
    public static TokenEntity parse(JSONObject object) {
        if (object == null) {
            return null;
        }

        TokenEntity token = new TokenEntity();
        token.access_token = object.optString("access_token", "");
        token.token_type = object.optString("token_type", "");
        token.refresh_time = object.optLong("refresh_time", 0);
        token.expires_in = object.optInt("expires_in", 0);
        token.refresh_token = object.optString("refresh_token", "");
        token.scope = object.optString("scope", "");
        token.token_secret = object.optString("token_secret", "");
        return token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel: access_token, token_type, refresh_time,
        // expires_in, refresh_token, scope, token_secret.
        dest.writeString(this.access_token);
        dest.writeString(this.token_type);
        dest.writeLong(this.refresh_time);
        dest.writeInt(this.expires_in);
        dest.writeString(this.refresh_token);
        dest.writeString(this.scope);
        dest.writeString(this.token_secret);
    }

    /**
     * Called from the Parcel constructor. If a subclass overrides it, the override runs before
     * that subclass's own field initializers.
     */
    protected void readFromParcel(Parcel in) {
        this.access_token = in.readString();
        this.token_type = in.readString();
        this.refresh_time = in.readLong();
        this.expires_in = in.readInt();
        this.refresh_token = in.readString();
        this.scope = in.readString();
        this.token_secret = in.readString();
    }

    public static final Creator<TokenEntity> CREATOR = new Creator<TokenEntity>() {
        @Override
        public TokenEntity createFromParcel(Parcel source) {
            return new TokenEntity(source);
        }

        @Override
        public TokenEntity[] newArray(int size) {
            return new TokenEntity[size];
        }
    };
}
