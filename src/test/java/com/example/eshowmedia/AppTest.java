package com.example.eshowmedia;

import com.peldazo.eshowmedia.manager.ListenerRegistry;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts a new process as far as the engine's listeners are concerned. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void forgetListenersOfEarlierTests() {
        ListenerRegistry.release();
        ListenerRegistry.resetState();
    }
}
