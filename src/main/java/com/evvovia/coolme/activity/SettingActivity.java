/*
 * Drives the settings screen: it wires the row clicks, keeps the notification switch and its
 * preview image in step with AppNotificationHelper, shows the saved temperature unit, and fills
 * the update row with the installed version name read by a background loader. A tap on the update
 * row reads the version name again and starts a CheckingVersionFromGooglePlayTask with this
 * activity as its listener. onPreVersionCheck shows a progress dialog fragment kept in
 * detectingVersionFrag. onPostVersionChecked dismisses it and adds either the new-version or the
 * no-new-version dialog. The loader and version-check callbacks check isDestroyed before touching
 * views, because onDestroy sets the view fields to null.
 */
package com.evvovia.coolme.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.evvovia.coolme.R;
import com.evvovia.coolme.common.AppNotificationHelper;
import com.evvovia.coolme.common.CheckingVersionFromGooglePlayTask;
import com.evvovia.coolme.common.GAHelper;
import com.evvovia.coolme.common.ShortcutHelper;
import com.evvovia.coolme.common.TemperatureSettingHelper;
import com.evvovia.coolme.fragment.DetectingVersionFragment;
import com.evvovia.coolme.fragment.NewVersionFragment;
import com.evvovia.coolme.fragment.NoNewVersionFragment;
import com.evvovia.coolme.fragment.TemperatureSettingFragment;
import com.evvovia.coolme.utils.DialogUtil;
import com.evvovia.coolme.widget.dialog.NiftyDialogBuilder;

