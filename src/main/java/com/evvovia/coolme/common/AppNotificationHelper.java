/*
 * Builds and posts the app's notifications: an ongoing status notification with the battery
 * temperature, a two-day run prompt, an over-heat prompt, and an auto-cancelling message after
 * cooling. The helper is a singleton held by a weak reference and rebuilt on demand; its
 * constructor sets the static preferences that record whether the ongoing notification is enabled.
 * Each ongoing update runs on an AsyncTask that fills in missing battery data from
 * BatterInfoManager, picks a Params state, fills a RemoteViews layout and posts it under one fixed
 * ID. Each update therefore replaces the previous one instead of adding another.
 */
package com.evvovia.coolme.common;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.evvovia.coolme.AppContext;
import com.evvovia.coolme.Configures;
import com.evvovia.coolme.R;
import com.evvovia.coolme.activity.MainActivity;
import com.evvovia.coolme.model.BatteryInfo;
import com.evvovia.coolme.reciever.AlarmNotificationReciever;
import com.evvovia.coolme.service.ExecutorService;
import com.evvovia.coolme.utils.SharedPreferenceHelper;
import com.evvovia.coolme.utils.TemperatureCalculator;
import com.evvovia.coolme.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

public class AppNotificationHelper {
	/**
	 * This is the ID of the ongoing notification; the prompt and over-heat IDs are offsets from
	 * it. It is also the request code of the ongoing notification's launcher PendingIntent.
	 */
	private static final int NOTIFICATION_APP_ID = 0;

	public static final int FROM_NOTIFICATION_TWO_DAYS = 1;

	/**
	 * These values go in the KEY_FROM extra of the two prompt notifications' launcher intents: 1
	 * for the two-day prompt and 2 for the over-heat prompt.
	 */
	public static final int FROM_NOTIFICATION_OVER_HEAT = FROM_NOTIFICATION_TWO_DAYS + 1;

	public static final String KEY_FROM = "from";

	/**
	 * The reference is weak, so the helper can be collected when no one holds it; getInstance then
	 * builds a new one.
	 */
	private static WeakReference<AppNotificationHelper> helperRefer;

	/**
	 * The field is static and reassigned by each construction, so every instance reads and writes
	 * the same "app_notification" preference file.
	 */
	private static SharedPreferences mPreferences;

	public static final String KEY_SHOW_NOTIFICATION = "isShowNotification";

	public static final String PREFERENCE_NAME = "app_notification";

