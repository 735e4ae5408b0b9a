/*
 * Turns the number of killed apps and freed megabytes into an estimated temperature drop in
 * Celsius, and converts temperatures and drops to Fahrenheit.
 */
package com.evvovia.coolme.utils;

import java.math.BigDecimal;

public class TemperatureCalculator {
    // 0.02℃ per killed app
    public static final double PER_APP_TEMPERATURE = 0.02;

    // 0.007℃ per MB memory
    public static final double PER_MB_TEMPERATURE = 0.007;

    // standard temperature is 35℃
    public static final int TEMPERATURE_STANDARD = 35;

    public static float transformCelsiusToFahrenheit(float celsiusValue){

        // Rounds half up to a whole degree; for example, 36.5℃ gives 97.7 and then 98.
        return new BigDecimal(celsiusValue*1.8 + 32).setScale(0,BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * For example, 10 apps and 200 MB give 0.2 + 1.4 = 1.6℃.
     */
    public static float getDropedTemperature(int killedAppCount,int clearedMem){
        // the drop, rounded half up to one decimal place
        return (float) round(PER_APP_TEMPERATURE*killedAppCount + PER_MB_TEMPERATURE*clearedMem, 1, BigDecimal.ROUND_HALF_UP);

    }

    public static float transformDropedTemperature(float dropedCelsius){

        // A difference needs only the 1.8 scale and no +32 offset; for example, a 1.6℃ drop gives
        // 2.88, unrounded.
        return 1.8f*dropedCelsius;
    }

    private static double round(double value, int newScale, int roundingMode) {
        // BigDecimal(double) takes the exact binary value of the double, so rounding acts on that
        // value rather than on its printed decimal form.
        BigDecimal bd = new BigDecimal(value);
        return bd.setScale(newScale, roundingMode).doubleValue();
    }
}
