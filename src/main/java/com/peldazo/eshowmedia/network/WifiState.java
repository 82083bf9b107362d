/*
 * Reports whether the active network is a connected Wi-Fi network, using the running
 * MediaService's context.
 */
package com.peldazo.eshowmedia.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peldazo.eshowmedia.service.MediaService;

/**
 * Tells whether the phone is on Wi-Fi, where the receivers are.
 */
public class WifiState {

	private static WifiState instance;

	public static WifiState getInstance() {
		if (instance == null) {
			instance = new WifiState();
		}
		return instance;
	}

	public boolean isWifiConnected() {
		// MediaService must already be created, since getInstance returns null until its onCreate.
		ConnectivityManager mgr = (ConnectivityManager) MediaService.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mgr.getActiveNetworkInfo();
		// With no active network, info is null and the answer is false.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
	}
}
