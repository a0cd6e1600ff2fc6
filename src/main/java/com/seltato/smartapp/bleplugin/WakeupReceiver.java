/*
 * Forwards broadcasts to the BLEManager service and keeps the device awake until that work is
 * reported done. onReceive builds an explicit intent for BLEManager that carries the same action,
 * and for location update requests it also carries the location extra. startWakefulService starts
 * that service and then takes a partial wake lock kept under the action string. The worker later
 * passes the same action to complete, which gives one hold back. The wake-lock table is static and
 * is guarded by synchronizing on it, so every instance shares it. setAlarm schedules a broadcast
 * through AlarmManager, and cancelAlarm looks up the PendingIntent this instance stored for an
 * action.
 */
package com.seltato.smartapp.bleplugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Hashtable;

public class WakeupReceiver extends BroadcastReceiver {

    /**
     * Value in milliseconds (60 * 1000 = 60000). Each acquire also times out on its own after this
     * long, even if complete is never called.
     */
    private static final long ACQUIRE_TIMEOUT = 60 * 1000; // means you must complete work in 60 seconds
    private static final String TAG = WakeupReceiver.class.getSimpleName();
    /**
     * Holds one wake lock per action string. Entries are created on first use and are never
     * removed in this file.
     */
    private static Hashtable<String, PowerManager.WakeLock> mActiveWakeLocks = new Hashtable<String, PowerManager.WakeLock>();
    /**
     * Each instance keeps its own map, so cancelAlarm only finds alarms that were set through the
     * same instance.
     */
    private Hashtable<String, PendingIntent> alarmIntent = new Hashtable<String, PendingIntent>();
    /**
     * Stays null until the first setAlarm, so cancelAlarm does nothing before then.
     */
    private AlarmManager alarmMgr;
    private byte[] data;

    private String deviceId;
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }


    public WakeupReceiver() {
    }

    /**
     * Call this from workers service (eg. intenteservice)
     *
     * @param action - set the action based on the action from BLEManager-Service)
     * @return Always true.
     */
    public static boolean complete(String action) {
        // Uses the same monitor as startWakefulService, so a release cannot interleave with a
        // lookup or creation for the same action.
        synchronized (mActiveWakeLocks) {
            Log.d(TAG, "Complete action: " + action + " on ActiveWakeLocks:" + mActiveWakeLocks);
            PowerManager.WakeLock wl = mActiveWakeLocks.get(action);
            if (wl != null) {
                // We need to indiciate if this is held or not
                if (wl.isHeld() == false) {
                    // It appears that a wakelock expired before this was complete.
                    Log.d(TAG, "Action: " + action + " is not held.");
                } else {
                    // The lock is reference counted, so this drops one hold. For example, two
                    // starts followed by one complete leave the lock still held, which is why
                    // isHeld is checked again below.
                    wl.release();
                    if (wl.isHeld() == false) {
                        Log.d(TAG, "Action: " + action + " is no longer held.");
                    }
                }
            } else {
                // An action that was never started has nothing to release, yet the method still
                // returns true.
                Log.w(TAG, "No active wake lock for " + action);
            }
            return true;
        }
    }

    public static ComponentName startWakefulService(Context context, Intent intent) {
        Log.d(TAG, "startWakefulService start" + intent.getAction());
        Log.d(TAG, "startWakefulService context" + context);
        synchronized (mActiveWakeLocks) {
            // setFlags replaces every flag already on the intent; it does not add to them.
            intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
            ComponentName comp = context.startService(intent);
            // If the service could not be found, no wake lock is taken.
            if (comp == null) {
                return null;
            }
            PowerManager.WakeLock wl = mActiveWakeLocks.get(intent.getAction());
            if (wl == null) {

                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                wl.setReferenceCounted(true);

                mActiveWakeLocks.put(intent.getAction(), wl);
            }
            // Each call adds one hold, which complete must give back or which expires after
            // ACQUIRE_TIMEOUT. The lock is taken only after startService has succeeded.
            wl.acquire(ACQUIRE_TIMEOUT);

            Log.d(TAG, "startWakefulService end");

            return comp;

        }
    }

    @Override
    public void onReceive(Context context, Intent event) {
        Log.d(TAG, "Event received:" + event.getAction());
        // Only the action, plus the location extra below, reach the service; any other extras on
        // the incoming broadcast are dropped.
        Intent intent = new Intent(context, BLEManager.class);
        intent.setAction(event.getAction());
        if (BLEManager.kLocationUpdateRequest.equals(event.getAction())) {
            Log.d(TAG, "intent param location: '" + event.getStringExtra(BLEManager.PARAM_LOCATION));
            intent.putExtra(BLEManager.PARAM_LOCATION, event.getStringExtra(BLEManager.PARAM_LOCATION));
            // When AlrinorBLEPlugin has no instance, the main activity is started before the
            // service.
            if (AlrinorBLEPlugin.getInstance() == null) {
                launchActivity(context);
            }
        }
        startWakefulService(context, intent);
    }

    public void setAlarm(Context context, Intent intent, long when) {
        Log.d(TAG, "Set Alarm: '" + intent.getAction() + "' in " + when + "ms context:" + context);
        Log.d(TAG, "intent received: '" + intent);
        // Cancelling the matching PendingIntent first makes the getBroadcast call below create a
        // new one with the current extras. A plain lookup with flags 0 would otherwise reuse one
        // that still holds older extras.
        if (intent.getAction() == BLEManager.kLocationUpdateRequest) {
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            pi.cancel();
            Log.d(TAG, "intent param location: '" + intent.getStringExtra(BLEManager.PARAM_LOCATION));
            intent.putExtra(BLEManager.PARAM_LOCATION, intent.getStringExtra(BLEManager.PARAM_LOCATION));


        }
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Log.d(TAG, "alarmMgr: '" + alarmMgr);

        // Replaces any earlier PendingIntent stored for this action.
        alarmIntent.put(intent.getAction(), PendingIntent.getBroadcast(context, 0, intent, 0));
        Log.d(TAG, "alarmIntent: '" + alarmIntent);
        Log.d(TAG, "PendingIntent.getBroadcast: '" + PendingIntent.getBroadcast(context, 0, intent, 0));

        // The alarm uses elapsed time and wakes the device. A value of 0 for when, as
        // LocationUpdateService passes, fires as soon as possible.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + when,
                alarmIntent.get(intent.getAction()));
    }


    /**
     * Cancel the alarm set for the given action.
     */
    public void cancelAlarm(Context context, String action) {
        if (alarmMgr != null && alarmIntent != null && alarmIntent.get(action) != null) {
            alarmMgr.cancel(alarmIntent.get(action));
        }
    }

    public static void launchActivity(Context context) {
        Intent intent = null;
        try {
            // Builds the class name from the package name plus ".MainActivity". If no such class
            // exists, the stack trace is printed and nothing is launched.
            intent = new Intent(context, Class.forName(context.getPackageName() + ".MainActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the context here may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
    }

}
