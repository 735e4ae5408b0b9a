/*
 * Runs one-tap cooling jobs on a single background thread and reports their progress to screens
 * that registered as listeners. When the cooling action arrives, the service tells listeners the
 * job started and queues a CoolingRunnable. That job kills processes not on the whitelist,
 * estimates a temperature drop, stores and locks the lowered temperature, and adds the drop to
 * today's totals. Its callbacks smooth the progress, post every event to listeners on the main
 * thread, and start InternalTimer. After one to three minutes the timer clears the lock again.
 */
package com.evvovia.coolme.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.evvovia.coolme.AppContext;
import com.evvovia.coolme.activity.MarketActivity;
import com.evvovia.coolme.common.AppNotificationHelper;
import com.evvovia.coolme.common.BatterInfoManager;
import com.evvovia.coolme.common.GAHelper;
import com.evvovia.coolme.common.IBatteryInfoListener;
import com.evvovia.coolme.db.DbUtil;
import com.evvovia.coolme.db.DropTemperatureInfo;
import com.evvovia.coolme.utils.AppUtil;
import com.evvovia.coolme.utils.SPHelper;
import com.evvovia.coolme.utils.TemperatureCalculator;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ExecutorService extends Service {

    /**
     * Only this action starts a cooling job; any other non-empty action is ignored, but the
     * service still returns START_STICKY.
     */
    public static final String ACTION_COOL_PHONE = "com.evvovia.coolme.intent.action.ACTION_CLEAN_CONTROL";

    /**
     * The source values are read from this extra; when it is absent the source is -1, which
     * matches none of the three, so the notification is not updated and only the overall click
     * event is tracked.
     */
    public static final String COOL_PHONE_FROM_KEY = "from";
    public static final int FROM_NOTIFICATION = 0;
    public static final int FROM_ACTIVITY = 1;
    public static final int FROM_SHORTCUT = 2;
    /**
     * The stored temperature is never lowered below this floor by a cooling run, however large the
     * estimated drop.
     */
    public static final float COOLING_TEMPERATURE_LOWER_BOUNDS = 14f;

    /**
     * Static so executeRunnable can be called without a service instance; it is created in
     * onCreate and again lazily whenever it is null.
     */
    private static Executor sPoolExecutor;
    /**
     * Copied on each change, so the worker thread iterates a snapshot while screens register and
     * unregister on the main thread.
     */
    private static CopyOnWriteArrayList<WeakReference<ExecutorListener>> sWeakRefListeners;

    /**
     * Upper and lower bounds, in milliseconds, of the random delay before the temperature lock is
     * released.
     */
    private static final int LOCK_DELAY_MAX = 3 * 60 * 1000;
    private static final int LOCK_DELAY_MIN = 1 * 60 * 1000;
    private static final Random sRandom = new Random();

    private final static String TAG = ExecutorService.class.getSimpleName();
    /**
     * Last progress value already sent to listeners; reset to 0 on the main thread before each job
     * and then advanced on the worker thread by the smoothing loop.
     */
    private int mSmoothProgress;
    private InternalTimer mTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // A single thread runs queued cooling jobs one after another, in the order they were
        // submitted.
        sPoolExecutor = Executors.newSingleThreadExecutor();
        mTimer = new InternalTimer(getApplicationContext());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null intent when it restarts a sticky service, so there is nothing
        // to run.
        if (intent == null) {
            return Service.START_STICKY;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return Service.START_STICKY;
        }

        final int from = intent.getExtras().getInt(COOL_PHONE_FROM_KEY, -1);
        Log.d(TAG, "@onStartCommand >> action:" + action);

        if (ACTION_COOL_PHONE.equals(action)) {

            // Only runs started from the notification switch the ongoing notification to its
            // in-progress status, and later to its freed status.
            if (from == FROM_NOTIFICATION) {
                AppNotificationHelper.getInstance().updateMainNotificationOngoing(getApplicationContext(), AppNotificationHelper.Params.getDefault(AppNotificationHelper.Params.STATUS_DOING));
            }
            // Start time from which the elapsed time passed to onFinishExecute is measured.
            final long start = System.currentTimeMillis();
            // Start events are posted before the job is queued, so each listener's main-thread
            // queue gets the start before any progress.
            onStartExecute(from);

            mSmoothProgress = 0;
            executeRunnable(new CoolingRunnable(getApplicationContext(), from, new CoolingRunnable.ExecutorCallback() {
                @Override
                public void onProgressChanged(int progress, int from) {

                    // Runs on the worker thread and steps one unit at a time, sleeping 10 ms per
                    // step. A jump from 0 to 20 therefore posts 20 updates over about 200 ms and
                    // holds up the job meanwhile. A target at or below the current value posts
                    // nothing.
                    while (mSmoothProgress < progress) {
                        mSmoothProgress++;
                        try {
                            // An interrupt is only logged; the loop carries on to the next step.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ExecutorService.this.onProgress(mSmoothProgress, from);
                    }
                }

                @Override
                public void onCompleted(int killedAppsCount, String freedMemory, float droppedDegrees, int from) {
                    if (from == FROM_NOTIFICATION) {
                        AppNotificationHelper.getInstance().updateMainNotificationOngoing(getApplicationContext(), AppNotificationHelper.Params.getDefault(AppNotificationHelper.Params.STATUS_FREEDOM));

                    }
                    AppNotificationHelper.getInstance().setNotificationTime();
                    // The final jump to 100 is posted directly, not through the smoothing loop, so
                    // listeners see 80 followed by 100.
                    ExecutorService.this.onProgress(100, from);
                    ExecutorService.this.onFinishExecute(System.currentTimeMillis() - start, killedAppsCount, freedMemory, droppedDegrees, from);
                    // If an unlock task is already pending this does nothing, so the lock lasts
                    // from the first completed run, not the latest.
                    mTimer.launchTimer();
                    AppNotificationHelper.getInstance().showAfterCoolNotify(getApplication(), droppedDegrees);
                    // Rebuilds battery info from shared preferences, which the job has just
                    // updated with the lowered temperature, and passes it to the battery manager.
                    BatterInfoManager.getDefault().onBatteryInfoChange(BatterInfoManager.buildFromSp(AppContext.getInstance()));
                }
            }));
        }

        return Service.START_STICKY;
    }


    /**
     * Creates a fresh executor when none exists, for example before onCreate or after onDestroy
     * has cleared it.
     */
    public static void executeRunnable(Runnable taskRunnable) {
        if (sPoolExecutor == null) {
            sPoolExecutor = Executors.newSingleThreadExecutor();
        }
        sPoolExecutor.execute(taskRunnable);
    }


    @Override
    public void onDestroy() {
        // No shutdown is called here; the next executeRunnable call creates a new executor.
        sPoolExecutor = null;
        // Cancels any pending unlock task, so the lock flag is left as it is now.
        mTimer.cancel();
        super.onDestroy();
    }

    public static void registerExecutorListener(ExecutorListener listener) {
        if (sWeakRefListeners == null) {
            sWeakRefListeners = new CopyOnWriteArrayList<WeakReference<ExecutorListener>>();
        }
        // Registering the same listener twice adds two entries, and each entry is notified.
        sWeakRefListeners.add(new WeakReference<ExecutorListener>(listener));
    }

    /**
     * Scans a snapshot of the list. It drops cleared references as it meets them and removes only
     * the first entry that holds this exact listener, so a second registration stays. Removing
     * during iteration is allowed because CopyOnWriteArrayList iterators never see later changes.
     */
    public static void unregisterExecutorListener(ExecutorListener listener) {
        Iterator<WeakReference<ExecutorListener>> iter = sWeakRefListeners
                .iterator();
        while (iter.hasNext()) {
            WeakReference<ExecutorListener> ref = iter.next();
            if (ref.get() == null) {
                sWeakRefListeners.remove(ref);
            }
            if (ref.get() == listener) {
                sWeakRefListeners.remove(ref);
                break;
            }
        }
    }

    /**
     * Posts one Runnable per live listener to the main looper, so listener code always runs on the
     * main thread while this method runs on the worker thread. References whose listener was
     * collected are removed instead.
     */
    private void onProgress(final int progress, final int from) {

        if (sWeakRefListeners != null) {
            final Handler uiHandler = new Handler(getMainLooper());
            Iterator<WeakReference<ExecutorListener>> iter = sWeakRefListeners.iterator();
            WeakReference<ExecutorListener> weakRef = null;
            while (iter.hasNext()) {
                weakRef = iter.next();
                final ExecutorListener listener = weakRef.get();
                if (listener == null) {
                    sWeakRefListeners.remove(weakRef);
                    continue;
                }
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onProgressChanged(progress, from);
                    }
                });
            }
        }
    }

    /**
     * Same delivery pattern as onProgress, with the start event.
     */
    private void onStartExecute(final int from) {

        if (sWeakRefListeners != null) {
            final Handler uiHandler = new Handler(getMainLooper());
            Iterator<WeakReference<ExecutorListener>> iter = sWeakRefListeners.iterator();
            WeakReference<ExecutorListener> weakRef = null;
            while (iter.hasNext()) {
                weakRef = iter.next();
                final ExecutorListener listener = weakRef.get();
                if (listener == null) {
                    sWeakRefListeners.remove(weakRef);
                    continue;
                }
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onStartExecute(from);
                    }
                });
            }
        }

    }

    /**
     * Same delivery pattern as onProgress; the arguments are captured as finals for the posted
     * Runnables.
     */
    private void onFinishExecute(final long consumeTime,
                                 final int killedAppsCount, final String freedMemery,
                                 final float degrees, final int from) {

        if (sWeakRefListeners != null) {
            final Handler uiHandler = new Handler(getMainLooper());
            Iterator<WeakReference<ExecutorListener>> iter = sWeakRefListeners.iterator();
            WeakReference<ExecutorListener> weakRef = null;
            while (iter.hasNext()) {
                weakRef = iter.next();
                final ExecutorListener listener = weakRef.get();
                if (listener == null) {
                    sWeakRefListeners.remove(weakRef);
                    continue;
                }
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFinishExecute(consumeTime, killedAppsCount,
                                freedMemery, degrees, from);
                    }
                });
            }
        }
    }


    /**
     * Callbacks arrive on the main thread, posted by the service.
     */
    public interface ExecutorListener {
        public void onProgressChanged(int progress, int from);

        public void onStartExecute(int from);

        public void onFinishExecute(long consumeTime, int killedAppsCount, String freedMemery, float degrees, int from);
    }

    /**
     * Today's running totals after this run, plus this run's own drop; built for the afterTapCool
     * listener call.
     */
    private static class Data {
        float totalDropDownDegree;
        int dropDownCount;
        float currentDropDownDegree;

        private Data(float totalDropDownDegree, int dropDownCount, float currentDropDownDegree) {
            this.totalDropDownDegree = totalDropDownDegree;
            this.dropDownCount = dropDownCount;
            this.currentDropDownDegree = currentDropDownDegree;
        }
    }

    /**
     * Does the cooling work on the executor thread. Its progress milestones are 20, 60, 70 and 80,
     * and the service adds 100 when onCompleted arrives.
     */
    private static class CoolingRunnable implements Runnable {

        public interface ExecutorCallback {
            void onProgressChanged(int progress, int from);

            void onCompleted(int killedAppsCount, String freedMemory, float droppedDegrees, int from);
        }

        private Context mContext;
        private ExecutorCallback mCallback;
        private int mFrom;

        CoolingRunnable(Context context, int from, ExecutorCallback callback) {
            mContext = context;
            mCallback = callback;
            mFrom = from;
        }

        @Override
        public void run() {
            Log.d(TAG, ">> begin executing ...");
            Log.d(TAG, ">> from:" + mFrom);
            // Every run tracks the overall click event, then one event for its source; an unknown
            // source adds nothing more.
            GAHelper.getInstance().track(new GAHelper.TrackItem("One_click_cool", "Click_cool", "All_click_cool"));
            switch (mFrom) {
                case FROM_NOTIFICATION:
                    GAHelper.getInstance().track(new GAHelper.TrackItem("One_click_cool", "Click_cool", "in_noti"));
                    break;
                case FROM_ACTIVITY:
                    GAHelper.getInstance().track(new GAHelper.TrackItem("One_click_cool", "Click_cool", "in_app"));
                    break;
                case FROM_SHORTCUT:
                    GAHelper.getInstance().track(new GAHelper.TrackItem("One_click_cool", "Click_cool", "in_desk"));
                    break;
                default:
                    break;
            }
            if (mCallback != null) {
                mCallback.onProgressChanged(20, mFrom);
            }
            // Kills running processes except the packages in the database whitelist; the result
            // carries the killed count and the freed memory.
            final AppUtil.Result result = AppUtil.killProcesses(mContext, DbUtil.getWhiteListPacknames(mContext));
            GAHelper.getInstance().trackWithValue(new GAHelper.TrackItem("One_click_cool", "Click_Cool", "kill_app"), result.killedAppsCount);
            final long releaseMem = result.freedMemory;

            String freedMemory;
            // When nothing was freed, listeners get an empty string instead of a formatted size.
            if (releaseMem == 0) {
                freedMemory = "";
            } else {
                freedMemory = AppUtil.formateFileSize(mContext, releaseMem);
            }
            if (mCallback != null) {
                mCallback.onProgressChanged(60, mFrom);
            }

            final Context context = mContext;
            // Reads the last stored battery temperature and assumes 35 when none has been saved
            // yet.
            final float currentTemperature = SPHelper.getFloat(context, "battery_temperature", 35f);

            // Memory is divided by 1024 twice before the estimate, so 52428800 becomes 50.
            final float preDecreasT = TemperatureCalculator.getDropedTemperature(result.killedAppsCount, (int) (releaseMem / 1024 / 1024));
            float decreasedT = currentTemperature - preDecreasT;
            float actuallyDeltaT = preDecreasT;
            // Clamps the result to the floor. For example, 35 minus an estimate of 3 gives 32 and
            // a drop of 3, but 16 minus 5 gives 11, so the stored value becomes 14 and the
            // reported drop becomes 2.
            if (decreasedT < ExecutorService.COOLING_TEMPERATURE_LOWER_BOUNDS) {
                decreasedT = ExecutorService.COOLING_TEMPERATURE_LOWER_BOUNDS;
                actuallyDeltaT = currentTemperature - ExecutorService.COOLING_TEMPERATURE_LOWER_BOUNDS;
            }

            // The drop is sent in tenths as a whole number, so a drop of 2.5 is tracked as 25.
            GAHelper.getInstance().trackWithValue(new GAHelper.TrackItem("One_click_cool", "Click_Cool", "device_fall"), (long) (actuallyDeltaT * 10));

            // The lowered value is stored, set as the locked temperature, and marked locked. While
            // the lock holds, TemperatureService reports this value instead of the real reading,
            // until InternalTimer clears the flag.
            SPHelper.putFloat(context, "battery_temperature", decreasedT);

            BatterInfoManager.getDefault().setLockedTemperature(decreasedT);

            SPHelper.putBoolean(context, "temperature_lock", true);


            BatterInfoManager.getDefault().setLastBatteryInfo(BatterInfoManager.buildFromSp(AppContext.getInstance()));


            final DbUtil.DropTemeratureDao dao = DbUtil.createDropTemperaureDao(context);

            // Today's date string is the key that groups drop records by day.
            final String today = MarketActivity.sDATEFORMAT.format(new Date(System.currentTimeMillis()));

            final List<DropTemperatureInfo> infos = dao.findByCondition(null, "drop_tempt_day=?", new String[]{today},
                    null);
            if (mCallback != null) {
                mCallback.onProgressChanged(70, mFrom);
            }
            Data data;
            // Only the first row for today is used. For example, an earlier total of 3.0 over 2
            // runs plus a 1.5 drop is updated to 4.5 over 3 runs; otherwise a new row starts at
            // one run with this drop.
            if (infos != null && infos.size() != 0) {
                DropTemperatureInfo pre = infos.get(0);
                data = new Data(pre.getDropTemerature() + actuallyDeltaT, pre.getDropCount() + 1, actuallyDeltaT);
                DropTemperatureInfo info = new DropTemperatureInfo();
                info.setDay(today);
                info.setDropCount(data.dropDownCount);
                info.setDropTemerature(data.totalDropDownDegree);
                dao.update(info);
            } else {
                DropTemperatureInfo info = new DropTemperatureInfo();
                info.setDay(today);
                info.setDropCount(1);
                info.setDropTemerature(actuallyDeltaT);
                data = new Data(actuallyDeltaT, 1, actuallyDeltaT);
                dao.insert(info);
            }

            if (mCallback != null) {
                mCallback.onProgressChanged(80, mFrom);
            }
            // The battery listener, if one is set, gets today's run count and total drop, not just
            // this run's values.
            IBatteryInfoListener l = BatterInfoManager.getDefault().getBatteryInfoListener();
            if (l != null) {
                l.afterTapCool(data.dropDownCount, data.totalDropDownDegree);
            }

            if (mCallback != null) {
                // Reports the clamped drop, not the raw estimate.
                mCallback.onCompleted(result.killedAppsCount, freedMemory, actuallyDeltaT, mFrom);
            }
            Log.d(TAG, ">> finish executing ...");
        }
    }


    /**
     * Releases the temperature lock after a random delay; the launched flag keeps at most one
     * release task pending at a time.
     */
    private static class InternalTimer {
        private final Context mContext;
        private Timer mTimer;
        private boolean launched;

        InternalTimer(Context context) {
            mContext = context;
        }

        public void launchTimer() {
            if (!launched) {
                launched = true;
                // Any previous Timer is cancelled before a new one is created, so its thread does
                // not linger.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SPHelper.putBoolean(mContext, "temperature_lock", false);
                        // Clearing the flag lets the next completed run schedule a new release.
                        launched = false;
                    }
                }, sRandom.nextInt(LOCK_DELAY_MAX - LOCK_DELAY_MIN) + LOCK_DELAY_MIN);
            }
        }

        /**
         * Cancels the pending release without resetting launched.
         */
        public void cancel() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }
}
