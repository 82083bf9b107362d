package com.peldazo.eshowmedia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.peldazo.eshowmedia.callback.MediaListener;
import com.peldazo.eshowmedia.manager.ListenerRegistry;

/**
 * The engine's service, started by ShareControl.init. Its context serves the searches and the
 * recorder; once it runs, the registered MediaListeners are told they can search.
 */
public class MediaService extends Service {

	private static MediaService instance;

	public static MediaService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		for (MediaListener listener : ListenerRegistry.getMediaListeners()) {
			listener.onReady();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
