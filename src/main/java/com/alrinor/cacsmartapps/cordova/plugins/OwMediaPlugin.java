/*
 * Cordova plugin that maps the actions "file", "play" and "stop" onto OwMediaPlayer. "file" plays
 * a named asset and "play" decodes Base64 audio from the first argument. Both take an optional
 * duration as a second argument. Only the latest player is kept, and "stop" releases that player.
 * The return value tells Cordova whether the action was recognised and its arguments read.
 */
package com.alrinor.cacsmartapps.cordova.plugins;

import android.util.Base64;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OwMediaPlugin extends CordovaPlugin {

	/**
	 * A new file or play action replaces this reference; an earlier player is then released only
	 * by its own timer.
	 */
	private OwMediaPlayer owPlayer;
	
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		boolean validAction = true;
		try {
			if (action.equals("file")) {
				String duration = null;
				String params = data.getString(0);
				// The duration is read only when there are exactly two arguments. Otherwise it
				// stays null and the player uses its default.
				if(data.length() == 2){
					duration = data.getString(1);
				}
				if (params != null) {
					createMediaPlayer(params, duration, callbackContext);
					// "file" answers "OK" as soon as construction returns. "play" leaves the
					// result to the player.
					callbackContext.success("OK");
				}else{
					validAction = false;
					callbackContext.error("error");
				}
			} else if (action.equals("play")){
				String duration = null;
				String params = data.getString(0);
				if(data.length() == 2){
					duration = data.getString(1);
				}
				if (params != null) {
					byte[] content = Base64.decode(params.getBytes(),Base64.DEFAULT);
					createMediaPlayer(content, duration, callbackContext);
				}else{
					validAction = false;
					callbackContext.error("error");
				}
			}else if (action.equals("stop")){
				// "stop" reports success even when no player was ever created.
				if(owPlayer != null){
					stopSound();
				}
				callbackContext.success("OK");
			}else {
				validAction = false;
				callbackContext.error("error");
			}
		} catch (JSONException e) {
			// A missing argument index in getString raises this exception, so the action is
			// reported as an error and false is returned.
			validAction = false;
			callbackContext.error("error");
		}
		return validAction;
	}

	/**
	 * The overloads are chosen by argument type: bytes build a temp-file player, and a string
	 * names an asset.
	 */
	private void createMediaPlayer(byte[] content, String duration, CallbackContext callbackContext) {
		owPlayer = new OwMediaPlayer(this.cordova.getActivity(),content, duration, callbackContext);
	}
	
	private void createMediaPlayer(String fileName, String duration, CallbackContext callbackContext) {
		owPlayer = new OwMediaPlayer(this.cordova.getActivity(),fileName, duration, callbackContext);
	}
	
	private void stopSound(){
		owPlayer.releaseMediaPlayer();
	}
	
}
