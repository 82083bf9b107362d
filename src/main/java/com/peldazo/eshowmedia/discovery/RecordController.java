/*
 * Starts, restarts and stops screen capture through the ScreenEncoder singleton, and keeps the
 * control link to the receiving host through EncoderController. A start records the context and
 * intent so that restart can reuse them. After a successful start it connects to the host on port
 * 35000, sends the frame size and command 19, and takes a screen-dim wake lock. A stop sends
 * command 20, stops capture, disconnects and releases the lock. The post methods keep at most one
 * queued message per code on the MediaHandler.
 */
package com.peldazo.eshowmedia.discovery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.peldazo.eshowmedia.core.EncoderController;
import com.peldazo.eshowmedia.encoder.MediaHandler;
import com.peldazo.eshowmedia.encoder.ScreenEncoder;
import com.peldazo.eshowmedia.manager.OutputSettings;
import com.peldazo.eshowmedia.service.MediaService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton that drives screen capture and its control connection. All start, restart and stop
 * work runs on the executor, one call at a time in call order, off the caller's thread.
 */
public class RecordController {
	
	private static RecordController instance;
	ExecutorService executor;
	PowerManager.WakeLock wakeLock;
	Context context;
	Intent intent;
	/**
	 * Read and written by the executor tasks and through the public accessors.
	 */
	boolean recording;	
	private Bitmap thumbnail;
	/**
	 * Created in the constructor. The field is public, so the post methods still check it for
	 * null.
	 */
	public MediaHandler messageHandler;
	private RecordController(){
		this.messageHandler = new MediaHandler();
		this.executor = Executors.newSingleThreadExecutor();
	}
	
	public static RecordController getInstance(){
		if(instance == null){
			instance = new RecordController();
		}
		return instance;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	/**
	 * Does nothing when already recording. The ip is stored on ScreenEncoder and read back from
	 * there for the connect call.
	 */
	public void startRecording(final Context ctx, final String ip, final Intent intent){
		executor.execute(new Runnable() {

			@Override
			public void run() {
				if(!RecordController.this.isRecording()){
					RecordController.this.intent = intent;
					RecordController.this.context = ctx;
					ScreenEncoder.getInstance().setHostIp(ip);
					int resolution = OutputSettings.getInstance().getResolution();
					boolean started =  ScreenEncoder.getInstance().startRecordVideo(ctx, intent, resolution);
					// When startRecordVideo returns false, the flag stays false, so a later call
					// can try again.
					if(started){
						setRecording(true);
						// The connection must be open before the size and command below are sent
						// over it.
						EncoderController.getInstance().connect(ScreenEncoder.getInstance().getHostIp(), 35000);
						int width = ScreenEncoder.getInstance().getWidth();
						int height = ScreenEncoder.getInstance().getHeight();					
						Log.v("IPTAG", "start record video width ....."+width+"......height....."+height);
						EncoderController.getInstance().sendSizeCommand(48, width, height);						
						sendCommand(19);
						// The lock is made only when none is held. stopRecording clears the field,
						// so each start after a stop takes a new lock.
						if(wakeLock == null){
							try{
								PowerManager mgr = (PowerManager) MediaService.getInstance().getSystemService(Context.POWER_SERVICE);
								wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"eshowpro_");
								wakeLock.acquire();
							}catch(Exception e){
								e.printStackTrace();								
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Reuses the context and intent saved by the last startRecording. It does not reconnect, so
	 * the size and command go over the existing connection. It also starts streaming explicitly.
	 */
	public void restartRecording(){
		executor.execute(new Runnable() {
			
			@Override
			public void run() {		
				ScreenEncoder.getInstance().stopRecordVideo();			
				setRecording(true);					
				int resolution = OutputSettings.getInstance().getResolution();
				Context context = RecordController.this.context;
				boolean started =  ScreenEncoder.getInstance().startRecordVideo(context, RecordController.this.intent, resolution);
				if(started){						
					int width = ScreenEncoder.getInstance().getWidth();
					int height = ScreenEncoder.getInstance().getHeight();
					Log.v("IPTAG", "restart media record width ....."+width+".......height....."+height);
					EncoderController.getInstance().sendSizeCommand(48, width, height);						
					sendCommand(19);
					ScreenEncoder.getInstance().startStreaming();
					if(wakeLock == null){
						try{
							PowerManager mgr = (PowerManager) MediaService.getInstance().getSystemService(Context.POWER_SERVICE);
							wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"eshowpro_");
							wakeLock.acquire();							
						}catch(Exception e){
							e.printStackTrace();
						}
					}	
				}	
			}
		});
	}
	
	/**
	 * Command 20 is sent before disconnect so that it still has an open connection to travel over.
	 */
	public void stopRecording(){
		executor.execute(new Runnable() {			
			@Override
			public void run() {
				setRecording(false);
				sendCommand(20);
				ScreenEncoder.getInstance().stopRecordVideo();
				EncoderController.getInstance().disconnect();
				if(wakeLock != null){
					wakeLock.release();
					wakeLock = null;
				}		
			}
		});		
	}
	

	
	public void sendCommand(int cmdId){
		EncoderController.getInstance().sendCommand(cmdId);
	}
	
	/**
	 * Decodes the resource once. getThumbnail returns the last decoded bitmap, or null before the
	 * first load.
	 */
	public void loadThumbnail(Context ctx, int resId){
		this.thumbnail =  BitmapFactory.decodeResource(ctx.getResources(),resId);
	}	

    public Bitmap getThumbnail(){
    	return thumbnail;
    } 
    
    /**
     * The message is obtained before removeMessages, which only drops queued messages, so the new
     * one survives. The lock keeps one caller's remove and send from interleaving with another's.
     */
    public void postMessage(int what, String text){
		if(messageHandler != null){
			synchronized (messageHandler) {
				Message msg = messageHandler.obtainMessage(what,0,0,text);
				messageHandler.removeMessages(what);
				messageHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Same replace-then-send rule as postMessage, with arg carried in arg1.
	 */
	public void postMessageWithArg(int what,int arg, String text){
		if(messageHandler != null){
			synchronized (messageHandler) {
				Message msg = messageHandler.obtainMessage(what,arg,0,text);
				messageHandler.removeMessages(what);
				messageHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Each call cancels any pending message with the same code. Two calls postDelayedWithArg(5, 1,
	 * 3000) made 1 s apart leave only the second, due 3 s after it.
	 */
	public void postDelayedWithArg(int what,int arg, long time){
		if(messageHandler != null){
			synchronized (messageHandler) {
				Message msg = messageHandler.obtainMessage(what,arg,0,null);
				messageHandler.removeMessages(what);
				messageHandler.sendMessageDelayed(msg, time);
			}
		}
	}

	public void postDelayed(int what, long time){
		if(messageHandler != null){
			synchronized (messageHandler) {
				Message msg = messageHandler.obtainMessage(what,0,0,null);
				messageHandler.removeMessages(what);
				messageHandler.sendMessageDelayed(msg, time);
			}
		}
	}
}
