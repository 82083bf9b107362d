package com.peldazo.eshowmedia.manager;

/**
 * Output choices of the share. Resolution 1 selects 1080-line output, 0 (the default) 720 lines.
 */
public class OutputSettings {

	private static OutputSettings instance;
	private boolean storagePermitted;
	private int resolution;

	public static OutputSettings getInstance() {
		if (instance == null) {
			instance = new OutputSettings();
		}
		return instance;
	}

	public void setStoragePermitted(boolean storagePermitted) {
		this.storagePermitted = storagePermitted;
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}
}
