package com.evvovia.coolme.common;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 请求Google应用市场检查版本更新.
 *
 */
public class CheckingVersionFromGooglePlayTask extends AsyncTask<String, Void, Boolean> {

    public interface OnCheckVersionListener {
        /**
         * before checking ,it will be invoked at main thread.
         */
        void onPreVersionCheck();

        /**
         * post checking result.
         * @param isUpgrade YES if needs to upgrade to lastest version.
         * @param serverVersion last version from google play.
         * @param versionName current version.
         * @param rencentChange null if no recent change was found.
         */
        void onPostVersionChecked(boolean isUpgrade, String serverVersion,
                                  String versionName, String rencentChange);
    }

    private static final String TAG = CheckingVersionFromGooglePlayTask.class.getSimpleName();

    private OnCheckVersionListener onCheckVersionListener;

    private String localVersion;
    /**
     * Volatile because these are written in doInBackground on a worker thread and read in
     * onPostExecute on the main thread.
     */
    private volatile String serverVersion;
    private volatile String recentChangeContent;

    public CheckingVersionFromGooglePlayTask(OnCheckVersionListener onCheckVersionListener, String localVersion) {
        super();
        this.onCheckVersionListener = onCheckVersionListener;
        this.localVersion = localVersion;
    }

    @Override
    protected void onPreExecute() {
        if (onCheckVersionListener != null) {
            onCheckVersionListener.onPreVersionCheck();
        }
    }

    /**
     * Scrapes the Play Store details page of the package passed as the first execute() argument
     * for its version and recent-change text.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        boolean update = false;
        String packageName = params[0];
        // hl=en asks for the English page.
        String url = String.format(Locale.US,
                "https://play.google.com/store/apps/details?id=%1$s&hl=en", packageName);
        HttpPost request = new HttpPost(url);

        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("android");
        HttpParams parameters = httpClient.getParams();
        // Read timeout 10 s, connect timeout 5 s. If either expires, the IOException branch runs
        // and no update is reported.
        HttpConnectionParams.setSoTimeout(parameters, 10 * 1000);
        HttpConnectionParams.setConnectionTimeout(parameters, 5000);

        Log.d(TAG, "@doInBackground >> url:" + url);

        HttpResponse reponse;

        BufferedReader reader = null;

        try {
            reponse = httpClient.execute(request);
            reader = new BufferedReader(new InputStreamReader(reponse
                    .getEntity().getContent()));
            // Matches text like "softwareVersion">1.2.3 and captures 1.2.3. Any run of non-word
            // characters may sit between the name and the digits.
            Pattern versionPatthern = Pattern.compile("\"softwareVersion\"\\W*([\\d\\.]+)");


            Pattern recentChange = Pattern.compile("\"recent-change\">(.*?)</div>",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

            String line = null;
            // Stays "0" when no version line is found, which is never newer than the local
            // version, so no update is reported. If execute throws, this line is never reached
            // and the listener gets null.
            serverVersion = "0";
            boolean foundNewVersion = false;
            boolean foundRecentChange = false;
            StringBuilder changeItemBuilder = new StringBuilder();
            // Stops as soon as both a version and at least one change have been seen. Changes are
            // only matched within a single line.
            while ((line = reader.readLine()) != null) {
                Matcher m = versionPatthern.matcher(line);
                if (m.find()) {
                    serverVersion = m.group(1);
                    Log.d(TAG, "VersionName from server: " + serverVersion);
                    foundNewVersion = true;
                    if (foundRecentChange) {
                        break;
                    }
                }

                Matcher m2 = recentChange.matcher(line);
                // One line can hold several items; each is appended with a trailing newline.
                while (m2.find()) {
                    String recentItemContent = m2.group(1);
                    Log.d(TAG, "recent-change[" + recentItemContent + "]");
                    changeItemBuilder.append(recentItemContent).append("\n");
                    foundRecentChange = true;
                }

                if (foundRecentChange && foundNewVersion) {
                    break;
                }
            }

            // Compared part by part as numbers, a missing or empty part counting as 0: 1.10 is
            // newer than 1.9, and 1.0.0 is the same version as 1.0.
            String[] serverParts = serverVersion.split("\\.");
            String[] localParts = localVersion.split("\\.");
            for (int i = 0; i < Math.max(serverParts.length, localParts.length); i++) {
                long server = versionPart(serverParts, i);
                long local = versionPart(localParts, i);
                if (server != local) {
                    update = server > local;
                    break;
                }
            }

            // Left null when no change was found, as the listener contract states.
            if (changeItemBuilder.length() > 0) {
                recentChangeContent = changeItemBuilder.toString();
            }

        } catch (ClientProtocolException e) {
            Log.e(TAG, "", e);
        } catch (IOException ex) {
            Log.e(TAG, "", ex);
        } finally {
            Log.d(TAG, "close reader");
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    Log.e(TAG, "", ex);
                }
            }
            httpClient.close();
        }

        // False on any network or read failure.
        return update;
    }

    /**
     * Part i of a version split at its dots, as a number; a missing or empty part counts as 0.
     */
    private static long versionPart(String[] parts, int i) {
        return i < parts.length && parts[i].length() > 0 ? Long.parseLong(parts[i]) : 0;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (onCheckVersionListener != null) {
            onCheckVersionListener.onPostVersionChecked(result, serverVersion, localVersion, recentChangeContent);
        }
    }

}
