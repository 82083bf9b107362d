/*
 * Dispatches Android Handler messages by their code: it fans events out to the share, input and
 * player listeners held in ListenerRegistry, and drives RecordController and the ScreenEncoder
 * singleton. Most cases that restart or stop capture act only while RecordController reports
 * recording. One flag ties code 85 to the next 8194: after an input-code request, that 8194 only
 * clears the flag instead of starting the stream. Code 102 keeps reposting itself through
 * RecordController while EncoderController is enabled. Code 4097 sets the port that ScreenEncoder
 * reads for every later packet send.
 */
package com.peldazo.eshowmedia.encoder;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.peldazo.eshowmedia.R;
import com.peldazo.eshowmedia.callback.InputListener;
import com.peldazo.eshowmedia.callback.PlayerListener;
import com.peldazo.eshowmedia.callback.ShareListener;
import com.peldazo.eshowmedia.discovery.RecordController;
import com.peldazo.eshowmedia.core.EncoderController;
import com.peldazo.eshowmedia.manager.ListenerRegistry;
import com.peldazo.eshowmedia.manager.OutputSettings;
import com.peldazo.eshowmedia.service.MediaService;

public class MediaHandler extends Handler {

    /**
     * Set by code 85 and cleared by the next 8194, which then skips starting the stream.
     */
    private boolean isSenderNeedInputScreenCode = false;
    /**
     * Time in milliseconds of the last code 102 send. It starts at 0, so the first check always
     * passes.
     */
    public long lastSendTime = 0;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Codes not listed here fall to default and are ignored.
        switch (msg.what) {
            // sharing cancelled by the receiver; arg1 == 25 means too many connections
            case 25:
                // The cancel is ignored unless recording is running.
                if (RecordController.getInstance().isRecording()) {
                    if (msg.arg1 == 25) {
                        Log.v("IPTAG", "receiver share cancel arg1 .....");
                        for (ShareListener listener : ListenerRegistry.getShareListeners()) {
                            listener.onShareMessage(MediaService.getInstance().getResources().getString(R.string.conn_overflow));
                        }
                    } else {
                        for (ShareListener listener : ListenerRegistry.getShareListeners()) {
                            listener.onShareMessage("");
                        }
                        Log.v("IPTAG", "receiver share cancel about ....." + msg.arg1);
                    }
                    // Recording stops only after listeners have been told why.
                    RecordController.getInstance().stopRecording();
                }
                break;
            // connection to the receiver is broken
            case 0:
                for (ShareListener listener : ListenerRegistry.getShareListeners()) {
                    listener.onShareError(MediaService.getInstance().getResources().getString(R.string.connection_is_broken));
                }
                break;
            case 8194: // default turn to start video
                Log.v("IPTAG", "1 receiver media task player ....." + isSenderNeedInputScreenCode);
                // A pending input-code request uses up this one start, so only a later 8194 starts
                // streaming.
                if (isSenderNeedInputScreenCode) {
                    isSenderNeedInputScreenCode = false;
                } else {
                    Log.v("IPTAG", "3 receiver media task player .......");
                    // startStreaming returns at once if it is already recording, so a repeated
                    // 8194 does not restart it.
                    ScreenEncoder.getInstance().startStreaming();
                    for (InputListener listener : ListenerRegistry.getInputListeners()) {
                        listener.onStreamingStarted();
                        // This runs inside the loop, so with no input listeners registered
                        // pendingRequest keeps its value.
                        ListenerRegistry.pendingRequest = null;
                    }
                }
                break;
            case 22:
                for (PlayerListener listener : ListenerRegistry.getPlayerListeners()) {
                    listener.onPlayChanged();
                }
                break;
            case 21:
                for (PlayerListener listener : ListenerRegistry.getPlayerListeners()) {
                    listener.onPlayStarted();
                }
                // Code 21 is passed on through RecordController after the local player listeners
                // have been told.
                RecordController.getInstance().sendCommand(21);
                break;
            case 8197: // stop playing
                // Recording is stopped before the player listeners are notified.
                RecordController.getInstance().stopRecording();
                for (PlayerListener listener : ListenerRegistry.getPlayerListeners()) {
                    listener.onPlayStopped();
                }
                break;
            case 8195: // pause
                Log.v("IPTAG", "receiver media_task_display_paused .....");
                RecordController.getInstance().stopRecording();
                for (ShareListener listener : ListenerRegistry.getShareListeners()) {
                    listener.onShareEnd();
                }
                break;
            case 8198: {
                Log.v("IPTAG", "receiver media_task_bj01_stopvideo .....");
                if (RecordController.getInstance().isRecording()) {
                    // A restart happens only if recording is already running; otherwise the code
                    // is ignored.
                    RecordController.getInstance().restartRecording();
                }
                break;
            }
            case 24: {
                Log.v("IPTAG", "receiver media_cmd_bj01_fullscreen ........");
                if (RecordController.getInstance().isRecording()) {
                    RecordController.getInstance().restartRecording();
                }
                break;
            }
            // arg1: 5 selects 1, 6 selects 0, anything else keeps the current value
            case 32: {
                if (RecordController.getInstance().isRecording()) {
                    int resolution = 0;
                    if (msg.arg1 == 0x05) {
                        resolution = 1;
                    } else if (msg.arg1 == 0x06) {
                        resolution = 0;
                    } else {
                        resolution = OutputSettings.getInstance().getResolution();
                    }
                    // The restart is what makes the new resolution take effect. Nothing changes when
                    // recording is not running.
                    OutputSettings.getInstance().setResolution(resolution);
                    RecordController.getInstance().restartRecording();
                }
                break;
            }
            case 85: {
                Log.v("IPTAG", "0 receiver need input code ......");
                isSenderNeedInputScreenCode = true;
                for (InputListener listener : ListenerRegistry.getInputListeners()) {
                    listener.onInputCodeRequested();
                }
                break;
            }
            case 102: {
                if (EncoderController.getInstance().isEnabled()) {
                    // Example: the last send was at 5000 ms. A check at 5800 gives 800, so nothing
                    // is sent; a check at 6000 gives 1000 and sends.
                    if (System.currentTimeMillis() - lastSendTime >= 1000) {
                        lastSendTime = System.currentTimeMillis();
                        RecordController.getInstance().sendCommand(102);
                    }
                    // re-checked every 200 ms, sent at most once per second
                    RecordController.getInstance().postDelayed(102, 200L);
                }
                break;
            }
            case 4097:
                Log.v("IPTAG", "get current port ....." + msg.arg1);
                // getPort() is read for each datagram, so the new port applies from the next
                // packet sent.
                ScreenEncoder.getInstance().setPort(msg.arg1);
                break;
            default:
                break;
        }
    }
}
