/*
 * Provides a dialog for choosing whether temperatures are shown in Celsius or Fahrenheit. open
 * builds the dialog, attaches optional arguments and shows it. onCreate records the currently
 * stored unit, and onCreateView checks the matching radio button. Tapping either unit's row or
 * radio button checks it, tracks a GA event, dismisses the dialog, and compares the choice with
 * the unit recorded at creation. Only when the two differ is the new unit saved. The host is then
 * notified through OnChangeTemperatureSettingListener if it implements it, and the app
 * notification is shown again. A click on the view with id temperature_setting_layout dismisses
 * without saving, and any other id just returns.
 */
package com.evvovia.coolme.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.evvovia.coolme.R;
import com.evvovia.coolme.common.AppNotificationHelper;
import com.evvovia.coolme.common.GAHelper;
import com.evvovia.coolme.common.TemperatureSettingHelper;

public class TemperatureSettingFragment extends DialogFragment implements View.OnClickListener {
    private OnChangeTemperatureSettingListener onChangeTemperatureSettingListener;
    /**
     * This is the unit read in onCreate. onClick compares against it, not against the state of the
     * radio buttons.
     */
    private int oldTemperatureSystem;
    private RadioButton centigradeRadBtn;
    private RadioButton fahrenheitRadBtn;


    /**
     * A null args leaves the fragment without arguments. The dialog is shown under an empty tag.
     */
    public static void open(Activity activity, Bundle args) {
        TemperatureSettingFragment temperatureSetting = new TemperatureSettingFragment();
        if (args != null) {
            temperatureSetting.setArguments(args);
        }
        temperatureSetting.show(activity.getFragmentManager(), "");
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the interface, the listener stays null. The unit is still
        // saved and the notification still refreshed.
        if (activity instanceof OnChangeTemperatureSettingListener) {
            onChangeTemperatureSettingListener = (OnChangeTemperatureSettingListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Version_Dialog);
        /*
         * 将原来的设置初始化一下。
		 */
        oldTemperatureSystem = TemperatureSettingHelper.obtainTemperatureSys(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_temperature_setting, container, false);
        // The root and the title get this listener too. The title's id reaches the default branch,
        // so clicking it does nothing.
        view.setOnClickListener(this);
        view.findViewById(R.id.temperature_setting_units_c_layout).setOnClickListener(this);
        view.findViewById(R.id.temperature_setting_units_f_layout).setOnClickListener(this);
        view.findViewById(R.id.temperature_setting_title_txtv).setOnClickListener(this);
        centigradeRadBtn = (RadioButton) view.findViewById(R.id.temperature_setting_c_radioBtn);
        centigradeRadBtn.setOnClickListener(this);
        fahrenheitRadBtn = (RadioButton) view.findViewById(R.id.temperature_setting_f_radioBtn);
        fahrenheitRadBtn.setOnClickListener(this);
        Context context = getActivity();
        // Any value other than Celsius shows Fahrenheit as checked.
        int sys = TemperatureSettingHelper.obtainTemperatureSys(context);
        if (TemperatureSettingHelper.SYSTEM_CENTIGRADE == sys) {
            switch2Centigrade();
        } else {
            switch2Fahrenheit();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
		/*
		 * 设置dialog显示的尺寸
		 */
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns the unit code, Celsius here and Fahrenheit below, so onClick updates the buttons and
     * gets the value to save in one call.
     */
    private int switch2Centigrade() {
        centigradeRadBtn.setChecked(true);
        fahrenheitRadBtn.setChecked(false);
        return TemperatureSettingHelper.SYSTEM_CENTIGRADE;
    }

    private int switch2Fahrenheit() {
        centigradeRadBtn.setChecked(false);
        fahrenheitRadBtn.setChecked(true);
        return TemperatureSettingHelper.SYSTEM_FAHRENHEIT;
    }


    @Override
    public void onClick(View v) {
        // Only the two unit branches assign this variable. Every other branch returns before the
        // comparison, which satisfies Java's definite-assignment rule.
        int newTemperatureSystem;
        switch (v.getId()) {
            case R.id.temperature_setting_units_c_layout:
            case R.id.temperature_setting_c_radioBtn:
                newTemperatureSystem = switch2Centigrade();
                /* GA */
                GAHelper.getInstance().track(new GAHelper.TrackItem("Sys_setting",
                        "Click_\u2103", "\u2103"));
                break;
            case R.id.temperature_setting_units_f_layout:
            case R.id.temperature_setting_f_radioBtn:
                newTemperatureSystem = switch2Fahrenheit();
                /* GA */
                GAHelper.getInstance().track(new GAHelper.TrackItem("Sys_setting",
                        "Click_\u2109", "\u2109"));
                break;
            // There is no break, so after dismissing, control falls into default and returns
            // without saving anything.
            case R.id.temperature_setting_layout:
                dismissAllowingStateLoss();
            default:
                return;
        }
        // Both unit branches dismiss the dialog, even when the chosen unit equals the stored one.
        dismissAllowingStateLoss();
        // Example: the stored unit is Celsius and the user taps the F row. switch2Fahrenheit
        // returns SYSTEM_FAHRENHEIT, which differs from the recorded value, so the unit is saved,
        // the host is notified and the notification refreshed. Tapping C instead would only
        // dismiss.
        if (oldTemperatureSystem != newTemperatureSystem) {
            Context context = v.getContext();
            TemperatureSettingHelper.saveTemperatureSys(context, newTemperatureSystem);
            if (onChangeTemperatureSettingListener != null) {
                onChangeTemperatureSettingListener.onTemperatureSettingChanged(newTemperatureSystem);
            }
            // This runs after saveTemperatureSys, so the new unit is already stored when the
            // notification is rebuilt.
            AppNotificationHelper.getInstance().showAppNotification(context);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The radio buttons are reassigned on the next onCreateView, so clearing them here only
        // releases the old views.
        centigradeRadBtn = null;
        fahrenheitRadBtn = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onChangeTemperatureSettingListener = null;
    }

    public interface OnChangeTemperatureSettingListener {

        public void onTemperatureSettingChanged(int temperatureSystem);
    }

}
