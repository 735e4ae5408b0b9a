/*
 * Lets the user pick a new profile icon. onCreate launches a GET_CONTENT picker for openable
 * images and onActivityResult receives the chosen uri. An AsyncTask then turns the uri into a
 * readable path through resolvePath and copyToCache, off the main thread. onPostExecute passes
 * that path to UserManager and finishes, so the activity finishes whatever the outcome of the
 * pick.
 */
package com.evvovia.coolme.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.evvovia.coolme.common.UserManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Has no screen of its own: it opens the system image picker, turns the picked image into a file
 * path and hands it to UserManager.changeUserIcon, then finishes. Cancelling just finishes.
 */
public class ChangeIconActivity extends BaseActivity {

    private static final String TAG = ChangeIconActivity.class.getSimpleName();

    /**
     * Request code matched in onActivityResult; results with any other code go to the superclass.
     */
    private static final int REQUEST_PICK_IMAGE = 0x1003;

    /**
     * Copy of a picked image that has no readable file of its own. Each pick overwrites it.
     */
    private static final String ICON_CACHE_FILE = "user_icon.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the picker is already open and its result still comes back here.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // CATEGORY_OPENABLE limits the picker to sources whose uris can be opened as a stream,
            // which copyToCache depends on.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no image picker", e);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled pick, or a result without a uri, ends the activity without touching the
        // icon.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }

        // Copying the image may block, so it runs off the main thread.
        new AsyncTask<Uri, Void, String>() {
            @Override
            protected String doInBackground(Uri... params) {
                return resolvePath(params[0]);
            }

            @Override
            protected void onPostExecute(String path) {
                // A null path means the image could not be read, and changeUserIcon is then not
                // called.
                if (path != null) {
                    UserManager.getInstance().changeUserIcon(path);
                }
                finish();
            }
        }.execute(data.getData());
    }

    /**
     * A file uri gives its path; any other uri gives a copy of its stream in the cache directory.
     * Null when nothing can be read.
     */
    private String resolvePath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return copyToCache(uri);
    }

    private String copyToCache(Uri uri) {
        File file = new File(getCacheDir(), ICON_CACHE_FILE);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            // openInputStream may return null, and that counts as unreadable.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read reports the end of the stream with -1.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "cannot copy " + uri, e);
            return null;
        } finally {
            // The finally block also runs on the null return and on exceptions, so neither stream
            // is left open on any path.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Close failures are only logged, so they never replace the result of the copy.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
