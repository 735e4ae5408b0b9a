/*
 * Captures a screenshot of an activity's window through the decor view's drawing cache and writes
 * it as a PNG to the given path. It then opens a chooser with an ACTION_SEND intent that carries a
 * file URI to that image plus subject and text extras. The file is written before the intent is
 * built, so it already exists when the share target opens it.
 */
package com.evvovia.coolme.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtils {

    public static void share(Activity activity, String shareFilePath, String title,
                             String description, String shareTitle) {
        View rootView = activity.getWindow().getDecorView();
        // The drawing cache is enabled if needed and is left enabled afterwards.
        if (!rootView.isDrawingCacheEnabled())
            rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = rootView.getDrawingCache();
        FileUtil.createFileIfNeed(shareFilePath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(shareFilePath);
            // Bitmap.compress ignores the quality argument for PNG, so 80 does not change the
            // output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.flush();
        } catch (Exception e) {
            // A write failure is only printed, and doShare still runs with whatever is at the
            // path.
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }

        }

        doShare(activity, shareFilePath, title, description, shareTitle);

    }

    private static void doShare(Activity activity, String shareFilePath, String title, String description, String shareTitle) {
        // A finishing activity only logs a warning, and nothing is shared.
        if (activity.isFinishing()) {
            Log.w(null, activity.getClass().getSimpleName() +" is finished ,can't share");
            return;
        }
        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        Uri uri = Uri.fromFile(new File(shareFilePath));

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, description);
        // shareTitle is the chooser's title, while title and description travel in the intent as
        // its subject and text.
        activity.startActivity(Intent.createChooser(intent, shareTitle));
    }
}
