package com.welnera.mdm.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import com.welnera.mdm.ProcessSingletons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The watchdog that WifiConfigurationWorker queues for a network it has installed: while the device
 * is not connected to that network, the network is asked to connect.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiWatchdogWorkerTest {

    @Test
    public void disconnectedNetworkIsAskedToConnect() throws Exception {
        ProcessSingletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiConfiguration office = new WifiConfiguration();
        office.SSID = "\"Office\"";
        int networkId = wifi.addNetwork(office);

        WifiWatchdogWorker.enqueueWatchdog(app, "Office");

        Pair<Integer, Boolean> enabled = null;
        for (int i = 0; i < 500 && enabled == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            enabled = shadowOf(wifi).getLastEnabledNetwork();
            Thread.sleep(20);
        }
        assertEquals(Integer.valueOf(networkId), enabled.first);
        assertEquals(Boolean.TRUE, enabled.second);
    }
}
