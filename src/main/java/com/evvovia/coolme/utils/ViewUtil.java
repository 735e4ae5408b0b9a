/*
 * Converts dp values to pixels using the display density and applies dp-based padding to a view.
 */
package com.evvovia.coolme.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

public class ViewUtil {

    public static int dpToPx(float dp, Context context) {
        // The cast truncates toward zero; at density 1.5, 10dp gives 15px and 1dp gives 1.5,
        // truncated to 1.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        );
    }

    /**
     * All four arguments are in dp and are converted using the view's own context before being
     * applied.
     */
    public static void setPaddings(View view, int dipLeft, int dipTop, int dipRight, int dipBottom) {
        Context ctx = view.getContext();
        view.setPadding(dpToPx(dipLeft, ctx), dpToPx(dipTop, ctx), dpToPx(dipRight, ctx), dpToPx(dipBottom, ctx));
    }
}
