package com.peldazo.eshowmedia.callback;

/**
 * Callbacks for the life of a share: started, failed, a message from the receiver, ended.
 */
public interface ShareListener {
    void onShareStart();
    void onShareError(String msg);
    void onShareMessage(String msg);
    void onShareEnd();
}
