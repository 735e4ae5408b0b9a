/*
 * Checks CurveUtil under Robolectric. getCurveInfo takes its x range from the data points and its
 * y range from the vertical labels' second values, then turns the given width and height into
 * per-unit rates. getBaseline places text between a top and a bottom y using the paint's font
 * metrics.
 */
package com.evvovia.coolme.widget.curve;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CurveUtilTest {

    @Test
    public void xSpansTheDataAndYTheLabels() {
        CurveUtil.CurveInfo info = CurveUtil.getCurveInfo(
                Arrays.asList(new CurveData(3000, 40), new CurveData(1000, 20), new CurveData(2000, 30)),
                Arrays.asList(new VerticalLabel(0, 39, 0), new VerticalLabel(0, 28, 0), new VerticalLabel(0, 33.5, 0)),
                200, 110);
        assertEquals(1000, info.minX, 0);
        assertEquals(3000, info.maxX, 0);
        assertEquals(28, info.minY, 0);
        assertEquals(39, info.maxY, 0);
        assertEquals(0.1, info.rateX, 1e-9);
        // Worked: a width of 200 over the span 1000..3000 gives 200 / 2000 = 0.1, and a height of
        // 110 over 28..39 gives 110 / 11 = 10.
        assertEquals(10, info.rateY, 1e-9);

        info = CurveUtil.getCurveInfo(Collections.singletonList(new CurveData(5, 5)),
                Collections.singletonList(new VerticalLabel(0, 30, 0)), 200, 110);
        // One point and one label leave both spans at zero. The asserted rates are then the width
        // and height themselves, 200 and 110, rather than a division by zero.
        assertEquals(200, info.rateX, 0);
        assertEquals(110, info.rateY, 0);
    }

    @Test
    public void baselineCentresTheTextBetweenTopAndBottom() {
        // Only getFontMetricsInt is overridden, so the baseline depends on these fixed values (top
        // -12, bottom 4, a text height of 16) and not on whatever font the test runtime supplies.
        Paint paint = new Paint() {
            @Override
            public FontMetricsInt getFontMetricsInt() {
                FontMetricsInt fm = new FontMetricsInt();
                fm.top = -12;
                fm.bottom = 4;
                return fm;
            }
        };
        // The text reaches from baseline-12 to baseline+4: 60..76 sits centred in 50..86.
        assertEquals(72, CurveUtil.getBaseline(paint, 50, 86));
    }
}
