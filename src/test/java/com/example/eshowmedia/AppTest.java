package com.example.eshowmedia;

import static org.robolectric.Shadows.shadowOf;

import com.peldazo.eshowmedia.manager.ListenerRegistry;
import com.peldazo.eshowmedia.manager.OutputSettings;
import com.peldazo.eshowmedia.service.MediaService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test is a new start of the app: no listeners or settings of earlier tests, and the MediaService it starts runs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startAppProcess() {
        ListenerRegistry.release();
        ListenerRegistry.resetState();
        OutputSettings.getInstance().setResolution(0);
        Robolectric.buildService(MediaService.class,
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()).create();
    }
}
