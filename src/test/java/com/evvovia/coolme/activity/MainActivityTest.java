package com.evvovia.coolme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.Configures;
import com.evvovia.coolme.Phone;
import com.evvovia.coolme.R;
import com.evvovia.coolme.utils.SPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeShowsTheReadingAndPicksTheStatusImages() throws Exception {
        Phone.startService();
        Phone.report(372);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView temperature = (TextView) main.findViewById(R.id.temperature);
        assertEquals("37.2°C", temperature.getText().toString());
        assertStatus(main, "high");

        Phone.report(281);
        Await.until(() -> temperature.getText().toString().equals("28.1°C"));
        assertStatus(main, "middle");
        Phone.report(280);
        Await.until(() -> temperature.getText().toString().equals("28.0°C"));
        assertStatus(main, "low");
        Phone.report(350);
        Await.until(() -> temperature.getText().toString().equals("35.0°C"));
        assertStatus(main, "high");
    }

    @Test
    public void threeDayDialogAndToolsMenuShareAScreenshot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app reads the wall clock, which Robolectric leaves as it is: the stored install time
        // is moved back instead.
        SPHelper.putLong(app, "install_time", System.currentTimeMillis() - 3 * 86400000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        File shot = new File(Configures.CAPTURE_STORE_PATH);
        shot.delete();
        dialog.findViewById(R.id.three_days_share).performClick();
        assertFalse(dialog.isShowing());
        assertShared(shadowOf(main).getNextStartedActivity(), shot);

        shot.delete();
        main.findViewById(R.id.iv_tools).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.iv_share).performClick();
        assertShared(Await.until(() -> shadowOf(main).getNextStartedActivity()), shot);
    }

    private static void assertShared(Intent chooser, File shot) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setting_share_content),
                send.getStringExtra(Intent.EXTRA_TEXT));
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(shot)) {
            assertEquals(4, in.read(head));
        }
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
    }

    /** The popsicle, the background and the animation's frames all come from the status's set. */
    private static void assertStatus(MainActivity main, String status) {
        assertEquals("coolme_" + status + "_1000", shown(main, (ImageView) main.findViewById(R.id.popsicleView)));
        assertEquals("coolme_" + status + "_bg", name(main, main.findViewById(R.id.root).getBackground()));
        ImageView frames = (ImageView) main.findViewById(R.id.animationView);
        for (int i = 0; i < 200 && shown(main, frames).endsWith("_9"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(shown(main, frames), shown(main, frames).matches("coolme_" + status + "_[1-8]"));
    }

    private static String shown(MainActivity main, ImageView view) {
        return name(main, view.getDrawable());
    }

    private static String name(MainActivity main, Drawable drawable) {
        return main.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }
}
