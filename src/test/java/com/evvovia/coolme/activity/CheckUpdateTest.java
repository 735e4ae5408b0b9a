/*
 * Tests the settings screen's update check against a store service the test controls. store()
 * publishes or withdraws the app's listing at a given version. checkForUpdate() then opens
 * settings, taps the update row and waits until the checking dialog gives way to the answer's
 * dialog. text() flattens a view tree into one line per TextView, in tree order, so whole dialogs
 * compare as single strings. mActivity is set only by checkForUpdate, so tests that read started
 * activities call it first.
 */
package com.evvovia.coolme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.R;
import com.evvovia.coolme.fragment.NoNewVersionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Settings → update row against the store stand-in (standin.StoreStandIn). */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {
    /**
     * Holds the settings screen built by the last checkForUpdate call; the tests read the
     * activities it started.
     */
    private SettingActivity mActivity;

    @Test
    public void newerVersionIsOfferedWithItsChangesAndOkOpensTheStore() throws Exception {
        // The change list is form-encoded: '+' is a space and %0A a newline, so the dialog shows
        // two change lines.
        store("publish", "version=1.1&changes=Cools+faster%0AQuieter+alerts");
        Dialog dialog = checkForUpdate();
        assertEquals("CoolMe 1.1 is available\n", text(dialog.findViewById(R.id.update_title_txtv)));
        // The content is one TextView: the heading, the two changes, a final newline of its own
        // and the one text() appends.
        assertEquals("What's new:\nCools faster\nQuieter alerts\n\n", text(dialog.findViewById(R.id.update_content_txtv)));

        // OK starts a view intent for this package's page in the store.
        dialog.findViewById(R.id.update_ok_btn).performClick();
        assertEquals("market://details?id=com.evvovia.coolme",
                shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void sameVersionNamesTheCurrentOne() throws Exception {
        store("publish", "version=1.0&changes=Cools+faster");
        // With the listing at the app's own version, nothing is offered and the dialog names the
        // current version.
        assertEquals("CoolMe 1.0 is the latest version.\n", text(checkForUpdate().getWindow().getDecorView()));
    }

    @Test
    public void noStorePageOffersNoUpdate() throws Exception {
        // With no listing the answer reads as for the latest version, and no activity is started.
        store("unpublish", "");
        assertEquals("CoolMe 1.0 is the latest version.\n", text(checkForUpdate().getWindow().getDecorView()));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void anAnswerThatComesOnceTheScreenIsLeftShowsOnReturn() throws Exception {
        store("publish", "version=1.0&changes=Cools+faster");
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        settings.get().findViewById(R.id.setting_item_update_txtv).performClick();
        // Leaves the screen and saves its state before the reply arrives. The answer's fragment
        // must still be added while the screen is stopped.
        settings.pause().stop().saveInstanceState(new Bundle());
        Await.until(() -> settings.get().getFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof NoNewVersionFragment));
        // Coming back to the screen shows the answer's dialog.
        settings.restart().start().resume();
        Dialog answer = ShadowDialog.getLatestDialog();
        assertTrue(answer.isShowing());
        assertEquals("CoolMe 1.0 is the latest version.\n", text(answer.getWindow().getDecorView()));
    }

    /** Clicks the update row; the detecting dialog shows and gives way to the answer's dialog. */
    private Dialog checkForUpdate() throws Exception {
        mActivity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        mActivity.findViewById(R.id.setting_item_update_txtv).performClick();
        final List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Polls until the answer's dialog joins the checking dialog in the shown list.
        Await.until(() -> shown.size() == 2);
        assertEquals("Checking for a new version…\n", text(shown.get(0).getWindow().getDecorView()));
        // The checking dialog must have been closed once the answer came.
        assertFalse(shown.get(0).isShowing());
        assertTrue(shown.get(1).isShowing());
        return shown.get(1);
    }

    /** The text a view shows, a line per TextView. */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        String text = "";
        // Walks children depth first; views that are neither a TextView nor a group add nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    private static void store(String control, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://play.google.com/standin/" + control).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The package id is always sent first, so an empty form still posts
            // "id=com.evvovia.coolme&".
            out.write(("id=com.evvovia.coolme&" + form).getBytes(StandardCharsets.UTF_8));
        }
        // A 200 confirms the store applied the change before the app asks.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void versionsCompareAsNumbers() throws Exception {
        // Expects the same answer as for a listing at 1.0.
        store("publish", "version=1.0.0&changes=Cools+faster"); // the same as 1.0, though longer
        assertEquals("CoolMe 1.0 is the latest version.\n", text(checkForUpdate().getWindow().getDecorView()));
    }
}
