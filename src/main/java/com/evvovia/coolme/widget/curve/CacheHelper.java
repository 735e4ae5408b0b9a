package com.evvovia.coolme.widget.curve;

import com.evvovia.coolme.utils.Pool;

/**
 * Pools of the per-draw point holders, shared by every CurveView. CurveView creates them in its
 * pre-draw pass and drops them when it is finalized.
 */
class CacheHelper {
	static Pool<CurveView.BoldPointInfo> sBoldPointInfoPool;
	static Pool<CurveView.MarkPointInfo> sMarkPointInfoPool;

	private CacheHelper() {
	}
}
