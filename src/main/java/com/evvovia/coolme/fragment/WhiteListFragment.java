/*
 * Shows a list of apps whose whitelist flags can be toggled. On confirm, it writes the choices to
 * the database on a background thread and then hands the list to the host activity. onCreate loads
 * the list from saved state or from the "white_list" argument, and onCreateView binds it to a
 * WhiteListAdapter. The confirm button runs an AsyncTask that passes the adapter's data to
 * DbUtil.updateWhiteList. When that finishes, onPostExecute calls ResultCallback.onCloseActivity
 * on the UI thread. The host must implement ResultCallback, because onAttach casts it without a
 * check.
 */
package com.evvovia.coolme.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evvovia.coolme.R;
import com.evvovia.coolme.db.DbUtil;
import com.evvovia.coolme.model.AppInfo;
import com.evvovia.coolme.widget.adapter.WhiteListAdapter;

import java.util.ArrayList;
import java.util.List;

public class WhiteListFragment extends BaseFragment {


	/**
	 * This list is written to saved state under "white_list" and read back under the same key in
	 * onCreate.
	 */
	private ArrayList<AppInfo> mAppInfos;
	private WhiteListAdapter mAdapter;
	private ListView lv_whitelist;
	private ResultCallback callback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_whitelists_content,null);

		lv_whitelist = (ListView) view.findViewById(R.id.lv_whitelist);
		mAdapter = new WhiteListAdapter(view.getContext(), mAppInfos);
		lv_whitelist.setAdapter(mAdapter);
		
		view.findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final AsyncTask<List<AppInfo>, Void, Void> task = new AsyncTask<List<AppInfo>, Void, Void>() {

                    @Override
                    protected Void doInBackground(List<AppInfo>... params) {
                        // Runs off the UI thread; params[0] is the list passed to execute, which
                        // is the adapter's data.
                        DbUtil.updateWhiteList(mContext,params[0]);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Runs on the UI thread only after the database writes have finished, so
                        // the host is called back once the whitelist is stored.
                        callback.onCloseActivity(mAppInfos);
                    }
                };
                task.execute(mAdapter.getDatas());
            }
        });
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// ResultCallback.
		callback = (ResultCallback) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes priority over the arguments. On first creation the arguments must be
		// present, because getArguments is used without a null check.
		if(savedInstanceState != null){
			mAppInfos = savedInstanceState.getParcelableArrayList("white_list");
		}else{
			mAppInfos = getArguments().getParcelableArrayList("white_list");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("white_list", mAppInfos);
	}
	

	

	public static interface ResultCallback{
		void onCloseActivity(ArrayList<AppInfo> appInfos);
	}
}
