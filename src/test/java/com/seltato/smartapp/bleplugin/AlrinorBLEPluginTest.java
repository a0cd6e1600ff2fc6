/*
 * Exercises the BLE plugin end to end under Robolectric with a shadowed GATT and a simulated lock.
 * Each call goes through the bridge, the harness then delivers the BLEManager start intents it
 * produced, and results come back as events on the one listener callback bound in setUp.
 * RemoteLock supplies advertisements, replies, refusals and dropped messages while BLEManager's
 * own threads run, so most checks wait with await instead of asserting at once. Scan timing is
 * driven by advancing the main looper's clock, and hands-free timing by advancing it and firing
 * the alarms that are due.
 */
package com.seltato.smartapp.bleplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.seltato.smartapp.Harness;
import com.seltato.smartapp.R;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lock.LockGatt;
import lock.RemoteLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockGatt.class)
public class AlrinorBLEPluginTest {

    private Harness app;
    private BluetoothAdapter adapter;
    /**
     * Callback id from BIND_LISTENER; every event in every test is read from it.
     */
    private String listener;
    /**
     * The default lock, address C0:FF:EE:00:00:01 with id LOCK0001, which CONNECT, SEND and
     * GET_STATUS name.
     */
    private RemoteLock lock;

    @Before
    public void setUp() throws Exception {
        app = Harness.start();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // An enabled adapter and the LE feature are needed for START_BLE to report BLEReady;
        // single tests turn them off to see the other answers.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        lock = new RemoteLock("C0:FF:EE:00:00:01", "LOCK0001");
        // Bound before any other call, so it sees every event a test causes.
        listener = app.exec("AlrinorBLEPlugin", "BIND_LISTENER");
    }

    /**
     * Delivery follows every call because the plugin's requests reach BLEManager only as start
     * intents.
     */
    private void call(String action, Object... args) throws Exception {
        app.exec("AlrinorBLEPlugin", action, args);
        app.deliverStartedServices();
    }

    private void startBle() throws Exception {
        call("START_BLE");
        app.awaitEvent(listener, "BLEReady");
    }

    /** Starts a scan and waits until the app listens for advertisements. */
    private void startScan(String rssi) throws Exception {
        call("STARTSCAN", "FFF0", rssi);
        awaitScanning();
    }

