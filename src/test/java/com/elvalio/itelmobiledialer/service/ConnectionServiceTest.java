package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.elvalio.itelmobiledialer.data.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.HttpStubServer;
import stubs.server.IspEndpoints;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
    private HttpStubServer server;
    private ServiceController<ConnectionService> controller;

    @After
    public void stop() {
        controller.destroy();
        server.stop();
        IspEndpoints.ORGANISATIONS.clear();
    }

    @Test
    public void wifiIsClassifiedByTheLookedUpOrganisation() throws Exception {
        // Port 0 lets the server take a free port, and baseUrl then carries the port that was
        // actually taken.
        server = new HttpStubServer(0);
        IspEndpoints.register(server);
        server.start();
        IspEndpoints.ORGANISATIONS.put("127.0.0.1", "AS5384 Emirates Telecommunications Corporation");
        AppPreferences.putString("isp_lookup_url", server.baseUrl() + "/json");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));

        controller = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        // Up to 100 polls of 50 ms each, so about 5 seconds, before the final assertion.
        for (int i = 0; i < 100 && ConnectionService.currentNetworkType != ConnectionService.NetworkType.ETISALAT_WIFI; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ConnectionService.NetworkType.ETISALAT_WIFI, ConnectionService.currentNetworkType);
    }
}
