/*
 * Starts MainActivity through the bridge harness and checks that it loads the bundled index page
 * and that exec reaches each plugin by its feature name. OwMediaPlugin answers stop with OK, the
 * GPS plugin rejects an unknown action with "error", the BLE plugin answers IS_READY and starts a
 * BLEManager intent, and an unregistered name answers a failure.
 */
package com.seltato.smartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.seltato.smartapp.bleplugin.BLEManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheLaunchPageAndResolvesThePluginsByFeatureName() throws Exception {
        Harness web = Harness.start();
        assertEquals("file:///android_asset/www/index.html", shadowOf(web.webView).getLastLoadedUrl());

        List<Harness.Result> media = web.results(web.exec("OwMediaPlugin", "stop"));
        assertEquals("OK", media.get(0).string());

        List<Harness.Result> gps = web.results(web.exec("BackgroundGpsPlugin", "bogus"));
        assertFalse(gps.get(0).ok);
        assertEquals("error", gps.get(0).string());

        List<Harness.Result> ble = web.results(web.exec("AlrinorBLEPlugin", "IS_READY"));
        assertTrue(ble.get(0).ok);
        // The IS_READY request reaches BLEManager only as a recorded service start, so the test
        // reads that start and never delivers it.
        Intent started = shadowOf(web.activity.getApplication()).getNextStartedService();
        assertEquals(BLEManager.kIsBLEReadyRequest, started.getAction());

        List<Harness.Result> missing = web.results(web.exec("NoSuchPlugin", "stop"));
        assertFalse(missing.get(0).ok);
        System.out.println("MainActivity loaded " + shadowOf(web.webView).getLastLoadedUrl()
                + "; plugins answered: OwMediaPlugin " + media.get(0).string()
                + ", BackgroundGpsPlugin " + gps.get(0).string()
                + ", AlrinorBLEPlugin status " + ble.get(0).status);
    }
}
