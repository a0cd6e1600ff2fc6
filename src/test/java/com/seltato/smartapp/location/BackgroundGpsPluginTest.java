/*
 * Drives BackgroundGpsPlugin through the Harness under Robolectric and checks what it does to the
 * system: the foreground LocationUpdateService, its GPS listener registration, a proximity alert
 * around the target, and LocationUpdate events on the listener bound through AlrinorBLEPlugin.
 * setUp binds that listener and starts BLE before any test calls start. Each plugin call is
 * followed by deliverStartedServices so that started services run before the assertions. Fixes are
 * injected with simulateLocation and read back from the listener's events.
 */
package com.seltato.smartapp.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.seltato.smartapp.Harness;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The Config installs ProximityAlerts as the LocationManager shadow for every test, so
 * shadowOf(locations) can be cast to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundGpsPluginTest.ProximityAlerts.class)
public class BackgroundGpsPluginTest {

    /** The system's proximity alerts, which Robolectric's LocationManager doesn't keep. */
    @Implements(LocationManager.class)
    public static class ProximityAlerts extends ShadowLocationManager {
        /**
         * Only the latest alert is kept, so a later addProximityAlert replaces the earlier target
         * and intent.
         */
        double latitude;
        double longitude;
        float radius;
        PendingIntent alert;

        /**
         * The expiration is ignored; only the centre, the radius and the intent are recorded.
         */
        @Implementation
        protected void addProximityAlert(double latitude, double longitude, float radius, long expiration,
                PendingIntent intent) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            alert = intent;
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent intent) {
            // The stored alert is cleared only when the same intent is passed, so a null alert
            // after stop shows that the plugin removed the alert it had registered.
            if (intent.equals(alert)) {
                alert = null;
            }
        }
    }

    private Harness app;
    private LocationManager locations;
    private ProximityAlerts alerts;
    /**
     * The id returned by BIND_LISTENER, used later to read the events delivered to that listener.
     */
    private String listener;

    @Before
    public void setUp() throws Exception {
        app = Harness.start();
        locations = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        alerts = (ProximityAlerts) shadowOf(locations);
        listener = app.exec("AlrinorBLEPlugin", "BIND_LISTENER");
        app.exec("AlrinorBLEPlugin", "START_BLE");
        // Runs the services started so far, so each test begins with BLE up.
        app.deliverStartedServices();
    }

    private static Location fix(double latitude, double longitude, float accuracy, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        // Stamped with the current clock, so each fix carries the time it was simulated.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private LocationUpdateService start() throws Exception {
        // Arguments are the radius as the string "150" and this target; the first test checks that
        // the alert got exactly these values.
        JSONObject target = new JSONObject().put("latitude", 48.8566).put("longitude", 2.3522);
        assertTrue(app.results(app.exec("BackgroundGpsPlugin", "start", "150", target)).get(0).ok);
        app.deliverStartedServices();
        return app.service(LocationUpdateService.class);
    }

    /** The location of each LocationUpdate event on the BLE listener so far, in order. */
    private List<JSONObject> locationUpdates() throws Exception {
        // Due alarms and newly started services are run first, so work the plugin defers to either
        // has reached the listener before events are read.
        app.fireDueAlarms();
        app.deliverStartedServices();
        List<JSONObject> updates = new ArrayList<>();
        for (JSONObject event : app.eventObjects(listener)) {
            if (event.getString("eventType").equals("LocationUpdate")) {
                // The location field is itself a JSON string and is parsed separately.
                updates.add(new JSONObject(event.getString("location")));
            }
        }
        return updates;
    }

    private boolean tracking(LocationUpdateService service) {
        // Tracking here means the service object itself is registered as a GPS location listener.
        return shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service);
    }

    @Test
    public void startTracksAndSendsAFixToTheBleListener() throws Exception {
        LocationUpdateService service = start();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("SmartApp", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(48.8566, alerts.latitude, 1e-9);
        assertEquals(2.3522, alerts.longitude, 1e-9);
        assertEquals(150f, alerts.radius, 1e-6);
        assertTrue(tracking(service));
        // Only the GPS provider is used; nothing is registered for passive updates.
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).isEmpty());

        // A 20 m accuracy fix passes, unlike the 500 m fix in the last test, which sends nothing.
        shadowOf(locations).simulateLocation(fix(48.86, 2.35, 20f, 1.5f));
        List<JSONObject> updates = locationUpdates();
        assertEquals(1, updates.size());
        assertEquals(48.86, updates.get(0).getDouble("latitude"), 1e-9);
        assertEquals(2.35, updates.get(0).getDouble("longitude"), 1e-9);
        assertEquals(20.0, updates.get(0).getDouble("accuracy"), 1e-6);
        assertEquals(1.5, updates.get(0).getDouble("speed"), 1e-6);
    }

    @Test
    public void paceChangeTurnsTrackingOffAndOnAndStopEndsUpdatesAndTheAlert() throws Exception {
        LocationUpdateService service = start();
        // onPaceChange(false) unregisters the GPS listener while the service keeps running; true
        // registers it again.
        assertTrue(app.results(app.exec("BackgroundGpsPlugin", "onPaceChange", false)).get(0).ok);
        app.deliverStartedServices();
        assertFalse(tracking(service));

        app.exec("BackgroundGpsPlugin", "onPaceChange", true);
        app.deliverStartedServices();
        assertTrue(tracking(service));

        // stop unregisters GPS, removes the proximity alert with its original intent and ends the
        // foreground notification.
        assertTrue(app.results(app.exec("BackgroundGpsPlugin", "stop")).get(0).ok);
        app.deliverStartedServices();
        assertFalse(tracking(service));
        assertNull(alerts.alert);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void onlyAccurateFixesAreSentAndEnteringFromOutsideRestartsTracking() throws Exception {
        LocationUpdateService service = start();
        // Accuracy of 500 m is filtered out: no event is sent and tracking goes on.
        shadowOf(locations).simulateLocation(fix(48.87, 2.35, 500f, 0f));
        assertTrue(locationUpdates().isEmpty());
        assertTrue(tracking(service));

        // About 1.5 km from the target: out of the 150 m bubble, and tracking pauses.
        shadowOf(locations).simulateLocation(fix(48.87, 2.35, 50f, 0f));
        // The 50 m fix is accepted and sent once before tracking pauses.
        assertEquals(1, locationUpdates().size());
        assertFalse(tracking(service));
        // Fires the stored alert as the system would on entering the region; entering=true turns
        // GPS tracking back on.
        alerts.alert.send(app.activity, 0, new Intent().putExtra("entering", true));
        app.deliverStartedServices();
        assertTrue(tracking(service));

        // Within the bubble, another entering is a false positive and tracking stays off.
        shadowOf(locations).simulateLocation(fix(48.8567, 2.3522, 10f, 0f));
        // 0.0001° of latitude is about 11 m, well inside the 150 m radius; that fix is the latest
        // one sent.
        List<JSONObject> updates = locationUpdates();
        assertEquals(48.8567, updates.get(updates.size() - 1).getDouble("latitude"), 1e-9);
        assertFalse(tracking(service));
        // The same entering alert now leaves tracking off, since the last fix already lay inside
        // the bubble.
        alerts.alert.send(app.activity, 0, new Intent().putExtra("entering", true));
        app.deliverStartedServices();
        assertFalse(tracking(service));
    }
}