    /** Waits until a scan listens for advertisements and its 5 s stop is scheduled. */
    private void awaitScanning() throws Exception {
        // getNextScheduledTaskTime is zero when nothing is scheduled, so a positive value means
        // the scan's stop is queued on the main looper.
        app.await("scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }

    private void findLock() throws Exception {
        startBle();
        startScan("-80");
        // -60 is stronger than the -80 threshold, so the lock passes the RSSI filter.
        lock.advertise(-60);
        app.awaitEvent(listener, "BLEDeviceFound");
    }

    @Test
    public void bindListenerKeepsTheCallbackForEveryLaterEvent() throws Exception {
        // Binding answers nothing at once.
        assertTrue(app.results(listener).isEmpty());
        startBle();
        call("STOPSCAN");
        app.awaitEvent(listener, "BLEScanStopped");
        for (Harness.Result event : app.results(listener)) {
            // Every result on the listener must keep the callback, or cordova.js would drop it
            // after the first event.
            assertTrue(event.keepCallback);
        }
    }

    @Test
    public void startBleReportsReadyEnableRequestOrOff() throws Exception {
        startBle();

        // A second harness started with Bluetooth off must see an enable-request activity started
        // instead of BLEReady.
        shadowOf(adapter).setEnabled(false);
        Harness off = Harness.start();
        String offListener = off.exec("AlrinorBLEPlugin", "BIND_LISTENER");
        off.exec("AlrinorBLEPlugin", "START_BLE");
        off.deliverStartedServices();
        off.await("enable request", () -> {
            Intent next = shadowOf(off.activity.getApplication()).getNextStartedActivity();
            return next != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.getAction());
        });
        // The user accepts the request: the next START_BLE finds Bluetooth on.
        shadowOf(adapter).setEnabled(true);
        off.exec("AlrinorBLEPlugin", "START_BLE");
        off.deliverStartedServices();
        off.awaitEvent(offListener, "BLEReady");

        // Without the LE feature, START_BLE answers BLEOff at once, with no service delivery or
        // waiting.
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Harness noBle = Harness.start();
        String noBleListener = noBle.exec("AlrinorBLEPlugin", "BIND_LISTENER");
        noBle.exec("AlrinorBLEPlugin", "START_BLE");
        assertEquals(Collections.singletonList("BLEOff"), noBle.events(noBleListener));
    }

    @Test
    public void returningToTheAppRestartsBle() throws Exception {
        startBle();
        // Pausing and resuming the activity must start BLE again and produce a second BLEReady.
        app.controller.pause().resume();
        app.await("second BLEReady", () -> Collections.frequency(app.events(listener), "BLEReady") >= 2);
    }

    @Test
    public void isReadyAnswersReadyOrOff() throws Exception {
        startBle();
        call("IS_READY");
        // IS_READY answers another BLEReady while the adapter is on, and BLEOff once it is off.
        app.await("second BLEReady", () -> Collections.frequency(app.events(listener), "BLEReady") == 2);
        shadowOf(adapter).setEnabled(false);
        call("IS_READY");
        app.awaitEvent(listener, "BLEOff");
    }

    @Test
    public void startScanReportsEachDeviceOnceAndStopsAfterFiveSeconds() throws Exception {
        startBle();
        startScan("-80");
        lock.advertise(-60);
        // Advertising twice must still give only one BLEDeviceFound.
        lock.advertise(-60);
        JSONObject found = app.awaitEvent(listener, "BLEDeviceFound");
        assertEquals("LOCK0001", found.getString("peripheral_id"));
        assertEquals("C0:FF:EE:00:00:01", found.getString("mac"));

        // 4900 ms of looper time falls just short of the 5 s stop; 200 ms more passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(app.events(listener).contains("BLEScanStopped"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        app.awaitEvent(listener, "BLEScanStopped");
        assertEquals(1, Collections.frequency(app.events(listener), "BLEDeviceFound"));
    }

    @Test
    public void setRssiIgnoresWeakerDevices() throws Exception {
        startBle();
        startScan("-90");
        // SET_RSSI raises the threshold from -90 to -60 mid-scan: -61 is weaker and ignored, while
        // -60 meets the threshold and is reported.
        call("SET_RSSI", "-60");
        lock.advertise(-61);
        RemoteLock near = new RemoteLock("C0:FF:EE:00:00:02", "LOCK0002");
        near.advertise(-60);
        assertEquals("LOCK0002", app.awaitEvent(listener, "BLEDeviceFound").getString("peripheral_id"));
        assertEquals(1, Collections.frequency(app.events(listener), "BLEDeviceFound"));
    }

    @Test
    public void scanMatchesTheAdvertisedServiceAndReadsTwelveCharactersOfId() throws Exception {
        startBle();
        startScan("-80");
        // Advertising 0xFFE0 instead of the FFF0 being scanned for, this lock is ignored. The long
        // name is cut to its first 12 characters.
        new RemoteLock("C0:FF:EE:00:00:03", "OTHERSERVICE", 0xFFE0).advertise(-50);
        new RemoteLock("C0:FF:EE:00:00:04", "LONGLOCKNAME1234").advertise(-50);
        assertEquals("LONGLOCKNAME", app.awaitEvent(listener, "BLEDeviceFound").getString("peripheral_id"));
        assertEquals(1, Collections.frequency(app.events(listener), "BLEDeviceFound"));
    }

    @Test
    public void stopScanReportsScanStopped() throws Exception {
        startBle();
        startScan("-80");
        call("STOPSCAN");
        app.awaitEvent(listener, "BLEScanStopped");
        // Both the event and the unregistered scan callback are required.
        app.await("scan stopped", () -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectReportsConnectedAfterDiscoveryAndBothNotifications() throws Exception {
        findLock();
        call("CONNECT", "LOCK0001");
        JSONObject connected = app.awaitEvent(listener, "BLEConnected");
        assertEquals("LOCK0001", connected.getString("peripheral_id"));
    }

    @Test
    public void theTargetAdvertisingAgainKeepsItsConnection() throws Exception {
        connect();
        // A connected target advertising again must open neither a second GATT connection nor a
        // second BLEConnected.
        lock.advertise(-60);
        call("SEND", "LOCK0001", "0101", "", false);
        app.awaitEvent(listener, "BLEDataReceived");
        assertEquals(1, shadowOf(lock.device).getBluetoothGatts().size());
        assertEquals(1, Collections.frequency(app.events(listener), "BLEConnected"));
    }

    @Test
    public void disconnectReportsDisconnected() throws Exception {
        findLock();
        call("CONNECT", "LOCK0001");
        app.awaitEvent(listener, "BLEConnected");
        call("DISCONNECT", "LOCK0001");
        JSONObject disconnected = app.awaitEvent(listener, "BLEDisconnected");
        assertEquals("LOCK0001", disconnected.getString("peripheral_id"));
    }

    /**
     * A snapshot, at call time, of the live threads whose names start with BLEManagerThread.
     */
    private static Set<Thread> managerThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("BLEManagerThread")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    private interface Step {
        void run() throws Exception;
    }

    /** The BLEManager threads that the step started. */
    private static Set<Thread> managerThreadsStartedBy(Step step) throws Exception {
        // Comparing snapshots taken before and after the step leaves only the threads it started,
        // ignoring any left by earlier tests.
        Set<Thread> before = managerThreads();
        step.run();
        Set<Thread> started = managerThreads();
        started.removeAll(before);
        return started;
    }

    @Test
    public void stopBleClosesScansAlarmsReceiversAndTheThread() throws Exception {
        Set<Thread> started = managerThreadsStartedBy(() -> sendHandsFree("0102"));
        BLEManager manager = app.service(BLEManager.class);

        // STOP_BLE must stop the service itself, cancel every alarm, unregister the start-scan
        // receiver, stop the scan and let the worker thread end.
        call("STOP_BLE");
        assertTrue(shadowOf(manager).isStoppedBySelf());
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(app.activity.getApplication()).getReceiversForIntent(new Intent(BLEManager.kStartScanRequest)).isEmpty());
        app.await("scan stopped", () -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
        app.await("thread ended", () -> started.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void afterStopBleTheStillBoundServiceSendsAndScansAgain() throws Exception {
        Set<Thread> started = managerThreadsStartedBy(this::startBle);
        call("STOP_BLE");
        // A request posted while the closed thread is still quitting is lost, so wait for its end.
        app.await("thread ended", () -> started.stream().noneMatch(Thread::isAlive));
        // The service is still bound after STOP_BLE, so SEND reaches it; because it is not
        // connected, it scans, and the lock's advertisement then lets the send go through.
        call("SEND", "LOCK0001", "0101", "", false);
        awaitScanning();
        lock.advertise(-60);
        app.awaitEvent(listener, "BLEDataReceived");

        // START_BLE afterwards restores ordinary scanning and device reports.
        call("START_BLE");
        startScan("-80");
        lock.advertise(-60);
        app.awaitEvent(listener, "BLEDeviceFound");
    }

    private void connect() throws Exception {
        findLock();
        call("CONNECT", "LOCK0001");
        app.awaitEvent(listener, "BLEConnected");
    }

    /** How many messages the lock has seen begin: one for each connection that sent. */
    private long messagesBegun() {
        // The mask keeps chunks whose first byte has bit 0x80 set and bit 0x20 clear.
        return lock.writes().stream().filter(chunk -> (chunk[0] & 0xA0) == 0x80).count();
    }

    /**
     * Hands-free notification texts as title and text pairs: the success pair first, then the
     * failure pair.
     */
    private static final String[] TEXTS = {"Opened", "The door is open", "Refused", "The door stays shut"};

    @Test
    public void sendWritesChunksAndReportsSuccessThenTheReply() throws Exception {
        findLock();
        // 25 bytes, two chunks: header 01, command 02 (unlock), then 23 bytes the lock echoes.
        String data = "0102" + "A5".repeat(23);
        call("SEND", "LOCK0001", data, "", false);
        JSONObject reply = app.awaitEvent(listener, "BLEDataReceived");
        assertEquals("LOCK0001", reply.getString("peripheral_id"));
        // The reply hex puts a space after every byte, including the last.
        assertEquals("01 00 00 02 " + "A5 ".repeat(23), reply.getString("hex_received"));
        // BLESuccess for the write must come before the reply event.
        assertTrue(app.events(listener).indexOf("BLESuccess") < app.events(listener).indexOf("BLEDataReceived"));
        // The first bytes of both chunks are checked exactly, so a change to the chunk framing
        // shows here.
        assertEquals((byte) 0x93, lock.writes().get(0)[0]);
        assertEquals((byte) 0x46, lock.writes().get(1)[0]);
        assertEquals(RemoteLock.STATE_UNLOCKED, lock.state());
    }

    @Test
    public void sendReusesTheLiveSocketOrScansUntilTheDeviceIsFound() throws Exception {
        connect();
        call("SEND", "LOCK0001", "0101", "", false);
        app.awaitEvent(listener, "BLEDataReceived");
        // A send to the connected lock reuses its GATT, leaving exactly one connection.
        assertEquals(1, shadowOf(lock.device).getBluetoothGatts().size());

        RemoteLock other = new RemoteLock("C0:FF:EE:00:00:02", "LOCK0002");
        // LOCK0002 is not advertising yet, so SEND must scan for it.
        call("SEND", "LOCK0002", "0102", "", false);
        awaitScanning();
        Set<BluetoothAdapter.LeScanCallback> firstScan = new HashSet<>(shadowOf(adapter).getLeScanCallbacks());
        // After 5 s the first scan stops and a new one starts: the callbacks are neither empty nor
        // the same set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertNotEquals(firstScan, shadowOf(adapter).getLeScanCallbacks());
        other.advertise(-50);
        // awaitEvent returns the latest BLEDataReceived, so the condition holds once the newest
        // reply comes from LOCK0002.
        app.await("reply from LOCK0002",
                () -> app.awaitEvent(listener, "BLEDataReceived").getString("peripheral_id").equals("LOCK0002"));
    }

    @Test
    public void sendParsesHexDroppingAnOddLastDigitAndReportsANackAsFailure() throws Exception {
        connect();
        // Seven hex digits: the odd last digit is dropped, leaving the bytes 01 02 03.
        call("SEND", "LOCK0001", "0102030", "", false);
        assertEquals("01 00 00 02 03 ", app.awaitEvent(listener, "BLEDataReceived").getString("hex_received"));

        // A refused message is reported as BLEFailure for that lock.
        lock.refuseNextMessage();
        call("SEND", "LOCK0001", "0101", "", false);
        assertEquals("LOCK0001", app.awaitEvent(listener, "BLEFailure").getString("peripheral_id"));
    }

    private void sendHandsFree(String data) throws Exception {
        startBle();
        // The hands-free flag and the four texts follow the empty argument.
        app.exec("AlrinorBLEPlugin", "SEND", "LOCK0001", data, "", true, new JSONArray(TEXTS));
        app.deliverStartedServices();
        // 500 ms of looper time makes the first scan alarm due, and exactly one alarm may fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, app.fireDueAlarms());
        app.await("scan and its stop alarm", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()
                && !shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
    }

    private Notification awaitNotification() throws Exception {
        NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        app.await("notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // Only the first posted notification is returned.
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void handsFreeSendScansFromAlarmsUntilFoundThenNotifiesTheOutcome() throws Exception {
        sendHandsFree("0102");
        // The scan stops after 5 s and starts again 0.5 s later, each step from an alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Only the 5 s scan-stop alarm is due at this point.
        assertEquals(1, app.fireDueAlarms());
        app.await("scan stopped, restart alarm set", () -> shadowOf(adapter).getLeScanCallbacks().isEmpty()
                && !shadowOf(alarms()).getScheduledAlarms().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, app.fireDueAlarms());
        app.await("scan restarted", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()
                && !shadowOf(alarms()).getScheduledAlarms().isEmpty());

        lock.advertise(-60);
        Notification notification = awaitNotification();
        assertEquals("Opened", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The door is open", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        // Hands-free switches itself off once the outcome is notified.
        app.await("hands-free ended", () -> !app.service(BLEManager.class).isHandsFreeEnabled());
    }

    @Test
    public void handsFreeFailureAckPostsTheFailureNotification() throws Exception {
        // The lock answers this data with the failure reply, so the second pair of TEXTS is
        // expected.
        sendHandsFree("0109");
        lock.advertise(-60);
        Notification notification = awaitNotification();
        assertEquals("Refused", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The door stays shut", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void stopHandsFreeCancelsTheAlarmsAndStopsTheScan() throws Exception {
        sendHandsFree("0102");
        // STOP_HANDSFREE must stop the scan, clear the hands-free flag and cancel every alarm.
        call("STOP_HANDSFREE");
        app.await("scan stopped", () -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertFalse(app.service(BLEManager.class).isHandsFreeEnabled());
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void getStatusReadsTheStatusAndANotificationUpdatesIt() throws Exception {
        findLock();
        call("GET_STATUS", "LOCK0001");
        JSONObject read = app.awaitEvent(listener, "BLEStatusRead");
        // The status reads as 00 01, and the notification that follows the 0102 send updates it to
        // 00 02.
        assertEquals("00 01 ", read.getString("hex_received"));

        call("SEND", "LOCK0001", "0102", "", false);
        assertEquals("00 02 ", app.awaitEvent(listener, "BLEStatusUpdated").getString("hex_received"));
    }

    @Test
    public void aDroppedConnectionIsRetriedUntilTheRetryLimit() throws Exception {
        connect();
        // One hundred drops outlast every attempt the retry limit allows.
        lock.dropNextMessages(100);
        call("SEND", "LOCK0001", "0101", "", false);
        // The first attempt and ten retries, then BLEManager drops the request.
        app.await("the retries", () -> messagesBegun() == 11);
        // Half a second of real time with services delivered must add no twelfth attempt.
        Thread.sleep(500);
        app.deliverStartedServices();
        assertEquals(11, messagesBegun());

        // With one drop, the send needs its first attempt and one retry, adding two begun messages
        // to the earlier 11; hitting the limit before must not block later sends.
        lock.dropNextMessages(1);
        call("SEND", "LOCK0001", "0102", "", false);
        app.awaitEvent(listener, "BLEDataReceived");
        assertEquals(11 + 2, messagesBegun());
    }
}
