/*
 * Shows a loading fragment, builds a list of apps on a background task, then swaps in
 * WhiteListFragment with that list and hands the edited list back to the caller as the activity
 * result. The list comes from the launching intent's "white_list" extra when one is present.
 * Otherwise it is built by AppUtil from the packages stored in the white-list table.
 */
package com.evvovia.coolme.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.evvovia.coolme.R;
import com.evvovia.coolme.db.DbUtil;
import com.evvovia.coolme.db.WhiteListInfo;
import com.evvovia.coolme.fragment.LoadingFragment;
import com.evvovia.coolme.fragment.WhiteListFragment;
import com.evvovia.coolme.model.AppInfo;
import com.evvovia.coolme.utils.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WhiteListActivity extends BaseActivity implements
		WhiteListFragment.ResultCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_white_list);

		// The load runs only on a fresh start, so a recreated activity does not start a second
		// load over the restored fragment.
		if (savedInstanceState == null) {
			replaceFragment(R.id.fl_whiteList, new LoadingFragment());
			loadData();
		}
	}

	private void loadData() {
		
		new AsyncTask<Void, Void, ArrayList<AppInfo>>() {

			@Override
			protected ArrayList<AppInfo> doInBackground(Void... params) {
				ArrayList<AppInfo> data = getIntent().getParcelableArrayListExtra(
						"white_list");
				
				List<String> whiteListPackages = null;
				// When the caller passed no list, the stored white list is read. whiteListPackages
				// stays null if the table is empty, and AppUtil.getAppInfos then receives null.
				if ( data == null )
				{
					List<WhiteListInfo> whiteList = DbUtil.createWhiteListDao(mContext).findAll();
					if ( whiteList.size() > 0 )
					{
						whiteListPackages = new ArrayList<String>();
						for ( WhiteListInfo info : whiteList )
						{
							whiteListPackages.add(info.getPackageName());
						}
					}
				}
				
				if ( data == null ) {
					data = AppUtil.getAppInfos(mContext, whiteListPackages);
				}

				// Collections.sort is stable, so apps keep their relative order within the user
				// group and within the system group.
				Collections.sort(data, sDefaultComparator);
				return data;
			}

			@Override
			protected void onPostExecute(ArrayList<AppInfo> appInfos) {
				// The task can finish after the user has left, and a fragment transaction on a
				// finishing or destroyed activity must not run.
				if (isFinishing() || isDestroyed())
					return;
				super.onPostExecute(appInfos);

				Bundle args = new Bundle();
				args.putParcelableArrayList("white_list", appInfos);

				WhiteListFragment wf = new WhiteListFragment();
				wf.setArguments(args);

				replaceFragment(R.id.fl_whiteList, wf);
			}

		}.execute();

	}

	/**
	 * WhiteListFragment calls this back with the edited list. The list is returned under the same
	 * "white_list" key the loader reads, so passing it into a later launch skips the database
	 * read.
	 */
	@Override
	public void onCloseActivity(ArrayList<AppInfo> infos) {
		Intent result = new Intent();
		result.putParcelableArrayListExtra("white_list", infos);

		setResult(Activity.RESULT_OK, result);
		finish();
	}

	// user apps first, system apps last
	private static final Comparator<AppInfo> sDefaultComparator = new Comparator<AppInfo>() {

		@Override
		public int compare(AppInfo lhs, AppInfo rhs) {
			// Two apps of the same kind compare as equal, so only the user/system split decides
			// the order.
			if (lhs.isSystemApp() == rhs.isSystemApp()) {
				return 0;
			}

			return lhs.isSystemApp() ? 1 : -1;
		}
	};
}
