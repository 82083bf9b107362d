package com.example.eshowmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldazo.eshowmedia.callback.InputListener;
import com.peldazo.eshowmedia.callback.PlayerListener;
import com.peldazo.eshowmedia.core.EncoderController;
import com.peldazo.eshowmedia.core.ShareControl;
import com.peldazo.eshowmedia.encoder.ScreenEncoder;
import com.peldazo.eshowmedia.manager.ListenerRegistry;
import com.peldazo.eshowmedia.manager.OutputSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stream and the receiver's messages, sent by the receiver stand-in over the control link. */
public class ReceiverMessagesTest extends AppTest {

    /** What the engine tells its input and player listeners. */
    static class Heard implements InputListener, PlayerListener {
        /**
         * Holds one entry per callback in arrival order. Starting a share adds "streaming" before
         * any message is sent.
         */
        final List<String> events = new ArrayList<>();

        public void onInputCodeRequested() { events.add("code"); }
        public void onStreamingStarted() { events.add("streaming"); }
        public void onPlayStarted() { events.add("play started"); }
        public void onPlayChanged() { events.add("play changed"); }
        public void onPlayStopped() { events.add("play stopped"); }
    }

    final Heard heard = new Heard();

    @Before
    public void listen() {
        ListenerRegistry.addListener((InputListener) heard);
        ListenerRegistry.addListener((PlayerListener) heard);
    }

    /**
     * The 300 ms step lets the app read the message and post its effects before the caller checks
     * them.
     */
    private static void receiverSends(int what, int arg1) {
        TestLan.receiver.send(what, arg1);
        TestLan.step(300);
    }

    /** Hands the streamer one encoded NAL unit of length bytes, behind a start code of startCode bytes (0: none). */
    private static void encoded(int length, int startCode) throws Exception {
        // The unit is all zeros except for a 1 that ends the start code at index startCode - 1 and
        // the NAL header 0x65, of type 5, just after it. With startCode 0 the header comes first
        // and there is no start code.
        byte[] nal = new byte[length];
        if (startCode > 0) {
            nal[startCode - 1] = 1;
        }
        nal[startCode] = 0x65;
        // sendPacket is private, so it is called by reflection on the encoder singleton with
        // offset 0 and the full length.
        Method send = ScreenEncoder.class.getDeclaredMethod("sendPacket", byte[].class, int.class, int.class);
        send.setAccessible(true);
        send.invoke(ScreenEncoder.getInstance(), nal, 0, length);
    }

    @Test
    public void streamGoesToReceiversRtpPortAsSingleNalAndFuAPackets() throws Exception {
        TestLan.startShare();
        assertEquals(TestLan.receiver.getRtpPort(), ScreenEncoder.getInstance().getPort());
        assertEquals(List.of("streaming"), heard.events);
        // 100 bytes less a 4-byte start code leaves a 96-byte unit. It fits in one packet: 96 plus
        // the 12-byte RTP header is 108.
        encoded(100, 4);
        assertEquals("rtp seq 0 marker 0 size 108 NAL type 5", TestLan.awaitLine("rtp"));
        // A 2996-byte unit is split into FU-A fragments. Its header byte becomes a 2-byte FU
        // indicator and header, and the other 2995 bytes go out as 1434, 1434 and 127. With the
        // 12-byte header that gives 1448, 1448 and 141, and only the last fragment carries the
        // marker and end bits.
        encoded(3000, 4);
        assertEquals("rtp seq 1 marker 0 size 1448 FU-A type 5 start 1 end 0", TestLan.awaitLine("rtp"));
        assertEquals("rtp seq 2 marker 0 size 1448 FU-A type 5 start 0 end 0", TestLan.awaitLine("rtp"));
        assertEquals("rtp seq 3 marker 1 size 141 FU-A type 5 start 0 end 1", TestLan.awaitLine("rtp"));
        TestLan.stopShare();
    }

    @Test
    public void rtpStripsThreeByteStartCodesAndDropsUnitsWithoutOne() throws Exception {
        TestLan.startShare();
        // A 3-byte start code leaves 97 bytes, 109 with the header. The unit with no start code
        // sends nothing, so the next packet is sequence 1 with 46 + 12 = 58 bytes.
        encoded(100, 3);
        assertEquals("rtp seq 0 marker 0 size 109 NAL type 5", TestLan.awaitLine("rtp"));
        encoded(80, 0);
        encoded(50, 4);
        assertEquals("rtp seq 1 marker 0 size 58 NAL type 5", TestLan.awaitLine("rtp"));
        TestLan.stopShare();
    }

    @Test
    public void tooManyConnectionsCancelToastsAndStopsSharing() throws Exception {
        TestLan.startShare();
        TestLan.mainScreen().get();
        TestLan.receiver.send(25, 25);
        TestLan.awaitLine("command 20");
        assertEquals("The receiver has too many connections", ShadowToast.getTextOfLatestToast());
        TestLan.awaitLine("control link closed");
        assertFalse(ShareControl.getInstance().isSharing());
    }