public class SettingActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener,
		CheckingVersionFromGooglePlayTask.OnCheckVersionListener,
		LoaderManager.LoaderCallbacks<SettingActivity.LoaderResult>,
		NewVersionFragment.OnUpgradeListener,
		TemperatureSettingFragment.OnChangeTemperatureSettingListener {

	private static final String TAG = SettingActivity.class.getSimpleName();
	private ImageView notifiMainPreviewImgv;
	private TextView updateTxtv;
	private Switch notificationSwitch;
    private TextView temperatureSystemTxtv;
    private NiftyDialogBuilder mBuilder;// 获取dialog builder实例

    /**
     * Set in onPreVersionCheck and cleared in onPostVersionChecked after that same instance is
     * dismissed. It stays null when no progress dialog from this activity is open.
     */
    private DetectingVersionFragment detectingVersionFrag;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		updateTxtv = (TextView) findViewById(R.id.setting_item_update_txtv);
		updateTxtv.setOnClickListener(this);

        // Used only by the rate dialog on the review row. onPause dismisses it whenever it is
        // showing.
        mBuilder = NiftyDialogBuilder.getInstance(mContext, AlertDialog.THEME_HOLO_DARK);

		findViewById(R.id.setting_item_about_txtv).setOnClickListener(this);
		findViewById(R.id.setting_item_review_txtv).setOnClickListener(this);
		findViewById(R.id.setting_item_feedback_txtv).setOnClickListener(this);
		findViewById(R.id.setting_switch_cooling_btn).setOnClickListener(this);
		findViewById(R.id.setting_temperature_layout).setOnClickListener(this);

        temperatureSystemTxtv = (TextView) findViewById(R.id.setting_temperature_system_txtv);

		notificationSwitch = (Switch) findViewById(R.id.setting_switch_notification_switch);

		notifiMainPreviewImgv = (ImageView) findViewById(R.id.setting_notification_main_preview_imgv);

		boolean isShowNotificationMain = AppNotificationHelper.getInstance().isEnableNotification();
		notificationSwitch.setChecked(isShowNotificationMain);// 同步开关状态
		// The listener is attached after the switch is synced, so only the user's changes reach it.
		notificationSwitch.setOnCheckedChangeListener(this);
		// The preview image starts out matching the stored setting. After this, only
		// onCheckedChanged changes it.
		if (isShowNotificationMain) {
			openNotifiMainPreviewImg();
		} else {
			closeNotifiMainPreviewImg();
		}

		// Loader id 0 is the only loader here, and onDestroy destroys the same id. Its
		// onStartLoading forces a load, so onLoadFinished fills the update row without any cached
		// result.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * The isDestroyed guard makes a late call do nothing once onDestroy has set the image field to
	 * null. closeNotifiMainPreviewImg below uses the same guard.
	 */
	private void openNotifiMainPreviewImg() {
		if (!isDestroyed()) {
			notifiMainPreviewImgv.setVisibility(View.VISIBLE);
		}
	}

	private void closeNotifiMainPreviewImg() {
		if (!isDestroyed()) {
			notifiMainPreviewImgv.setVisibility(View.GONE);
		}
	}

    @Override
    public void onTemperatureSettingChanged(int temperatureSys) {
        showTemperatureSystem(temperatureSys);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The unit is read from storage on every resume, not only in onCreate, so the label
        // matches the saved value each time the screen comes back. A choice made in the
        // temperature fragment is shown at once through onTemperatureSettingChanged.
        showTemperatureSystem(TemperatureSettingHelper.obtainTemperatureSys(getApplicationContext()));
    }

    private void showTemperatureSystem(int temperatureSystem) {
        // Any value other than Fahrenheit shows the centigrade unit.
        int temperatureSystemResId = R.string.temperature_centigrade_unit;
        // 2 表示华氏度
        if(TemperatureSettingHelper.SYSTEM_FAHRENHEIT == temperatureSystem) {
            temperatureSystemResId = R.string.temperature_fahrenheit_unit;
        }
        temperatureSystemTxtv.setText(temperatureSystemResId);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.setting_temperature_layout:
                // This activity implements the fragment's change listener, and that callback
                // updates the unit label.
                TemperatureSettingFragment.open(this, null);
                GAHelper.getInstance().track(new GAHelper.TrackItem("Sys_setting", "Click_temp", "temp"));
                break;
			case R.id.setting_switch_cooling_btn:
				ShortcutHelper helper = new ShortcutHelper(getApplicationContext());
				helper.createShorcutClean(false);
				GAHelper.getInstance().track(new GAHelper.TrackItem("Sys_setting", "Click_desk_shotcut", "desk_shotcut"));
				break;
			case R.id.setting_item_feedback_txtv:
				startActivity(new Intent(this, FeedbackActivity.class));
				GAHelper.getInstance().track(new GAHelper.TrackItem("Sys_setting", "Click_feedback", "feedback"));
				break;
			case R.id.setting_item_review_txtv:
                // The shared builder is passed in. onPause closes that builder's dialog when the
                // screen leaves the foreground.
                DialogUtil.showRateDialg(mContext, mBuilder, 1);
				break;
			case R.id.setting_item_about_txtv:
				startActivity(new Intent(getApplicationContext(), AboutActivity.class));
				break;
			case R.id.setting_item_update_txtv:
				// The version name is read again here rather than taken from the loader result. If
				// the lookup fails, the break leaves the switch without starting a check or
				// tracking the click.
				final String packageName = getPackageName();
                String versionName;
                try {
                    versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    break;
                }
				//GooglePlay 版本检查升级
				Log.i(TAG, "@onClick >> DEBUG:false");
                // The task is given this activity as its OnCheckVersionListener and the current
                // version name, and it is run with the package name as its argument.
                CheckingVersionFromGooglePlayTask task = new CheckingVersionFromGooglePlayTask(this, versionName);
                task.execute(packageName);
				
				GAHelper.getInstance().track(new GAHelper.TrackItem("Sys_setting", "Click_check_update", "check_update"));
				break;
			default:
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.setting_switch_notification_switch:
				AppNotificationHelper helper = AppNotificationHelper.getInstance();
				if (isChecked) {
					openNotifiMainPreviewImg();
					helper.enableAppNotification(mContext);
					GAHelper.getInstance().track(new GAHelper.TrackItem("Sys_setting", "Click_noti_shotcut", "noti_shotcut"));
				} else {
					closeNotifiMainPreviewImg();
					helper.disableAppNotification(mContext);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public Loader<LoaderResult> onCreateLoader(int id, Bundle args) {
		// A fresh LoaderResult is built on a worker thread. If the package lookup throws, its
		// versionName stays null, and onLoadFinished formats that null into the update row.
		return new AsyncTaskLoader<LoaderResult>(getApplicationContext()) {

			@Override
			public LoaderResult loadInBackground() {
                final Context context = getContext();

                LoaderResult loaderResult = new LoaderResult();

                PackageManager packageManager = context.getPackageManager();

                try {
                    final String packageName = context.getPackageName();
                    loaderResult.versionName = 
                    		packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;

					Log.d(TAG, "@AsyncTaskLoader.loadInBackground >> " +
							"  packageName:" + packageName +
							", versionName:" + loaderResult.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                }

				return loaderResult;
			}

			@Override
			protected void onStartLoading() {
				// AsyncTaskLoader does nothing on start by default. Without forceLoad,
				// loadInBackground would never run and the update row would keep its layout text.
				forceLoad();
			}
		};
	}

	@Override
	public void onLoaderReset(Loader<LoaderResult> loader) {
	}

	@Override
	public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult result) {
		// Delivery after onDestroy is skipped, because updateTxtv is null by then.
		if (!isDestroyed() && result != null) {
			final Context context = getApplicationContext();
			Resources resources = context.getResources();
			// The version name fills the format argument of setting_update. The resulting string
			// is then parsed as HTML, so its markup shows as spans and not as raw tags.
			String updates = resources.getString(R.string.setting_update, result.versionName);
			updateTxtv.setText(Html.fromHtml(updates), TextView.BufferType.SPANNABLE);
		}
	}

    @Override
    public void onPreVersionCheck() {
        Log.d(TAG, "@onPreVersionCheck >> currentThread:" + 
			Thread.currentThread().getName());

        detectingVersionFrag = new DetectingVersionFragment();
        //只需要传入固定参数来区分不同的fragment,不需要传递动态参数
        detectingVersionFrag.show(getFragmentManager(), TAG);
    }

    @Override
    public void onPostVersionChecked(boolean hasNewVersion, String versionName, String currentVersionName, String updateLog) {
        Log.d(TAG, "@onPostVersionChecked >> currentThread:" + 
			Thread.currentThread().getName());
        // 界面未销毁才处理
        if (!isDestroyed()) {
            // This is null when no progress dialog was shown or it was already dismissed; in
            // either case the dismissal is skipped.
            if (null != detectingVersionFrag) {
                // The result may arrive after state has been saved, so dismissal must not throw on
                // state loss.
                detectingVersionFrag.dismissAllowingStateLoss();
                detectingVersionFrag = null;
            }

            if (hasNewVersion) {//有新版本
                NewVersionFragment newVersionFrag = new NewVersionFragment();

                Bundle args = new Bundle();
                args.putString(NewVersionFragment.EXTRAT_SERVER_VERSION, versionName);
                // The what's-new key is only present when a log was supplied, so the fragment
                // must cope with its absence.
                if (!TextUtils.isEmpty(updateLog)) {
                    args.putString(NewVersionFragment.EXTRAT_WHATS_NEW, updateLog);
                }
                newVersionFrag.setArguments(args);

                // All three version dialogs share the tag TAG. The result may arrive after state
                // has been saved, so the answer's dialog is added allowing state loss.
                getFragmentManager().beginTransaction().add(newVersionFrag, TAG).commitAllowingStateLoss();
            } else {//没有新版本
                NoNewVersionFragment noNewVersionFrag = new NoNewVersionFragment();

                Bundle args = new Bundle();
                // Only the installed version name is passed to the no-update dialog, under the
                // literal key version_name rather than a fragment constant.
                args.putString("version_name", currentVersionName);
                noNewVersionFrag.setArguments(args);

                getFragmentManager().beginTransaction().add(noNewVersionFrag, TAG).commitAllowingStateLoss();
            }
        }
    }

	@Override
	public void onUpgrade() {
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Any Throwable from startActivity, such as when no app handles the market link, is caught
		// and dropped, so the tap ends with nothing shown.
		try {
			startActivity(intent);
		} catch (Throwable e) {
		}
	}

    @Override
    protected void onPause() {
        super.onPause();

        // This stops the rate dialog from staying up over another screen or outliving a paused
        // activity.
        if (mBuilder.isShowing()) {
            mBuilder.dismiss();//关闭dialog
        }
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// This releases loader 0, which was created in onCreate.
		getLoaderManager().destroyLoader(0);
		// The view fields are set to null after super.onDestroy. Later loader or version callbacks
		// then stop at their isDestroyed checks instead of using these null fields.
		if (null != notifiMainPreviewImgv) {
			notifiMainPreviewImgv.destroyDrawingCache();
			notifiMainPreviewImgv = null;
		}

		updateTxtv = null;
		notificationSwitch = null;
        temperatureSystemTxtv = null;
	}

	/**
	 * Carries the loader's output to onLoadFinished. versionName is null when the package lookup
	 * failed.
	 */
	static class LoaderResult {
		public String versionName;
	}
}