	private AppNotificationHelper() {
		mPreferences = AppContext.getInstance().getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Uses double-checked locking. A lock-free fast path returns a live instance; inside the class
	 * lock the reference is tested again, so two threads racing after a collection do not both
	 * build a helper. The local variable holds a strong reference until the helper is returned, so
	 * it cannot be collected in between.
	 */
	public static AppNotificationHelper getInstance() {
		AppNotificationHelper helper = null;
		if (null != helperRefer) {
			helper = helperRefer.get();
			if (null != helper) {
				return helper;
			}
		}

		synchronized (AppNotificationHelper.class) {
			if (null == helperRefer || null == (helper = helperRefer.get())) {
				helper = new AppNotificationHelper();
				helperRefer = new WeakReference<AppNotificationHelper>(helper);
			}
		}

		return helper;
	}

	public void showAppNotification(Context context) {
		updateMainNotificationOngoing(context);
	}

	/**
	 * The notification is cancelled first and then false is stored. Later update calls then post
	 * nothing until enableAppNotification runs.
	 */
	public void disableAppNotification(Context context) {
		NotificationManager mng = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mng.cancel(NOTIFICATION_APP_ID);
		mPreferences.edit().putBoolean(KEY_SHOW_NOTIFICATION, false).apply();
	}

	/**
	 * The flag must be stored before showAppNotification runs, because the update checks
	 * isEnableNotification and would otherwise skip the post.
	 */
	public void enableAppNotification(Context context) {
		mPreferences.edit().putBoolean(KEY_SHOW_NOTIFICATION, true).apply();
		showAppNotification(context);
	}

	/**
	 * Whether show this app notification.
	 */
	public boolean isEnableNotification() {
		// Defaults to false, so no ongoing notification is posted until enableAppNotification has
		// been called at least once.
		return mPreferences.getBoolean(KEY_SHOW_NOTIFICATION, false);
	}

	/**
	 * start a asyncTask to build notification
	 */
	public void updateMainNotificationOngoing(Context context) {
		updateMainNotificationOngoing(context, null, null, 0);
	}

	public void updateMainNotificationOngoing(Context context,
			BatteryInfo batteryInfo) {
		updateMainNotificationOngoing(context, batteryInfo, null, 0);
	}

	public void updateMainNotificationOngoing(Context context, Params params) {
		updateMainNotificationOngoing(context, null, params, 0);
	}

	/**
	 * statusAndType is treated as a bit set. STATUS_ACTION_WAIT is 2, and only that bit is tested
	 * when the task chooses the Params state.
	 */
	private static final int STATUS_ACTION_ON = 1;

	private static final int STATUS_ACTION_WAIT = STATUS_ACTION_ON + 1;

	private static final int STATUS_ACTION_OFF = 4;

	/**
	 * doingAction is ORed with the wait bit. For example, doingAction 1 gives 3, and 3 & 2 is
	 * non-zero, so the button shows the processing state.
	 */
	public void updateMainNotificationOngoingForWaitStatus(Context context,
			int doingAction) {
		updateMainNotificationOngoing(context, null, null,
				STATUS_ACTION_WAIT | doingAction);
	}

	private void updateMainNotificationOngoing(Context context,
			BatteryInfo batteryInfo, Params notifiParams, int statusAndType) {
		// When the notification is disabled, nothing is built or posted and the arguments are
		// dropped.
		if (isEnableNotification()) {
			AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object... params) {
					// Arguments arrive by position from execute, in this order: context, battery
					// info, Params, and the boxed status int.
					Context context = (Context) params[0];
					BatteryInfo info = (BatteryInfo) params[1];
					// Missing battery data falls back first to the manager's last in-memory
					// reading, then to the values saved in preferences.
					if (info == null) {
						info = BatterInfoManager.getDefault()
								.getLastBatteryInfo();
						if (info == null)
							info = BatterInfoManager.buildFromSp(context);
					}

					Params notifiParams = (Params) params[2];
					if (notifiParams == null) {
						// The default is the shared Params instance, so its actionStatus is
						// whatever getDefault(int) last set. A wait status sets it to processing.
						notifiParams = 0 != ((Integer) params[3] & STATUS_ACTION_WAIT)
								? Params.getDefault(Params.STATUS_DOING) : Params.getDefault();
					}
					Notification notification = build(context, info,
							notifiParams);
					if (null != notification) {
						NotificationManager mng = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// Posting under the same ID replaces the ongoing notification already
						// shown.
						mng.notify(NOTIFICATION_APP_ID, notification);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
				}
			};

			// statusAndType is autoboxed to Integer here, which matches the Integer cast in
			// doInBackground.
			task.execute(context, batteryInfo, notifiParams, statusAndType);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private Notification build(Context context, BatteryInfo info,
			Params notifiParams) {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		// Lollipop and later use a separate small-icon resource.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.notification_main_icon);
		} else {
			builder.setSmallIcon(R.drawable.notification_main_icon_fixed);
		}

		// info.temperature is taken as Celsius and converted only when the temperature system is
		// Fahrenheit.
		float latestAppliedTemperature = info.temperature;
		int temperatureSystem = TemperatureSettingHelper
				.obtainTemperatureSys(context);
		if (TemperatureSettingHelper.SYSTEM_FAHRENHEIT == temperatureSystem) {
			latestAppliedTemperature = TemperatureCalculator
					.transformCelsiusToFahrenheit(latestAppliedTemperature);
		}

		final String TAG = "AppNotificationHelper";
		Log.d(TAG, "@build batteryInfo.level:" + info.level
				+ ", batteryInfo.scale:" + info.scale);

		// Charge is computed as a percentage with integer division, which truncates. For example,
		// level 37 of scale 50 gives 3700 / 50 = 74. When scale is 0, as in a preference fallback
		// with nothing saved, the value stays 100 and no division by zero occurs.
		int powerIn100 = 100;
		if (0 < info.scale)
			powerIn100 = (info.level * 100) / info.scale;

		RemoteViews baseContentView = new RemoteViews(context.getPackageName(),
				R.layout.notification_app_base);
		setBaseContentView(context, notifiParams, builder, baseContentView,
				latestAppliedTemperature, temperatureSystem, powerIn100);

		builder.setContent(baseContentView);

		Notification notification = builder.build();
		if (null != notification) {
			// FLAG_NO_CLEAR and FLAG_ONGOING_EVENT stop the user from swiping the notification
			// away or clearing it with the other notifications.
			notification.flags |= Notification.FLAG_HIGH_PRIORITY;
			notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			return notification;
		}

		throw new RuntimeException("The main notification can't is null.");
	}

	/**
	 * These IDs are 1 and 2, distinct from the ongoing notification's ID, so the prompts never
	 * replace it. They also serve as the request codes of the prompts' PendingIntents.
	 */
	private static final int NOTIFICATION_PLAN_ID = NOTIFICATION_APP_ID + 1;

	private static final int NOTIFICATION_OVER_HEATED_ID = NOTIFICATION_APP_ID + 2;

	/**
	 * Fills the status layout: the temperature text with its unit, a hot or cool thermometer, a
	 * low, middle or high state icon, and the action button. The button's label, colour and click
	 * target depend on notifiParams.actionStatus. appliedTemperature is already in the chosen
	 * unit, so the Celsius thresholds are converted whenever Fahrenheit is selected.
	 */
	private void setBaseContentView(Context context, Params notifiParams,
			NotificationCompat.Builder builder, RemoteViews baseContentView,
			float appliedTemperature, int temperatureType, int powerIn100) {

		Resources resources = context.getResources();

		String abstractUnits = null;
		if (TemperatureSettingHelper.SYSTEM_CENTIGRADE == temperatureType) {
			abstractUnits = resources
					.getString(R.string.temperature_centigrade_unit);
		} else {
			abstractUnits = resources
					.getString(R.string.temperature_fahrenheit_unit);
		}

		// The temperature is formatted to one decimal in the default locale with the unit
		// appended, so 36.47 becomes "36.5" followed by the unit. When Utils.needRotateUI returns
		// true, the unit is placed first instead.
		String appliedTemperatureString = new StringBuilder().append(
				String.format(Locale.getDefault(), "%.1f",
						appliedTemperature)).append(abstractUnits)
				.toString();
		if (Utils.needRotateUI()) {
			appliedTemperatureString = new StringBuilder().append(
					abstractUnits).append(
					String.format(Locale.getDefault(), "%.1f",
							appliedTemperature)).toString();
		}
		baseContentView.setTextViewText(R.id.notifi_app_temperature_txtv,
				appliedTemperatureString);

		int iconResId = -1;
		// The thermometer test is strictly greater than the high threshold, so a reading exactly
		// at the threshold shows the cool icon.
		if (TemperatureSettingHelper.obtainTemperatureSys(context) == TemperatureSettingHelper.SYSTEM_FAHRENHEIT) {
			float temperature = TemperatureCalculator
					.transformCelsiusToFahrenheit(Configures.TEMPERATURE_HIGH_STANDARD_VALUE);
			if (temperature < appliedTemperature)
				iconResId = R.drawable.notifi_thermometer_hot;
			else
				iconResId = R.drawable.notifi_thermometer_cool;
		} else {
			if (Configures.TEMPERATURE_HIGH_STANDARD_VALUE < appliedTemperature)
				iconResId = R.drawable.notifi_thermometer_hot;
			else
				iconResId = R.drawable.notifi_thermometer_cool;
		}
		baseContentView.setImageViewResource(R.id.notifi_app_temperature_imgv,
				iconResId);

		int notify_icon = 0;

		// The state icon uses three bands with inclusive edges: at or below the low threshold, at
		// or above the high threshold, and everything in between.
		if (TemperatureSettingHelper.SYSTEM_FAHRENHEIT == TemperatureSettingHelper.obtainTemperatureSys(context)) {
			if (appliedTemperature <= TemperatureCalculator
					.transformCelsiusToFahrenheit(Configures.TEMPERATURE_LOW_STANDARD_VALUE)) {
				notify_icon = R.drawable.notification_low_icon;
			} else if (appliedTemperature >= TemperatureCalculator
					.transformCelsiusToFahrenheit(Configures.TEMPERATURE_HIGH_STANDARD_VALUE)) {
				notify_icon = R.drawable.notification_high_icon;
			} else {
				notify_icon = R.drawable.notification_middle_icon;
			}
		} else {
			if (appliedTemperature <= Configures.TEMPERATURE_LOW_STANDARD_VALUE) {
				notify_icon = R.drawable.notification_low_icon;
			} else if (appliedTemperature >= Configures.TEMPERATURE_HIGH_STANDARD_VALUE) {
				notify_icon = R.drawable.notification_high_icon;
			} else {
				notify_icon = R.drawable.notification_middle_icon;
			}
		}
		
		baseContentView.setImageViewResource(R.id.iv_notify_icon, notify_icon);

		int statusString;
		int actionBackground;
		int actionTextColor;
		int actionStatus = notifiParams.actionStatus;

		boolean setTheActionListener = false;

		// Only STATUS_FREEDOM gets the tappable label and white text. Any other status shows the
		// processing label and a dimmer colour, with no click handler attached.
		if (Params.STATUS_FREEDOM == actionStatus) {
			statusString = R.string.notification_app_action;
			setTheActionListener = true;
			actionBackground = R.drawable.bg_notify_tap_selector;
			actionTextColor = Color.WHITE;
		} else {
			statusString = R.string.notification_app_processing;
			actionBackground = R.drawable.bg_notify_tap_proscessing_selector;
			actionTextColor = resources
					.getColor(R.color.notification_main_split_line);
		}

		baseContentView.setTextViewText(R.id.notifi_app_action_txtv,
				resources.getString(statusString));
		baseContentView.setTextColor(R.id.notifi_app_action_txtv,
				actionTextColor);

		if (setTheActionListener) {
			// A tap on the button sends this action to ExecutorService, tagged with
			// ExecutorService.FROM_NOTIFICATION under KEY_FROM.
			Intent intent = new Intent(AppContext.getInstance(), ExecutorService.class);
			intent.setAction("com.evvovia.coolme.intent.action.ACTION_CLEAN_CONTROL");
			intent.putExtra(KEY_FROM, ExecutorService.FROM_NOTIFICATION);

			// With request code 0 and flags 0, an equal PendingIntent that already exists is
			// reused unchanged.
			PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);

			baseContentView.setOnClickPendingIntent(
					R.id.notifi_app_action_txtv, pi);
		}
		baseContentView.setInt(R.id.notifi_app_action_txtv,
				"setBackgroundResource", actionBackground);

		// A tap anywhere else opens MainActivity. FLAG_UPDATE_CURRENT refreshes the extras of any
		// existing PendingIntent with this request code.
		Intent launcher = new Intent(context, MainActivity.class);
		PendingIntent penddingIntent = PendingIntent.getActivity(context,
				NOTIFICATION_APP_ID, launcher,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(penddingIntent);
	}
	
	/**
	 * Holds the action-button state for the ongoing notification. Both getDefault methods return
	 * one shared instance, created lazily under the class lock. getDefault(int) overwrites the
	 * state that every later getDefault() call then sees, while getDefault() sets STATUS_FREEDOM
	 * only when it first creates the instance.
	 */
	public static class Params {
		public static int STATUS_FREEDOM = 0x101;
		public static int STATUS_DOING = 0x102;

		private static Params instance = null;
		public int actionStatus;

		public static Params getDefault() {
			synchronized (Params.class) {
				if (null == instance) {
					instance = new Params();
					instance.actionStatus = STATUS_FREEDOM;
				}
				return instance;
			}
		}

		public static Params getDefault(int actionStatus) {
			synchronized (Params.class) {

				if (null == instance) {
					instance = new Params();
				}

				instance.actionStatus = actionStatus;

				return instance;
			}
		}
	}

	/**
	 * Stores now plus 48 hours as the next prompt time. 3600 * 1000 * 48 is 172,800,000 ms, which
	 * fits in an int.
	 */
	public void setNotificationTime() {
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTimeInMillis(System.currentTimeMillis());
		currentTime.add(Calendar.MILLISECOND, 3600 * 1000 * 48);
		SharedPreferenceHelper.getInstance().savePromptToRunNotificationTime(
				currentTime.getTimeInMillis());
	}

	/**
	 * Schedules a one-shot wake-up broadcast to AlarmNotificationReciever ten minutes from now.
	 * With request code 0 and flags 0 the same PendingIntent is reused, so AlarmManager.set
	 * replaces any earlier alarm set through it.
	 */
	private void setCheckNotification() {
		Intent intent = new Intent(AppContext.getInstance(), AlarmNotificationReciever.class);
		PendingIntent sender = PendingIntent.getBroadcast(
				AppContext.getInstance(), 0, intent, 0);

		// Get the current time.
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTimeInMillis(System.currentTimeMillis());
		currentTime.add(Calendar.MILLISECOND, 10 * 60 * 1000);

		AlarmManager am = (AlarmManager) AppContext.getInstance()
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, currentTime.getTimeInMillis(), sender);
	}

