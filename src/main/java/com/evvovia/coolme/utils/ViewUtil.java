package com.evvovia.coolme.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

public class ViewUtil {

    /**
     * Converts dp to pixels, truncating toward zero: 10dp at density 1.5 gives 15, and 1.3dp at
     * density 2.0 gives 2.
     */
    public static int count(float theFloat, Context context) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                theFloat,
                context.getResources().getDisplayMetrics()
        );
    }

    /**
     * All arguments are in dp, and each side is converted on its own.
     */
    public static void setPaddings(View view, int dipLeft, int dipTop, int dipRight, int dipBottom) {
        Context ctx = view.getContext();
        view.setPadding(count(dipLeft, ctx), count(dipTop, ctx), count(dipRight, ctx), count(dipBottom, ctx));
    }
}
