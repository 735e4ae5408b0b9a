/*
 * Runs one cooling pass started from a shortcut. It places its content over the screen bounds the
 * launching intent reports and sends the clean-control action to ExecutorService on each resume.
 * It then reacts to that service's start, progress and finish callbacks, but only for runs tagged
 * FROM_SHORTCUT. The listener is registered in onCreate and removed in onDestroy. When a run
 * finishes, the screen waits out the rest of 3000 ms beyond the reported time, stops the
 * animation, posts a toast and finishes.
 */
package com.evvovia.coolme.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvovia.coolme.R;
import com.evvovia.coolme.service.ExecutorService;
import com.evvovia.coolme.utils.MainWorker;
import com.evvovia.coolme.utils.Utils;
import com.evvovia.coolme.utils.ViewID;
import com.evvovia.coolme.widget.CoolSnowView;

public class ShortcutCleanActivity extends BaseActivity implements ExecutorService.ExecutorListener {

	@ViewID(R.id.relativeLayout)
	private RelativeLayout mLayout;
	@ViewID(R.id.progressContent)
	private TextView mProgress;
	@ViewID(R.id.imageView)
	private ImageView mImageView;
	@ViewID(R.id.coolSnowViewDesktop)
	private CoolSnowView mSnowView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dim amount of zero leaves whatever is behind this window undarkened.
		getWindow().setDimAmount(0F);
		setContentView(R.layout.activity_shortcut_clean);
		updateLayout();

		// Registering here, before onResume starts the service, lets the first start and progress
		// callbacks reach this screen.
		ExecutorService.registerExecutorListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLayout.setVisibility(View.VISIBLE);
		// The action is sent again on every resume, not only on the first.
		Intent i = new Intent(getApplicationContext(), ExecutorService.class);
		i.setAction("com.evvovia.coolme.intent.action.ACTION_CLEAN_CONTROL");
		// FROM_SHORTCUT marks runs started by this screen. The callbacks below ignore every other
		// value.
		i.putExtra("from", ExecutorService.FROM_SHORTCUT);
		startService(i);
	}
	
	/**
	 * True selects the anim_cooling resource in onStartExecute; false selects anim_cooling_ar.
	 */
	private static boolean ensureIsClockwise() {
		return !Utils.needRotateUI();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ExecutorService.unregisterExecutorListener(this);
	}

	private void updateLayout() {
		// getSourceBounds is null when the launcher supplied no bounds. In that case the layout
		// keeps its position from the XML.
		Rect rect = getIntent().getSourceBounds();
		if (rect != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
			// 状态栏高度
			int statusBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, getResources().getDisplayMetrics());
			// 多出的高度
			int upHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getResources().getDisplayMetrics());
			
			// The content is raised 40 dp above the source's top edge: 25 dp for the status bar
			// plus 15 dp more. Example: rect.top of 500 px at density 2 gives 500 - 50 - 30 = 420
			// px.
			lp.topMargin = rect.top - statusBarHeight - upHeight;
			lp.leftMargin = rect.left;
			lp.width = rect.width();
			lp.height = rect.height();
			
			mLayout.setLayoutParams(lp);
		}

	}

	@Override
	public void onStartExecute(int from) {
		if(from != ExecutorService.FROM_SHORTCUT) return;
		mImageView.setImageResource(R.drawable.cooling);
		mProgress.setVisibility(View.VISIBLE);
		mSnowView.setVisibility(View.VISIBLE);

		Animation anim = AnimationUtils.loadAnimation(mContext,ensureIsClockwise() ? R.anim.anim_cooling:R.anim.anim_cooling_ar);
		anim.setRepeatMode(-1);
		mImageView.startAnimation(anim);
	}

	@Override
	public void onProgressChanged(int progress, int from) {
		if(from != ExecutorService.FROM_SHORTCUT) return;
		// Example: a progress of 42 shows 42 followed by the percent_unit string.
		mProgress.setText(progress + getResources().getString(R.string.percent_unit));
	}

	@Override
	public void onFinishExecute(long time, int ignoreApp, String cpu, float temperature, int from) {
		if(from != ExecutorService.FROM_SHORTCUT) return;
		// An empty cpu string makes onEnd show the cooled_no_need toast instead of the formatted
		// message.
		final boolean textNull = TextUtils.isEmpty(cpu);
		final String result = String.format(mContext.getString(R.string.shortcut_clean_message), cpu);
		// Example: a time of 1200 posts onEnd after 1800 ms, while a time of 3000 or more ends at
		// once.
		if (time < 3000) {
			MainWorker.postDelay(3000 - time, new Runnable() {
				@Override
				public void run() {
					onEnd(result, textNull);
				}
			});
		} else {
			onEnd(result, textNull);
		}
	}
	
	/**
	 * The toast is queued on MainWorker with the application context, and finish runs right after
	 * posting it.
	 */
	private void onEnd(final String msg, final boolean textNull) {
		mSnowView.setVisibility(View.INVISIBLE);
		mImageView.clearAnimation();
		MainWorker.post(new Runnable() {
			@Override
			public void run() {
				if(textNull) {
					Toast.makeText(getApplicationContext(), getString(R.string.cooled_no_need), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			}
		});
		finish();
	}
}
