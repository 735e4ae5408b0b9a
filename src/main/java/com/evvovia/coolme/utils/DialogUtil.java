/*
 * Shows the app's custom-view dialogs on a caller-supplied NiftyDialogBuilder: rating, account
 * connection, nickname change, logout and a three-day share prompt. Each show method inflates a
 * layout and routes all of its buttons to one new DialogUtilListener. That listener dispatches on
 * the clicked view id and then dismisses the builder. Values the handler needs travel in view tags
 * rather than fields. checkInstallTime uses the stored install time and one-shot preference flags
 * to post the share and rating dialogs after a delay.
 */
package com.evvovia.coolme.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evvovia.coolme.Configures;
import com.evvovia.coolme.R;
import com.evvovia.coolme.activity.FeedbackActivity;
import com.evvovia.coolme.activity.MainActivity;
import com.evvovia.coolme.activity.SignupActivity;
import com.evvovia.coolme.common.GAHelper;
import com.evvovia.coolme.common.UserManager;
import com.evvovia.coolme.widget.dialog.Effectstype;
import com.evvovia.coolme.widget.dialog.NiftyDialogBuilder;
import com.evvovia.oauth.OAuthActivity;
import com.evvovia.oauth.OAuthParams;

public class DialogUtil{

   /**
    * Passed as the from argument of showRateDialg. It selects the analytics label when the rating
    * is confirmed. It is public so callers outside this class, such as a settings screen, can pass
    * it.
    */
   public static final int GA_RATING_FROM_SETTING=1;
   /**
    * Used only by checkInstallTime's rating prompt, so it stays private.
    */
   private static final int GA_RATING_FROM_TWO_DAYS=2;

   /**
    * Cancel has no case of its own in the listener's switch. It reaches the shared dismissal at
    * the end of onClick.
    */
   public static void showRateDialg(Activity activity,NiftyDialogBuilder builder,int from){
       LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       View dialogView = inflater.inflate(R.layout.dialog_rate, null);
       RatingBar ratingBar = (RatingBar) dialogView.findViewById(R.id.rating_bar);
       TextView ratingBarTip = (TextView) dialogView.findViewById(R.id.rating_bar_tip);
       Button cancelRate = (Button) dialogView.findViewById(R.id.cancel_rate);
       Button confirmRate = (Button) dialogView.findViewById(R.id.confirm_rate);

       DialogUtilListener listener = new DialogUtilListener(builder, activity);
       ratingBar.setOnRatingBarChangeListener(listener);
       // The tip view is reached through the bar's tag. This lets onRatingChanged update the tip
       // text and lets the confirm handler reach the from value.
       ratingBar.setTag(ratingBarTip);

       cancelRate.setOnClickListener(listener);
       confirmRate.setOnClickListener(listener);


       // This starts a tag chain that onClick unwinds: confirm button to rating bar, rating bar to
       // tip view, tip view to from.
       confirmRate.setTag(ratingBar);

       // The int is autoboxed to an Integer here and unboxed by the (int) cast in onClick.
       ratingBarTip.setTag(from);

       builder
               .withEffect(Effectstype.Slideright)
               .withDuration(500)
               .setCustomView(dialogView)
               .isCancelableOnTouchOutside(true)
               .setOnlyCustomView()
               .setCancelableOnTouchCustomView(false)
               .show();
   }
    /**
     * Unlike the other dialogs, this chain never calls isCancelableOnTouchOutside, so whatever the
     * builder already holds applies.
     */
    public static void showConnectDialog(Activity activity,NiftyDialogBuilder builder){

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_connect_account, null);

        LinearLayout internationalLayout = (LinearLayout) dialogView.findViewById(R.id.intenational_login_layout);
        LinearLayout chinaLayout = (LinearLayout)dialogView.findViewById(R.id.china_login_layout);

        Button connectWithFacebook = (Button) dialogView.findViewById(R.id.connect_with_facebook_btn);
        Button connectWithTwitter = (Button) dialogView.findViewById(R.id.connect_with_twitter_btn);
        Button connectWithQQ = (Button)dialogView.findViewById(R.id.connect_with_tencent_qq_btn);
        Button connectWithWeibo = (Button)dialogView.findViewById(R.id.connect_with_sina_weibo_btn);
        Button connectWithEmail = (Button) dialogView.findViewById(R.id.connect_with_email_btn);
        TextView tryNow = (TextView)dialogView.findViewById(R.id.trynow);


