package com.example.eshowmedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.ListAdapter;

import com.peldazo.eshowmedia.service.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * Start runner, not a test (README "Start"; the test command does not run it): starts the app in
 * Robolectric on the test LAN as Android would, lets both searches run and prints the launcher's list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestLan.connectWifi();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ListActivity list = (ListActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        Robolectric.buildService(MediaService.class, shadowOf(app).getNextStartedService()).create();
        TestLan.step(12000);
        ListAdapter rows = list.getListAdapter();
        System.out.println("Receivers found: " + rows.getCount());
        for (int i = 0; i < rows.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            System.out.println(row.get("name") + "  " + row.get("ip"));
        }
    }
}
