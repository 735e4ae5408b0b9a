/*
 * Shows a titleless dialog announcing an available version. The title is filled with the app name
 * and the server version, and the body with optional release notes, both read from the fragment
 * arguments. The OK button dismisses the dialog and then calls OnUpgradeListener.onUpgrade, if the
 * host activity implements that interface. The cancel button only dismisses. The listener is
 * captured in onAttach and cleared in onDetach, so it is only held while the fragment is attached.
 * onResume stretches the dialog window to full width.
 */
package com.evvovia.coolme.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvovia.coolme.R;

public class NewVersionFragment extends DialogFragment implements View.OnClickListener {

    /**
     * These are the argument keys. onCreateView reads the arguments without a null check, so they
     * must be set before the dialog is shown.
     */
    public static final String EXTRAT_SERVER_VERSION = "extrat_server_version";
    public static final String EXTRAT_WHATS_NEW = "extrat_whats_new";
    private OnUpgradeListener onUpgradeListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // When the host does not implement the interface, the listener stays null and OK only
        // dismisses the dialog.
        if (activity instanceof OnUpgradeListener) {
            onUpgradeListener = (OnUpgradeListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Version_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_version_update, container, false);
        Resources resources = getResources();
        Bundle args = getArguments();

        TextView titleTxtv = (TextView) view.findViewById(R.id.update_title_txtv);
        String appName = resources.getString(R.string.app_name);
        String serverVersion = args.getString(EXTRAT_SERVER_VERSION);
        titleTxtv.setText(resources.getString(R.string.version_update_dialog_title, appName,
                serverVersion));

        // Without the key, the content is formatted with an empty string instead of the null that
        // getString would return.
        String whatsNew = "";
        if (args.containsKey(EXTRAT_WHATS_NEW)) {
            whatsNew = args.getString(EXTRAT_WHATS_NEW);
        }
        String content = resources.getString(R.string.version_update_content, whatsNew);
        TextView contentTxtv = (TextView) view.findViewById(R.id.update_content_txtv);
        contentTxtv.setText(content);

        view.findViewById(R.id.update_ok_btn).setOnClickListener(this);
        view.findViewById(R.id.update_cancel_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        // Sizing is done here because the dialog window exists by onResume: width fills the parent
        // and height wraps the content.
        super.onResume();
		/*
		 * 设置dialog显示的尺寸
		 */
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.update_ok_btn:
                // Dismisses first and then calls back. dismissAllowingStateLoss does not throw if
                // the activity has already saved its state.
                dismissAllowingStateLoss();
                if (onUpgradeListener != null) {
                    onUpgradeListener.onUpgrade();
                }
                break;
            case R.id.update_cancel_btn:
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the activity after detach.
        onUpgradeListener = null;
    }

    public interface OnUpgradeListener {
        void onUpgrade();
    }
}
