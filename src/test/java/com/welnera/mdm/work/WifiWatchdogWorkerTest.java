package com.welnera.mdm.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.SynchronousExecutor;

import com.welnera.mdm.ProcessSingletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/**
 * A WiFi network that WifiConfigurationWorker installed and the device is not connected to: the
 * watchdog it enqueues asks that network to connect and checks again later.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiWatchdogWorkerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        ProcessSingletons.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void watchdogReenablesTheInstalledNetworkWhileNotConnected() throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = "\"Office\"";
        int networkId = wifiManager.addNetwork(network);

        WifiWatchdogWorker.enqueueWatchdog(app, "Office");
        List<WorkInfo> enqueued = WorkManager.getInstance(app).getWorkInfosForUniqueWork("wifiWatchdog.Office").get();
        assertEquals(1, enqueued.size());

        // The run is 30 s away: the worker is run here as WorkManager would run it, with its input.
        WorkerParameters params = new WorkerParameters(enqueued.get(0).getId(),
                new Data.Builder().putString("ssid", "Office").build(), Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, new SynchronousExecutor(), null, null, null, null);
        assertEquals(ListenableWorker.Result.retry(), new WifiWatchdogWorker(app, params).doWork());
        assertEquals(networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(networkId));
    }
}
