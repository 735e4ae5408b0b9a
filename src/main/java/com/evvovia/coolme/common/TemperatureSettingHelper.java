/*
 * Stores and reads the user's choice of Celsius or Fahrenheit in private shared preferences, where
 * the TAG string serves as both the file name and the key.
 */
package com.evvovia.coolme.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvovia.coolme.R;

public class TemperatureSettingHelper {
    private static final String TAG = "Temperature_Setting";

    public static final int SYSTEM_CENTIGRADE = 1;
    public static final int SYSTEM_FAHRENHEIT = 2;

    public static int obtainTemperatureSys(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG,
                Context.MODE_PRIVATE);
        // Centigrade is the default until a value has been saved.
        return sharedPreferences.getInt(TAG, SYSTEM_CENTIGRADE);
    }

    public static void saveTemperatureSys(Context context, int system) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG,
                Context.MODE_PRIVATE);
        // commit writes synchronously, so the new value is stored by the time this returns.
        sharedPreferences.edit().putInt(TAG, system).commit();
    }

    public static String getTemperatureUnit(Context context) {
        final int source;
        // Any stored value other than SYSTEM_FAHRENHEIT gives the centigrade unit.
        if (obtainTemperatureSys(context) == SYSTEM_FAHRENHEIT){
            source = R.string.temperature_fahrenheit_unit;
        } else{
            source = R.string.temperature_centigrade_unit;
        }

        return context.getString(source);
    }
}
