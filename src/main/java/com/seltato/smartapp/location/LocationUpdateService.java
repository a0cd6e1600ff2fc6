/*
 * Runs as a started service that watches whether the device is inside a circle around a target
 * point. On "start" it reads the radius and target from the extras, adds a proximity alert whose
 * broadcasts come back to locationRegionReceiver, begins a tracking burst and goes to the
 * foreground. During a burst (pace true) every non-passive provider reports fixes. The first fix
 * within ACCURACY_MAX ends the burst, sets state to in_bubble or out_bubble and is passed to
 * notifylastLocation, which releases the location wake lock and rebroadcasts the fix as JSON
 * through a zero-delay alarm. "onPaceChange" turns tracking on or off directly, and "stop" removes
 * the listeners and the alert. The fields pace and state are shared by all of these callbacks and
 * are reset by cleanUp.
 */
package com.seltato.smartapp.location;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.seltato.smartapp.bleplugin.BLEManager;
import com.seltato.smartapp.bleplugin.Log;
import com.seltato.smartapp.bleplugin.WakeupReceiver;

import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUpdateService extends Service implements LocationListener {
    private static final String TAG = "LocationUpdateService";
    public static final Integer LOCATION_TIMEOUT = 60000;
    /**
     * 100000 * 60 = 6,000,000 ms, which is 100 minutes. This is how long a tracking burst runs
     * before its timer turns pace off.
     */
    private static final Integer GEOLOC_TRACKING_INTERVAL = 100000 * 60;
    /**
     * Measured in metres, the same unit Location.getAccuracy reports.
     */
    private static final Integer ACCURACY_MAX = 200;
    public static final String STATIONARY_REGION_ACTION = "com.seltato.smartapp.location.GEOFENCE_REGION_ACTION";
    public static TelephonyManager telephonyManager = null;
    /**
     * Registered in onCreate for location update requests, and also used in notifylastLocation to
     * schedule alarms, so the PendingIntents it stores stay with this one instance.
     */
    WakeupReceiver wakeup;
    private int startID;
    private Criteria criteria;
    /**
     * null means not started or cleaned up, true means a tracking burst is running, and false
     * means idle.
     */
    private Boolean pace;
    /**
     * null means unknown; otherwise it is "in_bubble" or "out_bubble", as set by
     * onLocationChanged.
     */
    private String state;
    private Integer desiredAccuracy;
    /**
     * Distance in metres, used both as the proximity alert radius and as the in/out limit in
     * onLocationChanged.
     */
    private float stationaryRadius;
    private PendingIntent targetRegionPI;
    private LocationManager locationManager;
    private Location locationtarget = null;
    private Location lastLocation;
    private Location stationaryLocation;
    private BroadcastReceiver locationRegionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Geofencing region receiver");
            Boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
            if (entering) {
                // An ENTER is accepted only when the state is unknown or outside. When the state
                // is already in_bubble, the ENTER is only logged.
                if (state == null || state == "out_bubble") {
                    Log.d(TAG, "- ENTER");
                    onEnterTargetRegion();
                } else {
                    Log.d(TAG, "unexpected ENTER - must be a false positive: state=" + state);
                }

            } else {
                // An EXIT is accepted only when the state is unknown or inside; otherwise it is
                // ignored without a log entry.
                if (state == null || state == "in_bubble") {
                    Log.d(TAG, "- EXIT");
                    onExitTargetRegion();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(true);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this action, so the proximity
        // alert always fires the one kept in targetRegionPI.
        targetRegionPI = PendingIntent.getBroadcast(this, 0, new Intent(STATIONARY_REGION_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
        registerReceiver(locationRegionReceiver, new IntentFilter(STATIONARY_REGION_ACTION));

        wakeup = new WakeupReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEManager.kLocationUpdateRequest);
        // Only broadcasters that hold the app's own signature permission reach it.
        registerReceiver(wakeup, intentFilter, com.seltato.smartapp.Manifest.permission.C2D_MESSAGE, null);
}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

         // for some reason it happens that intent in null!!
        if (intent != null && intent.getAction() != null && intent.getAction().equals("onPaceChange")) {
            setPace(intent.getBooleanExtra("pace", false));
        } else if (intent != null && "start".equals(intent.getAction())) {
            startID = startId;
            // Resetting pace to null makes the first setPace call after a start always take
            // effect.
            pace = null; // isMoving
            state = null;
            if (intent != null) {
                // The extra must be a number held as a string; a missing or non-numeric value
                // makes parseFloat throw.
                stationaryRadius = Float.parseFloat(intent.getStringExtra("stationaryRadius"));
                JSONObject locationtargetJSON = null;
                desiredAccuracy = ACCURACY_MAX;
                // Convert JSON String to JSON Object
                try {
                    // "locationtarget" must be a JSON object string. If the latitude or longitude
                    // key is missing, the exception is printed and that coordinate keeps the
                    // Location default of 0.
                    locationtargetJSON = new JSONObject(intent.getStringExtra("locationtarget"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                locationtarget = new Location("targetLocation");
                try {
                    locationtarget.setLatitude(locationtargetJSON.getDouble("latitude"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    locationtarget.setLongitude(locationtargetJSON.getDouble("longitude"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The alert must be added before tracking starts, because startGeofencingRegion
                // calls removeUpdates. In the other order the burst's listeners would be removed
                // while pace stays true, and later setPace(true) calls would then do nothing.
                startGeofencingRegion(locationtarget);
                startGeolocTracking(GEOLOC_TRACKING_INTERVAL);
            }
            startForeground(startId, buildNotification());
        } else if (intent != null && "stop".equals(intent.getAction())){
            // Takes the service out of the foreground and removes its notification; the service
            // itself keeps running.
            cleanUp();
            stopForeground(true);
        }
        // After a restart the system passes a null intent, which matches none of the branches
        // above.
        return START_STICKY; // IF SYSTEM KILL THE SERVICE, IT MUST BE RESTARTED
    }

    @Override
    public boolean stopService(Intent name) {
        cleanUp();
        return super.stopService(name);
    }


    public Notification buildNotification() {
        Notification.Builder  builder = new Notification.Builder(this);
        // Tapping the notification opens BackgroundGpsPlugin.
        Intent intent = new Intent(this, BackgroundGpsPlugin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentTitle(getApplicationName(this));
        builder.setContentText("");
        builder.setSmallIcon(android.R.drawable.ic_menu_mylocation);
        builder.setContentIntent(contentIntent);
        Notification notification;
        // Notification.Builder.build exists from API 16; older releases use getNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = buildForegroundNotification(builder);
        } else {
            notification = buildForegroundNotificationCompat(builder);
        }
        notification.priority = Notification.PRIORITY_MIN;
        // These flags keep the notification from being swiped away or cleared.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

        return notification;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification buildForegroundNotification(Notification.Builder builder) {
        return builder.build();
    }
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildForegroundNotificationCompat(Notification.Builder builder) {
        return builder.getNotification();
    }
    public static String getApplicationName(Context context) {
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }
    private void setPace(Boolean value) {
        // Acts on the first call after a reset or when the value changes; calling again with the
        // same value does nothing.
        if ((pace == null) || (pace != value)) {
            if (pace == null) {
            pace = value;}
            pace = value;
            // Every listener is removed first. Turning pace off then stops updates, and turning it
            // on does not register the listener twice.
            locationManager.removeUpdates(this);
            if (value == true) {
                List<String> matchingProviders = locationManager.getAllProviders();
                for (String provider : matchingProviders) {
                    if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                        // A minimum time and distance of 0 ask each provider for fixes as often as
                        // it can deliver them.
                        locationManager.requestLocationUpdates(provider, 0, 0, this);
                    }
                }
            }
        }
    }

    public void onLocationChanged(Location location) {
        // Fixes that arrive while pace is false are ignored.
        if (pace == true) {
            // A fix with accuracy 150 m is accepted. One with 250 m is rejected and the burst goes
            // on.
            if (location.getAccuracy() <= desiredAccuracy) {
                setPace(false);
                // For example, with a radius of 100 m, a fix 80 m from the target sets the state
                // to in_bubble, and one 120 m away sets it to out_bubble.
                if (locationtarget.distanceTo(location) < stationaryRadius) {
                    state = "in_bubble";
                } else {
                    state = "out_bubble";
                }
                lastLocation=location;

            }
            // This runs for every fix during the burst. An inaccurate fix therefore resends the
            // last accepted fix, if there is one.
            notifylastLocation();
        }
    }

    public void notifylastLocation(){

        // Nothing is sent until the first fix has been accepted.
        if (lastLocation!= null) {

            JSONObject jsonLocation = new JSONObject();
            try {
                jsonLocation.put("latitude", lastLocation.getLatitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonLocation.put("longitude", lastLocation.getLongitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonLocation.put("accuracy", lastLocation.getAccuracy());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonLocation.put("speed", lastLocation.getSpeed());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Gives back one hold on the wake lock that WakeupReceiver keeps for location update
            // requests.
            WakeupReceiver.complete(BLEManager.kLocationUpdateRequest);
            try {
                Intent.getIntent(BLEManager.kLocationUpdateRequest).removeExtra(BLEManager.PARAM_LOCATION);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // The fix is sent as a new broadcast with zero delay. Because setAlarm cancels the
            // matching earlier PendingIntent, the newest JSON is the one carried.
            Intent intent = new Intent(BLEManager.kLocationUpdateRequest);
            intent.putExtra(BLEManager.PARAM_LOCATION, jsonLocation.toString());
            wakeup.setAlarm(this, intent, 0);

        }

    }

    private void startGeofencingRegion(Location location) {
        locationManager.removeUpdates(this);
        // An expiration of -1 keeps the alert active until cleanUp removes it.
        locationManager.addProximityAlert(location.getLatitude(), location.getLongitude(), stationaryRadius, -1, targetRegionPI);
    }

    /**
     * Entering and leaving both start a new burst, so the change is confirmed by a fresh fix.
     */
    public void onExitTargetRegion() {
        startGeolocTracking(GEOLOC_TRACKING_INTERVAL);
    }

    public void onEnterTargetRegion() {
        startGeolocTracking(GEOLOC_TRACKING_INTERVAL);
    }

    public void startGeolocTracking(int ms) {
        setPace(true);
        Handler handler = new Handler(Looper.getMainLooper());
        // Each call posts its own timer on the main looper, and earlier timers are not removed.
        // For example, bursts started at 0 and at 50 minutes are both ended at 100 minutes by the
        // first timer.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setPace(false);
            }
        }, ms);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status) {
            case LocationProvider.AVAILABLE:
                return;
            case LocationProvider.OUT_OF_SERVICE:
                return;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                return;
        }
    }

    @Override
    public void onDestroy() {

        // Clears tracking before unregistering the two receivers that onCreate registered.
        cleanUp();
        unregisterReceiver(locationRegionReceiver);
        unregisterReceiver(wakeup);

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void cleanUp() {
        locationManager.removeUpdates(this);
        // Clearing pace makes the next setPace call act again, whatever value it is given.
        pace = null;
        state = null;
        try {
            // Any error from removing the alert is swallowed, so cleanUp can run more than once.
            locationManager.removeProximityAlert(targetRegionPI);
        } catch(Throwable e) {
        }
    }
}
