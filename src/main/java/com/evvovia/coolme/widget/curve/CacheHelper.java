/*
 * Static holder for the two Pools. The private constructor prevents instances, and package-private
 * access limits the pools to the curve package.
 */
package com.evvovia.coolme.widget.curve;

import com.evvovia.coolme.utils.Pool;

/**
 * Pools of the per-draw point holders, shared by every CurveView. CurveView creates them in its
 * pre-draw pass; they stay while any view may still draw.
 */
class CacheHelper {
	static Pool<CurveView.BoldPointInfo> sBoldPointInfoPool;
	static Pool<CurveView.MarkPointInfo> sMarkPointInfoPool;

	private CacheHelper() {
	}
}
