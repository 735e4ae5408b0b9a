/*
 * Holds app-wide constants read statically by other classes: preference keys, time spans in
 * milliseconds, temperature thresholds, the API base address, the capture file location and user
 * type codes.
 */
package com.evvovia.coolme;

import android.os.Environment;

public class Configures {

    public static final String KEY_TEMPERATURE_LOCK = "temperature_lock";
    public static final String KEY_INSTALL_TIME = "install_time";
    public static final String KEY_NOTIFY_TIME = "notify_time";
    public static final String KEY_SHOW_GUIDE_COOL = "show_guide_cool";
    public static final String KEY_SHOW_GUIDE_LOGIN = "show_guide_login";
    public static final String KEY_USER_INFO = "user_info";
    public static final String KEY_WHITE_LIST = "white_list";
    public static final String KEY_VERSION_NAME = "version_name";
    public static final String KEY_WHATS_NEW = "what's new";
    public static final String KEY_BATTERY_TEMPERATURE = "battery_temperature";
    public static final String KEY_BATTERY_ICON_SMALL = "battery_icon_small";
    public static final String KEY_BATTERY_STATUS = "battery_status";
    public static final String KEY_BATTERY_PLUGGED = "battery_plugged";
    public static final String KEY_BATTERY_LEVEL = "battery_level";
    public static final String KEY_BATTERY_VOLTAGE = "battery_voltage";
    public static final String KEY_BATTERY_SCALE = "battery_scale";
    public static final String KEY_BATTERY_HEALTH = "battery_health";
    public static final String KEY_BATTERY_TECHNOLOGY = "battery_technology";
    public static final String KEY_BATTERY_PRESENT = "battery_present";
    public static final String KEY_MAKE_SCORE_NOTICE = "score_notice";
    public static final String KEY_COOL_DAYS_NOTICE = "cool_days_notice";
    public static final String KEY_HAVE_NEW_BATTERY_INFO = "have_new_battery_info";

    /**
     * number of milliseconds in a day
     */
    public static final int DURATION_OF_ONE_DAY = 86400000;
    /**
     * Two days in milliseconds, that is 2 × 86400000.
     */
    public static final int TIME_OF_DELAY_NOTIFICATION_IN_MILLIS = 172800000;

    public static final float DEFAULT_GUIDE_COOLED_DROP_DEGREE = 2.5f;
    public static final float TEMPERATURE_HIGH_STANDARD_VALUE = 35.0f;
    public static final float TEMPERATURE_LOW_STANDARD_VALUE = 28.0f;

    /**
     * Ten minutes: 600000 / 1000 / 60 = 10.
     */
    public static final int ALARM_NOTIFICATION_CHECK_STAGE_IN_MILLIS = 600000;

    /**
     * Milliseconds.
     */
    public static final int DIALOG_DISPLAY_DELAY_MILLIS = 500;

    /**
     * Endpoint paths such as "/user/login" are appended directly to this value, so it must not end
     * with a slash.
     */
    public static final String BASE_URL = "http://api.example/v1";
    /**
     * Evaluated once when the class is first loaded, so the external storage directory is read at
     * that moment and not on each use.
     */
    public static final String CAPTURE_STORE_PATH = Environment.getExternalStorageDirectory() + "/yile/temp.jpg";

    public static final String PREF_GUIDE = "user_guide";

    public static final float RATING_STANDARD = 3.5f;

    // 1:email 2:facebook 3:twitter 4:weibo 5:qq
    public static final String USER_TYPE_EMAIL = "1";
    /**
     * These codes are strings, not ints, and must match the mapping in the comment above.
     */
    public static final String USER_TYPE_FACE_BOOK = "2";
    public static final String USER_TYPE_TWITTER = "3";
    public static final String USER_TYPE_SINA_WEIBO = "4";
    public static final String USER_TYPE_TENCENT_QQ = "5";

    /**
     * Date pattern with underscores as separators, giving a four-digit year, a two-digit month and
     * a two-digit day.
     */
    public static final String PATTERN_TODAY_TEMPERATURE = "yyyy_MM_dd";

    /**
     * Intent extra key under which FeedbackActivity receives the chosen feedback type in its
     * result.
     */
    public static final String KEY_FEEDBACK_TYPE = "feedback_type";

    /**
     * Both animation timings are in milliseconds.
     */
    public static final int SUN_ANIM_DELAY_MILLIS = 2000;
    public static final int SUN_CHANGE_STATUS_ANIM_MILLIS = 1000;
}
