/*
 * Keeps the app's battery state in one eagerly created instance: the last BatteryInfo, a locked
 * temperature, one directly set listener and a static list of weakly held listeners.
 * onBatteryInfoChange first refreshes the ongoing notification through AppNotificationHelper. It
 * then posts the new info to each live registered listener on the main thread and drops entries
 * whose listener has been collected. buildFromSp rebuilds a BatteryInfo from saved preference
 * values.
 */
package com.evvovia.coolme.common;

import android.content.Context;
import android.os.Handler;

import com.evvovia.coolme.AppContext;
import com.evvovia.coolme.model.BatteryInfo;
import com.evvovia.coolme.utils.SPHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class BatterInfoManager
{
    /**
     * This single listener is separate from the weak list. onBatteryInfoChange does not call it,
     * and clear resets only this field.
     */
    private IBatteryInfoListener mListener;
    /**
     * The list holds weak references, so registering does not keep a listener alive. It is static
     * but is created in the constructor, which runs once, for sDefault.
     */
    private static ArrayList<WeakReference<IBatteryInfoListener>> sWeakRefListeners;
    private float mLockedTemperature;

    private static BatterInfoManager sDefault = new BatterInfoManager();

    private BatteryInfo mLastBatteryInfo;

    private BatterInfoManager()
    {
        sWeakRefListeners = new ArrayList<>();
        // Starting reading that getLastBatteryInfo returns until setLastBatteryInfo replaces it.
        // It keeps the notification task from falling back to preferences before any real reading
        // arrives.
        mLastBatteryInfo = new BatteryInfo(25.5f, "Li-ion", 4.0f, 80, 100, 0, true, 0, 0,
                0);
    }

    public static BatterInfoManager getDefault()
    {
        return sDefault;
    }

    public void setBatteryInfoListener(IBatteryInfoListener l)
    {
        mListener = l;
    }

    public void clear()
    {
        mListener = null;
    }

    public IBatteryInfoListener getBatteryInfoListener()
    {
        return mListener;
    }

    /**
     * Duplicates are not checked, so a listener registered twice receives each change twice.
     */
    public void regesterBatterInfoListener(IBatteryInfoListener listener)
    {
        sWeakRefListeners.add(new WeakReference<>(listener));
    }

    /**
     * Walks the list, pruning collected entries along the way, and stops after removing the first
     * entry for this listener.
     */
    public void unregesterBatteryInfoListener(IBatteryInfoListener listener)
    {
        Iterator<WeakReference<IBatteryInfoListener>> iter = sWeakRefListeners
                .iterator();
        for (; iter.hasNext();)
        {
            WeakReference<IBatteryInfoListener> ref = iter.next();
            if (ref.get() == null)
                iter.remove();
            if (ref.get() == listener)
            {
                iter.remove();
                break;
            }
        }
    }

    public void onBatteryInfoChange(final BatteryInfo info)
    {
        // first update the notification.
        {
            AppNotificationHelper.getInstance().updateMainNotificationOngoing(
                    AppContext.getInstance(), info);
        }

        for (Iterator<WeakReference<IBatteryInfoListener>> iter = sWeakRefListeners
                .iterator(); iter.hasNext();)
        {
            WeakReference<IBatteryInfoListener> ref = iter.next();
            final IBatteryInfoListener listener = ref.get();
            if (listener == null)
            {
                iter.remove();
                continue;
            }

            // Each live listener gets its own Runnable on the main looper, so callbacks reach the
            // UI thread whichever thread calls this method.
            Handler handler = new Handler(AppContext.getInstance()
                    .getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onBatteryInfoChanged(info);
                }
            });
        }

    }

    public BatteryInfo getLastBatteryInfo()
    {
        return mLastBatteryInfo;
    }

    public void setLastBatteryInfo(BatteryInfo info)
    {
        mLastBatteryInfo = info;
    }

    public void setLockedTemperature(float temperature)
    {
        mLockedTemperature = temperature;
    }

    public float getLockedTemperature()
    {
        return mLockedTemperature;
    }

    /**
     * Missing keys read as 0, false or an empty string. A state that was never saved therefore has
     * scale 0, which AppNotificationHelper.build shows as 100 percent.
     */
    public static BatteryInfo buildFromSp(Context ctx)
    {
        BatteryInfo info = new BatteryInfo();
        info.present = SPHelper.getBoolean(ctx, "battery_present", false);
        info.status = SPHelper.getInt(ctx, "battery_status", 0);
        info.health = SPHelper.getInt(ctx, "battery_health", 0);
        info.plugged = SPHelper.getInt(ctx, "battery_plugged", 0);
        info.level = SPHelper.getInt(ctx, "battery_level", 0);
        info.scale = SPHelper.getInt(ctx, "battery_scale", 0);
        info.icon_small = SPHelper.getInt(ctx, "battery_icon_small", 0);
        info.voltage = SPHelper.getFloat(ctx, "battery_voltage", 0f);
        info.temperature = SPHelper.getFloat(ctx, "battery_temperature", 0f);
        info.technology = SPHelper.getString(ctx, "battery_technology", "");
        return info;
    }

}
