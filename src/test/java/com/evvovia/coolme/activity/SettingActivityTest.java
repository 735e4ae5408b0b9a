package com.evvovia.coolme.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evvovia.coolme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void desktopShortcutAsksTheLauncherForTheCoolShortcut() {
        Application app = RuntimeEnvironment.getApplication();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_switch_cooling_btn).performClick();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent request = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", request.getAction());
        assertEquals("Cool", request.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getResources().getResourceName(R.drawable.cooling), icon.resourceName);
        Intent opens = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutCleanActivity.class.getName(), opens.getComponent().getClassName());
    }
}
