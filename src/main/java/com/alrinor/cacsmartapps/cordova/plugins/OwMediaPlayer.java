/*
 * Plays a looping audio clip on the voice-call stream for a limited time. The clip comes either
 * from raw bytes written to a temporary file or from an app asset. Each constructor prepares a
 * MediaPlayer, takes audio focus and sets in-call mode through initAudio, starts a KeepAliveThread
 * and then starts playback. The thread sleeps for the requested duration, or KEY_VALIDITY_DELAY
 * seconds, then calls releaseMediaPlayer, which a stop can also call; the null test on
 * keepAliveThread under the object lock lets only the first call release the player. If setup
 * fails, releaseFailedPlayer releases the player and reports an error instead.
 */
package com.alrinor.cacsmartapps.cordova.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.cordova.CallbackContext;

public class OwMediaPlayer {

	/**
	 * Default playback time in seconds, used when no duration is given.
	 */
	private final int KEY_VALIDITY_DELAY = 10;
	
	private KeepAliveThread keepAliveThread;
	
	private MediaPlayer player;
	
	private CallbackContext callBackContext;
	
    private AudioManager audioManager;
	
	
	public OwMediaPlayer(Activity activity, byte[] audioKey, String duration, CallbackContext callback) {
		try{
			keepAliveThread = new KeepAliveThread(duration);
			callBackContext = callback;
			Context context = activity.getApplicationContext();
			// The bytes go to a private file in the app's files directory because the player is
			// given a file descriptor. openFileOutput with this name writes to the same file that
			// createTempFile made.
			File file = File.createTempFile("audio", "mp3", context.getFilesDir());
		    FileOutputStream fos = context.openFileOutput(file.getName(),Context.MODE_PRIVATE);
		    fos.write(audioKey);
		    fos.close();
		    
		    player = new MediaPlayer();
			FileInputStream fis = new FileInputStream(file.getAbsoluteFile());
			try {
				player.setDataSource(fis.getFD());
				// Looping keeps the clip playing until the timer or a stop releases the player.
				player.setLooping(true);
				// The stream is closed and the temp file deleted in finally whether prepare succeeds
				// or throws, so either way only after prepare has read the audio from it.
				player.prepare();
			} finally {
				fis.close();
				file.delete();
			}
			// Audio mode and focus change only after prepare has succeeded, so a failed prepare
			// leaves them untouched.
			initAudio(activity);
			keepAliveThread.start();
			System.out.println("OWMEDIA PLAYER Start Playing"); 
			player.start();
			
		}catch(Exception e){
			// Any failure lands here, whether it comes from writing the file, reading it or
			// preparing the player.
			releaseFailedPlayer();
		}
	}
	
	public OwMediaPlayer(Activity activity, String fileName, String duration, CallbackContext callback) {
		try{
			keepAliveThread = new KeepAliveThread(duration);
			callBackContext = callback;
	
	        Context context = activity.getApplicationContext();
	        AssetManager assetManager = activity.getAssets();
	        System.out.println("OWMEDIA PLAYER opening file "+fileName);
	        AssetFileDescriptor descriptor = assetManager.openFd(fileName);
	        FileDescriptor fd = descriptor.getFileDescriptor();
	
	        player = new MediaPlayer();
	        System.out.println("OWMEDIA PLAYER Media PLayer created"); 
	        try {
	        	// The offset and length limit playback to this asset's region within the file the
	        	// descriptor refers to.
	        	player.setDataSource(fd, descriptor.getStartOffset(), descriptor.getLength());
	        } finally {
	        	// The player keeps its own copy of the descriptor, so it is closed here either way.
	        	descriptor.close();
	        }
	        System.out.println("OWMEDIA PLAYER Media PLayer Datasourced"); 
	        player.prepare();
	        player.setLooping(true);
	        initAudio(activity);
			keepAliveThread.start();
			System.out.println("OWMEDIA PLAYER Start Playing"); 
	        player.start();
	        
		}catch(Exception e){
			System.out.println("OWMEDIA PLAYER Exception"+e); 
			releaseFailedPlayer();
		}
	}

	/**
	 * A player that failed to start is released and the caller gets an error. Clearing
	 * keepAliveThread makes a later stop or timer release do nothing.
	 */
	private void releaseFailedPlayer(){
		// The player is null when the failure came before its creation, for example when openFd
		// throws.
		if (player != null){
			player.release();
		}
		keepAliveThread = null;
		callBackContext.error("error");
	}

	/**
	 * Kept in a field so that abandonAudioFocus is given the same listener instance that requested
	 * focus.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener;
	
	private void initAudio(Activity activity)
	{
		afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				System.out.println("onAudioFocusChange "+focusChange);
				// Every focus change resets the mode to normal, ending in-call mode; the branches
				// below only log.
				audioManager.setMode(AudioManager.MODE_NORMAL);
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					System.out.println("Clearing AudioManager AUDIOFOCUS_LOSS");
				}
			}
		};
		// Fraction of the stream's maximum index. A maximum of 5 gives round(4.0) = 4, and a
		// maximum of 7 gives round(5.6) = 6.
		double percentVolume = 0.8;
		audioManager = (AudioManager) activity.getApplicationContext().getSystemService (Context.AUDIO_SERVICE);
		audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL,	AudioManager.AUDIOFOCUS_GAIN);
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		// While this activity is in front, the hardware volume keys adjust the voice-call stream.
		activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		// percentVolume of the stream's maximum index.
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int) Math.round(percentVolume * audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)), AudioManager.FLAG_SHOW_UI);
	}
	
	public synchronized void releaseMediaPlayer(){
		System.out.println("-BEGIN- releaseMediaPlayer");
		if (keepAliveThread != null){
			// The interrupt wakes a sleeping timer early. Its own later call then finds
			// keepAliveThread null and does nothing.
			keepAliveThread.interrupt();
			if (player != null){
				System.out.println("release MediaPlayer");
				player.release();
			}
			keepAliveThread = null;
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.abandonAudioFocus(afChangeListener);
			// Reports the end of playback on the callback that was given to the constructor.
			callBackContext.success();
		}
		System.out.println("-END- releaseMediaPlayer");
	}
	
	/**
	 * Inner class, so it reads the outer KEY_VALIDITY_DELAY and calls the outer
	 * releaseMediaPlayer.
	 */
	private class KeepAliveThread extends Thread{
		
		private String duration;
        
		public KeepAliveThread(String duration){
			this.duration = duration;
		}
		
		
		public void run(){
			System.out.println("-BEGIN- invalidator thread");
			// 10 seconds, 10000 ms, unless a duration is supplied.
			int durationMilisec = KEY_VALIDITY_DELAY * 1000;
			try {
				if(duration != null){
					// Duration is in seconds, e.g. "5" gives 5000 ms and "2.5" gives 2500 ms.
					durationMilisec = (int) (Double.parseDouble(duration) * 1000);
				}
				Thread.sleep(durationMilisec);
			} catch (InterruptedException e) {
				System.out.println("-INTERRUPTED - invalidator thread");
			}
			// Reached after the full sleep or after an interrupt.
			releaseMediaPlayer();
			System.out.println("-END- invalidator thread");
		}
		
	}

}
