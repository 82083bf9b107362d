/*
 * Looks for receivers in two ways: by multicast DNS on the service type "_eshow._tcp.local.", and
 * by probing an address built from the Wi-Fi address for a TCP listener on port 35000. Each
 * startScan runs on a pooled thread. It takes a multicast lock, starts JmDNS on the local IPv4
 * address, adds the probed device when it answers, and registers a listener that fills a found set
 * and a lost set. After 1 s it reports the non-empty sets and calls stopScan, which tears down
 * JmDNS and the lock on the pool. jmDns, listener and multicastLock are shared fields, so they
 * always hold the latest scan's state.
 */
package com.peldazo.eshowmedia.discovery;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.peldazo.eshowmedia.R;
import com.peldazo.eshowmedia.callback.MediaListener;
import com.peldazo.eshowmedia.model.Device;
import com.peldazo.eshowmedia.network.WifiState;
import com.peldazo.eshowmedia.service.MediaService;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class ServiceScanner {

	private static ServiceScanner instance;
	private static String serviceType = "_eshow._tcp.local.";
	WifiManager.MulticastLock multicastLock;
	JmDNS jmDns;
	ServiceListener listener;
	ExecutorService executor = Executors.newCachedThreadPool();
	Handler handler = new Handler();
	/**
	 * Written by checkApReachable and read by buildApDevice during the same scan.
	 */
	String apHost;
	
	private ServiceScanner(){

	}

	public static ServiceScanner getInstance(){
		if(instance == null){
			instance = new ServiceScanner();
		}
		return instance;
	}

	/**
	 * Makes a new lock on each call and overwrites the field. stopScan releases whichever lock the
	 * field holds.
	 */
	private void acquireMulticastLock(){
		WifiManager wifi = (WifiManager) MediaService.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifi.createMulticastLock(MediaService.getInstance().getPackageName());
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();
	}

	public void startScan(final MediaListener callback){
		if(!WifiState.getInstance().isWifiConnected()){
			callback.onError(MediaService.getInstance().getResources().getString(R.string.wifistatus_text_title));
		}
		// Created for each scan. JmDNS callback threads fill these sets, and the delayed runnable
		// reads them.
		final HashSet<Device> devices = new HashSet<Device>();
		final HashSet<Device> lostDevices = new HashSet<Device>();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				acquireMulticastLock();
				// Only the first IPv4 address that is neither loopback nor link-local is used.
				// With none, or when multicast DNS cannot start there, the scan stops at once and
				// the callback is never called.
				InetAddress address = findLocalAddress();
				if(address != null){
					try{						
						jmDns = JmDNS.create(address);						
					}catch(Exception e){
						e.printStackTrace();	
						stopScan();
						return;
					}	
					// The probe blocks this thread for up to 1 s before the mDNS listener is
					// added.
					final Device apDevice = buildApDevice();
					if(apDevice != null){
						devices.add(apDevice);
					}
					listener = new ServiceListener(){

						@Override
						public void serviceResolved(ServiceEvent event) {							
							String name = event.getInfo().getName();														
							if(name != null) name = name.trim();
							String host = null;
							if(event.getInfo().getInetAddresses() != null && event.getInfo().getInetAddresses().length >0)
								host = event.getInfo().getInetAddresses()[0].getHostAddress();
							if(host != null && name != null){
								Device device = new Device(host, name);
								if(apDevice != null && apDevice.ip.equals(host)){
									devices.remove(apDevice);
								}
								devices.add(device);
							}				
						}

						@Override
						public void serviceRemoved(ServiceEvent event) {
							String name = event.getInfo().getName();														
							if(name != null) name = name.trim();
							String host = null;
							if(event.getInfo().getInetAddresses() != null && event.getInfo().getInetAddresses().length >0)
								host = event.getInfo().getInetAddresses()[0].getHostAddress();							
							// Unlike resolution, removal needs only an address, so the name may be
							// null.
							if(host != null){
								Device device = new Device(host, name);							
								lostDevices.add(device);
							}
						}

						@Override
						public void serviceAdded(ServiceEvent event) {	
							// serviceAdded carries only a type and a name. This asks JmDNS to
							// resolve the service with a 1 ms wait, and any result comes back
							// through serviceResolved.
							jmDns.requestServiceInfo(event.getType(), event.getName(), 1L);
						}						
					};
					Log.v("IPTAG", "Jmdns add listener .......");			
					jmDns.addServiceListener(serviceType,listener);

					// Results are reported 1 s after the listener is registered. When both sets
					// are empty, no callback is called at all.
					handler.postDelayed(new Runnable() {						
						@Override
						public void run() {
							Log.v("IPTAG", "get list size ......"+devices.size());
							if(devices.size() > 0 ){
								callback.onDevicesFound(devices);
							}
							if(lostDevices.size() > 0 ){
								callback.onDevicesLost(lostDevices);
							}						
							stopScan();						
						}
					}, 1000);
				}else{
					stopScan();
				}
			}
		});		
	}

	/**
	 * Runs on the pool. The listener is removed before JmDNS is closed, and the lock is released
	 * last.
	 */
	public void stopScan(){
		Log.v("IPTAG", "stop device scan ....");
		executor.execute(new Runnable() {			
			@Override
			public void run() {
				if(jmDns != null){
					if(listener != null){
						jmDns.removeServiceListener(serviceType, listener);
						listener = null;
					}					
					try{
						jmDns.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
				// jmDns is set to null only when a lock was held.
				if(multicastLock != null){
					multicastLock.release();
					multicastLock = null;
					jmDns = null;					
				}
			}
		});	
	}

	/**
	 * Walks every interface in enumeration order and returns the first address that survives the
	 * three filters. It returns null when none does or when enumeration throws.
	 */
	private InetAddress findLocalAddress(){
		InetAddress address = null;
		try{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces.hasMoreElements()){
				NetworkInterface networkInterface = interfaces.nextElement();
				Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					address = inetAddresses.nextElement();
					if (address instanceof Inet6Address)continue;
					if (address.isLoopbackAddress())continue;
					if (address.isLinkLocalAddress())continue; 
					return address;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	private String getApAddress() {
		Context ctx = MediaService.getInstance().getApplicationContext();
		WifiManager mgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		String apHost = "192.168.118.1";
		if (!mgr.isWifiEnabled()) {
			apHost = "192.168.118.1";
		} else {
			WifiInfo info = mgr.getConnectionInfo();
			int ip = info.getIpAddress();
			apHost = (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
					+ ((ip >> 16) & 0xFF) + "." + 1;
		}
		return apHost;
	}
	/**
	 * Any failure, including a connect timeout, gives false.
	 */
	private boolean canConnect(String host, int port, int timeout) {
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), timeout);
			s.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean checkApReachable() {
		apHost = getApAddress();		
		return canConnect(apHost, 35000, 1000);
	}

	private Device buildApDevice(){
		Device device = null;
		if (checkApReachable()) {
			Context ctx = MediaService.getInstance().getApplicationContext(); 
			WifiManager mgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			// The system returns the SSID wrapped in double quotes, which are stripped here before
			// it becomes the device name.
			String ssid = mgr.getConnectionInfo().getSSID().replace("\"","").replace("\"","");
			Log.v("IPTAG", "discoveryApMode ......ssid >>>>"+ssid+"..... apHost >>>>"+apHost);
			device = new Device(apHost, ssid);	
		}
		return device;
	}
}
