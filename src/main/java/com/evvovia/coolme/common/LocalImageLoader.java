/*
 * Loads bitmaps from local file paths for image views, keeping decoded bitmaps in a shared memory
 * cache sized to an eighth of the heap limit. loadIconImage answers from the cache at once, or
 * decodes the file on a single background thread and reports through LocalImageCallBack on the
 * main thread. LocalImageListener is a ready-made callback that puts the result into one
 * ImageView.
 */
package com.evvovia.coolme.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalImageLoader {

    public interface LocalImageCallBack {

        void onResult(String path, Bitmap bitmap);
    }

    public static class LocalImageListener implements
            LocalImageCallBack {

        private ImageView mImageView;
        private String mPath;

        public LocalImageListener(String path, ImageView imageView) {
            super();
            this.mImageView = imageView;
            this.mPath = path;
        }

        @Override
        public void onResult(String path, Bitmap bitmap) {

            // The path check drops results meant for a different path, and a null bitmap from a
            // missing or undecodable file leaves the current image in place.
            if (mPath.equals(path) && bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }

    static class BitmapLruCache extends LruCache<String, Bitmap> {
        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Returns bytes so the cache limit, also in bytes, caps total pixel memory: a 100x100
            // ARGB_8888 bitmap has 400 bytes per row and counts as 40000.
            return value.getRowBytes() * value.getHeight();
        }
    }

    private static BitmapLruCache mMemoryCache;

    /**
     * One thread means decodes run one at a time, in the order they were requested.
     */
    private static ExecutorService mImageThreadPool = Executors
            .newSingleThreadExecutor();

    private static LocalImageLoader sInstance;

    private LocalImageLoader() {

        // For example, a 256 MB heap limit gives a cache of 32 MB.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // 单位为byte
        mMemoryCache = new BitmapLruCache(maxMemory / 8);
    }

    public static LocalImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new LocalImageLoader();
        }

        return sInstance;
    }

    /*
     * path file path
     */
    public void loadIconImage(final String path,
                              final LocalImageCallBack callBack) {
        Bitmap bitmap = mMemoryCache.get(path);

        if (bitmap != null) {
            // A hit calls back synchronously on the caller's thread, before loadIconImage returns;
            // a miss calls back later.
            callBack.onResult(path, bitmap);
        } else {
            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap bitmap = null;

                    File picFile = new File(path);

                    if (!picFile.exists()) {
                        // 文件不存在
                        bitmap = null;
                    } else {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = getBitmapByPath(path, options);

                        // 解码失败时不放入缓存（LruCache不接受null值）
                        if (bitmap != null) {
                            mMemoryCache.put(path, bitmap);
                        }
                    }

                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    callBack.onResult(path, result);
                }

            }.executeOnExecutor(mImageThreadPool);

        }
    }

    private Bitmap getBitmapByPath(String path,
                                   BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }
}
