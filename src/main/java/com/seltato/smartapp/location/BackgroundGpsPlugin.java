/*
 * Each call builds one intent for LocationUpdateService that carries the call's action, fills its
 * extras from the arguments for start and onPaceChange, sends it with startService, and answers
 * success without waiting for the service. A missing argument, or one that is not a JSON object or
 * boolean where those are read, throws JSONException before anything is sent.
 */
package com.seltato.smartapp.location;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova bridge for LocationUpdateService: "start" [stationaryRadius, {latitude, longitude}],
 * "onPaceChange" [pace] and "stop" become the service's start intents of the same actions.
 */
public class BackgroundGpsPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		Activity activity = this.cordova.getActivity();
		Intent intent = new Intent(activity, LocationUpdateService.class);
		intent.setAction(action);
		if (action.equals("start")) {
			intent.putExtra("stationaryRadius", data.getString(0));
			intent.putExtra("locationtarget", data.getJSONObject(1).toString());
		} else if (action.equals("onPaceChange")) {
			intent.putExtra("pace", data.getBoolean(0));
		} else if (!action.equals("stop")) {
			// Any other action answers "error", returns false and starts nothing.
			callbackContext.error("error");
			return false;
		}
		activity.startService(intent);
		callbackContext.success();
		return true;
	}
}
