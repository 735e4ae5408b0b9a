/*
 * Draws falling snow on a translucent surface placed above the window. When the surface is
 * created, a shared scheduler runs a new SnowingRunnable every 10 ms after a 100 ms delay. Each
 * tick clears the canvas, then moves, rotates and draws 50 flakes held as SnowData, re-randomizing
 * a flake once it reaches four fifths of the screen height. Destroying the surface cancels the
 * task.
 */
package com.evvovia.coolme.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evvovia.coolme.R;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The surface view display the falling snow.
 */
public class CoolSnowView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Both are static, so every instance shares one background thread and their ticks run one
     * after another.
     */
    private static Random sRandom = new Random();
    private static ScheduledExecutorService sExecutorService =
            Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture mScheduledFuture;

    public CoolSnowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drawing on top with a translucent format lets the transparent pixels left by each clear
        // show the window below.
        setZOrderOnTop(true);
        SurfaceHolder holder = getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);
        holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new runnable per surface creation means the flakes restart from fresh random data.
        mScheduledFuture =
                sExecutorService.scheduleAtFixedRate(new SnowingRunnable(), 100, 10,
                        TimeUnit.MILLISECONDS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mScheduledFuture != null) {
            // cancel(false) lets a tick already running finish; the null check skips this on a
            // later destroy.
            mScheduledFuture.cancel(false);
            mScheduledFuture = null;
        }
    }

    private class SnowingRunnable implements Runnable {

        private Paint clearPaint = new Paint();
        private Matrix mMatrix = new Matrix();
        private Paint mPaint = new Paint();
        private Bitmap mBitmap;
        private ArrayList<SnowData> mSnowDatas;

        private SnowingRunnable() {
            // The bitmap is decoded once, and the flakes are sized to the display's pixel
            // dimensions, not the view's.
            mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.snow_flower);
            mSnowDatas = new ArrayList<SnowData>(50);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            for (int i = 0; i < 50; i++) {
                mSnowDatas.add(new SnowData(dm.widthPixels, dm.heightPixels, dm.density));
            }
            // CLEAR mode makes drawPaint erase every pixel to transparent before each frame.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        public void run() {
            SurfaceHolder holder = getHolder();
            Canvas canvas = holder.lockCanvas();
            // 清画布
            canvas.drawPaint(clearPaint);
            for (SnowData s : mSnowDatas) {
                // delayTicks counts down the ticks before a flake starts to fall, so flakes start
                // at staggered times.
                s.delayTicks--;
                if (s.delayTicks <= 0) {
                    // 画雪
                    canvas.save();
                    // The scale matrix also scales x and y, so a flake with scale 0.5 at y 400 is
                    // drawn at screen y 200 and falls half as fast.
                    s.y += s.offsetY;
                    mMatrix.reset();
                    mMatrix.setScale(s.scale, s.scale);
                    canvas.setMatrix(mMatrix);
                    canvas.rotate(s.rotate++, s.x, s.y);
                    mPaint.setAlpha(s.alpha);
                    canvas.drawBitmap(mBitmap, s.x, s.y, mPaint);
                    canvas.restore();
                }
                // The reset test uses unscaled y: on a 1920-pixel display it is 1536, so a flake
                // with scale 0.5 resets at screen y 768.
                if (s.y >= s.height * 4 / 5) {
                    s.randomData();
                }
            }
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private static class SnowData {

        private int x;
        private int y;
        private int width;
        private int height;
        private float density;

        private float rotate;
        private float scale;
        private int alpha;
        private int delayTicks;
        private int offsetY;

        private SnowData(int width, int height, float density) {
            this.width = width;
            this.height = height;
            this.density = density;
            randomData();
        }

        private void randomData() {
            x = sRandom.nextInt(width);
            y = 0;
            // Draws at or below 0.2 are raised to 0.4; other draws below 1 are used as they are.
            float scaleTemp = sRandom.nextFloat();
            if (scaleTemp >= 1.0f) {
                scale = 2.0f;
            } else if (scaleTemp <= 0.2) {
                scale = 0.4f;
            } else {
                scale = scaleTemp;
            }
            // Alpha is 100 to 254, delay 1 to 99 ticks, and offsetY 3 to 5 times density, e.g. 4
            // at density 2 gives 8 pixels per tick.
            alpha = 100 + sRandom.nextInt(155);
            rotate = 360 * sRandom.nextFloat();
            delayTicks = sRandom.nextInt(99) + 1;
            offsetY = (int) ((3 + sRandom.nextInt(3)) * density);
        }
    }
}
