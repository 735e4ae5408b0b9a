/*
 * Shows an app icon loaded in the background by package name; updateIcon records the requested
 * package, and onResult applies a bitmap only if its package equals the latest request, so results
 * for earlier packages are dropped.
 */
package com.evvovia.coolme.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evvovia.coolme.common.IconImageLoader;

public class AsyncIconImageView extends ImageView implements IconImageLoader.IconImageCallBack{
	private String packageName;
	public AsyncIconImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void updateIcon(String pk) {
		packageName=pk;
		IconImageLoader.getInstance(getContext()).loadIconImage(packageName, this);
	}
	@Override
	public void onResult(String packageName,Bitmap bitmap) {
		if(this.packageName.equals(packageName)){
			setImageBitmap(bitmap);
		}
	}
}
