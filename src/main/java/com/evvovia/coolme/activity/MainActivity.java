/*
 * Runs the main screen: it shows the battery temperature, scales a sun image and switches the
 * animation view by temperature band, and drives a one-tap cool run through ExecutorService.
 * onCreate registers this activity with UserManager, BatterInfoManager and ExecutorService, and
 * onDestroy unregisters it from all three. Battery callbacks update the temperature text and
 * animations. A cool tap starts the service, and the service's start, progress and finish
 * callbacks show the cooling animation and then the result in the talk box. A first-run guide
 * walks through a cool step and then a login step, with progress kept as booleans in the
 * "user_guide" preferences. mCooling blocks repeat taps, and mTemSunStatus holds the sun status
 * the next scale animation starts from.
 */
package com.evvovia.coolme.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvovia.coolme.AppContext;
import com.evvovia.coolme.Configures;
import com.evvovia.coolme.R;
import com.evvovia.coolme.common.AppNotificationHelper;
import com.evvovia.coolme.common.BatterInfoManager;
import com.evvovia.coolme.common.GAHelper;
import com.evvovia.coolme.common.IBatteryInfoListener;
import com.evvovia.coolme.common.TemperatureSettingHelper;
import com.evvovia.coolme.common.UserManager;
import com.evvovia.coolme.model.AppInfo;
import com.evvovia.coolme.model.BatteryInfo;
import com.evvovia.coolme.model.UserEntity;
import com.evvovia.coolme.network.HttpEngine;
import com.evvovia.coolme.service.ExecutorService;
import com.evvovia.coolme.utils.DialogUtil;
import com.evvovia.coolme.utils.MainWorker;
import com.evvovia.coolme.utils.ShareUtils;
import com.evvovia.coolme.utils.SharedPreferenceHelper;
import com.evvovia.coolme.utils.TemperatureCalculator;
import com.evvovia.coolme.utils.ViewID;
import com.evvovia.coolme.widget.AnimationView;
import com.evvovia.coolme.widget.CircleImageView;
import com.evvovia.coolme.widget.CoolSnowView;
import com.evvovia.coolme.widget.DropdownMenu;
import com.evvovia.coolme.widget.dialog.NiftyDialogBuilder;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the click handler for the profile, tools and cool buttons, and as the listener for user,
 * battery and cool-run events, all delivered into the same view state.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
                                                          UserManager.UserInfoListener, IBatteryInfoListener,
                                                          ExecutorService.ExecutorListener {
    
    /**
     * Sun scale for the low, middle and high status from getStatusByTemperature.
     */
    private static final float SCALE_VALUE_LOW = 0.8f;
    private static final float SCALE_VALUE_MIDDLE = 1f;
    private static final float SCALE_VALUE_HIGH = 1.3f;
    
    /**
     * Tags passed to saySomeWords that pick what happens after its 3 second delay. POPSICLE just
     * hides the box, COOLING_FIRST chains into COOLING_SECOND, and COOLING_SECOND hides the box
     * and hands speech back to the animation view.
     */
    public static final int    WORDS_FROM_POPSICLE = 0;
    private static final int   WORDS_FROM_COOLING_FIRST = 1;
    private static final int   WORDS_FROM_COOLING_SECOND = 2;
    
    @ViewID(R.id.ib_process)
    private CircleImageView mCircleImageView;
    @ViewID(R.id.sun_icon)
    private ImageView mSunshine;
    @ViewID(R.id.popsicleView)
    public ImageView mPopsicleView;
    
    @ViewID(R.id.iv_cooldown)
    private CircleImageView mCoolDown;
    @ViewID(R.id.progressCoolContent)
    private TextView mProgressContentCool;
    
    @ViewID(R.id.progress_guide_content)
    private TextView mProgressContentGuide;
    
    @ViewID(R.id.temperature)
    private TextView mTemperature;
    
    @ViewID(R.id.root)
    public RelativeLayout mRootLayout;
    
    @ViewID(R.id.talkBox)
    private TextView mTalkBox;
    
    @ViewID(R.id.iv_tools)
    private CircleImageView mTools;
    
    @ViewID(R.id.guide)
    private RelativeLayout mGuideLayout;
    
    @ViewID(R.id.guide_cool_button_layout)
    private RelativeLayout mGuideCoolButtonLayout;
    
    @ViewID(R.id.guide_cool_button)
    private CircleImageView mGuideCoolButton;
    
    @ViewID(R.id.guide_cool_small_tip)
    private TextView mGuideCoolSmallTip;
    
    @ViewID(R.id.guide_cool)
    private LinearLayout mGuideCoolLayout;
    
    @ViewID(R.id.guide_login_prompt)
    private TextView mGuidePromptTip;
    
    @ViewID(R.id.guide_login)
    private LinearLayout mGuideLoginLayout;
    
    @ViewID(R.id.guide_cooled_result)
    private TextView mGuideCooledResult;
    
    @ViewID(R.id.guide_profile_view)
    private CircleImageView mGuideImageView;
    
    @ViewID(R.id.guide_login_button)
    private RelativeLayout mGuideLoginButtonLayout;
    
    @ViewID(R.id.animationView)
    private AnimationView mAnimationView;
    
    @ViewID(R.id.coolSnowView)
    private CoolSnowView mCoolSnowView;

    /**
     * Sent to WhiteListActivity under "white_list" and replaced by the list it returns; it stays
     * null until the first successful result.
     */
    private ArrayList<AppInfo> mAppInfos;
    private NiftyDialogBuilder mBuilder;
    private View mMenuWhiteList, mMenuShare, mMenuSetting;
    private DropdownMenu mDropdownMenu;
    /**
     * Starts at -1, which getScaleValue maps to 1.0. It only changes when a delayed sun animation
     * actually starts.
     */
    private int mTemSunStatus = -1;
    /**
     * Drawing cache is enabled on it in onCreate and destroyed in onDestroy, so the two calls must
     * stay paired.
     */
    private View mDecorView;
    private Resources mRes;
    /**
     * Set by the main cool button and cleared at the end of clearCoolAnimation, so taps are
     * ignored while a run is in progress. The guide cool button does not touch it.
     */
    private boolean mCooling;
    
    /**
     * onActivityResult dispatches on these codes, and only when the result is RESULT_OK.
     */
    public static final int REQUEST_CODE_FACEBOOK_LOGIN = 1;
    public static final int REQUEST_CODE_TWITTER_LOGIN = 2;
    public static final int REQUEST_CODE_EMAIL_LOGIN = 3;
    public static final int REQUEST_CODE_QQ_LOGIN = 4;
    public static final int REQUEST_CODE_SINA_WEIBO_LOGIN = 5;
    public static final int REQUEST_WHITE_LIST = 100;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDecorView = getWindow().getDecorView();
        mDecorView.setDrawingCacheEnabled(true);
        
        mRes = getResources();
        // One dialog builder is shared by the connect dialog, the install-time check and onPause,
        // which dismisses it if it is showing.
        mBuilder = NiftyDialogBuilder.getInstance(mContext, AlertDialog.THEME_HOLO_DARK);
        

        mTools.setOnClickListener(this);
        mCircleImageView.setOnClickListener(this);
        mCoolDown.setOnClickListener(this);

        // The menu item views are kept so the tools click can run the slide-in animation on each
        // of them before toggling the menu.
        View v = View.inflate(this, R.layout.drop_down_items, null);
        mMenuWhiteList = v.findViewById(R.id.iv_whitelist);
        mMenuShare = v.findViewById(R.id.iv_share);
        mMenuSetting = v.findViewById(R.id.iv_setting);
        // The menu is anchored to the tools button. handleClick maps each registered item id to an
        // action, and any id outside the three cases throws.
        mDropdownMenu = new DropdownMenu(mTools, v) {

            @Override
            protected void handleClick(View v, int id) {
                switch (id) {
                    case R.id.iv_whitelist:
                        launchActivityForResult(WhiteListActivity.class, REQUEST_WHITE_LIST,
                                "white_list", mAppInfos);
                        break;
                    case R.id.iv_share:
                        doShare();
                        GAHelper.getInstance().track(new GAHelper.TrackItem("Share_app", "Click_share", "desk"));
                        break;
                    case R.id.iv_setting:
                        launchActivity(SettingActivity.class);
                        break;
                    default:
                        throw new RuntimeException();
                }
            }
        };
        mDropdownMenu.setAnimationStyle(R.style.ToolsMenu);
        mDropdownMenu.registClickListener(R.id.iv_setting, R.id.iv_share, R.id.iv_whitelist);

        // The listener is registered before initProfile loads the icon, and the battery text is
        // filled from the last stored reading before live updates are subscribed.
        UserManager.getInstance().registerUserInfoListener(this);
        initProfile();
        updateTemperature(BatterInfoManager.getDefault().getLastBatteryInfo());

        BatterInfoManager.getDefault().regesterBatterInfoListener(this);
        ExecutorService.registerExecutorListener(this);

        initGuide();
        DialogUtil.checkInstallTime(this, mBuilder);
        
        // Uses the animation view's own init arguments, passed through unchanged.
        mAnimationView.init(10, this, 50, 6000);
        
        // Sends the temperature as a long in tenths, truncated by the cast. For example, 36.47
        // becomes 364.
        GAHelper.getInstance().trackWithValue(new GAHelper.TrackItem("One_click_cool", "Click_Cool", "device"), 
                (long)(BatterInfoManager.getDefault().getLastBatteryInfo().temperature * 10));
        
        // These values mark which notification opened the screen; other values are not tracked.
        if (getIntent() != null && getIntent().hasExtra(AppNotificationHelper.KEY_FROM)) {
            // Only reached when the launching intent carries KEY_FROM, so getExtras() has a bundle
            // to read the int from.
            int from = getIntent().getExtras().getInt(AppNotificationHelper.KEY_FROM);
            switch (from) {
                case AppNotificationHelper.FROM_NOTIFICATION_TWO_DAYS:
                    GAHelper.getInstance().track(new GAHelper.TrackItem("Noti_center", "Click_noti", "click_2_day_cool"));
                    break;
                case AppNotificationHelper.FROM_NOTIFICATION_OVER_HEAT:
                    GAHelper.getInstance().track(new GAHelper.TrackItem("Noti_center", "Click_noti", "Click_35_above_user"));
                    break;
                default:break;
            }
        }
    }
    
    private void initProfile() {
        // Loads the stored user's large icon into the profile button.
        HttpEngine.getInstance().loadImage(UserManager.getInstance().getUserInfo().user_ico_b, 
                mCircleImageView);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The unit setting is read again on every call, so re-rendering here makes a changed
        // setting show on return.
        freshTemperatureUnit();

        // Restarts the animation that onPause stopped, with resources matching the current band.
        mAnimationView.changeAnimationResourceByStatus(getStatusByTemperature(
                BatterInfoManager.getDefault().getLastBatteryInfo().temperature));
        mAnimationView.startAnimation();
        
        int currentStatus = getStatusByTemperature(BatterInfoManager.getDefault().getLastBatteryInfo().temperature);
        // The sun animation starts 2 seconds later and runs from the last applied status to this
        // one.
        playObjectAnim(currentStatus);
    }

    void freshTemperatureUnit() {
        updateTemperature(BatterInfoManager.getDefault().getLastBatteryInfo());
    }
    
    /**
     * The starting scale is taken from mTemSunStatus now, but mTemSunStatus only updates when the
     * delayed runnable fires. Two calls within 2 seconds (for example onResume followed by a
     * battery change) therefore both animate from the same old status.
     */
    void playObjectAnim(final int currentPopsicleStatus) {
        final AnimatorSet animatorSet = getAnimatorSet(mTemSunStatus, currentPopsicleStatus);
        mTemperature.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                animatorSet.start();
                mTemSunStatus = currentPopsicleStatus;
            }
        }, 2000L);
    }

    /**
     * Scales the sun on both axes together over one second. For example, a low-to-high change runs
     * from 0.8 to 1.3.
     */
    AnimatorSet getAnimatorSet(int lastPopsicleStatus, int currentPopsicleStatus) {
        float fromScale = getScaleValue(lastPopsicleStatus);
        float toScale = getScaleValue(currentPopsicleStatus);

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(mSunshine, "scaleX", fromScale, toScale);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(mSunshine, "scaleY", fromScale, toScale);
        set.play(objectAnimatorX).with(objectAnimatorY);
        set.setDuration(1000);

        return set;
    }

    /**
     * Unknown statuses, including the initial -1 in mTemSunStatus, map to 1.0, so the first
     * animation after launch runs from 1.0 to the target, e.g. the high status scales the sun from
     * 1.0 to 1.3.
     */
    float getScaleValue(int status) {
        float ret = SCALE_VALUE_MIDDLE;
        switch (status) {
            case AnimationView.STATUS_TYPE_LOW:
                ret = SCALE_VALUE_LOW;
                break;

            case AnimationView.STATUS_TYPE_MIDDLE:
                ret = SCALE_VALUE_MIDDLE;
                break;

            case AnimationView.STATUS_TYPE_HIGH:
                ret = SCALE_VALUE_HIGH;
                break;
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored. For RESULT_OK, each case reads its extras from
        // data.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_FACEBOOK_LOGIN:
                    String token = data.getStringExtra("token");
                    Log.d("Login->>>>>>", "facebook login result received");
                    // Hands the returned credentials to UserManager, which reports the outcome
                    // through onUserInfoChanged.
                    UserManager.getInstance().connectWithFacebook(token);
                    break;

                case REQUEST_CODE_TWITTER_LOGIN:
                    String tokenTw = data.getStringExtra("token");
                    String secretTw = data.getStringExtra("secret");
                    String responseTw = data.getStringExtra("response");
                    Log.d("Login->>>>>>", "twitter login result received");
                    UserManager.getInstance().connectWithTwitter(tokenTw, secretTw, responseTw);
                    break;

                case REQUEST_CODE_QQ_LOGIN:
                    String tokenQQ = data.getStringExtra("token");
                    Log.d("Login->>>>>>", "qq login result received");
                    UserManager.getInstance().connectWithQQ(tokenQQ);
                    break;

                case REQUEST_CODE_SINA_WEIBO_LOGIN:
                    String tokenWb = data.getStringExtra("token");
                    String responseWb = data.getStringExtra("response");
                    Log.d("Login->>>>>>", "weibo login result received");
                    UserManager.getInstance().connectWithSinaWeiBo(tokenWb, responseWb);
                    break;

                case REQUEST_WHITE_LIST:
                    // Replaces the whole list with the one edited in WhiteListActivity, so the
                    // next launch shows those edits.
                    mAppInfos = data.getExtras().getParcelableArrayList("white_list");
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_process:
                // A logged-in user goes to MarketActivity from the profile icon; anyone else gets
                // the connect dialog.
                if (UserManager.getInstance().isLogined()) {
                    launchActivity(MarketActivity.class);
                    GAHelper.getInstance().track(new GAHelper.TrackItem("User_info", "click_icon", "info_icon"));
                } else {
                    DialogUtil.showConnectDialog(mContext, mBuilder);
                }
                break;

            case R.id.iv_tools:
                // One loaded Animation instance is started on all three menu items so they slide
                // in together.
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.tool_menu_item_in);
                mMenuWhiteList.startAnimation(anim);
                mMenuShare.startAnimation(anim);
                mMenuSetting.startAnimation(anim);
                mDropdownMenu.toogle();
                break;

            case R.id.iv_cooldown:
                // Starts the clean-control action with "from" set to FROM_ACTIVITY, which is the
                // value the executor callbacks below filter on.
                if (!mCooling) {
                    mCooling = true;
                    Intent intent = new Intent(getApplicationContext(), ExecutorService.class);
                    intent.setAction("com.evvovia.coolme.intent.action.ACTION_CLEAN_CONTROL");
                    intent.putExtra("from", ExecutorService.FROM_ACTIVITY);
                    startService(intent);
                }
                break;
            default:break;
        }
    }

    @Override
    protected void onPause() {
        // Closes the menu and any dialog and stops the animation loop; onResume restarts the loop.
        super.onPause();
        mDropdownMenu.dismiss();
        if (mBuilder.isShowing()) {
            mBuilder.dismiss();
        }
        mAnimationView.stopAnimation();
    }

    private void doShare() {
        // ShareUtils.share runs on a background thread with the stored capture path and the share
        // text resource.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                ShareUtils.share(mContext, Configures.CAPTURE_STORE_PATH, "",
                        getString(R.string.setting_share_content), "");
                return null;
            }
        }.execute();
    }

    @Override
    public void onUserInfoChanged(int type, UserEntity entity) {
        // A change or a log-in reloads the icon from the stored user info; any other type is
        // ignored.
        switch (type) {
            case UserManager.USER_INFO_CHANGED:
                HttpEngine.getInstance().loadImage(
                        UserManager.getInstance().getUserInfo().user_ico_b, mCircleImageView);
                break;
            case UserManager.USER_LOG_OUT:
                // Logging out resets the icon; a change or a log-in reloads it from the stored user
                // icon.
                mCircleImageView.setImageResource(R.drawable.icon_user_default);
                break;
            case UserManager.USER_LOG_IN:
                HttpEngine.getInstance().loadImage(
                        UserManager.getInstance().getUserInfo().user_ico_b, mCircleImageView);
                break;
            default:
                break;
        }
    }

    @Override
    public void onGetBatteryInfo(long time, BatteryInfo info, boolean forceReadDb) {
    }

    @Override
    public void onBatteryInfoChanged(BatteryInfo info) {
        // The band is computed before the text update. The sun then animates toward it after the 2
        // second delay, while the animation view switches at once.
        int statusByTemperature = getStatusByTemperature(info.temperature);
        updateTemperature(info);

        playObjectAnim(statusByTemperature);
        mAnimationView.changeAnimationResourceByStatus(statusByTemperature);
    }

    // low (<= 28), high (>= 35), middle in between
    int getStatusByTemperature(float temperature) {
        // For example, 30 falls between the two bounds and gives middle. The final return is
        // reached only when every comparison is false, which happens for NaN.
        if (Configures.TEMPERATURE_LOW_STANDARD_VALUE >= temperature) {
            return AnimationView.STATUS_TYPE_LOW;
        } else if (Configures.TEMPERATURE_HIGH_STANDARD_VALUE > temperature
                && temperature > Configures.TEMPERATURE_LOW_STANDARD_VALUE) {
            return AnimationView.STATUS_TYPE_MIDDLE;

        } else if (Configures.TEMPERATURE_HIGH_STANDARD_VALUE <= temperature) {
            return AnimationView.STATUS_TYPE_HIGH;
        }
        return AnimationView.STATUS_TYPE_MIDDLE;
    }

    void updateTemperature(BatteryInfo info) {
        // info.temperature is in Celsius; only the Fahrenheit setting converts it, any other value
        // shows Celsius.
        int temperatureSystem = TemperatureSettingHelper.obtainTemperatureSys(AppContext.getInstance());
        String temperatureString;
        // Formats with one decimal in the default locale, so 36.27 shows as "36.3" with the unit
        // appended. Some locales use a comma as the decimal mark.
        if (TemperatureSettingHelper.SYSTEM_FAHRENHEIT == temperatureSystem) {
            temperatureString = 
                    String.format(Locale.getDefault(), "%.1f",
                            TemperatureCalculator.transformCelsiusToFahrenheit(info.temperature))
                            + mRes.getString(R.string.temperature_fahrenheit_unit);
        } else {
            temperatureString = 
                    String.format(Locale.getDefault(), "%.1f", info.temperature)
                            + mRes.getString(R.string.temperature_centigrade_unit);
        }

        mTemperature.setText(temperatureString);
    }

    @Override
    public void afterTapCool(int newDropTemperatureCount, float newTotalDropTemperature) {
    }
    
    @Override
    protected void onDestroy() {
        // Mirrors the registrations made in onCreate, so no manager keeps a reference to this
        // destroyed activity.
        super.onDestroy();
        
        mDecorView.destroyDrawingCache();
        UserManager.getInstance().unregisterUserInfoListerner(this);
        BatterInfoManager.getDefault().unregesterBatteryInfoListener(this);
        ExecutorService.unregisterExecutorListener(this);
        mAnimationView.clearCahce();
    }
    
    private boolean isShowedGuideCool() {
        // Both guide flags default to false and are only ever written as true, so the guide moves
        // forward and never back.
        return getSharedPreferences("user_guide", Context.MODE_PRIVATE).getBoolean("show_guide_cool", false);
    }
    
    private boolean isShowedGuideLogin() {
        return getSharedPreferences("user_guide", Context.MODE_PRIVATE).getBoolean("show_guide_login", false);
    }
    
    private void initGuide() {
        // The empty listener makes the overlay clickable, so it takes taps that would otherwise
        // reach the views behind it.
        mGuideLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {   
            }
        });
        
        // There are three states: both flags set hides the guide; only the cool flag set opens at
        // the login step; anything else, including login set without cool, opens at the cool step.
        if (isShowedGuideLogin() && isShowedGuideCool()) {
            mGuideLayout.setVisibility(View.GONE);
        } else if (isShowedGuideCool()) {
            mGuideImageView.setVisibility(View.VISIBLE);
            mGuideLayout.setVisibility(View.VISIBLE);
            mGuideCoolLayout.setVisibility(View.GONE);
            mGuideCoolButtonLayout.setVisibility(View.GONE);
            mGuideLoginLayout.setVisibility(View.VISIBLE);
            mGuideLoginButtonLayout.setVisibility(View.VISIBLE);
            // The login tip shows the degree drop saved by setGuidedCool in an earlier session.
            mGuideCooledResult.setText(Html.fromHtml(mRes.getString(R.string.guide_login_tip, String.valueOf(SharedPreferenceHelper
                    .getInstance().getGuideDecreasedTemperature()))));
            mGuidePromptTip.setVisibility(View.VISIBLE);
            mGuideImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mGuideLayout.setVisibility(View.GONE);
                    DialogUtil.showConnectDialog(mContext, mBuilder);
                    // The login step counts as done once the icon is tapped, whether or not the
                    // user connects.
                    getSharedPreferences("user_guide", Context.MODE_PRIVATE).edit().putBoolean("show_guide_login", true).apply();
                    GAHelper.getInstance().track(new GAHelper.TrackItem("User_Guide", "Click_icon_guide", "icon"));
                }
            });
        } else {
            mGuideLayout.setVisibility(View.VISIBLE);
            // The regular cool button is hidden during the cool step; setGuidedCool shows it
            // again.
            mCoolDown.setVisibility(View.GONE);
            mGuideCoolButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    // Starts the same service action as the main cool button but does not set
                    // mCooling.
                    Intent intent = new Intent(getApplicationContext(), ExecutorService.class);
                    intent.setAction("com.evvovia.coolme.intent.action.ACTION_CLEAN_CONTROL");
                    intent.putExtra("from", ExecutorService.FROM_ACTIVITY);
                    startService(intent);
                    GAHelper.getInstance().track(new GAHelper.TrackItem("User_Guide", "Click_cool", "guide_out"));
                }
            });
            GAHelper.getInstance().track(new GAHelper.TrackItem("User_Guide", "in", "guide_in"));
        }
    }
    
    /**
     * Marks the cool step done, swaps the overlay to the login step and saves the degrees for
     * later launches. A drop of exactly 0 is replaced with the configured default before it is
     * shown or saved.
     */
    private void setGuidedCool(float degrees) {
        getSharedPreferences("user_guide", Context.MODE_PRIVATE).edit().putBoolean("show_guide_cool", true).apply();
        mGuideImageView.setVisibility(View.VISIBLE);
        mGuideCoolLayout.setVisibility(View.GONE);
        mGuideLoginLayout.setVisibility(View.VISIBLE);
        mGuideLoginButtonLayout.setVisibility(View.VISIBLE);
        mGuidePromptTip.setVisibility(View.VISIBLE);
        mGuideCoolButtonLayout.setVisibility(View.GONE);
        mCoolDown.setVisibility(View.VISIBLE);
        if (degrees == 0.0f) {
            degrees = Configures.DEFAULT_GUIDE_COOLED_DROP_DEGREE;
        }
        mGuideCooledResult.setText(Html.fromHtml(mRes.getString(R.string.guide_login_tip, String.valueOf(degrees))));
        SharedPreferenceHelper.getInstance().saveGuideDecreasedTemperature(degrees);
        mGuideImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mGuideLayout.setVisibility(View.GONE);
                DialogUtil.showConnectDialog(mContext, mBuilder);
                getSharedPreferences("user_guide", Context.MODE_PRIVATE).edit().putBoolean("show_guide_login", true).apply();
                GAHelper.getInstance().track(new GAHelper.TrackItem("User_Guide", "Click_icon_guide", "icon"));
            }
        });
    }
    
    /**
     * Until setGuidedCool sets the cool flag, the first run animates the guide button and its
     * progress text; after that, the main cool button is used. The repeating animation keeps
     * running until clearCoolAnimation clears it.
     */
    private void startCoolAnimation(Animation anim) {
        mAnimationView.pleaseShutUp();
        if (!isShowedGuideCool()) {
            mGuideCoolSmallTip.setVisibility(View.GONE);
            mGuideCoolButton.setBackgroundResource(R.drawable.cooling);
            mGuideCoolButton.startAnimation(anim);
            mGuideLayout.setBackgroundColor(mRes.getColor(R.color.guide_transparent));
            mGuideCoolLayout.setVisibility(View.GONE);
            mProgressContentGuide.setVisibility(View.VISIBLE);
        } else {
            mProgressContentCool.setVisibility(View.VISIBLE);
            mCoolDown.setBackgroundResource(R.drawable.cooling);
            mCoolDown.startAnimation(anim);
        }
        
        startCuscenes();
    }
    
    /**
     * The guide branch must run before the cool flag is set, because setGuidedCool sets it here.
     */
    private void clearCoolAnimation(int killedAppsCount, String freedMemory, float degrees) {
        stopCuscenes();
        if (!isShowedGuideCool()) {
            mGuideCoolButton.clearAnimation();
            mGuideCoolButton.setBackgroundResource(R.drawable.first_page_cooldown_selector);
            setGuidedCool(degrees);
            mGuideLayout.setBackgroundColor(mRes.getColor(R.color.guide_alpha_50));
            mProgressContentGuide.setVisibility(View.GONE);
        } else {
            mProgressContentCool.setVisibility(View.GONE);
            mCoolDown.clearAnimation();
            mCoolDown.setBackgroundResource(R.drawable.first_page_cooldown_selector);
        }
        
        // Each non-empty part adds its own line. For example, 3 apps killed with no freed memory
        // and 0 degrees gives only the kill line.
        StringBuilder builder = new StringBuilder();
        if (0 != killedAppsCount) {
            builder.append(mRes.getString(R.string.cooled_kill_apps, killedAppsCount));
        }
        if (!TextUtils.isEmpty(freedMemory)) {
            builder.append(mRes.getString(R.string.cooled_free_memory, freedMemory));
        }
        if (degrees > 0) {
            builder.append(mRes.getString(R.string.cooled_drop_degrees, transformTemperatureWithSetting(degrees)));
        }
        // The no-need line needs all three values to be empty or zero. A negative degrees value
        // adds nothing, so with no kills and no memory the talk box gets empty text.
        if (0 == killedAppsCount && TextUtils.isEmpty(freedMemory) && 0 == degrees) {
            builder.append(mRes.getString(R.string.cooled_no_need));
        }
        
        // Shows the result for 3 seconds, then the cooled tip for 3 more; mCooling is cleared
        // right away, so a new run can start during that time.
        saySomeWords(WORDS_FROM_COOLING_FIRST, builder.toString());
        mCooling = false;
    }
    
    /**
     * Formats a temperature drop rather than a reading, so the Fahrenheit path uses
     * transformDropedTemperature instead of transformCelsiusToFahrenheit. A space is placed before
     * the unit.
     */
    String transformTemperatureWithSetting(float value) {
        // Any setting other than Fahrenheit falls back to Celsius.
        if (TemperatureSettingHelper.obtainTemperatureSys(AppContext.getInstance())
                == TemperatureSettingHelper.SYSTEM_FAHRENHEIT) {
            return String.format(Locale.getDefault(), "%.1f",
                    TemperatureCalculator.transformDropedTemperature(value))
                    + " " + mRes.getString(R.string.temperature_fahrenheit_unit);
        }
        return String.format(Locale.getDefault(), "%.1f", value) + " "
                + mRes.getString(R.string.temperature_centigrade_unit);

    }

    @Override
    public void onStartExecute(int from) {
        // Only runs started from this activity (the main and guide cool buttons) drive the
        // animation here.
        if (from == ExecutorService.FROM_ACTIVITY) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_cooling);
            // Repeats indefinitely; clearCoolAnimation ends it with clearAnimation on the same
            // button.
            animation.setRepeatCount(Animation.INFINITE);
            startCoolAnimation(animation);
        }
    }

    @Override
    public void onProgressChanged(int progress, int from) {
        // The progress goes to whichever label startCoolAnimation showed. For example, 42 shows as
        // "42" followed by the percent unit.
        if (from == ExecutorService.FROM_ACTIVITY) {
            if (!isShowedGuideCool()) {
                mProgressContentGuide.setText(progress + mRes.getString(R.string.percent_unit));
            } else {
                mProgressContentCool.setText(progress + mRes.getString(R.string.percent_unit));
            }
        }
        
    }

    @Override
    public void onFinishExecute(long consumeTime, final int killedAppsCount, final String freedMemory, final float degrees, int from) {
        
        Log.d("DropDegrees", "\nCost " +consumeTime + "\nKilled " + killedAppsCount + " Apps\nFreed " + freedMemory + "\nDropped " + degrees);
        
        if (from == ExecutorService.FROM_ACTIVITY) {
            // keep the cooling animation visible for at least 3 seconds
            if (consumeTime < 3000L) {
                // Holds the animation for the rest of the 3 seconds. For example, a run of 1200 ms
                // waits another 1800 ms before clearing.
                MainWorker.postDelay(3000L - consumeTime, new Runnable() {
                    
                    @Override
                    public void run() {
                        clearCoolAnimation(killedAppsCount, freedMemory, degrees);
                    }
                });
            } else {
                clearCoolAnimation(killedAppsCount, freedMemory, degrees);
            }
        }
    }
    
    /**
     * Shows the snow view while cooling runs.
     */
    void startCuscenes() {
        mCoolSnowView.setVisibility(View.VISIBLE);
    }
    
    void stopCuscenes() {
        // INVISIBLE rather than GONE keeps the snow view's space in the layout.
        mCoolSnowView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Shows HTML-formatted text right away and schedules the follow-up for 3 seconds later on the
     * talk box's own handler. A second call does not cancel an earlier pending runnable.
     */
    public void saySomeWords(final int from, String words) {
        mTalkBox.setVisibility(View.VISIBLE);
        mTalkBox.setText(Html.fromHtml(words));
        mTalkBox.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                switch (from) {
                    case WORDS_FROM_POPSICLE:
                        mTalkBox.setVisibility(View.INVISIBLE);
                        break;
                        
                    case WORDS_FROM_COOLING_FIRST:
                        saySomeWords(WORDS_FROM_COOLING_SECOND, mRes.getString(R.string.cooled_tip));
                        break;
                        
                    case WORDS_FROM_COOLING_SECOND:
                        mTalkBox.setVisibility(View.INVISIBLE);
                        mAnimationView.pleaseSaySomeWords();
                        break;
                    default:break;
                }
            }
        }, 3000L);
    }

}
