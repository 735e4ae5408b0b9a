/*
 * Checks the cool run in ExecutorService: the predicted-drop formula in TemperatureCalculator, the
 * 14°C floor on the stored battery temperature, and a run that finishes while listeners change. A
 * run starts with ACTION_COOL_PHONE and from = 1, and Device.runCool lets it proceed. The
 * after-cool notification (id 99) marks its end, and its RemoteViews are inflated to read the text
 * shown.
 */
package com.evvovia.coolme.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.Device;
import com.evvovia.coolme.R;
import com.evvovia.coolme.utils.TemperatureCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExecutorServiceTest {

    @Test
    public void dropIsTwoHundredthsPerAppAndSevenThousandthsPerMegabyteRoundedToATenth() {
        // stopped apps, freed MB, drop
        float[][] cases = {{10, 200, 1.6f}, {2, 200, 1.4f}, {5, 0, 0.1f}, {0, 7, 0f}, {3, 5, 0.1f}};
        // The drop is 0.02 per app plus 0.007 per MB, rounded to a tenth. 10 apps and 200 MB give
        // 0.2 + 1.4 = 1.6; 2 and 200 give 1.44, so 1.4; 3 and 5 give 0.095, so 0.1; 0 and 7 give
        // 0.049, so 0.
        for (float[] c : cases) {
            assertEquals(c[0] + " apps, " + c[1] + " MB", c[2],
                    TemperatureCalculator.getDropedTemperature((int) c[0], (int) c[1]), 0);
        }
    }

    @Test
    public void coolingNeverTakesTheStoredTemperatureBelow14() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences("coolme_sp", 0);
        // 15 is only 1 above the floor, so any larger drop is cut to 1.0.
        sp.edit().putFloat("battery_temperature", 15f).commit();
        Device.running(app, "com.game.one", "com.chat.two");
        // What the home screen's cool button sends.
        app.startService(new Intent(app, ExecutorService.class)
                .setAction(ExecutorService.ACTION_COOL_PHONE).putExtra("from", 1));
        Device.runCool(app);

        // 1.4 predicted, only 1.0 taken.
        TextView after = (TextView) Await.until(() -> Device.posted(99)).contentView
                .apply(app, null).findViewById(R.id.tv_info);
        assertEquals("Your phone cooled down by 1.0°C", after.getText().toString());
        assertEquals(14f, sp.getFloat("battery_temperature", 0), 0);
        // The drop row records one run with the degrees actually taken, not the predicted 1.4.
        assertEquals(Arrays.asList("1|1.0"), Device.rows(app,
                "SELECT drop_tempt_count, drop_tempt_degree FROM es_drop_temperature"));
    }

    @Test
    public void screensComingAndGoingWhileACoolReportsDoNotStopIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.running(app, "com.game.one");
        List<ExecutorService.ExecutorListener> screens = new ArrayList<>();
        // With many listeners registered, each progress report walks a long list while the main
        // thread keeps changing it.
        for (int i = 0; i < 200; i++) {
            screens.add(new ExecutorService.ExecutorListener() {
                public void onProgressChanged(int progress, int from) {
                }

                public void onStartExecute(int from) {
                }

                public void onFinishExecute(long time, int killed, String freed, float degrees, int from) {
                }
            });
            ExecutorService.registerExecutorListener(screens.get(i));
        }
        app.startService(new Intent(app, ExecutorService.class)
                .setAction(ExecutorService.ACTION_COOL_PHONE).putExtra("from", 1));
        Device.runCool(app);
        // One more screen opens and closes on the main thread, again and again, until the run is done.
        Await.until(() -> {
            // Registering and unregistering the same listener for 100 ms keeps the set changing
            // during the run. Between these slices, the wait checks for the after-cool
            // notification.
            for (long end = System.currentTimeMillis() + 100; System.currentTimeMillis() < end; ) {
                ExecutorService.registerExecutorListener(screens.get(0));
                ExecutorService.unregisterExecutorListener(screens.get(0));
            }
            return Device.posted(99);
        });
        assertEquals(Arrays.asList("com.game.one"), Device.KILLED);
    }
}
