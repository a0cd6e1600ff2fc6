/*
 * Runs one BLE request for a BLESocket on its own thread with a Looper, holding a partial wake
 * lock from the start of run until the loop ends. run prepares the looper and publishes it
 * together with a SocketHandler under the thread's monitor. It then issues the send, status or
 * connect request chosen by actionRequested and loops. A kSocketDisconnect message closes the
 * socket and quits the looper, which lets run release the wake lock. getLooper and getHandler
 * block until run has set their field and return null once the thread is not alive.
 */
package com.seltato.smartapp.bleplugin;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import java.util.UUID;

/**
 * Thread class to deliver every BLE message 
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class SocketThread extends Thread {
	
	public short 				actionRequested;
	public byte[] 				dataToSend		 = null;
	
	private static final String TAG = SocketThread.class.getSimpleName();
	
	public BLESocket 			socket			= null;
	
	public BLEManager 		manager		= null;
	
	/**
	 * Suffix for thread names, so successive threads are named SocketThread0, SocketThread1 and so
	 * on.
	 */
	static int count = 0;
    
    Looper mLooper;
    int mTid = -1;
    int mPriority;
    
    public Handler mHandler;
    
    /**
     * The socket is built on the caller's thread, and data is used only for ACTION_SEND.
     */
    public SocketThread(short action, BLEManager aManager, BluetoothDevice device, String id, UUID service, byte[] data){
    
        super("SocketThread" + count);
        count++;
        
        this.socket = new BLESocket(aManager, device, id, service);
        this.actionRequested = action;
        
        this.manager = aManager;
        
        this.dataToSend = data;
    }

    protected void onLooperPrepared(){
        //no-op
    }

    @Override
    public void run(){
    
    	PowerManager mgr = (PowerManager) manager.getSystemService(Context.POWER_SERVICE);
    	// The partial wake lock keeps the CPU running while the request is in flight, even with
    	// the screen off.
    	PowerManager.WakeLock wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    	wl.acquire();
    	
        mTid = android.os.Process.myTid();
        Looper.prepare();
        // The handler is set with the looper, under the monitor, so getHandler is woken once both are set.
        synchronized(this){
            mLooper = Looper.myLooper();
            mHandler = new SocketHandler(mLooper);
            notifyAll();
        }
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        
        onLooperPrepared();
        
        // launch the request
        if (actionRequested == BLEManager.ACTION_SEND) {
        	socket.requestSend(dataToSend);
        }
        if (actionRequested == BLEManager.ACTION_STATUS) {
    		socket.requestStatus();
    	}
    	if (actionRequested == BLEManager.ACTION_CONNECT) {
    		socket.requestConnect();
    	}
        
        Looper.loop();

    	// lock released after Looper.quitSafely has been delivered
    	wl.release();
        mTid = -1;
    }
    
    private final class SocketHandler extends Handler{
        
    	public SocketHandler(Looper looper) {
            
    		super(looper);
        }
        
    	@Override
        public void handleMessage(Message msg) {
            
        	// Comparing the constant against msg.obj means a null obj is ignored, and any other
        	// message has no effect.
        	if (BLEManager.kSocketDisconnect.equals(msg.obj)) {
        	
        		// close the socket
        		socket.close();
        		
        		this.getLooper().quitSafely();
        	}
        }
    }

    /**
     * Returns null before the thread starts and after it ends; otherwise waits until run has
     * created the looper.
     */
    public Looper getLooper(){

        if (!isAlive()) {
            return null;
        }

        // If the thread has been started, wait until the looper has been created.
        synchronized (this) {
            while (isAlive() && mLooper == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return mLooper;
    }
    public Handler getHandler() {

        if (!isAlive()) {
            return null;
        }

        // If the thread has been started, wait until the handler has been created.
        synchronized (this) {
            while (isAlive() && mHandler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return mHandler;
    }
    /**
     * quit drops any pending messages, whereas quitSafely lets those already due be handled first.
     */
    public boolean quit() {

        Looper looper = getLooper();

        if (looper!= null) {
            looper.quit();
            return true;
        }

        return false;
    }
    public boolean quitSafely() {

        Looper looper = getLooper();

        if (looper != null) {
            looper.quitSafely();
            return true;
        }

        return false;
    }

    public int getThreadId() {
        return mTid;
    }

}
