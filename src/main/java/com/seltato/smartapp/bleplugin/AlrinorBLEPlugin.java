/*
 * Bridges a Cordova JavaScript layer to the BLEManager service. execute maps each action string to
 * an Intent action with extras, then both binds and starts the service with it. START_BLE runs
 * startBLE, which registers a broadcast receiver and asks the service to start. The receiver fills
 * shared static JSON event objects from BLEManager's notification extras and pushes them to
 * JavaScript through the single callback stored by BIND_LISTENER; it also forwards send, connect
 * and status requests to the service. Until BIND_LISTENER has run, events are only logged, and the
 * enable-Bluetooth flag ties startBLE, the receiver and onResume together.
 */
package com.seltato.smartapp.bleplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener callback, the singleton and the event templates are static, so every instance
 * shares them and the latest execute call or constructor overwrites them.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AlrinorBLEPlugin extends CordovaPlugin {
	
	/**
	 * debug information
	 */
	private static final String TAG = AlrinorBLEPlugin.class.getSimpleName();
	
	/**
	 * BLE functions
	 */
	private static final String kStartScan = "STARTSCAN";
	/**
	 * Action names arrive as the first execute argument and are matched with equals against these
	 * constants.
	 */
	private static final String kStopScan = "STOPSCAN";
	
	/**
	 * DISCONNECT and CONNECT take the device id as argument 0; SEND also reads the data at 1, the
	 * handsfree flag at 3 and, when that flag is set, a message array at 4.
	 */
	private static final String kSend = "SEND";
	private static final String kDisconnect = "DISCONNECT";
	private static final String kConnect = "CONNECT";
	private static final String kBindListener = "BIND_LISTENER";
	private static final String kIsReady = "IS_READY";
	
	/**
	 * START_BLE is handled inside the plugin by startBLE, while the other actions become
	 * BLEManager intents.
	 */
	private static final String kStartBLE = "START_BLE";
	private static final String kStopBLE = "STOP_BLE";
	private static final String kSetRSSI = "SET_RSSI";
	
	private static final String kStopHandsFree = "STOP_HANDSFREE";
	private static final String kGetStatus = "GET_STATUS";
	
	/**
	 * notifications intent filters and callbacks
	 */
	private static CallbackContext listenerCallbackContext = null;

	
	/**
	 * singleton
	 */
	private static AlrinorBLEPlugin instance = null;
	
	/**
	 * Returns the plugin that last ran execute, and null until execute has run once.
	 */
	public static AlrinorBLEPlugin getInstance(){
		return instance;
	}
	
	/**
	 * Event templates sent to JavaScript, each with an eventType key. The receiver puts fields
	 * such as peripheral_id into the same object each time, so a key keeps its last value until it
	 * is overwritten.
	 */
	public static JSONObject BLEReady 			= null;
	public static JSONObject BLEDeviceFound 	= null;
	public static JSONObject BLEScanStopped 	= null;
	public static JSONObject BLEDisconnected 	= null;
	public static JSONObject BLEConnected 		= null;
	public static JSONObject BLEDataReceived 	= null;
	public static JSONObject BLEOff 			= null;
	public static JSONObject BLESuccess 			= null;
	public static JSONObject BLEFailure 			= null;
	
	public static JSONObject BLEStatusUpdated 			= null;
	public static JSONObject BLEStatusRead 			= null;
	
	public static JSONObject LocationUpdate		= null;
	
	/**
	 * Set when the enable-Bluetooth prompt is shown and cleared once startBLE finds the adapter
	 * enabled; while it is set, startBLE reports BLEOff instead of starting the service.
	 */
	private boolean bBLERequested = false;
	private boolean bBLEEnabled = false;
	/**
	 * The receiver handles broadcasts only while this flag is false.
	 */
	private boolean handsfreeEnabled = false;
	
	private Activity activity = null;
	
	/**
	 * Rebuilds every shared template, so creating a plugin drops fields added by earlier events.
	 * JSONObject accepts these unquoted keys and values, and a parse failure is swallowed, leaving
	 * the remaining templates with their previous values.
	 */
	public AlrinorBLEPlugin() {
		// initiate all objects
		try{
			BLEReady 			= new JSONObject("{eventType:BLEReady}");
			BLEDeviceFound 		= new JSONObject("{eventType:BLEDeviceFound}");
			BLEScanStopped 		= new JSONObject("{eventType:BLEScanStopped}");
			BLEDisconnected 	= new JSONObject("{eventType:BLEDisconnected}");
			BLEConnected 		= new JSONObject("{eventType:BLEConnected}");
			BLEDataReceived 	= new JSONObject("{eventType:BLEDataReceived}");
			BLEStatusUpdated 	= new JSONObject("{eventType:BLEStatusUpdated}");
			BLEStatusRead 		= new JSONObject("{eventType:BLEStatusRead}");
			BLEOff 				= new JSONObject("{eventType:BLEOff}");
			BLESuccess 			= new JSONObject("{eventType:BLESuccess}");
			BLEFailure 			= new JSONObject("{eventType:BLEFailure}");

			LocationUpdate		= new JSONObject("{eventType:LocationUpdate}");
		}
		catch (Exception e){ }
	}
	
	/**
	 * Lance une requete pour obtenir un activation du bluetooth
	 */
	private void requestBLEEnabled(){
		
		// The first call shows the system prompt; any later call while the flag is still set means
		// the prompt was refused or dismissed.
		if (!this.bBLERequested) {
			
			activity = cordova.getActivity();
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(enableBtIntent);
	        
	        this.bBLERequested = true;

		}
		// the BT request has been sent: either the user just refuse it, or cancel the popup
		// we notify javascript that BLE is off
		else {
			this.notifyJavascript(Status.OK, BLEOff);
		}
	}
	
	/**
	 * Lance le process pour le BLE
	 */
	private void startBLE(){
		
		// get the activity from cordova
		Activity activity = cordova.getActivity();
		
		// From API 33 a receiver registered at runtime can be given an export flag;
		// RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(BLEPluginReceiver, this.getNotificationIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			// Only broadcasters that hold the app's own signature permission reach the receiver.
			activity.registerReceiver(BLEPluginReceiver, this.getNotificationIntentFilter(), com.seltato.smartapp.Manifest.permission.C2D_MESSAGE, null);
		}
		
		// test BLE availability
		if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

			// start the service
			try {
				// Bluetooth is on again (the user accepted the enable request), so that request is over.
				if (bBLERequested && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
					bBLERequested = false;
				}
				// The service start request goes out only when no enable prompt is pending; a
				// pending, unanswered prompt is reported to JavaScript as an ERROR carrying
				// BLEOff.
				if (!bBLEEnabled) {
					
					if (!bBLERequested) {
						
						Intent bleIntent = new Intent(activity, BLEManager.class);
						bleIntent.setAction(BLEManager.kStartServiceRequest);
						activity.startService(bleIntent);
					}
					else{
						// the BT request has been sent: either the user just refuse it, or cancel the popup
						// we notify javascript that BLE is off
						this.notifyJavascript(Status.ERROR, BLEOff);
					}
				}
			} catch (Exception e) {
				// BLE service cannot be created
				// we notify javascript that BLE is off
				this.notifyJavascript(Status.ERROR, BLEOff);
			}
			
		} else {
			// BLE is not supported
			// we notify javascript that BLE is off
			this.notifyJavascript(Status.OK, BLEOff);
		}
	}
	
	/**
	 * Each call records this plugin as the singleton. Every action except START_BLE and
	 * BIND_LISTENER becomes a BLEManager intent. The reply is NO_RESULT with keepCallback false,
	 * so the per-call callback closes at once, and results arrive later through the listener
	 * callback.
	 */
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		Context context = this.webView.getContext();
		
		instance = this;
		
		Intent bleIntent = new Intent(context, BLEManager.class);
		
		PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
		// no callback
		pluginResult.setKeepCallback(false);
		
		if(kStartBLE.equals(action)){
			this.startBLE();
			callbackContext.sendPluginResult(pluginResult);
		}
		else {
			if(kStopBLE.equals(action)){
				bleIntent.setAction(BLEManager.kStopServiceRequest);
			}
			else if(kSetRSSI.equals(action)){
				bleIntent.setAction(BLEManager.kSetMinimumRSSIRequest);
				// parseInt throws NumberFormatException for a non-numeric string, so SET_RSSI
				// fails here, unlike STARTSCAN, which falls back to a default.
				bleIntent.putExtra(BLEManager.PARAM_MINIMUM_RSSI, Integer.parseInt((String) args.get(0)));
			}
			else if(kIsReady.equals(action)){
				bleIntent.setAction(BLEManager.kIsBLEReadyRequest);
			}
			else if(kStopHandsFree.equals(action)){
				bleIntent.setAction(BLEManager.kStopHandsfreeRequest);
			}
			else if(kGetStatus.equals(action)){
				bleIntent.setAction(BLEManager.kGetStatusRequest);
				bleIntent.putExtra(BLEManager.PARAM_DEVICE_ID, (String) args.get(0));
			}
			else if(kStartScan.equals(action)){
				bleIntent.setAction(BLEManager.kStartFreshScanRequest);
				bleIntent.putExtra(BLEManager.PARAM_SERVICE_ID, (String) args.get(0));
				if (args.get(1) != null) {
					// default minimum RSSI when the given value cannot be parsed
					int rssi = BLEManager.SCAN_MIN_RSSI;
					// A value that does not parse keeps SCAN_MIN_RSSI: for example, "abc" or a
					// JSON number (whose String cast fails) gives the default, while "-80" gives
					// -80.
					try{
						rssi = Integer.valueOf((String) args.get(1));
					}
					catch(Exception e){}
					
					bleIntent.putExtra(BLEManager.PARAM_MINIMUM_RSSI, rssi);
				}
			}
			else if(kStopScan.equals(action)){
				bleIntent.setAction(BLEManager.kStopFreshScanRequest);
			}
			else if(kDisconnect.equals(action)){
				bleIntent.setAction(BLEManager.kDisconnectRequest);
				bleIntent.putExtra(BLEManager.PARAM_DEVICE_ID, (String) args.get(0));
			}
			else if(kConnect.equals(action)){
				bleIntent.setAction(BLEManager.kConnectRequest);
				bleIntent.putExtra(BLEManager.PARAM_DEVICE_ID, (String) args.get(0));
			}
			else if(kSend.equals(action)) {
				bleIntent.setAction(BLEManager.kSendRequest);
				bleIntent.putExtra(BLEManager.PARAM_DEVICE_ID, (String) args.get(0));
				bleIntent.putExtra(BLEManager.PARAM_DATA, (String) args.get(1));
				
				// Argument 2 is not read; argument 3 must be a JSON boolean, and the unboxing
				// below needs it to be non-null.
				Boolean handsfree =(Boolean) args.get(3);
				bleIntent.putExtra(BLEManager.PARAM_HANDSFREE, handsfree);
				
				if (handsfree) {
					// With handsfree on, argument 4 must be a JSON array, and its entries are
					// copied into a String[]: ["a","b"] becomes {"a","b"}, and getString turns
					// numbers into their text.
					JSONArray JArray = (JSONArray) args.get(4);
					String[] StringArray = new String[JArray.length()];
					for (int k =0; k<JArray.length(); ++k) {
						StringArray[k] = JArray.getString(k);
					}
					
					bleIntent.putExtra(BLEManager.PARAM_HANDSFREE_MESSAGE, StringArray);
				}
			}
			else if(kBindListener.equals(action)) {
				// A later BIND_LISTENER replaces the stored listener. keepCallback true leaves
				// this JavaScript callback open so that notifyJavascript can call it many times,
				// and the early return skips the service intent.
				listenerCallbackContext = callbackContext;
				
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
				
				return true;
			}

			// BIND_AUTO_CREATE creates the service if needed and keeps it alive while bound;
			// startService is still needed because binding alone does not deliver the intent's
			// action to onStartCommand.
			context.bindService(bleIntent, connection, Context.BIND_AUTO_CREATE);
	        context.startService(bleIntent);
	        
	        callbackContext.sendPluginResult(pluginResult);
		}
        return true;
    }
	
	/**
	 * Cordova LifeCycle Management
	 */
	@Override
	public void onStop() {
       
    }

	/**
	 * Each resume runs startBLE again; after the user turns Bluetooth on in the prompt, this run
	 * clears the request flag and sends the service start request.
	 */
	@Override
	public void onResume(boolean multitasking) {
	
        this.startBLE();
        
	}
	
	protected void onPause() {
	
	}

	/**
	 * Asks the service to stop, then removes the receiver and the binding, so the plugin leaves no
	 * receiver or bound service behind.
	 */
	@Override 
	public void onDestroy() {
		
		Context context = this.webView.getContext();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				Intent bleIntent = new Intent(context, BLEManager.class);
				bleIntent.setAction(BLEManager.kStopServiceRequest);
				context.startService(bleIntent);
				
				try {
					// Not registered when START_BLE never ran; the service may still be bound.
					context.unregisterReceiver(BLEPluginReceiver);
				} catch (Exception e) {
				}
				// unbindService throws when nothing was bound, for example when no service action
				// went through execute; the outer catch absorbs that.
				context.unbindService(connection);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * prepare the json string to notify the javascript
	 * @param status
	 * 			The PluginResult status (OK, ERROR, etc...)
	 * @param jsonObject
	 * 			the object to send like this static variable
	 * 			{
	 * 				"attribute":"message",
	 * 				"or if no attribute":""
	 * 			}
	 */
	public static void notifyJavascript(Status status, JSONObject jsonObject){	
		// Static so the receiver and other classes can push events without holding a plugin
		// reference.
		PluginResult pluginResult = new PluginResult(status, jsonObject);
		notifJavascript(pluginResult);
	}
	
	private static void notifJavascript(PluginResult pluginResult){
		// The callback stays open so later events reach the same JavaScript listener; without a
		// bound listener the event is dropped and an error is logged.
		pluginResult.setKeepCallback(true);
		if(listenerCallbackContext != null){
			listenerCallbackContext.sendPluginResult(pluginResult);
		}
		else {
			Log.e(TAG, "CallbackContext is null");
		}
	}

	/**
	 * Besides BLEManager's outgoing notifications, the filter takes three request actions, which
	 * the receiver forwards to the service, so a broadcast can trigger send, connect or status
	 * without going through execute.
	 */
	public static IntentFilter getNotificationIntentFilter(){
		
		IntentFilter intentFilter = new IntentFilter();
		
		intentFilter.addAction(BLEManager.kBLEConnectedNotification);
		intentFilter.addAction(BLEManager.kBLEDisconnectedNotification);
		intentFilter.addAction(BLEManager.kBLEDataReceivedNotification);
		intentFilter.addAction(BLEManager.kBLEStatusUpdatedNotification);
		intentFilter.addAction(BLEManager.kBLEStatusReadNotification);
		intentFilter.addAction(BLEManager.kBLEScanStoppedNotification);
		intentFilter.addAction(BLEManager.kBLEDeviceFoundNotification);
		intentFilter.addAction(BLEManager.kBLEOperationFailureNotification);
		intentFilter.addAction(BLEManager.kBLEOperationSuccessNotification);
		intentFilter.addAction(BLEManager.kBLEReadyNotification);
		intentFilter.addAction(BLEManager.kBLEDisabledNotification);
		intentFilter.addAction(BLEManager.kBLEEnableRequestNotification);
		intentFilter.addAction(BLEManager.kLocationUpdateNotification);
		
		intentFilter.addAction(BLEManager.kSendRequest);
		intentFilter.addAction(BLEManager.kConnectRequest);
		intentFilter.addAction(BLEManager.kGetStatusRequest);
		
		return intentFilter;
	}
	
	/**
	 * Without a handler argument this runs on the main thread for each matching broadcast. Fields
	 * are put into the shared templates just before sending, so each event carries the values of
	 * the current broadcast for the keys it sets.
	 */
	private final BroadcastReceiver BLEPluginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			try{
				String action = intent.getAction();
	
                if (!handsfreeEnabled) {
					
					if(BLEManager.kBLEConnectedNotification.equals(action)) {
						
						BLEConnected.put("peripheral_id", intent.getStringExtra(BLEManager.PARAM_DEVICE_ID));
						
						notifyJavascript(Status.OK, BLEConnected);
					}
					else if(BLEManager.kBLEReadyNotification.equals(action)){
						notifyJavascript(Status.OK, BLEReady);
					}
					else if(BLEManager.kBLEDisconnectedNotification.equals(action)) {
						BLEDisconnected.put("peripheral_id", intent.getStringExtra(BLEManager.PARAM_DEVICE_ID));
						
						notifyJavascript(Status.OK, BLEDisconnected);
					}
					else if(BLEManager.kBLEDeviceFoundNotification.equals(action)) {
						BLEDeviceFound.put("peripheral_id", intent.getStringExtra(BLEManager.PARAM_DEVICE_ID));
						BLEDeviceFound.put("mac", intent.getStringExtra(BLEManager.PARAM_DEVICE_MAC));
						
						notifyJavascript(Status.OK, BLEDeviceFound);
					}
					else if(BLEManager.kBLEScanStoppedNotification.equals(action)){
						notifyJavascript(Status.OK, BLEScanStopped);
					}
					else if(BLEManager.kBLEOperationSuccessNotification.equals(action)){
						BLESuccess.put("peripheral_id", intent.getStringExtra(BLEManager.PARAM_DEVICE_ID));
						
						notifyJavascript(Status.OK, BLESuccess);
					}
					else if(BLEManager.kBLEOperationFailureNotification.equals(action)) {
						BLEFailure.put("peripheral_id", intent.getStringExtra(BLEManager.PARAM_DEVICE_ID));
						BLEFailure.put("failed_op", intent.getStringExtra(BLEManager.PARAM_FAILED_OPERATION));
						
						notifyJavascript(Status.OK, BLEFailure);
					}
					else if(BLEManager.kBLEDataReceivedNotification.equals(action)){
						// The received data string is passed to JavaScript unchanged under
						// hex_received.
						BLEDataReceived.put("hex_received", intent.getStringExtra(BLEManager.PARAM_DATA_RECEIVED));
						BLEDataReceived.put("peripheral_id", intent.getStringExtra(BLEManager.PARAM_DEVICE_ID));
	
						notifyJavascript(Status.OK, BLEDataReceived);
					}
					else if(BLEManager.kBLEStatusUpdatedNotification.equals(action)){
						BLEStatusUpdated.put("hex_received", intent.getStringExtra(BLEManager.PARAM_DATA_RECEIVED));
						BLEStatusUpdated.put("peripheral_id", intent.getStringExtra(BLEManager.PARAM_DEVICE_ID));
	
						notifyJavascript(Status.OK, BLEStatusUpdated);
					}
					else if(BLEManager.kBLEStatusReadNotification.equals(action)){
						BLEStatusRead.put("hex_received", intent.getStringExtra(BLEManager.PARAM_DATA_RECEIVED));
						BLEStatusRead.put("peripheral_id", intent.getStringExtra(BLEManager.PARAM_DEVICE_ID));
						
						notifyJavascript(Status.OK, BLEStatusRead);
					}
					else if(BLEManager.kBLEDisabledNotification.equals(action)){
						notifyJavascript(Status.OK, BLEOff);
					}
					else if(BLEManager.kBLEEnableRequestNotification.equals(action)){
						// The service asks for Bluetooth to be enabled: the first request shows
						// the prompt, and a repeat while it is still pending reports BLEOff.
						requestBLEEnabled();
					}
					else if(BLEManager.kLocationUpdateNotification.equals(action)){
						LocationUpdate.put("location", intent.getStringExtra(BLEManager.PARAM_LOCATION));
						
						notifyJavascript(Status.OK, LocationUpdate);
					}
					else if(BLEManager.kConnectRequest.equals(action)) {
						// Rebuilds the request as an explicit intent to BLEManager, copying only
						// the device id.
						Intent bleIntent = new Intent(context, BLEManager.class);
						bleIntent.setAction(BLEManager.kConnectRequest);
						bleIntent.putExtra(BLEManager.PARAM_DEVICE_ID, intent.getStringExtra(BLEManager.PARAM_DEVICE_ID));
					
						context.startService(bleIntent);
					}
					else if(BLEManager.kGetStatusRequest.equals(action)){
						Intent bleIntent = new Intent(context, BLEManager.class);
						bleIntent.setAction(BLEManager.kGetStatusRequest);
						bleIntent.putExtra(BLEManager.PARAM_DEVICE_ID, intent.getStringExtra(BLEManager.PARAM_DEVICE_ID));
	
						context.startService(bleIntent);
					}
					else if(BLEManager.kSendRequest.equals(action)){
						Intent bleIntent = new Intent(context, BLEManager.class);
						bleIntent.setAction(BLEManager.kSendRequest);
						bleIntent.putExtra(BLEManager.PARAM_DEVICE_ID, intent.getStringExtra(BLEManager.PARAM_DEVICE_ID));
						bleIntent.putExtra(BLEManager.PARAM_DATA, intent.getStringExtra(BLEManager.PARAM_DATA));
						
						// The handsfree flag defaults to false when the broadcast lacks it, and a
						// missing message array is passed on as null.
						bleIntent.putExtra(BLEManager.PARAM_HANDSFREE, intent.getBooleanExtra(BLEManager.PARAM_HANDSFREE, false));
						bleIntent.putExtra(BLEManager.PARAM_HANDSFREE_MESSAGE, intent.getStringArrayExtra(BLEManager.PARAM_HANDSFREE_MESSAGE));
	
						context.startService(bleIntent);
					}
					else {
						Log.w(TAG, "Unknown notification received");
					}
				}
				
			}
			catch (JSONException e){
				// A failed put leaves that event unsent; the stack trace is only printed.
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Both callbacks are empty, and the binder passed to onServiceConnected is not kept.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder ibinder) {}

	    @Override
	    public void onServiceDisconnected(ComponentName name) {}
	};
}
