/*
 * Adapts a list of AppInfo to rows of the item_white_list layout. getView binds each recycled row
 * through a ViewHolder kept in the row's tag. One click listener, shared by every row, reads that
 * holder to toggle the AppInfo the row shows at the moment. The adapter keeps the caller's list
 * itself, so edits are visible through the caller's reference too.
 */
package com.evvovia.coolme.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evvovia.coolme.R;
import com.evvovia.coolme.model.AppInfo;
import com.evvovia.coolme.utils.BaseViewHolder;
import com.evvovia.coolme.utils.ViewID;
import com.evvovia.coolme.widget.AsyncIconImageView;

import java.util.ArrayList;

/**
 * One row per app: icon, name and a check box showing AppInfo.isInWhiteList. Tapping a row flips
 * the flag on the AppInfo itself, so getDatas() returns the edited list.
 */
public class WhiteListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<AppInfo> mDatas;

    public WhiteListAdapter(Context context, ArrayList<AppInfo> datas) {
        mInflater = LayoutInflater.from(context);
        mDatas = datas;
    }

    public ArrayList<AppInfo> getDatas() {
        return mDatas;
    }

    @Override
    public int getCount() {
        // A null list shows as empty. getItem would throw for it, but the list view does not ask
        // for items when the count is 0.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_white_list, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            // The listener is attached once, when the row is inflated. A recycled row keeps it,
            // and only the holder's info changes.
            convertView.setOnClickListener(mOnRowClickListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppInfo info = getItem(position);
        // Stored so the click listener toggles the app this row shows now, not the app it was
        // first inflated for.
        holder.info = info;
        // Clears a recycled row's icon until the loader answers for this package.
        holder.icon.setImageDrawable(null);
        holder.icon.updateIcon(info.getPackName());
        holder.name.setText(info.getAppName());
        holder.check.setChecked(info.isInWhiteList());
        return convertView;
    }

    private final View.OnClickListener mOnRowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            // Flips the model first and then copies it to the check box, so the box always mirrors
            // the AppInfo.
            holder.info.setInWhiteList(!holder.info.isInWhiteList());
            holder.check.setChecked(holder.info.isInWhiteList());
        }
    };

    private static class ViewHolder extends BaseViewHolder {

        @ViewID(R.id.iv_app_icon)
        private AsyncIconImageView icon;
        @ViewID(R.id.tv_app_name)
        private TextView name;
        @ViewID(R.id.cb_white_list)
        private CheckBox check;

        /**
         * The row's app, set on every bind.
         */
        private AppInfo info;

        public ViewHolder(View rootView) {
            super(rootView);
        }
    }
}
