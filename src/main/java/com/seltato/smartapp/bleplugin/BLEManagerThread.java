package com.seltato.smartapp.bleplugin;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Looper.quitSafely, used below, exists only from API 18 onward.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BLEManagerThread extends Thread {
    Looper mLooper;
    int mPriority;
    int mTid = -1;
    private Context context;

    private static final String TAG = BLEManagerThread.class.getSimpleName();


    public BLEManagerThread(String name,
                          int priority, Context ctx) {
        super(name);
        mPriority = priority;
        context = ctx;
    }

    protected void onLooperPrepared() {}

    @Override
    public void run() {

        // set wakelock
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the looper runs. It is released only
        // after Looper.loop returns through quit or quitSafely.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wl.acquire();

        mTid = android.os.Process.myTid();
        Looper.prepare();
        // Publish the looper under the monitor and wake any threads blocked in getLooper.
        synchronized (this) {
            mLooper = Looper.myLooper();
            notifyAll();
        }
        android.os.Process.setThreadPriority(mPriority);
        onLooperPrepared();
        Looper.loop();
        wl.release();
        // -1 marks the thread as not running, the same as before start.
        mTid = -1;
    }

    /**
     * This method returns the Looper associated with this thread. If this thread not been started
     * or for any reason is isAlive() returns false, this method will return null. If this thread
     * has been started, this method will block until the looper has been initialized.
     * @return The looper.
     */

    public Looper getLooper() {
        if (!isAlive()) {
            return null;
        }

        // If the thread has been started, wait until the looper has been created.
        synchronized (this) {
            // Recheck in a loop, since wakeups can be spurious and the thread may die before it
            // sets the looper. Interrupts are ignored and the wait continues.
            while (isAlive() && mLooper == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return mLooper;
    }

    /**
     * Ask the currently running looper to quit.  If the thread has not
     * been started or has finished (that is if {@link #getLooper} returns
     * null), then false is returned.  Otherwise the looper is asked to
     * quit and true is returned.
     */
    public boolean quit() {
        Looper looper = getLooper();
        if (looper != null) {
            looper.quit();
            return true;
        }
        return false;
    }

    /**
     * Ask the currently running looper to quit.  If the thread has not
     * been started or has finished (that is if {@link #getLooper} returns
     * null), then false is returned.  Otherwise the looper is asked to
     * quit and true is returned.
     */
    public boolean quitSafely() {
        Looper looper = getLooper();
        if (looper != null) {
            // Unlike quit, messages that are already due are still delivered before the loop ends;
            // later ones are dropped.
            looper.quitSafely();
            return true;
        }
        return false;
    }

    /**
     * Returns the identifier of this thread. See Process.myTid().
     */
    public int getThreadId() {
        return mTid;
    }
}
