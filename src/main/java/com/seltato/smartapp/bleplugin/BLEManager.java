/*
 * Runs an Android service that scans for Bluetooth LE advertisements and lists devices by an id
 * read from each scan record. It hands send, status and connect requests for one target device to
 * a SocketThread. Intents reach onStartCommand, which sets the shared target fields
 * (targetedDeviceId, targetedData, actionRequested) and posts action strings through
 * sendMessageToThread. The ServiceHandler reads those strings on the BLEManagerThread looper, and
 * its methods share detectedDevices, isScanning and st with the service. Results go back to
 * clients as broadcasts. initialize, reached directly or through isBLEReady, must set up the
 * adapter before scanning, and close releases everything.
 */
package com.seltato.smartapp.bleplugin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * The class is marked for API 18, where BluetoothManager and the startLeScan path used below
 * exist.
 */
@SuppressLint("InlinedApi") @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLEManager extends Service {

	// Debugging
	public static final String TAG = BLEManager.class.getSimpleName();

	/**
	 * Intent actions accepted by onStartCommand. The start scan, stop scan and location update
	 * actions are also the ones registered for the wakeup receiver in initialize.
	 */
	public static final String kSendRequest = "com.seltato.smartapp.bleplugin.kSendRequest";
	public static final String kStopHandsfreeRequest = "com.seltato.smartapp.bleplugin.kStopHandsfreeRequest";
	public static final String kStartFreshScanRequest = "com.seltato.smartapp.bleplugin.kStartFreshScanRequest";
	public static final String kStopFreshScanRequest = "com.seltato.smartapp.bleplugin.kStopFreshScanRequest";
	public static final String kStartScanRequest = "com.seltato.smartapp.bleplugin.kStartScanRequest";
	public static final String kStopScanRequest = "com.seltato.smartapp.bleplugin.kStopScanRequest";
	public static final String kSetMinimumRSSIRequest = "com.seltato.smartapp.bleplugin.kSetMinimumRSSIRequest";
	public static final String kIsBLEReadyRequest = "com.seltato.smartapp.bleplugin.kIsBLEReadyRequest";
	public static final String kStartServiceRequest = "com.seltato.smartapp.bleplugin.kStartServiceRequest";
	public static final String kStopServiceRequest = "com.seltato.smartapp.bleplugin.kStopServiceRequest";
	public static final String kGetStatusRequest = "com.seltato.smartapp.bleplugin.kGetStatusRequest";
	public static final String kDisconnectRequest = "com.seltato.smartapp.bleplugin.kDisconnectRequest";
	public static final String kConnectRequest = "com.seltato.smartapp.bleplugin.kConnectRequest";
	public static final String kLocationUpdateRequest = "com.seltato.smartapp.bleplugin.kLocationUpdateRequest";

	/**
	 * Broadcast actions sent back to clients. The device-found, connected and disconnected
	 * broadcasts carry PARAM_DEVICE_ID, and device-found also carries PARAM_DEVICE_MAC.
	 */
	public final static String kBLEDeviceFoundNotification = "com.seltato.smartapp.bleplugin.kBLEDeviceFoundNotification";
	public final static String kBLEOperationSuccessNotification = "com.seltato.smartapp.bleplugin.kBLEOperationSuccessNotification";
	public final static String kBLEOperationFailureNotification = "com.seltato.smartapp.bleplugin.kBLEOperationFailureNotification";
	public final static String kBLEReadyNotification = "com.seltato.smartapp.bleplugin.kBLEReadyNotification";
	public final static String kBLEDisabledNotification = "com.seltato.smartapp.bleplugin.kBLEDisabledNotification";
	public final static String kBLEEnableRequestNotification = "com.seltato.smartapp.bleplugin.kBLEEnableRequestNotification";
	public final static String kBLEScanStoppedNotification = "com.seltato.smartapp.bleplugin.kBLEScanStoppedNotification";
	public final static String kBLEConnectedNotification = "com.seltato.smartapp.bleplugin.kBLEConnectedNotification";
	public final static String kBLEDisconnectedNotification = "com.seltato.smartapp.bleplugin.kBLEDisconnectedNotification";
	public final static String kBLEStatusReadNotification = "com.seltato.smartapp.bleplugin.kBLEStatusReadNotification";
	public final static String kBLEStatusUpdatedNotification = "com.seltato.smartapp.bleplugin.kBLEStatusUpdatedNotification";
	public final static String kBLEDataReceivedNotification = "com.seltato.smartapp.bleplugin.kBLEDataReceivedNotification";
	public final static String kLocationUpdateNotification = "com.seltato.smartapp.bleplugin.kLocationUpdateNotification";

	/**
	 * Put in msg.obj by killSocketThread and sent to the socket thread's own handler.
	 */
	public final static String kSocketDisconnect = "com.seltato.smartapp.bleplugin.kSocketDisconnect";

	/**
	 * Extra keys read from incoming intents and written into outgoing broadcasts.
	 */
	public static final String PARAM_DEVICE_ID = "peripheral_id";
	public static final String PARAM_LOCATION = "location";
	public static final String PARAM_SERVICE_ID = "service_id";
	public static final String PARAM_DATA = "data";
	public static final String PARAM_DATA_RECEIVED = "hex_received";
	public static final String PARAM_HANDSFREE = "handsfree";
	public static final String PARAM_MINIMUM_RSSI = "MIN_RSSI";
	public static final String PARAM_HANDSFREE_MESSAGE = "handsfree_message";
	public static final String PARAM_FAILED_OPERATION = "failed_op";
	public static final String PARAM_DEVICE_MAC = "mac";

	/**
	 * The four-digit service is expanded by getServiceUUIDFromString, which adds a "0000" prefix
	 * and BASE_SERVICE_ID. The eight-digit ids already carry that prefix. Both descriptor ids hold
	 * the same value.
	 */
	public static final String BLE_DEFAULT_SERVICE = "FFF0";
	public static final String BLE_WRITE_ID = "0000FFF1";
	public static final String BLE_STATUS_ID = "0000FFF3";
	public static final String BLE_READ_ID = "0000FFF2";
	public static final String BLE_STATUS_DESC_ID = "00002902";
	public static final String BLE_READ_DESC_ID = "00002902";

	/**
	 * Suffix shared by every UUID built from a short id. getBaseBLEUUID produces the same suffix
	 * from two longs.
	 */
	public static final String BASE_SERVICE_ID = "-0000-1000-8000-00805F9B34FB";

	/**
	 * processScanResult reads id characters from record index 9 up to and including index 20, so
	 * at most 12 characters. It stops early at a zero byte or at the end of the record.
	 */
	public static final short DEVICE_ID_OFFSET = 9;
	public static final short DEVICE_ID_LENGTH = 20;

	/**
	 * SCAN_MIN_RSSI is the default for session_minimum_rssi, both in initialize and when an intent
	 * has no PARAM_MINIMUM_RSSI extra.
	 */
	public static final int SCAN_MIN_RSSI = -80;
	public static final int SENDSCAN_MIN_RSSI = -90;
	/**
	 * Times are in milliseconds. A scan window lasts SCAN_STOP_AFTER, and a hands-free restart is
	 * scheduled SCAN_START_EVERY after a stop. A result arriving more than
	 * SCAN_STOP_AFTER_FAILOVER after startedTime forces the scan to stop.
	 */
	public static final long SCAN_START_EVERY = 500;
	public static final long SCAN_STOP_AFTER = 5000;
	public static final long SCAN_STOP_AFTER_FAILOVER = 10 * 1000;
	/**
	 * Codes stored in actionRequested. They decide whether a scan result is broadcast, opens a
	 * socket thread, or both, and how a scan timeout ends.
	 */
	public static final short ACTION_NONE = 0;

	public static final short ACTION_SCAN = 1;
	public static final short ACTION_SEND = 2;
	public static final short ACTION_STATUS = 3;
	public static final short ACTION_CONNECT = 4;
	public static final short ACTION_DISCONNECT = 5;
	/**
	 * While this is false, every branch that tests it uses the legacy startLeScan/stopLeScan path,
	 * whatever the SDK level.
	 */
	private Boolean EnableLollipop = false;

	/**
	 * Maps the id parsed from a scan record to its device, and only the first device seen for an
	 * id is kept. It is null after close until initialize creates it again, and cleanupScan
	 * empties it for each fresh scan.
	 */
	private Hashtable<String, BluetoothDevice> detectedDevices = null;
	/**
	 * Compared by MAC address in isTargetAlreadyConnected. disconnectDevice clears it when no
	 * socket thread is alive.
	 */
	private BluetoothDevice connectedDevice = null;
	/**
	 * Results whose RSSI is below this are ignored. With the default of -80, a result at -85 is
	 * dropped and one at -75 is processed.
	 */
	private int session_minimum_rssi;
	/**
	 * When true, scan windows are ended and restarted by wakeup alarms rather than by
	 * scanTimeoutHandler, and the scan uses the low power mode.
	 */
	private boolean handsFreeEnabled = false;
	public short actionRequested = ACTION_NONE;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	/**
	 * Fetched in initialize only when the Lollipop path is enabled.
	 */
	private BluetoothLeScanner mBluetoothScanner;
	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	private ScanCallback scanCallback;

	/**
	 * Taken from entries 0 to 3 of PARAM_HANDSFREE_MESSAGE on a hands-free send. They stay null
	 * until then and feed sendNotificationSuccess and sendNotificationFailure.
	 */
	private String successTitle;
	private String successMessage;
	private String failureTitle;
	private String failureMessage;
	/**
	 * Static so that notification ids keep rising across the service. Each call to
	 * sendNotification posts under a new id and does not replace the one before.
	 * mNotificationManager is set only in initialize.
	 */
	private static Integer mId = 0;
	private static NotificationManager mNotificationManager;
	private final IBinder mBinder = new LocalBinder();

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private String senddata;
	private byte[] targetedData;
	private String[] handsfreemessages;
	// maximum retries before a request is dropped
	private static final short MAX_RETRY = 10;

	private long startedTime = 0;

	/**
	 * Returned from onBind so that clients bound in the same process can call the service
	 * directly.
	 */
	public class LocalBinder extends Binder {

		BLEManager getService() {
			return BLEManager.this;
		}
	}

	/**
	 * Handles action strings on the service thread's looper. Its methods are synchronized on the
	 * handler instance, so one posted action runs at a time.
	 */
	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Unknown actions fall through with no effect. kLocationUpdateRequest is matched but does
		 * nothing here, because onStartCommand already relays the location itself.
		 */
		@Override
		public synchronized void handleMessage(Message msg) {
			String action = (String) msg.obj;
			Log.d(TAG, "Message received, action: " + action);
			if (kStopScanRequest.equals(action)) {
				stopScan();
			} else if (kStartScanRequest.equals(action)) {
				startScan();
			} else if (kStopHandsfreeRequest.equals(action)) {
				stopHandsFree();
			} else if (kSendRequest.equals(action)) {
				send();
			} else if (kGetStatusRequest.equals(action)) {
				getStatus();
			} else if (kConnectRequest.equals(action)) {
				connect();
			} else if (kLocationUpdateRequest.equals(action)) {

			}
		}

		public synchronized void startScan(int minRSSI) {
			session_minimum_rssi = minRSSI;
			startScan();
		}

		/**
		 * A first call starts a scan window. A call while scanning only restarts the timeout, so
		 * the window ends SCAN_STOP_AFTER after the latest call.
		 */
		public synchronized void startScan() {
			if (!isScanning) {
				isScanning = true;
				startedTime = SystemClock.elapsedRealtime();
				// Short-circuit order matters here: isBLEReady can run initialize and always
				// broadcasts, and it is evaluated only when the first two tests fail.
				if ((mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
						|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && EnableLollipop)
						|| isBLEReady()) {
					if (mBluetoothScanner == null
							&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
							&& EnableLollipop && !isBLEReady()) {
						broadcastUpdate(kBLEDisabledNotification);
						close();
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
								&& EnableLollipop) {
							// Low latency is used for one-off requests. Hands-free scans repeat on
							// an alarm, so they use low power.
							int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
							if (isHandsFreeEnabled()) {
								scanMode = ScanSettings.SCAN_MODE_LOW_POWER;
							}
							ScanSettings settings = new ScanSettings.Builder()
									.setScanMode(scanMode).build();
							// One filter per entry in services, which holds one UUID. Only the
							// Lollipop path filters at the system level. The legacy path filters
							// in processScanResult.
							List<ScanFilter> filters = new ArrayList<ScanFilter>();
							for (UUID service : services) {

								filters.add(new ScanFilter.Builder()
										.setServiceUuid(
												new ParcelUuid(service))
										.build());

							}
							scanCallback = new ScanCallback() {

								@Override
								public void onScanResult(int callbackType, ScanResult result) {
									Log.d(TAG, "in onScanResult:" + result);
									processScanResult(result.getDevice(), result.getRssi(),
                                            result.getScanRecord().getBytes());

								}
							};
							mBluetoothScanner.startScan(filters, settings, scanCallback);

						} else {

							mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
								@Override
								public void onLeScan(final BluetoothDevice device, int rssi,
										byte[] scanrecord) {
									processScanResult(device, rssi, scanrecord);
								}
							};
							mBluetoothAdapter.startLeScan(mLeScanCallback);
						}
						// Hands-free windows are ended by an alarm. Otherwise a runnable on
						// scanTimeoutHandler ends the window after SCAN_STOP_AFTER.
						if (handsFreeEnabled) {
							wakeup.setAlarm(BLEManager.this, new Intent(kStopScanRequest),
									BLEManager.SCAN_STOP_AFTER);
						} else {
							scanTimeoutHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Scan and connect requests end with stopScanOWS, which also
									// broadcasts that the scan stopped. Send and status requests
									// stop quietly and start another window while targetedDevice
									// is still null. A matching result ends this loop because its
									// stopScan removes the pending runnable.
									if (actionRequested == ACTION_SCAN
											|| actionRequested == ACTION_CONNECT) {
										stopScanOWS();

									} else {
										stopScan();

										if((actionRequested == ACTION_SEND
										|| actionRequested == ACTION_STATUS)
										&& (targetedDevice==null)){
                                            startScan();
                                        }
									}
								}
							}, SCAN_STOP_AFTER);
						}
					}
				} else {
					broadcastUpdate(kBLEDisabledNotification);
					close();
				}
			} else {
				// Removes the pending timeout and posts a new one. This branch separates only
				// ACTION_SCAN and does not touch any hands-free alarm.
				scanTimeoutHandler.removeCallbacksAndMessages(null);
				scanTimeoutHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (actionRequested == ACTION_SCAN) {
							stopScanOWS();
						} else {
							stopScan();
						}
					}
				}, SCAN_STOP_AFTER);
			}
		}

		/**
		 * Parses the record, records new ids, and opens a socket thread when the advertised id
		 * matches the target of a send, status or connect request.
		 */
		public synchronized void processScanResult(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			long current = SystemClock.elapsedRealtime();
			// A result more than 10 s after startedTime is discarded and the scan is stopped.
			if ((current - startedTime) > SCAN_STOP_AFTER_FAILOVER) {
				Log.e(TAG, "Long scan detected, force stop requested.");
				stopScanOWS();
			} else {

				if ((mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) || isBLEReady()) {
					if (rssi >= session_minimum_rssi) {
						// A record shorter than 7 bytes is dropped quietly. A null record instead
						// broadcasts a failure.
						if (scanRecord == null) {
							broadcastUpdate(kBLEOperationFailureNotification);
							Log.e(TAG, "No scan record found.");
							return;
						}
						if (scanRecord.length < 7) {
							return;
						}

						// Bytes 6 and 5 are printed in that order as hex. For example,
						// record[5]=0xF0 and record[6]=0xFF give "FFF0", which matches
						// serviceNameRequested "FFF0" or "fff0" after toUpperCase.
						byte[] data = new byte[2];
						data[1] = scanRecord[5];
						data[0] = scanRecord[6];

						final StringBuilder stringBuilder = new StringBuilder(data.length);
						for (byte byteChar : data)
							stringBuilder.append(String.format("%02X", byteChar));

						if (serviceNameRequested.toUpperCase().equals(stringBuilder.toString())) {
							StringBuilder stringBuilder2 = new StringBuilder();
							for (short i = DEVICE_ID_OFFSET; i <= DEVICE_ID_LENGTH
									&& i < scanRecord.length; i++) {
								if (scanRecord[i] == 0) {
									break;
								}
								stringBuilder2.append(String.format("%c", scanRecord[i]));
							}
							final String device_id = stringBuilder2.toString();

							// An id is recorded and broadcast once, until cleanupScan clears the
							// table. A connect request does not announce its own target here.
							if (detectedDevices != null
									&& !detectedDevices.containsKey(device_id)) {
								detectedDevices.put(device_id, device);
								if (actionRequested == ACTION_SCAN
										|| (actionRequested == ACTION_CONNECT && !targetedDeviceId
												.equals(device_id))) {
									Intent intent = new Intent(kBLEDeviceFoundNotification);
									intent.putExtra(PARAM_DEVICE_ID, device_id);
									intent.putExtra(PARAM_DEVICE_MAC, device.getAddress());
									sendBroadcast(intent);
								}
							}
							// A socket thread is opened only for a matching target under a send,
							// status or connect action, unless a live one already serves that target.
							// A live thread for another device is asked to disconnect first. A
							// connect leaves the scan running.
							if (actionRequested != ACTION_SCAN
									&& targetedDeviceId.equalsIgnoreCase(device_id)
									&& (actionRequested == ACTION_SEND
											|| actionRequested == ACTION_STATUS || actionRequested == ACTION_CONNECT)
									&& !(st != null && st.isAlive() && st.socket.getId().equalsIgnoreCase(device_id))) {
								if ((st != null && st.isAlive())) {
									killSocketThread();
								}
								st = new SocketThread(actionRequested, BLEManager.this, device,
										device_id, serviceRequestedId, targetedData);
								st.start();
								if (actionRequested != ACTION_CONNECT) {
									stopScan();
								}
								// Pauses the hands-free alarm cycle while the socket thread works.
								if (isHandsFreeEnabled()) {
									wakeup.cancelAlarm(getApplicationContext(), kStopScanRequest);
									wakeup.cancelAlarm(getApplicationContext(), kStartScanRequest);
								}

							}

						}
					}
				} else {
					// The adapter has gone away mid-scan, so the service reports BLE disabled and
					// shuts down.
					broadcastUpdate(kBLEDisabledNotification);
					close();
				}
			}
		}

		/**
		 * Stopping a hands-free scan schedules the next start SCAN_START_EVERY later. This makes
		 * the cycle: start, alarm stop after 5 s, stop, alarm start after 500 ms.
		 */
		public synchronized void stopScan() {

			if (isScanning) {
				scanTimeoutHandler.removeCallbacksAndMessages(null);
				if (handsFreeEnabled) {
					WakeupReceiver.complete(kStartScanRequest);
					WakeupReceiver.complete(kStopScanRequest);
					wakeup.setAlarm(BLEManager.this, new Intent(kStartScanRequest),
							SCAN_START_EVERY);
				}
				if ((mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) || isBLEReady()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && EnableLollipop) {
						mBluetoothScanner.stopScan(scanCallback);
					} else {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);

					}

					// isScanning is cleared only after a scanner was actually stopped. The
					// disabled branch closes the service instead.
					isScanning = false;

				} else {
					broadcastUpdate(kBLEDisabledNotification);
					close();
				}
			} else {

				// When not marked as scanning, a legacy stop is still tried, and any exception,
				// such as one from a missing adapter, is ignored.
				try {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				} catch (Exception ex) {
				}

			}
		}

		/**
		 * Takes the target from detectedDevices. A live socket thread for another device is asked
		 * to disconnect. An unknown, unconnected target starts a scan, and processScanResult opens
		 * the thread when it appears. Otherwise the scan stops and a live thread is reused through
		 * requestSend, or a new thread is started.
		 */
		public synchronized void send() {

			BluetoothDevice d = detectedDevices == null ? null : detectedDevices.get(targetedDeviceId);
			targetedDevice = d;
			if (!isTargetAlreadyConnected() && st != null && st.isAlive()) {
				killSocketThread();
				st = null;
			}
			if (d == null && !isTargetAlreadyConnected()) {
				startScan();
			} else {

				stopScan();
				if (st != null && st.isAlive()) {
					st.socket.requestSend(targetedData);
				} else {
					st = new SocketThread(actionRequested, BLEManager.this, d,
							targetedDeviceId, serviceRequestedId, targetedData);
					st.start();
				}

			}
		}

		/**
		 * Follows the same steps as send, but reuses a live thread through requestStatus.
		 */
		public synchronized void getStatus() {

			BluetoothDevice d = null;
			if (detectedDevices != null) {
				d = detectedDevices.get(targetedDeviceId);
			}

			targetedDevice = d;

			if (!isTargetAlreadyConnected() && st != null && st.isAlive()) {
				killSocketThread();
				st = null;
			}

			if (d == null && !isTargetAlreadyConnected()) {
				startScan();
			} else {
				stopScan();
				if (st != null && st.isAlive()) {
					st.socket.requestStatus();
				} else {
					st = new SocketThread(actionRequested, BLEManager.this, d,
							targetedDeviceId, serviceRequestedId, targetedData);
					st.start();
				}
			}
		}

		/**
		 * An already connected target gets an immediate connected broadcast. A known target gets a
		 * new socket thread. An unknown target gets nothing here, and this method starts no scan.
		 */
		public synchronized void connect() {

			BluetoothDevice d = detectedDevices == null ? null : detectedDevices.get(targetedDeviceId);
			targetedDevice = d;
			if (isTargetAlreadyConnected()) {
				Intent intent = new Intent(kBLEConnectedNotification);
				intent.putExtra(PARAM_DEVICE_ID, targetedDeviceId);
				sendBroadcast(intent);
			} else if (d != null) {
				st = new SocketThread(actionRequested, BLEManager.this, d,
						targetedDeviceId, serviceRequestedId, targetedData);
				st.start();
			}
		}

	}

	/**
	 * Registered in initialize for the alarm actions. It also holds the hands-free device id and
	 * data set in sendTo.
	 */
	WakeupReceiver wakeup;

	/**
	 * Set before a scan starts and cleared on a successful stop. It keeps startScan from starting
	 * a second scan.
	 */
	private boolean isScanning;

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	private BLEManagerThread serviceThread;

	/**
	 * Sets the defaults: FFF0 as the requested service, and an empty target so the string
	 * comparisons in processScanResult have a non-null target before any request.
	 */
	public BLEManager() {

		detectedDevices = new Hashtable<String, BluetoothDevice>();
		wakeup = new WakeupReceiver();
		targetedDeviceId = "";

		services = new UUID[1];
		services[0] = getServiceUUIDFromString(BLE_DEFAULT_SERVICE);
		serviceRequestedId = services[0];
		serviceNameRequested = BLE_DEFAULT_SERVICE;
		retry = 0;
	}

	/**
	 * Starts the service thread and builds the handler on its looper. If this fails,
	 * sendMessageToThread builds them again later when the thread is not alive.
	 */
	@Override
	public void onCreate() {

		try {
			serviceThread = new BLEManagerThread(
					"BLEManagerThread-" + SystemClock.elapsedRealtime(),
					android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY,
					getApplicationContext());
			serviceThread.start();

			mServiceLooper = serviceThread.getLooper();
			mServiceHandler = new ServiceHandler(mServiceLooper);
		} catch (Exception ex) {

		}

	}

	/**
	 * A null intent or action is dropped with START_NOT_STICKY. Every handled action returns
	 * START_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PowerManager.WakeLock wl = null;
		if (intent == null) {

			return Service.START_NOT_STICKY;
		} else {

			Log.d(TAG, "BLEManager onStart: service id=" + startId + " action="
					+ intent.getAction());

			String action = intent.getAction();
			if (action == null) {
				return Service.START_NOT_STICKY;
			}

			// retry is kept only across send, connect and status requests. Any other action resets
			// it to 0.
			if (!(kSendRequest.equals(action) || kConnectRequest.equals(action) || kGetStatusRequest
					.equals(action))) {

				retry = 0;
			}

			// A count above MAX_RETRY, that is 11 or more, drops this request and resets the
			// counter.
			if (retry > MAX_RETRY) {
				Log.d(TAG, "BLEManager onStart DO NOTE EXECUTE action:" + action
						+ " too many retries=" + retry);
				retry = 0;
				return Service.START_NOT_STICKY;

			} else {
				// When bit value 4 is set in flags, a partial wake lock is held while the action is
				// dispatched and released at the end of this branch. It is taken only here, so the
				// early returns above hold none.
				if ((flags & 4) == 4) {
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
					wl.acquire();

				}
				Log.d(TAG, "BLEManager retry=" + retry);
				if (kSendRequest.equals(action)) {
					Log.d(TAG, "BLEManager onStart kSendRequest action");
					// send action , peripheral id and action message.
					String senddata = intent.getStringExtra(PARAM_DATA);
					setsendData(senddata);
					int len = senddata.length();
					if ((len % 2) != 0) {
						len = len - 1;
					}

					byte[] data = new byte[len / 2];
					for (int i = 0; i < len; i += 2) {
						data[i / 2] = (byte) ((Character.digit(senddata.charAt(i), 16) << 4) + Character
								.digit(senddata.charAt(i + 1), 16));
					}
					// A hands-free send sets every to SCAN_START_EVERY and needs at least four
					// message strings: the success title and text, then the failure title and
					// text.
					long every = 0;
					if (intent.getBooleanExtra(PARAM_HANDSFREE, false)) {
						every = SCAN_START_EVERY;

						String[] message = intent.getStringArrayExtra(PARAM_HANDSFREE_MESSAGE);
						sethandsfreemessages(message);
						successTitle = message[0];
						successMessage = message[1];
						failureTitle = message[2];
						failureMessage = message[3];
					}
					String device_id = intent.getStringExtra(PARAM_DEVICE_ID);
					Log.d(TAG, "BLEManager onStart kSendRequest action go sendto");
					sendTo(device_id, data, every);
				} else if (kStartFreshScanRequest.equals(action)) {
					setMinimumRSSI(intent.getIntExtra(PARAM_MINIMUM_RSSI, SCAN_MIN_RSSI));
					String serviceId = intent.getStringExtra(PARAM_SERVICE_ID);
					startScanOWS(serviceId);
				} else if (kStopFreshScanRequest.equals(action)) {
					stopScanOWS();
				} else if (kStartServiceRequest.equals(action)) {
					initialize();
				} else if (kStopServiceRequest.equals(action)) {
					close();
				} else if (kIsBLEReadyRequest.equals(action)) {
					// The result is discarded, because the ready or disabled broadcast sent by
					// isBLEReady is the reply.
					isBLEReady();
				} else if (kSetMinimumRSSIRequest.equals(action)) {
					setMinimumRSSI(intent.getIntExtra(PARAM_MINIMUM_RSSI, SCAN_MIN_RSSI));
				} else if (kStopHandsfreeRequest.equals(action)) {
					stopHandsFree();
				} else if (kGetStatusRequest.equals(action)) {
					String device_id = intent.getStringExtra(PARAM_DEVICE_ID);
					getStatus(device_id);
				} else if (kDisconnectRequest.equals(action)) {
					// actionRequested is set before disconnecting, so later scan timeouts and
					// results treat the service as idle for scan purposes.
					actionRequested = ACTION_DISCONNECT;
					String device_id = intent.getStringExtra(PARAM_DEVICE_ID);
					disconnectDevice(device_id);
				} else if (kConnectRequest.equals(action)) {
					String device_id = intent.getStringExtra(PARAM_DEVICE_ID);
					connectDevice(device_id);
				} else if (kStartScanRequest.equals(action) || kStopScanRequest.equals(action)) {
					sendMessageToThread(intent.getAction());
				} else if (kLocationUpdateRequest.equals(action)) {
					// Relays the location string unchanged as a broadcast, then calls
					// WakeupReceiver.complete for this action.
					Intent intentJS = new Intent(kLocationUpdateNotification);

					Log.d(TAG,
							"kLocationUpdateRequest intent location:"
									+ intent.getStringExtra(PARAM_LOCATION));
					intentJS.putExtra(PARAM_LOCATION, intent.getStringExtra(PARAM_LOCATION));
					Log.d(TAG, "kLocationUpdateNotification intent to send: " + intentJS);
					sendBroadcast(intentJS);
					WakeupReceiver.complete(kLocationUpdateRequest);
				}

				if (wl != null) {
					wl.release();
				}

			}
			return Service.START_STICKY;

		}
	}

	/**
	 * serviceRequestedId is passed to each SocketThread, and serviceNameRequested is compared with
	 * the advertised code. services drives the ScanFilters, and startScanOWS keeps its single
	 * entry in step.
	 */
	private UUID serviceRequestedId;
	private String serviceNameRequested;
	private UUID services[];
	private SocketThread st;
	/**
	 * Created with the no-argument constructor, so timeout runnables run on the looper of the
	 * thread that built the service, not on the service thread.
	 */
	private Handler scanTimeoutHandler = new Handler();
	public int retry = 0;

	public boolean isSendRequested() {
		return (actionRequested == ACTION_SEND);
	}

	public boolean isScanning() {
		return isScanning;
	}

	public void setScanning(boolean isScanning) {
		this.isScanning = isScanning;
	}

	/**
	 * For example, "FFF0" gives 0000FFF0-0000-1000-8000-00805F9B34FB. A null id falls back to
	 * BLE_DEFAULT_SERVICE.
	 */
	public static UUID getServiceUUIDFromString(String id) {
		return UUID.fromString("0000" + (id == null ? BLE_DEFAULT_SERVICE : id) + BASE_SERVICE_ID);
	}

	/**
	 * Ignored while a scan runs. Otherwise it switches to ACTION_SCAN, may replace the service,
	 * and empties the device table so every device is announced again. It then posts a start.
	 */
	public void startScanOWS(String id) {

		if ((mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) || isBLEReady()) {
			if (!isScanning) {
				actionRequested = ACTION_SCAN;
				if (id != null) {
					serviceNameRequested = id;
					serviceRequestedId = getServiceUUIDFromString(id);
					services[0] = serviceRequestedId;
				}
				cleanupScan();

				sendMessageToThread(kStartScanRequest);

			}
		} else {
			broadcastUpdate(kBLEDisabledNotification);
			close();
		}
	}

	/**
	 * The stopped broadcast goes out right away, before the handler has processed the stop.
	 */
	public void stopScanOWS() {
		sendMessageToThread(kStopScanRequest);
		broadcastUpdate(kBLEScanStoppedNotification);
	}

	/**
	 * Clears the target and data, so later results match nothing. It cancels both alarms, stops
	 * the scan and asks any live socket thread to disconnect.
	 */
	public void stopHandsFree() {
		targetedDeviceId = "";
		targetedData = null;
		this.handsFreeEnabled = false;
		wakeup.cancelAlarm(getApplicationContext(), kStopScanRequest);
		wakeup.cancelAlarm(getApplicationContext(), kStartScanRequest);
		sendMessageToThread(kStopScanRequest);
		killSocketThread();
	}

	/**
	 * Posts to the existing handler, and builds a new handler on the same looper if sending
	 * throws. A dead service thread is replaced, and the call then repeats itself against the new
	 * thread.
	 */
	private void sendMessageToThread(String action) {
		if ((serviceThread != null && serviceThread.isAlive())) {
			try {
				Message msg = mServiceHandler.obtainMessage();
				msg.obj = action;
				try {
					mServiceHandler.sendMessage(msg);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					mServiceHandler = new ServiceHandler(mServiceLooper);
					mServiceHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}

		} else {
			try {
				serviceThread = new BLEManagerThread(
						"BLEManagerThread-" + SystemClock.elapsedRealtime(),
						android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY,
						getApplicationContext());
				serviceThread.start();

				mServiceLooper = serviceThread.getLooper();
				mServiceHandler = new ServiceHandler(mServiceLooper);
				sendMessageToThread(action);
			} catch (Exception ex) {
			}

		}

	}

	public String targetedDeviceId;
	public BluetoothDevice targetedDevice;

	/**
	 * Stores a copy of the id. It asks a live thread to disconnect unless that thread already
	 * serves the target, then either starts the hands-free alarm cycle or posts a single send.
	 */
	public void sendTo(String id, byte[] data, long every) {

		if ((mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) || isBLEReady()) {
			targetedDeviceId = new String(id);
			if (!isTargetAlreadyConnected()) {
				Log.d(TAG, "BLEManager sendTo killSocketThread");
				killSocketThread();
			}
			targetedData = data;
			actionRequested = ACTION_SEND;
			if (every != 0) {
				this.handsFreeEnabled = true;
				sendMessageToThread(kStartFreshScanRequest);
				wakeup.setDeviceId(id);
				wakeup.setData(data);
				wakeup.setAlarm(getApplicationContext(),
						new Intent(BLEManager.kStartScanRequest), SCAN_START_EVERY);
			} else {
				sendMessageToThread(kSendRequest);
			}
		} else {

			broadcastUpdate(kBLEDisabledNotification);
			close();
		}

	}

	/**
	 * Returns true once the status request is posted. It returns false when BLE is unavailable,
	 * and in that case the service has also been closed.
	 */
	public boolean getStatus(String id) {

		boolean status = false;
		if ((mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) || isBLEReady()) {

			targetedDeviceId = new String(id);
			if (!isTargetAlreadyConnected()) {
				Log.d(TAG, "BLEManager get status killSocketThread");
				killSocketThread();
			}
			actionRequested = ACTION_STATUS;
			sendMessageToThread(kGetStatusRequest);
			status = true;

		} else {

			broadcastUpdate(kBLEDisabledNotification);
			close();
		}
		return status;

	}

	/**
	 * Builds 00000000-0000-1000-8000-00805F9B34FB, the zero-prefixed form of BASE_SERVICE_ID.
	 */
	public UUID getBaseBLEUUID() {
		return new UUID(0x1000L, 0x800000805F9B34FBL);
	}

	/**
	 * The low 16 bits of the input's high half become the new high half, and the whole high half
	 * becomes the new low half. The input's low half is not used.
	 */
	public UUID getBaseBLEUUIDFrom(final UUID mUuid) {
		return new UUID((mUuid.getMostSignificantBits() & 0xFFFF), mUuid
				.getMostSignificantBits());
	}

	/**
	 * Works like getServiceUUIDFromString, but without the null default.
	 */
	public UUID newUUIDFromString(String mUuid) {
		return UUID.fromString("0000" + mUuid + BASE_SERVICE_ID);
	}

	/**
	 * Sends a broadcast with no extras.
	 */
	protected void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Uses the strings from the last hands-free send, so the title and text are null if none has
	 * happened.
	 */
	public void sendNotificationSuccess() {
		sendNotification(successTitle, successMessage, getApplicationContext());
	}

	public void sendNotificationFailure() {
		sendNotification(failureTitle, failureMessage, getApplicationContext());
	}

	/**
	 * Depends on mNotificationManager, which is set only by initialize. Each call raises the
	 * shared id before posting, so the first notification uses id 1.
	 */
	public static void sendNotification(String notificationTitle, String notificationMessage,
			Context context) {
		Notification.Builder mBuilder = new Notification.Builder(context);
		mBuilder.setSmallIcon(context.getApplicationInfo().icon);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentTitle(notificationTitle);
		mBuilder.setContentText(notificationMessage);
		long[] pattern = { 1000, 1000, 1000, 1000, 1000 };
		mBuilder.setVibrate(pattern);
		mBuilder.setLights(Color.RED, 3000, 3000);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setColor(context.getResources().getColor(android.R.color.white));
		}
		mId++;

		Notification note = mBuilder.build();
		note.defaults |= Notification.DEFAULT_VIBRATE;
		note.defaults |= Notification.DEFAULT_SOUND;
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(mId, note);
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager
		if (mBluetoothManager == null) {
			// A missing BluetoothManager is reported as disabled, and no receiver is registered.
			mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				broadcastUpdate(kBLEDisabledNotification);

				return false;
			}
		}

		// The adapter is fetched again on every call, even when the manager is already cached.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			broadcastUpdate(kBLEDisabledNotification);
			// Device does not support Bluetooth
			return false;
		} else {
			// Whether the adapter is enabled or not, setup continues, and the broadcast tells
			// clients which case applies.
			if (!mBluetoothAdapter.isEnabled()) {

				broadcastUpdate(kBLEEnableRequestNotification);
			} else {
				broadcastUpdate(kBLEReadyNotification);
			}
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && EnableLollipop)) {

				mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();

			}
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Each initialize resets the RSSI threshold to the default.
			session_minimum_rssi = SCAN_MIN_RSSI;
			// close drops the device table; a start after it begins a fresh one.
			if (detectedDevices == null) {
				detectedDevices = new Hashtable<String, BluetoothDevice>();
			}
			// Uses the application context, so the registration lasts beyond this call. close
			// removes it with the same context.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(kStartScanRequest);
			intentFilter.addAction(kStopScanRequest);
			intentFilter.addAction(kLocationUpdateRequest);
			// The wakeup receiver is registered for the scan start, scan stop and location update
			// actions.
			// Only broadcasters that hold the app's own signature permission reach it.
			getApplicationContext().registerReceiver(wakeup, intentFilter, com.seltato.smartapp.Manifest.permission.C2D_MESSAGE, null);
			return true;
		}
	}

	/**
	 * Applies only to results processed after this call.
	 */
	public void setMinimumRSSI(int minimumRSSI) {
		session_minimum_rssi = minimumRSSI;
	}

	/**
	 * Has side effects: it may run initialize, which broadcasts and registers the receiver, and it
	 * broadcasts ready or disabled on every call.
	 */
	public boolean isBLEReady() {
		if (mBluetoothAdapter == null) {
			initialize();
		}
		boolean ret = false;
		if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
			broadcastUpdate(kBLEReadyNotification);
			ret = true;
		} else {
			broadcastUpdate(kBLEDisabledNotification);
			ret = false;
		}
		return ret;
	}



	/**
	 * Empties the table so each device is announced again. A connected device is disconnected
	 * unless hands-free is on.
	 */
	private void cleanupScan() {
		if (detectedDevices != null) {
			detectedDevices.clear();
		}
		if (connectedDevice != null && !handsFreeEnabled) {
			disconnectDevice(connectedDevice.getAddress());
		}

	}

	/**
	 * Returns true whenever a thread is alive, even if no message was sent because retry is
	 * non-zero or the thread has no handler. It does not wait for the thread to end.
	 */
	protected boolean killSocketThread() {
		if (st != null && st.isAlive()) {
			Handler mHandler = st.getHandler();
			if (mHandler != null) {
				// ask the socket thread to close its connection
				if (retry == 0) {
					Message msg = mHandler.obtainMessage();
					msg.obj = kSocketDisconnect;
					mHandler.sendMessage(msg);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With no live thread, the disconnect is reported here, and the connected device and target
	 * are cleared. With a live thread, no broadcast is sent here. Any running scan is stopped
	 * either way.
	 */
	public void disconnectDevice(String device_id) {
		if (!killSocketThread()) {
			Intent intent = new Intent(kBLEDisconnectedNotification);
			intent.putExtra(PARAM_DEVICE_ID, device_id);
			sendBroadcast(intent);
			setConnectedDevice(null);
			targetedDeviceId = "";
		}
		if (isScanning) {
			sendMessageToThread(kStopScanRequest);
		}
	}

	/**
	 * Asks any live thread to disconnect before switching the target to this device. It returns
	 * true once the connect is posted.
	 */
	public boolean connectDevice(String device_id) {
		boolean status = false;
		if ((mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) || isBLEReady()) {
			killSocketThread();
			targetedDeviceId = new String(device_id);
			actionRequested = ACTION_CONNECT;

			sendMessageToThread(kConnectRequest);
			status = true;
		} else {
			broadcastUpdate(kBLEDisabledNotification);
			close();

		}
		return status;
	}

	/**
	 * After close, detectedDevices is null until the next initialize, the alarms are cancelled, the
	 * scan is stopped and the service thread's looper has quit.
	 */
	public void close() {
		killSocketThread();
		if (detectedDevices != null) {
			detectedDevices.clear();
		}
		detectedDevices = null;
		handsFreeEnabled = false;
		scanTimeoutHandler.removeCallbacksAndMessages(null);
		wakeup.cancelAlarm(getApplicationContext(), kStopScanRequest);
		wakeup.cancelAlarm(getApplicationContext(), kStartScanRequest);
		try {
			getApplicationContext().unregisterReceiver(wakeup);
		} catch (Exception e) {
			// Receiver not registered
		}
		// Empties the handler queue first, so that the stop posted next is the only message left.
		mServiceHandler.removeCallbacksAndMessages(null);
		sendMessageToThread(kStopScanRequest);

		// quitSafely lets messages already queued, including that stop, run before the looper
		// ends.
		mServiceLooper.quitSafely();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// A service destroyed without a stop request releases what close releases.
		close();
		super.onDestroy();

	}

	public boolean isHandsFreeEnabled() {
		return this.handsFreeEnabled;
	}

	/**
	 * Disabling cancels both alarms. Enabling schedules nothing by itself.
	 */
	public void setHandsFreeEnabled(boolean enabled) {
		this.handsFreeEnabled = enabled;
		if (!this.handsFreeEnabled) {
			wakeup.cancelAlarm(getApplicationContext(), kStopScanRequest);
			wakeup.cancelAlarm(getApplicationContext(), kStartScanRequest);
		}
	}

	public String getsendData() {
		return senddata;
	}

	public void setsendData(String data) {
		this.senddata = data;
	}

	public byte[] gettargetedData() {
		return targetedData;
	}

	public String[] gethandsfreemessages() {
		return handsfreemessages;
	}

	public void sethandsfreemessages(String[] data) {
		this.handsfreemessages = data;
	}

	public BluetoothDevice getConnectedDevice() {
		return connectedDevice;
	}

	public void setConnectedDevice(BluetoothDevice d) {
		connectedDevice = d;
	}

	/**
	 * For example, "AA:BB:CC" becomes "AABBCC".
	 */
	public String cleanupMACAddress(String address) {

		return address.replace(":", "");
	}


	/**
	 * Needs a non-empty target id and a non-empty device table. As a side effect it updates
	 * targetedDevice. The MAC comparison ignores colons but is case-sensitive.
	 */
	public boolean isTargetAlreadyConnected() {
		boolean isconnected = false;
		if ((targetedDeviceId != null && !targetedDeviceId.isEmpty())
				&& (detectedDevices != null && !detectedDevices.isEmpty())) {
			targetedDevice = detectedDevices.get(targetedDeviceId);

			BluetoothDevice connected = getConnectedDevice();
			if ((targetedDevice != null && connected != null)
					&& cleanupMACAddress(targetedDevice.getAddress()).equals(
							cleanupMACAddress(connected.getAddress()))) {
				isconnected = true;
			}
		}

		return isconnected;
	}

}
