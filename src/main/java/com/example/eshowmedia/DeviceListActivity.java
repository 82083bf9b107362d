/*
 * Lists the receivers that two searches report through MediaListener callbacks, and keeps the
 * devices list and the adapter rows in step, adding on found and removing on lost. The searches
 * start in onReady, which MediaService.onCreate calls for registered listeners, or which onCreate
 * calls directly if the service already runs. A tap stores the chosen device and asks the system
 * for screen capture consent. The result handler passes that consent to ShareControl.startShare
 * and opens EshowActivity. chosenDevice carries the tapped receiver from the tap to the result.
 */
package com.example.eshowmedia;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.peldazo.eshowmedia.callback.MediaListener;
import com.peldazo.eshowmedia.core.ShareControl;
import com.peldazo.eshowmedia.discovery.DeviceSearcher;
import com.peldazo.eshowmedia.discovery.ServiceScanner;
import com.peldazo.eshowmedia.manager.ListenerRegistry;
import com.peldazo.eshowmedia.model.Device;
import com.peldazo.eshowmedia.service.MediaService;
import com.example.eshowmedia.util.TipToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Launcher: lists the receivers that both searches find, name and IP a row. A tap asks for screen
 * capture and, once it is granted, starts sharing to that receiver and opens the main screen.
 */
public class DeviceListActivity extends ListActivity implements MediaListener {

    /**
     * Marks the consent result in onActivityResult; results with any other request code are
     * ignored.
     */
    private static final int REQUEST_CAPTURE = 1;

    // Parallel lists: devices.get(i) is shown by rows.get(i).
    private final List<Device> devices = new ArrayList<>();
    /**
     * SimpleAdapter reads this list by reference, so adding or removing a map and then calling
     * notifyDataSetChanged updates the screen; each map's keys match the "name" and "ip" in the
     * adapter's from array.
     */
    private final List<Map<String, String>> rows = new ArrayList<>();
    private SimpleAdapter adapter;
    /**
     * Set by a tap and read when the consent result comes back; a second tap before then replaces
     * it.
     */
    private Device chosenDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // simple_list_item_2 has two text lines, so the name goes in text1 and the IP in text2.
        adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "ip"}, new int[]{android.R.id.text1, android.R.id.text2});
        setListAdapter(adapter);
        // Registering first lets MediaService.onCreate reach this activity if the service starts
        // later.
        ListenerRegistry.addListener(this);
        // The searches need MediaService; if it already runs, no onReady will come.
        if (MediaService.getInstance() != null) {
            onReady();
        }
    }

    @Override
    public void onReady() {
        ServiceScanner.getInstance().startScan(this);
        // Both searches report to this activity, and because Device is equal by ip, a receiver
        // that both find gets one row.
        DeviceSearcher.getInstance().search(this);
    }

    @Override
    public void onError(String msg) {
        TipToastUtil.show(msg, this);
    }

    @Override
    public void onDevicesFound(HashSet<Device> hashSet) {
        for (Device device : hashSet) {
            if (!devices.contains(device)) {
                Map<String, String> row = new HashMap<>();
                row.put("name", device.name);
                row.put("ip", device.ip);
                devices.add(device);
                rows.add(row);
            }
        }
        // Called once after the loop, even when nothing was added.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDevicesLost(HashSet<Device> hashSet) {
        for (Device device : hashSet) {
            // indexOf also matches by ip; a device that is not listed gives -1 and is skipped.
            int index = devices.indexOf(device);
            if (index >= 0) {
                devices.remove(index);
                // Removing the same index from both lists keeps row i showing devices.get(i).
                rows.remove(index);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes devices directly because the two lists are parallel.
        chosenDevice = devices.get(position);
        MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The system shows its consent dialog, and the answer arrives in onActivityResult.
        startActivityForResult(mgr.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If consent is refused or cancelled, nothing happens and chosenDevice stays set.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            // The application context is passed, which outlives this activity.
            ShareControl.getInstance().startShare(getApplicationContext(), chosenDevice, data);
            Intent intent = new Intent(this, EshowActivity.class);
            // Device is Serializable, so it can travel as an extra under "deviceModel".
            intent.putExtra("deviceModel", chosenDevice);
            startActivity(intent);
        }
    }
}
