package com.peldazo.eshowmedia.core;

import android.content.Context;
import android.content.Intent;

import com.peldazo.eshowmedia.callback.ShareListener;
import com.peldazo.eshowmedia.discovery.RecordController;
import com.peldazo.eshowmedia.manager.ListenerRegistry;
import com.peldazo.eshowmedia.model.Device;
import com.peldazo.eshowmedia.service.MediaService;

/**
 * The app's entry to the share engine: setup, and starting and stopping a share.
 */
public class ShareControl {

	private static ShareControl instance;

	public static ShareControl getInstance() {
		if (instance == null) {
			instance = new ShareControl();
		}
		return instance;
	}

	public void init(Context context, int logoResId) {
		Context appContext = context.getApplicationContext();
		RecordController.getInstance().loadThumbnail(appContext, logoResId);
		appContext.startService(new Intent(appContext, MediaService.class));
	}

	public boolean isSharing() {
		return RecordController.getInstance().isRecording();
	}

	/**
	 * data is the screen capture consent that the user gave.
	 */
	public void startShare(Context context, Device device, Intent data) {
		ListenerRegistry.pendingRequest = device;
		RecordController.getInstance().startRecording(context, device.ip, data);
		for (ShareListener listener : ListenerRegistry.getShareListeners()) {
			listener.onShareStart();
		}
	}

	public void stopShare() {
		RecordController.getInstance().stopRecording();
		for (ShareListener listener : ListenerRegistry.getShareListeners()) {
			listener.onShareEnd();
		}
	}

	/**
	 * The receiver answers the full-screen command with message 24, which restarts the recording.
	 */
	public void switchFullView() {
		if (isSharing()) {
			RecordController.getInstance().sendCommand(24);
		}
	}
}