        DialogUtilListener listener = new DialogUtilListener(builder, activity);

        connectWithFacebook.setOnClickListener(listener);
        connectWithTwitter.setOnClickListener(listener);
        connectWithEmail.setOnClickListener(listener);
        tryNow.setOnClickListener(listener);
        connectWithQQ.setOnClickListener(listener);
        connectWithWeibo.setOnClickListener(listener);

        // Only one of the two login layouts is visible; the other is set to GONE so it takes no
        // space.
        if (Utils.isLanguageZh()){
            internationalLayout.setVisibility(View.GONE);
            chinaLayout.setVisibility(View.VISIBLE);
        }else{
            chinaLayout.setVisibility(View.GONE);
            internationalLayout.setVisibility(View.VISIBLE);
        }

        builder
                .withEffect(Effectstype.Slideright)
                .withDuration(500)
                .setCustomView(dialogView)
                .setOnlyCustomView()
               .setCancelableOnTouchCustomView(false)
                .show();
    }

    public static void showChangeNickNameDialog(Activity activity,NiftyDialogBuilder builder){
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_change_nickname, null);
        EditText nickNameET = (EditText)dialogView.findViewById(R.id.change_nick_name_et);
        // The current nickname is shown as a hint, not as text, so the field starts empty.
        // UserManager must already hold user info, or getUserInfo().nick_name cannot be read.
        nickNameET.setHint(UserManager.getInstance().getUserInfo().nick_name);

        Button okBt = (Button)dialogView.findViewById(R.id.change_nickname_ok);
        Button cancelBt = (Button)dialogView.findViewById(R.id.change_nick_name_cancel);
        // The OK handler reads the edited text through this tag.
        okBt.setTag(nickNameET);

        DialogUtilListener listener = new DialogUtilListener(builder,activity);
        okBt.setOnClickListener(listener);
        cancelBt.setOnClickListener(listener);

        builder
                .withEffect(Effectstype.Slideright)
                .withDuration(500)
                .setCustomView(dialogView)
                .isCancelableOnTouchOutside(true)
                .setOnlyCustomView()
                .setCancelableOnTouchCustomView(false)
                .show();
    }

    public static void showLogoutDialog(Activity activity,NiftyDialogBuilder builder) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_logout, null);
        final Button logoutButton = (Button) dialogView.findViewById(R.id.logout_ok);
        final Button cancelButton = (Button) dialogView.findViewById(R.id.logout_cancel);

        DialogUtilListener listener = new DialogUtilListener(builder,activity);
        logoutButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);

        builder
                .withEffect(Effectstype.Shake)
                .withDuration(500)
                .setCustomView(dialogView)
                .isCancelableOnTouchOutside(true)
                .setOnlyCustomView()
                .setCancelableOnTouchCustomView(false)
                .show();
    }

    public static void showThreeDaysDialog(Activity activity,NiftyDialogBuilder builder) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_three_days, null);
        Button cancel = (Button) dialogView.findViewById(R.id.three_days_cancel);
        Button share = (Button) dialogView.findViewById(R.id.three_days_share);

        DialogUtilListener listener = new DialogUtilListener(builder, activity);

        share.setOnClickListener(listener);
        cancel.setOnClickListener(listener);
        builder
                .withEffect(Effectstype.Slideright)
                .withDuration(500)
                .setCustomView(dialogView)
                .isCancelableOnTouchOutside(true)
                .setOnlyCustomView()
                .setCancelableOnTouchCustomView(false)
                .show();
    }


    /**
     * A new instance is created for each dialog, holding that dialog's builder and its activity.
     * Any view id without a case, such as the cancel buttons, skips the switch and is simply
     * dismissed.
     */
    private static class DialogUtilListener implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

        NiftyDialogBuilder mDialog;
        Activity mActivity;
        public DialogUtilListener(NiftyDialogBuilder dialog, Activity activity){
            mDialog = dialog;
            mActivity=activity;
        }

        @Override
        public void onClick(View v) {
            Resources res = mActivity.getResources();
           // Only an empty nickname clears this flag, which keeps the dialog open so the field
           // error stays visible.
           boolean needDismissDialog=true;
            switch (v.getId()) {
                case R.id.change_nickname_ok:
                    EditText nickNameET = (EditText) v.getTag();
                    String newNickName = nickNameET.getText().toString().trim();
                    // The text is trimmed first, so a nickname of only spaces counts as empty and
                    // shows the error.
                    if (!TextUtils.isEmpty(newNickName)){
                        UserManager.getInstance().changeUserNickName(newNickName);
                        mDialog.dismiss();
                    }else{
                        nickNameET.setError(mActivity.getResources().getString(R.string.signup_error_nickname));
                        needDismissDialog=false;
                    }

                    break;
                case R.id.connect_with_facebook_btn:
                    // Facebook, QQ and Weibo use OAuth version 2 and Twitter uses version 1. Each
                    // provider's key, secret and callback URI come from string resources.
                    OAuthParams paramsFB = new OAuthParams(
                            OAuthParams.VERSION_2,
                            OAuthParams.PROVIDER_FACEBOOK,
                            res.getString(R.string.facebook_api_key),
                            res.getString(R.string.facebook_api_secret_key),
                            res.getString(R.string.facebook_api_callback_uri));
                    // Each sign-in path passes its own request code as the last argument.
                    OAuthActivity.start(mActivity, paramsFB, MainActivity.REQUEST_CODE_FACEBOOK_LOGIN);
                    GAHelper.getInstance().track(new GAHelper.TrackItem("User_Guide", "Click_login", "Facebook"));
                    break;

                case R.id.connect_with_twitter_btn:
                    OAuthParams paramsTw = new OAuthParams(
                            OAuthParams.VERSION_1,
                            OAuthParams.PROVIDER_TWITTER,
                            res.getString(R.string.twitter_api_key),
                            res.getString(R.string.twitter_api_secret_key),
                            res.getString(R.string.twitter_api_callback_uri));
                    OAuthActivity.start(mActivity, paramsTw, MainActivity.REQUEST_CODE_TWITTER_LOGIN);
                    GAHelper.getInstance().track(new GAHelper.TrackItem("User_Guide", "Click_login", "Twitter"));
                    break;

                case R.id.connect_with_tencent_qq_btn:

                    OAuthParams paramsQQ = new OAuthParams(
                            OAuthParams.VERSION_2,
                            OAuthParams.PROVIDER_TENCENT_QQ,
                            res.getString(R.string.qq_api_key),
                            res.getString(R.string.qq_api_secret_key),
                            res.getString(R.string.qq_api_callback_uri));

                    OAuthActivity.start(mActivity, paramsQQ, MainActivity.REQUEST_CODE_QQ_LOGIN);
                    GAHelper.getInstance().track(new GAHelper.TrackItem("User_Guide", "Click_login", "QQ"));
                    break;

                case R.id.connect_with_sina_weibo_btn:

                    OAuthParams paramsWB = new OAuthParams(
                            OAuthParams.VERSION_2,
                            OAuthParams.PROVIDER_SINA_WEIBO,
                            res.getString(R.string.sina_api_key),
                            res.getString(R.string.sina_api_secret_key),
                            res.getString(R.string.sina_api_callback_uri));

                    OAuthActivity.start(mActivity, paramsWB, MainActivity.REQUEST_CODE_SINA_WEIBO_LOGIN);
                    GAHelper.getInstance().track(new GAHelper.TrackItem("User_Guide", "Click_login", "Weibo"));
                    break;

                case R.id.connect_with_email_btn:
                    SignupActivity.start(mActivity, MainActivity.REQUEST_CODE_EMAIL_LOGIN);
                    GAHelper.getInstance().track(new GAHelper.TrackItem("User_Guide", "Click_login","Email"));
                    break;

                // "Try now" only records the event; the dialog is then dismissed without signing
                // in.
                case R.id.trynow:
                    GAHelper.getInstance().track(new GAHelper.TrackItem("User_Guide", "Click_login","try"));
                    break;
                case R.id.logout_ok:
                    // The host activity is finished right after logging out; the dialog dismissal
                    // still runs after the switch.
                    UserManager.getInstance().logOut();
                    mActivity.finish();
                    break;
                case R.id.confirm_rate:

                    RatingBar ratingBar = (RatingBar)v.getTag();
                    TextView ratingBarTip = (TextView) ratingBar.getTag();
                    // The from value is read back from the tip view's tag.
                    int from = (int)ratingBarTip.getTag();
                    // A from value matching neither constant records no source event, but the star
                    // event below is still sent.
                    switch (from){
                        case DialogUtil.GA_RATING_FROM_SETTING:
                            GAHelper.getInstance().track(new GAHelper.TrackItem("Review", "Click_review", "system"));
                            break;

                        case GA_RATING_FROM_TWO_DAYS:
                            GAHelper.getInstance().track(new GAHelper.TrackItem("Review", "Click_review", "2_day_review"));
                            break;
                    }
                    // The rating is sent as ten times the stars. For example, 3.5 stars gives 35.
                    GAHelper.getInstance().trackWithValue(new GAHelper.TrackItem("Review", "Click_review_submit", "star"), (long)(ratingBar.getRating() * 10.0f));
                    try {
                       // A rating strictly above RATING_STANDARD opens the store page; any other
                       // rating opens FeedbackActivity. onRatingChanged uses the same threshold,
                       // so the tip text and the destination agree. The Throwable catch swallows
                       // failures such as ActivityNotFoundException when no app handles market:
                       // URIs.
                       if (ratingBar.getRating() > Configures.RATING_STANDARD) {
                            Uri uri = Uri.parse("market://details?id=" + mActivity.getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(intent);
                        } else {
                            mActivity.startActivity(new Intent(mActivity, FeedbackActivity.class));
                        }
                    } catch (Throwable e) {

                    }
                    break;
                case R.id.three_days_share:
                    // Shares the file at CAPTURE_STORE_PATH together with the share text from
                    // resources.
                    ShareUtils.share(mActivity, Configures.CAPTURE_STORE_PATH, "", mActivity.getResources().getString(R.string.setting_share_content), "");
                    GAHelper.getInstance().track(new GAHelper.TrackItem("Share_app", "Click_share","3_day_cool"));
                    break;
            }

            if (needDismissDialog){
                mDialog.dismiss();
            }
        }

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            TextView ratingBarTip = (TextView) ratingBar.getTag();
            // Only changes made by the user update the tip. Ratings set from code leave it
            // unchanged.
            if(fromUser) {

                if(rating > Configures.RATING_STANDARD) {
                    ratingBarTip.setText(mActivity.getResources().getString(R.string.dialog_rate_good));
                } else {
                    ratingBarTip.setText(mActivity.getResources().getString(R.string.dialog_rate_bad));
                }
            }
        }
    }

    /**
     * An install_time of 0 means no time was recorded, so neither dialog is scheduled. Both checks
     * use one current time and run independently. For example, 3.5 days after install with both
     * flags false, both are posted on the same builder; at 2.5 days only the rating prompt is
     * posted.
     */
    public static void checkInstallTime(final Activity activity,final NiftyDialogBuilder dialog) {
        long installTime=SPHelper.getLong(activity,"install_time",0);
        long currentTime=System.currentTimeMillis();
        if (installTime !=0&&!SPHelper.getBoolean(activity,"cool_days_notice",false)){
          long time=currentTime-installTime;
          // The elapsed time comes from currentTimeMillis, so DURATION_OF_ONE_DAY has to be in
          // milliseconds for this comparison to hold.
          if (time>=3*Configures.DURATION_OF_ONE_DAY){
              MainWorker.postDelay(6000, new Runnable() {
                  @Override
                  public void run() {
                      // The flag is written only when the dialog is actually shown. If the
                      // activity is finishing, the flag stays false and a later call schedules the
                      // prompt again.
                      if (!activity.isFinishing()) {
                          SPHelper.putBoolean(activity,"cool_days_notice",true);
                          DialogUtil.showThreeDaysDialog(activity, dialog);
                      }
                  }
              });

          }
        }

        if (installTime !=0&&!SPHelper.getBoolean(activity,"score_notice",false)){
            long time=currentTime-installTime;
            // The rating prompt is due after two days, one day before the share prompt. Its
            // separate score_notice flag lets each prompt appear once, independently of the other.
            if (time>=2*Configures.DURATION_OF_ONE_DAY){
                // A delay of 10000 against 6000 for the share prompt posts the rating dialog later
                // when both are due.
                MainWorker.postDelay(10000, new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            SPHelper.putBoolean(activity,"score_notice",true);
                            DialogUtil.showRateDialg(activity, dialog,GA_RATING_FROM_TWO_DAYS);
                        }
                    }
                });
            }
        }

    }

}
