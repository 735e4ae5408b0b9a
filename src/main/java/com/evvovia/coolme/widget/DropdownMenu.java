/*
 * Shows a content view in a popup window next to an anchor view. toogle either dismisses the
 * current popup or builds a new PopupWindow and shows it on the chosen side, while dismiss only
 * closes. Clicks on views registered through registClickListener reach handleClick with their id;
 * handleClick does nothing here unless overridden.
 */
package com.evvovia.coolme.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.widget.PopupWindow;

public class DropdownMenu {
	// #region enum Direction
	public enum Direction {
		Up, Down, Left, Right;
	}
	// #endregion
	// #region InternalClickListener
	private final class InternalClickListener implements OnClickListener {
		final int id;

		public InternalClickListener(int id) {
			this.id = id;
		}

		public void onClick(View v) {
			handleClick(v, id);
		}

	}
	// #endregion

	private View content;
	/**
	 * The value -1 keeps the popup's default animation style.
	 */
	private int animStyle = -1;
	private final View anchor;
	private PopupWindow pw;

	public DropdownMenu(View anchor, View content) {
		this.content = content;
		this.anchor = anchor;
	}

	public void setAnimationStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	private void show(Direction dir, Animation anim) {
		// Positions are window coordinates from the anchor's top-left corner, e.g. an anchor at
		// (40, 300) of height 50 shown Down puts the popup at (40, 350).
		int[] locations = new int[2];
		anchor.getLocationInWindow(locations);
		int x = 0, y = 0, g = Gravity.LEFT | Gravity.TOP;
		switch (dir) {
		case Up:
			x = locations[0];
			y = locations[1] - content.getHeight();
			break;
		case Down:
			x = locations[0];
			y = locations[1] + anchor.getHeight();
			break;
		case Left:
			x = locations[0] - content.getWidth();
			y = locations[1];
			break;
		case Right:
			x = locations[0] + anchor.getWidth();
			y = locations[1];
			break;
		default:
			throw new RuntimeException();
		}
		pw.showAtLocation(anchor, g, x, y);
		if (anim != null) {
			content.startAnimation(anim);
		}
	}

	/**
	 * Each id is looked up inside content and must exist there.
	 */
	public void registClickListener(int... ids) {
		for (int i : ids) {
			content.findViewById(i).setOnClickListener(
					new InternalClickListener(i));
		}
	}

	protected void handleClick(View v, int id) {
	}

	public void toogle(Direction dir, Animation anim) {
		if (pw != null && pw.isShowing()) {
			pw.dismiss();
			pw = null;
		} else {
			// A fresh window per show picks up the current animation style.
			createPopupWindow();
			show(dir, anim);
		}
	}

	public void toogle(Direction dir) {
		toogle(dir, null);
	}

	public void toogle() {
		toogle(Direction.Down);
	}

    public void dismiss() {
        if (pw != null && pw.isShowing()) {
            pw.dismiss();
            pw = null;
        }
    }

	private void createPopupWindow() {
		pw = new PopupWindow(content, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, false);
		if (animStyle != -1) {
			pw.setAnimationStyle(animStyle);
		}
		pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// With a background set, focusable and outside-touchable let an outside touch or back key
		// close the popup without toogle, leaving pw non-null but not showing, so the next toogle
		// shows it again.
		pw.setFocusable(true);
		pw.setOutsideTouchable(true);
	}
}
