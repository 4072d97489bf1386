/*
 * Robolectric test of the main screen: the texts shown at launch, the services started at launch,
 * and the connect round trip through ConnectActivity.
 */
package com.valtarex.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.valtarex.android.connect.ConnectActivity;
import com.valtarex.android.settings.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void connectButtonOpensConnectActivityAndItsResultShowsThePartner() throws Exception {
        TestSupport.backend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = main.getWindow().getDecorView();
        // Only visible texts are collected, so the connected area's texts are absent before
        // pairing.
        assertEquals("Connect partner\nPartner Photos\n", TestSupport.texts(decor));
        // Reading the started services also removes them from the queue, so later checks see only
        // new starts.
        assertEquals(TestSupport.SYNC_SERVICES, TestSupport.startedServices());

        main.findViewById(R.id.connect).performClick();
        ShadowActivity.IntentForResult connect = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConnectActivity.class.getName(), connect.intent.getComponent().getClassName());

        // Saves the partner the way ConnectActivity would before returning, then delivers its
        // result so the fragment switches to the connected area.
        new Prefs(main).setPartnerID("pcam_partner_0");
        new Prefs(main).setDeviceNamePartner("Pixel 9");
        shadowOf(main).receiveResult(connect.intent, Activity.RESULT_OK, new Intent());
        assertTrue(TestSupport.texts(decor).startsWith("Connected with Pixel 9\n"));
    }
}
