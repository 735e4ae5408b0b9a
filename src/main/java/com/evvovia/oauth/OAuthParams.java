/*
 * An immutable bundle of the OAuth version, the provider number, and the application's key, secret
 * and callback address, carried to OAuthActivity as a Parcelable intent extra. writeToParcel and
 * the Parcel constructor handle the same five fields in the same order, and CREATOR rebuilds
 * instances from a parcel.
 */
package com.evvovia.oauth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The application's credentials with one provider, handed to OAuthActivity through its intent.
 */
public class OAuthParams implements Parcelable {

    /**
     * OAuthActivity tests only for VERSION_1; any other value takes the OAuth 2 path.
     */
    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;

    /**
     * Compared by value in OAuthActivity's endpoint switches; an unlisted number gets null
     * endpoints.
     */
    public static final int PROVIDER_FACEBOOK = 1;
    public static final int PROVIDER_TWITTER = 2;
    public static final int PROVIDER_SINA_WEIBO = 4;
    public static final int PROVIDER_TENCENT_QQ = 5;

    /** OAuth version: 1 for OAuth 1.0a (Twitter), 2 for OAuth 2 (the others). */
    public final int version;
    /** One of the PROVIDER_ constants. */
    public final int provider;
    /** Client id / consumer key. */
    public final String key;
    /** Client secret / consumer secret. */
    public final String secret;
    /** The redirect address the provider sends the user back to. */
    public final String callbackUri;

    public OAuthParams(int version, int provider, String key, String secret, String callbackUri) {
        this.version = version;
        this.provider = provider;
        this.key = key;
        this.secret = secret;
        this.callbackUri = callbackUri;
    }

    protected OAuthParams(Parcel in) {
        // Java evaluates the arguments left to right, so the two ints and then the three strings
        // are read in the order writeToParcel wrote them.
        this(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    /**
     * Order must match OAuthParams(Parcel): version, provider, key, secret, callback.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeInt(provider);
        dest.writeString(key);
        dest.writeString(secret);
        dest.writeString(callbackUri);
    }

    public static final Creator<OAuthParams> CREATOR = new Creator<OAuthParams>() {
        @Override
        public OAuthParams createFromParcel(Parcel source) {
            return new OAuthParams(source);
        }

        @Override
        public OAuthParams[] newArray(int size) {
            return new OAuthParams[size];
        }
    };
}
