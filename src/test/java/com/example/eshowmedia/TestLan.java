package com.example.eshowmedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;

import com.example.eshowpro.R;

import com.peldazo.eshowmedia.core.ShareControl;
import com.peldazo.eshowmedia.model.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import receiver.ReceiverBox;

/** Test helpers: the receiver stand-in on the test LAN, and real and Robolectric time stepped together. */
final class TestLan {

    static final Device RECEIVER = new Device("10.77.0.1", "Living Room");
    /** What the receiver printed, oldest first. */
    static final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    static ReceiverBox receiver;

    static ReceiverBox receiver() throws Exception {
        if (receiver == null) {
            receiver = new ReceiverBox(RECEIVER.ip, RECEIVER.name) {
                @Override
                protected void print(String line) {
                    super.print(line);
                    lines.add(line);
                }
            };
            receiver.start();
            // mDNS announces the service some seconds after it is registered.
            Thread.sleep(5000);
        }
        lines.clear();
        return receiver;
    }

    /** Runs the main looper's clock along with real time for ms. */
    static void step(long ms) {
        long start = System.nanoTime();
        for (long idled = 0; idled < ms; ) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long real = Math.min(ms, (System.nanoTime() - start) / 1000000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(real - idled));
            idled = real;
        }
    }

    static boolean waitFor(BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 20) {
            step(20);
        }
        return condition.getAsBoolean();
    }

    /** The first line the receiver prints from now on that starts with prefix; the ones before it are dropped. */
    static String awaitLine(String prefix) {
        String[] found = new String[1];
        waitFor(() -> {
            for (String line; found[0] == null && (line = lines.poll()) != null; ) {
                if (line.startsWith(prefix)) found[0] = line;
            }
            return found[0] != null;
        }, 10000);
        if (found[0] == null) throw new AssertionError("receiver printed no " + prefix);
        return found[0];
    }

    /** Wi-Fi connected as 10.77.0.2. */
    static void connectWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.77.0.2"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** What the system's screen capture consent screen returns on "Start now". */
    static Intent consent() {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        return new Intent().putExtras(extras);
    }

    /** Shares to the receiver stand-in and waits until it has asked for the stream. */
    static void startShare() throws Exception {
        receiver();
        MediaCodecInfo.CodecCapabilities avc = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setIsEncoder(true)
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video/avc").setIsEncoder(true)
                .setCapabilities(avc).build());
        ShareControl.getInstance().startShare(RuntimeEnvironment.getApplication(), RECEIVER, consent());
        awaitLine("sent 8194");
        step(100);
    }

    /** The main screen as the launcher opens it for the receiver stand-in. */
    static ActivityController<EshowActivity> mainScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EshowActivity.class).putExtra("deviceModel", RECEIVER);
        return Robolectric.buildActivity(EshowActivity.class, intent).setup();
    }

    /** Taps a button of the main screen's grid: 0 media, 1 hide, 2 camera, 3 stop, 4 full view. */
    static void tap(EshowActivity screen, int position) {
        ((GridView) screen.findViewById(R.id.btn_gridview)).performItemClick(null, position, position);
    }

    static void pressHome() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void stopShare() {
        ShareControl.getInstance().stopShare();
        awaitLine("control link closed");
    }
}
