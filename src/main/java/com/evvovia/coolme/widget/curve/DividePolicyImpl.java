/*
 * Divide policy that ignores its axis and lengths and always returns five parts; it keeps the
 * application context.
 */
package com.evvovia.coolme.widget.curve;

import android.content.Context;

public class DividePolicyImpl implements DividePolicy {
	
	final Context ctx;
	
	public DividePolicyImpl(Context ctx){
		this.ctx = ctx.getApplicationContext();
	}

	@Override
	public int divideInto(boolean axisX, int graphAxisWith, double realAxisWith) {
		return 5;// fix cnt
	}

}
