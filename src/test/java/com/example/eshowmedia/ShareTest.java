package com.example.eshowmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.eshowpro.R;
import com.peldazo.eshowmedia.callback.MediaListener;
import com.peldazo.eshowmedia.discovery.DeviceSearcher;
import com.peldazo.eshowmedia.discovery.RecordController;
import com.peldazo.eshowmedia.discovery.ServiceScanner;
import com.peldazo.eshowmedia.model.Device;
import com.peldazo.eshowmedia.service.MediaService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** Finding receivers and starting a share from the launcher, against the receiver stand-in on the test LAN. */
public class ShareTest extends AppTest {

    /** Collects what a search reports. */
    static class Found implements MediaListener {
        /**
         * Devices from every report are merged here. error keeps the last error message and stays
         * null if none arrived.
         */
        final Set<Device> devices = new HashSet<>();
        String error;

        public void onReady() {}
        public void onError(String msg) { error = msg; }
        public void onDevicesFound(HashSet<Device> hashSet) { devices.addAll(hashSet); }
        public void onDevicesLost(HashSet<Device> hashSet) {}
    }

    @Test
    public void startInitialisesEngineAndOpensLauncher() throws Exception {
        // Application start alone must have created the thumbnail and started MediaService before
        // any activity runs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertTrue(RecordController.getInstance().getThumbnail() != null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MediaService.class.getName(), service.getComponent().getClassName());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The package's launch intent must open DeviceListActivity, whose list is shown once it is
        // set up.
        assertEquals(DeviceListActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(DeviceListActivity.class, launch).setup().get().getListView().isShown());
    }

    @Test
    public void scanFindsReceiverByMdnsAtTheProbedHost() throws Exception {
        TestLan.receiver();
        TestLan.connectWifi();
        Found found = new Found();
        ServiceScanner.getInstance().startScan(found);
        // mDNS discovery is polled for up to 10 s.
        assertTrue(TestLan.waitFor(() -> !found.devices.isEmpty(), 10000));
        Device device = found.devices.iterator().next();
        // The probe of 10.77.0.1:35000 found it; its mDNS name replaced the Wi-Fi name.
        assertEquals("10.77.0.1 Living Room", device.ip + " " + device.name);
        assertEquals(null, found.error);
    }

    @Test
    public void scanWithoutWifiToastsOnLauncher() {
        // No Wi-Fi is faked here, so opening the launcher shows the not-connected toast.
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        assertEquals("Wi-Fi is not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFindsReceiverByMulticastAck() throws Exception {
        TestLan.receiver();
        TestLan.connectWifi();
        Found found = new Found();
        // The multicast search gets up to 15 s and must report the same address and name as the
        // mDNS scan.
        DeviceSearcher.getInstance().search(found);
        assertTrue(TestLan.waitFor(() -> !found.devices.isEmpty(), 15000));
        Device device = found.devices.iterator().next();
        assertEquals("10.77.0.1 Living Room", device.ip + " " + device.name);
    }

    @Test
    public void tapOnReceiverStartsShareAndOpensMainScreen() throws Exception {
        TestLan.startShare();
        TestLan.stopShare();
        DeviceListActivity launcher = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        launcher.onDevicesFound(new HashSet<>(Set.of(TestLan.RECEIVER)));
        // Tapping row 0 asks for screen-capture consent. Returning RESULT_OK with the consent
        // intent starts the share.
        shadowOf(launcher.getListView()).performItemClick(0);
        ShadowActivity.IntentForResult capture = shadowOf(launcher).getNextStartedActivityForResult();
        shadowOf(launcher).receiveResult(capture.intent, Activity.RESULT_OK, TestLan.consent());

        // The share sends the size at the default 720 resolution, then command 19, and holds a
        // wake lock. The main screen it opens shows the receiver's name and address.
        assertEquals("command 48 406 720", TestLan.awaitLine("command 48"));
        TestLan.awaitLine("command 19");
        assertTrue(TestLan.waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null
                && ShadowPowerManager.getLatestWakeLock().isHeld(), 2000));
        Intent main = shadowOf(launcher).getNextStartedActivity();
        EshowActivity eshow = Robolectric.buildActivity(EshowActivity.class, main).setup().get();
        assertEquals("Living Room", ((TextView) eshow.findViewById(R.id.tv_recent)).getText().toString());
        assertEquals("10.77.0.1", ((TextView) eshow.findViewById(R.id.tv_recentip)).getText().toString());
        TestLan.stopShare();
    }

    @Test
    public void launcherListsEachReceiverOnceAndDropsLostOnes() {
        DeviceListActivity launcher = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // The second report repeats an address under another name, and the loss report carries
        // only an address. One row remains, with the first name, so the launcher keeps the first
        // name for an address and removes a device by its address alone.
        launcher.onDevicesFound(new HashSet<>(Set.of(TestLan.RECEIVER, new Device("10.77.0.9", "Kitchen"))));
        launcher.onDevicesFound(new HashSet<>(Set.of(new Device("10.77.0.1", "Other name"))));
        launcher.onDevicesLost(new HashSet<>(Set.of(new Device("10.77.0.9", null))));
        ListAdapter rows = launcher.getListView().getAdapter();
        assertEquals(1, rows.getCount());
        assertEquals("{ip=10.77.0.1, name=Living Room}", rows.getItem(0).toString());
    }
}
