package com.peldazo.eshowmedia.core;

import android.util.Log;

import com.peldazo.eshowmedia.discovery.RecordController;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * The control link to the receiver. Each message, both ways, is three big-endian 32-bit ints:
 * the command id (or message what), arg1 and arg2; a command without arguments sends zeros.
 * Received messages go to MediaHandler on the main thread through RecordController.
 */
public class EncoderController {

	private static EncoderController instance;
	private volatile Socket socket;
	private OutputStream output;
	private volatile boolean enabled;

	public static EncoderController getInstance() {
		if (instance == null) {
			instance = new EncoderController();
		}
		return instance;
	}

	/**
	 * Blocks while connecting, so it is called off the main thread. On success the reader thread
	 * starts and message 102 starts the keep-alive.
	 */
	public synchronized void connect(String ip, int port) {
		try {
			final Socket s = new Socket(ip, port);
			socket = s;
			output = s.getOutputStream();
			enabled = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					readMessages(s);
				}
			}).start();
			RecordController.getInstance().postMessageWithArg(102, 0, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void readMessages(Socket s) {
		try {
			DataInputStream input = new DataInputStream(s.getInputStream());
			while (true) {
				int what = input.readInt();
				int arg1 = input.readInt();
				input.readInt();
				Log.v("IPTAG", "receiver message ....." + what + " arg1 ....." + arg1);
				RecordController.getInstance().postMessageWithArg(what, arg1, null);
			}
		} catch (IOException e) {
			// A link closed by disconnect, or replaced by a newer one, is no broken connection.
			if (enabled && socket == s) {
				RecordController.getInstance().postMessageWithArg(0, 0, null);
			}
		}
	}

	public void sendCommand(int id) {
		write(id, 0, 0);
	}

	public void sendSizeCommand(int id, int width, int height) {
		write(id, width, height);
	}

	private synchronized void write(int id, int arg1, int arg2) {
		if (!enabled) {
			return;
		}
		try {
			output.write(ByteBuffer.allocate(12).putInt(id).putInt(arg1).putInt(arg2).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void disconnect() {
		enabled = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	public boolean isEnabled() {
		return enabled;
	}
}
