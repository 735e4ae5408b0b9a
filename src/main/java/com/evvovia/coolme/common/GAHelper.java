/*
 * Sends Google Analytics events through one Tracker configured from the ga_tracker_release XML
 * resource. getInstance creates the single helper lazily on first use, and its constructor is
 * where the static tracker is built, so track and trackWithValue always run after the tracker
 * exists.
 */
package com.evvovia.coolme.common;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evvovia.coolme.AppContext;
import com.evvovia.coolme.R;

public class GAHelper {

    private static Tracker sTracker;

    private static GAHelper sInstance;

    private GAHelper() {
        sTracker = GoogleAnalytics.getInstance(AppContext.getInstance()).newTracker(R.xml.ga_tracker_release);
    }

    public static GAHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GAHelper();
        }
        return sInstance;
    }

    public void track(TrackItem trackItem) {
        sTracker.send(new HitBuilders.EventBuilder()
                .setCategory(trackItem.category)
                .setAction(trackItem.action)
                .setLabel(trackItem.label)
                .build()
        );
    }

    /**
     * Sends the same event as track, with a numeric value attached to the hit.
     */
    public void trackWithValue(TrackItem trackItem, long value) {
        sTracker.send(new HitBuilders.EventBuilder()
                .setCategory(trackItem.category)
                .setAction(trackItem.action)
                .setLabel(trackItem.label)
                .setValue(value)
                .build()
        );
    }

    /**
     * Plain holder of the three strings every event carries; its fields are public and can be
     * changed after construction.
     */
    public static class TrackItem {

        public String category;
        public String action;
        public String label;

        public TrackItem(String category, String action, String label) {
            this.category = category;
            this.action = action;
            this.label = label;
        }

    }
}