    @Test
    public void brokenConnectionToastsAndStopsSharing() throws Exception {
        TestLan.startShare();
        TestLan.mainScreen().get();
        // Message 0 is treated as a broken connection and stops the share the same way.
        TestLan.receiver.send(0, 0);
        TestLan.awaitLine("command 20");
        assertEquals("The connection to the receiver is broken", ShadowToast.getTextOfLatestToast());
        TestLan.awaitLine("control link closed");
    }

    @Test
    public void pausePlayerStopAndPlainCancelStopSharingWithoutToast() throws Exception {
        TestLan.mainScreen().get();
        List<Object> pending = new ArrayList<>();
        // 8195, 8197 and plain 25 each stop the share without a toast. pendingRequest is kept only
        // after 8197, and only 8197 tells the player listener that play stopped.
        for (int what : new int[]{8195, 8197, 25}) {
            TestLan.startShare();
            ListenerRegistry.pendingRequest = TestLan.RECEIVER;
            TestLan.receiver.send(what, 0);
            TestLan.awaitLine("command 20");
            TestLan.awaitLine("control link closed");
            assertFalse(ShareControl.getInstance().isSharing());
            pending.add(ListenerRegistry.pendingRequest);
        }
        // Pause ends the share and the empty cancel message is a share message: both reset the request.
        assertEquals(Arrays.asList(null, TestLan.RECEIVER, null), pending);
        // Each of the three shares adds "streaming", and 8197 adds "play stopped" after the second
        // one.
        assertEquals(List.of("streaming", "streaming", "play stopped", "streaming"), heard.events);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void restartsResendTheSizeAtTheOutputResolution() throws Exception {
        TestLan.startShare();
        // 8198 resends the size at the current resolution, 720 by default. Message 32 with 5 sets
        // 1080, with 7 keeps it, and with 6 returns to 720, resending the size each time. 24 is
        // answered with command 19.
        receiverSends(8198, 0);
        assertEquals("command 48 406 720", TestLan.awaitLine("command 48"));
        receiverSends(32, 5);
        assertEquals("command 48 608 1080", TestLan.awaitLine("command 48"));
        receiverSends(32, 7);
        assertEquals("command 48 608 1080", TestLan.awaitLine("command 48"));
        receiverSends(32, 6);
        assertEquals("command 48 406 720", TestLan.awaitLine("command 48"));
        // Index 0 is the 720 setting, the same default the settings popup shows.
        assertEquals(0, OutputSettings.getInstance().getResolution());
        receiverSends(24, 0);
        assertEquals("command 19 0 0", TestLan.awaitLine("command 19"));
        TestLan.stopShare();
    }

    @Test
    public void playerNotificationsReachListenersAndPlayStartIsEchoed() throws Exception {
        TestLan.startShare();
        // Message 21 reaches the listeners as play started and is echoed back as command 21; 22
        // only notifies, as play changed.
        receiverSends(21, 0);
        TestLan.awaitLine("command 21");
        receiverSends(22, 0);
        assertEquals(List.of("streaming", "play started", "play changed"), heard.events);
        TestLan.stopShare();
    }

    @Test
    public void afterInputCodeRequestTheNextStartOnlyClearsTheFlag() throws Exception {
        TestLan.startShare();
        // 85 fires the input code request, so the next 8194 only clears the flag without a
        // "streaming" event, and the 8194 after that streams again.
        receiverSends(85, 0);
        receiverSends(8194, 0);
        assertEquals(List.of("streaming", "code"), heard.events);
        receiverSends(8194, 0);
        assertEquals(List.of("streaming", "code", "streaming"), heard.events);
        TestLan.stopShare();
    }

    @Test
    public void keepAliveGoesOutAtMostOncePerSecond() throws Exception {
        TestLan.startShare();
        // Lines from the share's start are cleared so that only this 3 s window is counted.
        // Allowing 2 to 4 keep-alives covers stepping that does not match the timer exactly.
        TestLan.lines.clear();
        TestLan.step(3000);
        long keepAlives = TestLan.lines.stream().filter(line -> line.equals("command 102 0 0")).count();
        assertTrue("keep-alives in 3 s: " + keepAlives, keepAlives >= 2 && keepAlives <= 4);
        TestLan.stopShare();
    }

    @Test
    public void droppedLinkIsABrokenConnectionButDisconnectIsNot() throws Exception {
        TestLan.mainScreen().get();
        try (ServerSocket server = new ServerSocket(35001, 1, InetAddress.getByName("10.77.0.1"))) {
            EncoderController.getInstance().connect("10.77.0.1", 35001);
            // Accepting and closing at once drops the link from the far side, which the app toasts
            // as a broken connection.
            server.accept().close();
            TestLan.step(300);
            assertEquals("The connection to the receiver is broken", ShadowToast.getTextOfLatestToast());
            EncoderController.getInstance().connect("10.77.0.1", 35001);
            // This time the accepted socket stays open and the app disconnects itself. That must
            // add no toast, so the count stays at 1.
            server.accept();
            EncoderController.getInstance().disconnect();
            TestLan.step(300);
            assertEquals(1, ShadowToast.shownToastCount());
        }
    }
}
