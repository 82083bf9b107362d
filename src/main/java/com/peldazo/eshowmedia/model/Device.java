package com.peldazo.eshowmedia.model;

import java.io.Serializable;

/**
 * A receiver found on the network. Equal and hashed by ip, so one receiver is one entry in a set
 * whichever search found it.
 */
public class Device implements Serializable {

	public String ip;
	public String name;

	public Device(String ip, String name) {
		this.ip = ip;
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Device && ip.equals(((Device) o).ip);
	}

	@Override
	public int hashCode() {
		return ip.hashCode();
	}
}
