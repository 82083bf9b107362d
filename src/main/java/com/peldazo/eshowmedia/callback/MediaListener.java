/*
 * Declares callbacks for a ready signal, an error message, and sets of devices found or lost.
 */
package com.peldazo.eshowmedia.callback;

import com.peldazo.eshowmedia.model.Device;

import java.util.HashSet;

public interface MediaListener {
    void onReady();
    void onError(String msg);
    void onDevicesFound(HashSet<Device> hashSet);
    void onDevicesLost(HashSet<Device> hashSet);
}
