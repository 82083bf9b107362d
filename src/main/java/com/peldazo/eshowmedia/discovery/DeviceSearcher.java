/*
 * Finds devices on the local network by multicasting a JSON search request and collecting JSON
 * replies on the same group and port. A call to search queues a send step on the handler 1 s
 * later. sendSearch takes the Wi-Fi multicast lock and sends the request on a pooled thread, then
 * schedules the receive step. receiveAcks gathers replies until the socket stops receiving and
 * hands the set to the stored listener 2 s later, then releases the lock. The callback and both
 * sockets are fields shared by every search on the singleton.
 */
package com.peldazo.eshowmedia.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.peldazo.eshowmedia.callback.MediaListener;
import com.peldazo.eshowmedia.model.Device;
import com.peldazo.eshowmedia.service.MediaService;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DeviceSearcher {

	public static DeviceSearcher instance;
	private final String sendGroupAddress = "224.0.1.2";
	private final int sendPort = 50000;
	private MulticastSocket sendSocket;
	private InetAddress sendGroup;
	private final static int MSG_SEND_SEARCH = 1;
	private final static int MSG_RECEIVE_ACK = 2;
	ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Turns the two message codes into the send and receive steps, running them on the thread
	 * whose looper this handler was bound to when the singleton was built.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MSG_SEND_SEARCH:
				sendSearch();
				break;
			case MSG_RECEIVE_ACK:
				receiveAcks();
				break;
			default:				
				break;					
			}
		}
		
	};
	private MediaListener callback;
	private final String receiveGroupAddress = "224.0.1.2";
	private final int receivePort = 50000;
	private MulticastSocket receiveSocket;
	private InetAddress receiveGroup;
	WifiManager.MulticastLock multicastLock;
	WifiManager wifiManager;
	private DeviceSearcher(){

	}

	public static DeviceSearcher getInstance(){
		if(instance == null){
			instance = new DeviceSearcher();
		}
		return instance;
	}



	/**
	 * A fresh socket is opened for each send, and the finally block in sendSearch closes it. A
	 * time-to-live of 4 limits the request to four router hops. Errors are only printed, so send
	 * then fails on a null or closed socket and takes the failure path.
	 */
	private void openSendSocket() {
		try{
			sendSocket = new MulticastSocket(sendPort);
			sendGroup = InetAddress.getByName(sendGroupAddress);
			sendSocket.setTimeToLive(4);
			sendSocket.joinGroup(sendGroup);			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds the request as a JSON object with four fixed string fields. Replies only count when
	 * their MsgName is "SearchDeviceAck".
	 */
	private String buildSearchRequest() throws Exception{
		JSONObject object = new JSONObject();
		object.put("MsgName", "SearchDevice");
		object.put("Device_Type","DeviceManagerSoftware");
		object.put("Odm_Name","EXAMPLEODM");
		object.put("Product_Id","EXAMPLECO");
		return object.toString();
	}

	/**
	 * The listener is stored only when no send step is already queued. A second call within the 1
	 * s delay keeps the first listener and adds no extra search.
	 */
	public void search(MediaListener listener){
		if(!handler.hasMessages(MSG_SEND_SEARCH)){
			this.callback = listener;
			handler.sendEmptyMessageDelayed(MSG_SEND_SEARCH,1000);
		}	
	}	

	/**
	 * Timeline for one search: the request goes out at t=0, the receive message is queued at about
	 * t=1 s, and receiving starts at about t=1.5 s.
	 */
	private void sendSearch(){
		acquireMulticastLock();
		executor.execute(new Runnable() {

			@Override
			public void run() {				
				openSendSocket();
				try{					
					byte[] data = buildSearchRequest().getBytes();	

					DatagramPacket packet = new DatagramPacket(data, data.length);						
					packet.setAddress(sendGroup);
					packet.setPort(sendPort);				
					sendSocket.send(packet);
					// start listening for replies shortly after the request was sent
					handler.postDelayed(new Runnable() {			
						@Override
						public void run() {
							handler.removeMessages(MSG_SEND_SEARCH);
							handler.sendEmptyMessageDelayed(MSG_RECEIVE_ACK, 500);
						}
					},1000);
				}catch(Exception e){			
					handler.removeMessages(MSG_SEND_SEARCH);			
					e.printStackTrace();
					releaseMulticastLock();
				}finally{
					// The send socket is closed on both paths. A fresh one is opened for the next
					// search.
					if(sendSocket != null){
						sendSocket.close();
					}
				}
			}
		});				
	}

	public void openReceiveSocket() {
		try{
			receiveSocket = new MulticastSocket(receivePort);
			receiveGroup = InetAddress.getByName(receiveGroupAddress);
			receiveSocket.joinGroup(receiveGroup);
			// The receive loop ends when no reply has come for this long.
			receiveSocket.setSoTimeout(3000);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void receiveAcks(){
		// A new set is made for each receive round and shared with the delayed report runnable.
		final HashSet<Device> devices = new HashSet<Device>();
		executor.execute(new Runnable() {

			@Override
			public void run() {
				openReceiveSocket();
				try{		
					// The one buffer is reused for every packet. The string is built from the
					// whole buffer, and trim drops the trailing zero characters.
					byte[] bytes = new byte[1024];	
					// Only an exception ends this loop, such as the receive timeout once the replies
					// stop. Devices are reported from the catch block 2 s later.
					while(true){						
						DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
						receiveSocket.receive(packet);
						String data = new String(packet.getData());
						data = data.trim();
						Log.v("IPTAG", "receiver devices ......"+data);
						// A reply that is not valid JSON throws here. That ends the loop early and
						// reports whatever was gathered so far.
						JSONObject json = new JSONObject(data);
						String msgName = json.optString("MsgName");
						// optString returns "" for a missing key, so a reply without these fields
						// still yields a device with empty values.
						String deviceName = json.optString("Wifi_SSID");
						String hostIp = json.optString("Wired_IpAddr");
						if(msgName.equals("SearchDeviceAck")){							
							Device device = new Device(hostIp, deviceName);
							devices.add(device);
						}
					}	
				}catch(Exception e){						
					e.printStackTrace();
					if(receiveSocket != null){
						receiveSocket.close();
					}
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Reports to whichever listener the latest accepted search call
							// stored.
							callback.onDevicesFound(devices);	
							releaseMulticastLock();
						}
					},2000);
				}
			}
		});			
	}

	 /**
	  * The WifiManager is looked up again on every call through the service's application context.
	  */
	 public void acquireMulticastLock(){
		 wifiManager =(WifiManager) MediaService.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		 // One reference-counted lock for all searches: each acquire is matched by one release,
		 // after its replies are reported or when its request fails.
		 if(multicastLock == null){
			 multicastLock=wifiManager.createMulticastLock("Device");
		 }
		 multicastLock.acquire();
	 }


	 /**
	  * release throws when the lock is already fully released. The exception is only printed, so
	  * extra releases are harmless here.
	  */
	 public void releaseMulticastLock(){
		 try{
			 if(multicastLock!=null){
				 multicastLock.release();
			 }
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	 }
}
