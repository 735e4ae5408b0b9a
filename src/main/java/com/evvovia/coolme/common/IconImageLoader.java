/*
 * Turns an installed app's launcher icon into a Bitmap and caches it per package name for the
 * whole process. loadIconImage checks the shared LRU cache first. On a miss, an AsyncTask runs
 * loadIcon on the single icon thread, stores any result in the cache and reports to the callback
 * on the main thread. The cache is static but is created in the singleton's constructor.
 */
package com.evvovia.coolme.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads installed apps' launcher icons as bitmaps and keeps them in a process-wide memory cache
 * keyed by package name.
 */
public class IconImageLoader {

    public interface IconImageCallBack {

        void onResult(String packageName, Bitmap bitmap);
    }

    /**
     * Static, but created in the constructor; that runs only once, because later getInstance calls
     * reuse sInstance.
     */
    private static LocalImageLoader.BitmapLruCache mMemoryCache;

    /**
     * One thread, so misses are loaded one at a time in request order.
     */
    private static ExecutorService mIconThreadPool = Executors
            .newSingleThreadExecutor();

    private static IconImageLoader sInstance;

    private final Context mContext;

    private IconImageLoader(Context context) {
        // The application context is kept so the singleton never holds on to an activity.
        mContext = context.getApplicationContext();

        // Icons are small; one sixteenth of the heap limit, in bytes.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // Example: a 256 MB heap limit gives a 16 MB cache budget.
        mMemoryCache = new LocalImageLoader.BitmapLruCache(maxMemory / 16);
    }

    public static IconImageLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IconImageLoader(context);
        }

        return sInstance;
    }

    /**
     * On a hit the callback runs at once on the caller's thread. On a miss it runs later on the
     * main thread, with null when the package is not installed.
     */
    public void loadIconImage(final String packageName,
                              final IconImageCallBack callBack) {
        Bitmap bitmap = mMemoryCache.get(packageName);

        if (bitmap != null) {
            callBack.onResult(packageName, bitmap);
        } else {
            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap bitmap = loadIcon(packageName);
                    // A null bitmap is not cached, so an app installed later is found on the next
                    // request.
                    if (bitmap != null) {
                        mMemoryCache.put(packageName, bitmap);
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    callBack.onResult(packageName, result);
                }

            }.executeOnExecutor(mIconThreadPool);
        }
    }

    private Bitmap loadIcon(String packageName) {
        Drawable drawable;
        try {
            drawable = mContext.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        // A plain bitmap icon is returned as it is, so the cache holds the drawable's own bitmap.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Adaptive and vector icons are drawn into a bitmap; those without an intrinsic size get
        // the launcher icon size.
        int defaultSize = mContext.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        // Example: a vector icon whose intrinsic size is -1, on a device with a 48 px
        // app_icon_size, is drawn at 48 by 48.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defaultSize;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : defaultSize;
        // ARGB_8888 keeps the transparent corners of icons that are not rectangular.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into its default empty bounds.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
