/*
 * Builds CurveViews from an empty attribute set and draws them into a Canvas subclass that records
 * what arrives: label texts, circle calls and the largest line coordinates. chart() sets colours
 * and range first, then data, then lays the view out and dispatches pre-draw, all before any
 * drawing. The first test checks the label texts and that lines stay within the view's size. The
 * second checks that finalizing one chart still leaves another able to draw its bold point.
 */
package com.evvovia.coolme.widget.curve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurveViewTest {

    @Test
    public void aChartFromALayoutSpreadsItsLabelsEvenlyAndDrawsInsideItself() {
        Drawn drawn = new Drawn(chart());
        // The asserted labels step by 25 across the range 0 to 100 and are printed as float
        // strings, so "0.0" rather than "0".
        assertTrue(drawn.texts.toString(), drawn.texts.containsAll(Arrays.asList("0.0", "25.0", "50.0", "75.0", "100.0")));
        // layout(100, 200, 500, 500) makes the view 400 wide and 300 high. Drawing uses the view's
        // own coordinates, so no line end may pass those sizes.
        assertTrue("x up to " + drawn.maxX, drawn.maxX <= 400);
        assertTrue("y up to " + drawn.maxY, drawn.maxY <= 300);
    }

    @Test
    public void aChartThatGoesLeavesThePointPoolsToTheOthers() {
        CurveView gone = chart();
        CurveView live = chart();
        // finalize() is called by hand, as a collector would call it. The assertion below then
        // shows that the other chart can still draw afterwards.
        gone.finalize();
        CurveData hottest = new CurveData(90, 95);
        // Only this appended point has a BoldStyleInfo. The two points from chart() have none, and
        // the asserted single circle matches this one point.
        hottest.boldInfo = new CurveData.BoldStyleInfo(Color.RED, 4);
        live.appendCurveDatas(hottest);
        assertEquals(1, new Drawn(live).circles);
    }

    /** Six colours over 0 to 100 and two points, laid out right of and below other views. */
    private static CurveView chart() {
        CurveView view = new CurveView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        view.setVerticalGradientColors(new int[] {1, 2, 3, 4, 5, 6}, Color.BLACK, 0, 100);
        view.setCurveDatas(new ArrayList<>(Arrays.asList(new CurveData(0, 10), new CurveData(60, 90))));
        view.layout(100, 200, 500, 500);
        // No window drives this view, so the pre-draw listeners are run by hand after layout.
        view.getViewTreeObserver().dispatchOnPreDraw();
        return view;
    }

    /** What the chart draws: its texts, bold points and how far its lines reach. */
    private static class Drawn extends Canvas {
        final List<String> texts = new ArrayList<>();
        int circles;
        float maxX;
        float maxY;

        /**
         * Drawing happens in the constructor, so every field is already filled once a Drawn
         * exists.
         */
        Drawn(CurveView chart) {
            chart.draw(this);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circles++;
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            // Only the largest values are kept, because the test checks upper bounds alone. Both
            // start at 0, so negative coordinates never show here.
            maxX = Math.max(maxX, Math.max(startX, stopX));
            maxY = Math.max(maxY, Math.max(startY, stopY));
        }
    }
}
