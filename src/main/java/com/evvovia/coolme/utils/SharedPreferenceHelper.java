/*
 * Lazily created singleton over the app's default SharedPreferences. It stores a notification
 * time, the current user serialised to JSON with Gson, and a guide temperature drop. A built-in
 * default user stands in when no user is stored and after clearUserInfo. A stored user counts as
 * logged in unless its JSON has isDefaultUser set to "true".
 */
package com.evvovia.coolme.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.evvovia.coolme.AppContext;
import com.evvovia.coolme.Configures;
import com.evvovia.coolme.model.UserEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferenceHelper{
    private static final String GUIDE_COOL_DECREASE_TEMPERATURE = "decrease_temperature";
    /**
     * Holds "" until the first getInstance call runs the constructor, which replaces it with the
     * default user's JSON.
     */
    public static String DEFAULT_USER_STRING = "";
    private SharedPreferences mSp;
    private Gson mGson;
    private SharedPreferenceHelper() {
        mSp = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
        mGson = new Gson();

        // The default user's isDefaultUser is the string "true", which is what makes isLogined
        // report it as logged out.
        UserEntity user = new UserEntity();
        user.id = 100000;
        user.nick_name = "Coolme";
        user.isDefaultUser = "true";
        DEFAULT_USER_STRING = mGson.toJson(user);
    }

    private static SharedPreferenceHelper sSP_HELPER ;

    /**
     * Builds the helper on the first call and returns that same instance on every later call.
     */
    public static SharedPreferenceHelper getInstance() {
        if(sSP_HELPER == null) {
            sSP_HELPER = new SharedPreferenceHelper();
        }

        return sSP_HELPER;
    }


    public void savePromptToRunNotificationTime(long time){
        mSp.edit().putLong("notify_time",time).apply();
    }

    public long getPromptToRunNotificationTime(){
        // With nothing saved, the current time is returned, so a time that was never set reads as
        // now.
        return mSp.getLong("notify_time",System.currentTimeMillis());
    }

    public void saveUserInfo(UserEntity user) {
        String userJson = mGson.toJson(user);
        mSp.edit().putString("user_info", userJson).apply();
    }

    public void clearUserInfo() {
        // Stores the default user instead of removing the key, so loadUserInfo afterwards returns
        // the default user rather than null.
        mSp.edit().putString("user_info", DEFAULT_USER_STRING).apply();
    }

    public boolean isLogined() {
        JSONObject json = null;
        try {
            json = new JSONObject(mSp.getString("user_info",DEFAULT_USER_STRING));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Boolean.valueOf gives true only for "true" in any case. A saved user whose isDefaultUser
        // is unset yields "" and then false, so this method returns true.
        return  !Boolean.valueOf(json.optString("isDefaultUser"));
    }

    public UserEntity loadUserInfo(){
        String userJson = mSp.getString("user_info", DEFAULT_USER_STRING);
        JSONObject json = null;
        try {
            json = new JSONObject(userJson);
        } catch (JSONException e) {
            e.printStackTrace();
            // Null is returned only when the stored text is not valid JSON.
            return null;
        }
        return UserEntity.parse(json);
    }

    public void saveGuideDecreasedTemperature(float degrees){
        mSp.edit().putFloat(GUIDE_COOL_DECREASE_TEMPERATURE,degrees).apply();
    }

    public float getGuideDecreasedTemperature(){
        // Falls back to Configures.DEFAULT_GUIDE_COOLED_DROP_DEGREE when no value has been saved.
        return mSp.getFloat(GUIDE_COOL_DECREASE_TEMPERATURE,Configures.DEFAULT_GUIDE_COOLED_DROP_DEGREE);
    }


}