	public void showPromptToRunNotification() {
		// The prompt is deferred to the ten-minute alarm only when the saved prompt time is more
		// than ten minutes ahead; in that case the second test, greater than 0, also holds. A
		// saved time that has passed, or that is at most ten minutes away, shows the prompt now.
		if (SharedPreferenceHelper.getInstance()
				.getPromptToRunNotificationTime()
				- Calendar.getInstance().getTimeInMillis() > 10 * 60 * 1000
				&& SharedPreferenceHelper.getInstance()
						.getPromptToRunNotificationTime()
						- Calendar.getInstance().getTimeInMillis() > 0) {
			setCheckNotification();
		} else {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Notification notification = buildPromptToRunNotification()
							.build();
					if (null != notification) {
						NotificationManager mng = (NotificationManager) AppContext
								.getInstance().getSystemService(
										Context.NOTIFICATION_SERVICE);
						mng.notify(NOTIFICATION_PLAN_ID, notification);

						GAHelper.getInstance().track(new GAHelper.TrackItem(
								"Noti_center", "Click_noti", "2_day_cool"));
					}

					// schedule the next prompt time
					setNotificationTime();
					return null;
				}
			}.execute();
		}
	}

	/**
	 * The content intent carries FROM_NOTIFICATION_TWO_DAYS. FLAG_CANCEL_CURRENT drops any earlier
	 * PendingIntent with this request code and creates a new one with the current extras.
	 */
	public NotificationCompat.Builder buildPromptToRunNotification() {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				AppContext.getInstance());
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.notification_main_icon);
		} else {
			builder.setSmallIcon(R.drawable.notification_main_icon_fixed);
		}

		RemoteViews contenView = new RemoteViews(AppContext.getInstance()
				.getPackageName(), R.layout.notification_prompt_run);
		builder.setContent(contenView);

		Intent launcher = new Intent(AppContext.getInstance(), MainActivity.class);
		launcher.putExtra(KEY_FROM, FROM_NOTIFICATION_TWO_DAYS);
		PendingIntent penddingIntent = PendingIntent.getActivity(
				AppContext.getInstance(), NOTIFICATION_PLAN_ID,
				launcher, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(penddingIntent);

		return builder;
	}

	/**
	 * Builds and posts the over-heat prompt off the main thread under its own ID, then records a
	 * tracking event.
	 */
	public void showPromptOverHeatedNotification() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Notification notification = buildPromptOverHeatedNotification()
						.build();
				if (null != notification) {
					NotificationManager mng = (NotificationManager) AppContext
							.getInstance().getSystemService(
									Context.NOTIFICATION_SERVICE);
					mng.notify(NOTIFICATION_OVER_HEATED_ID, notification);

					GAHelper.getInstance().track(
							new GAHelper.TrackItem("Noti_center", "Click_noti",
									"35_above_user"));
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Mirrors buildPromptToRunNotification, but uses the over-heat layout,
	 * FROM_NOTIFICATION_OVER_HEAT and its own request code.
	 */
	public NotificationCompat.Builder buildPromptOverHeatedNotification() {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				AppContext.getInstance());
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.notification_main_icon);
		} else {
			builder.setSmallIcon(R.drawable.notification_main_icon_fixed);
		}

		RemoteViews contenView = new RemoteViews(AppContext.getInstance()
				.getPackageName(), R.layout.notification_prompt_overheated);
		builder.setContent(contenView);

		Intent launcher = new Intent(AppContext.getInstance(), MainActivity.class);
		launcher.putExtra(KEY_FROM, FROM_NOTIFICATION_OVER_HEAT);
		PendingIntent penddingIntent = PendingIntent.getActivity(
				AppContext.getInstance(), NOTIFICATION_OVER_HEATED_ID,
				launcher, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(penddingIntent);

		return builder;
	}

	/**
	 * The ID 99 lies outside the 0 to 2 range used above, so this message never replaces the other
	 * notifications.
	 */
	private static final int NOTIFICATION_AFTER_COOL_ID = 99;

	/**
	 * 降温后的通知
	 */
	public void showAfterCoolNotify(Context ctx, float dropTemperature) {
		// Unlike the other notifications, this one is built and posted on the calling thread.
		Notification notify = buildAfterCoolNotify(ctx, dropTemperature);
		NotificationManager nm = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_AFTER_COOL_ID, notify);
	}

	@SuppressWarnings("deprecation")
	private Notification buildAfterCoolNotify(Context ctx, float dropTemperature) {
		RemoteViews rv = new RemoteViews(ctx.getPackageName(),
				R.layout.notification_after_cool);

		// The after_cool_text resource is used as a format pattern, with dropTemperature as its
		// only argument.
		rv.setTextViewText(
				R.id.tv_info,
				String.format(Locale.getDefault(),
						ctx.getString(R.string.after_cool_text),
						dropTemperature));

		Notification notification = null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			final Notification.Builder builder = new Notification.Builder(ctx);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				builder.setSmallIcon(R.drawable.notification_main_icon);
			} else {
				builder.setSmallIcon(R.drawable.notification_main_icon_fixed);
			}

			notification = builder.setContent(rv).setOngoing(false).build();
		} else {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				notification = new Notification(
						R.drawable.notification_main_icon,
						ctx.getString(R.string.app_name),
						System.currentTimeMillis());
			} else {
				notification = new Notification(
						R.drawable.notification_main_icon_fixed,
						ctx.getString(R.string.app_name),
						System.currentTimeMillis());
			}
		}

		Intent launcher = new Intent(ctx.getApplicationContext(), MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				ctx.getApplicationContext(),
				NOTIFICATION_AFTER_COOL_ID, launcher,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.contentIntent = pendingIntent;

		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 5000;// 闪光时间，毫秒

		// Assigning contentView last gives both branches the custom layout, including the
		// pre-Jelly Bean path, which otherwise has none.
		notification.contentView = rv;

		return notification;
	}
}
