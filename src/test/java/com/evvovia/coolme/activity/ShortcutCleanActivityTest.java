/*
 * Launches the shortcut panel the way a launcher would, with the tapped icon's bounds on the
 * intent. It checks that the panel's layout is placed over that icon, that a cool run stops both
 * running apps, and that the panel then finishes and toasts the freed memory. Device sets up the
 * running apps and lets the cool proceed. The main looper is advanced by hand inside Await.until
 * so the panel's posted work can run.
 */
package com.evvovia.coolme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.Device;
import com.evvovia.coolme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShortcutCleanActivityTest {

    @Test
    public void shortcutCoolsOverItsIconAndToastsTheFreedMemory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.running(app, "com.game.one", "com.chat.two");
        // What the launcher starts from the shortcut: its intent, with the icon's bounds.
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, ShortcutCleanActivity.class);
        // The icon is 144 x 144 px (244 - 100 wide, 544 - 400 high), and those sizes become the
        // layout's width and height.
        launch.setSourceBounds(new Rect(100, 400, 244, 544));
        ShortcutCleanActivity panel = Robolectric.buildActivity(ShortcutCleanActivity.class, launch).setup().get();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) panel.findViewById(R.id.relativeLayout).getLayoutParams();
        // At mdpi: 400 less 25 dp of status bar and 15 dp of lift.
        assertEquals(Arrays.asList(100, 360, 144, 144),
                Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));

        Device.runCool(app);
        Await.until(() -> {
            // Robolectric runs main-thread work only when the looper is advanced, so each poll
            // idles it by 100 ms before checking whether the panel is finishing.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            return panel.isFinishing();
        });
        // Runs whatever the finish left queued, such as the toast, before the toast text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("com.game.one", "com.chat.two"), Device.KILLED);
        assertEquals("Freed 210 MB of memory", ShadowToast.getTextOfLatestToast());
    }
}
