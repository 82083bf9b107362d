package com.example.eshowmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.example.eshowmedia.cutout.CutoutWindow;
import com.example.eshowpro.R;
import com.peldazo.eshowmedia.manager.ListenerRegistry;
import com.peldazo.eshowmedia.manager.OutputSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The main screen's buttons, overlay strip and share callbacks. */
public class MainScreenTest extends AppTest {

    /**
     * cutoutView is static, so get takes null as its receiver; the cast assumes the field holds a
     * View.
     */
    private static View overlayStrip() throws Exception {
        Field view = CutoutWindow.class.getDeclaredField("cutoutView");
        view.setAccessible(true);
        return (View) view.get(null);
    }

    @Test
    public void stopHidesOverlaySendsStopAndClosesScreen() throws Exception {
        TestLan.startShare();
        EshowActivity screen = TestLan.mainScreen().get();
        // Position 3 of the grid is stop. Waiting for both the stop command and the closed link
        // gives the stop time to finish before the wake lock, the finishing state and the overlay
        // are checked.
        TestLan.tap(screen, 3);
        assertEquals("command 20 0 0", TestLan.awaitLine("command 20"));
        TestLan.awaitLine("control link closed");
        // The wake lock held while sharing must be released once stop has closed the link.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(screen.isFinishing());
        assertFalse(overlayStrip().isAttachedToWindow());
    }

    @Test
    public void whileSharingHideBacksTheAppAndFullViewAndSettingsReachTheReceiver() throws Exception {
        TestLan.startShare();
        EshowActivity screen = TestLan.mainScreen().get();
        // Position 1 is hide; with a share running it moves the task to the back.
        TestLan.tap(screen, 1);
        assertTrue(shadowOf(screen).isTaskMovedToBack());
        // Position 4, full view, is forwarded to the receiver as "command 24 0 0".
        TestLan.tap(screen, 4);
        assertEquals("command 24 0 0", TestLan.awaitLine("command 24"));
        screen.findViewById(R.id.bn_setting_id).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Choosing 1080 while sharing resends the size at once. This is the same "command 48 608
        // 1080" line that a 1080 restart produces in ReceiverMessagesTest.
        popup.getContentView().findViewById(R.id.rb_1080).performClick();
        assertEquals("command 48 608 1080", TestLan.awaitLine("command 48"));
        TestLan.stopShare();
    }

    @Test
    public void withoutShareHideDoesNothingButBackKeyBacksTheApp() {
        EshowActivity screen = TestLan.mainScreen().get();
        // With no share, hide leaves the task in front. The back key, sent as a down and up pair,
        // moves the task to the back without finishing the activity.
        TestLan.tap(screen, 1);
        assertFalse(shadowOf(screen).isTaskMovedToBack());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(screen).isTaskMovedToBack());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void settingsPopupShowsAndSetsTheOutputResolution() {
        EshowActivity screen = TestLan.mainScreen().get();
        screen.findViewById(R.id.bn_setting_id).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup opens with 720 checked, the default. Picking 1080 stores index 1 in
        // OutputSettings and dismisses the popup, and reopening it reads the stored value back, so
        // 1080 is checked.
        assertTrue(((RadioButton) popup.getContentView().findViewById(R.id.rb_720)).isChecked());
        popup.getContentView().findViewById(R.id.rb_1080).performClick();
        assertEquals(1, OutputSettings.getInstance().getResolution());
        assertFalse(popup.isShowing());
        screen.findViewById(R.id.bn_setting_id).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(((RadioButton) popup.getContentView().findViewById(R.id.rb_1080)).isChecked());
    }

    @Test
    public void deniedPermissionsToastAndOpenNothing() {
        EshowActivity screen = TestLan.mainScreen().get();
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // 101 is the request code the media button uses. Each of the two results carries exactly
        // one denied entry, so each one toasts once and neither starts an activity.
        screen.onRequestPermissionsResult(101, new String[2], new int[]{granted, denied});
        screen.onRequestPermissionsResult(100, new String[3], new int[]{granted, granted, denied});
        // One toast per denied result gives two in all, both with the same text.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Please grant the permissions in Settings", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void rotationLaysTheDeviceRowOutSideBySideInLandscape() {
        ActivityController<EshowActivity> controller = TestLan.mainScreen();
        LinearLayout row = controller.get().findViewById(R.id.ll_device_info);
        // The row is looked up once before rotating and checked after each change, so the test
        // expects the screen to relay out that same view.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(LinearLayout.VERTICAL, row.getOrientation());
    }

    @Test
    public void overlayStripIsShownWithItsIndicatorBlinking() throws Exception {
        EshowActivity screen = TestLan.mainScreen().get();
        View strip = overlayStrip();
        assertTrue(strip.isAttachedToWindow());
        View indicator = strip.findViewById(R.id.update);
        int[] expected = {R.color.colorAccent, R.color.colorPrimary, R.color.colorAccent};
        // Idling 167 ms and then three 33 ms steps samples the indicator at 200, 233 and 266 ms,
        // where it should read accent, primary, accent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(167));
        for (int color : expected) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            assertEquals(screen.getColor(color), ((ColorDrawable) indicator.getBackground()).getColor());
        }
    }

    @Test
    public void shareCallbacksToastErrorsAndMessagesAndResetThePendingRequest() throws Exception {
        EshowActivity screen = TestLan.mainScreen().get();
        TestLan.startShare();
        for (Runnable callback : List.<Runnable>of(screen::onShareStart, () -> screen.onShareMessage(""),
                () -> screen.onShareMessage("Receiver busy"), () -> screen.onShareError("Lost"), screen::onShareEnd)) {
            // Each of the five callbacks runs with pendingRequest set to the receiver and must
            // leave it null, whatever its argument.
            ListenerRegistry.pendingRequest = TestLan.RECEIVER;
            callback.run();
            assertNull(ListenerRegistry.pendingRequest);
        }
        // Only "Receiver busy" and "Lost" toast; the start, the end and the empty message show
        // nothing, and the error's text is the latest toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Lost", ShadowToast.getTextOfLatestToast());
        // The error stopped the running share.
        TestLan.awaitLine("command 20");
        TestLan.awaitLine("control link closed");
    }
}
