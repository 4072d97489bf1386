/*
 * Robolectric tests for MyFirebaseMessagingService: data messages with the actions partnerChanged
 * and photoUploaded, messages it ignores, and a new token that must reach the server. Each test
 * records the app's broadcast events and checks which services a message starts.
 */
package com.valtarex.android.fire;

import com.google.firebase.messaging.RemoteMessage;
import com.valtarex.android.TestSupport;
import com.valtarex.android.settings.Prefs;
import com.valtarex.android.synch.BaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private Backend backend;
    private Prefs prefs;
    private MyFirebaseMessagingService service;
    private List<Integer> events;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        events = TestSupport.recordEvents();
        // Empties the started-service queue, so only starts caused by the message are counted.
        TestSupport.startedServices();
    }

    /**
     * Arguments come as key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
     * Idling the looper delivers any broadcast the handler sent.
     */
    private void receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        service.onMessageReceived(message.build());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void partnerChangedSavesThePartnerAndStartsSync() {
        // partnerChanged carries the new partner id and device name. They land in Prefs,
        // PARTNER_CHANGED is broadcast once, and both sync services start.
        receive("action", "partnerChanged", "newPartnerId", "pcam_partner_0", "newPartnerUserAgent", "Pixel 9");
        assertEquals("pcam_partner_0", prefs.getPartnerID());
        assertEquals("Pixel 9", prefs.getPartnerDevice());
        assertEquals(Arrays.asList(BaseService.PARTNER_CHANGED), events);
        assertEquals(TestSupport.SYNC_SERVICES, TestSupport.startedServices());
    }

    @Test
    public void photoUploadedStartsDownloadOnly() {
        // photoUploaded only starts a download; the partner and the events stay untouched.
        receive("action", "photoUploaded");
        assertEquals(Arrays.asList(".synch.DownloadService"), TestSupport.startedServices());
        assertNull(prefs.getPartnerID());
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void emptyOrUnknownMessagesChangeNothing() {
        receive();
        // An unknown action is ignored even when it carries partner fields.
        receive("action", "somethingElse", "newPartnerId", "pcam_partner_0");
        assertNull(prefs.getPartnerID());
        assertEquals(Collections.emptyList(), TestSupport.startedServices());
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void newTokenReachesTheServerSoPartnersCanConnect() throws Exception {
        // The token reaches the server asynchronously, so the test polls until the backend stores
        // it under the own id.
        service.onNewToken("token-1");
        TestSupport.await(new TestSupport.Condition() {
            public boolean holds() {
                return "token-1".equals(backend.tokens.get(prefs.getID()));
            }
        });
        // With the token stored, a request from another id to connect with this one returns 200.
        URL url = new URL(System.getProperty("valtarex.server") + "connectPartner?id=pcam_other_0&partnerId=" + prefs.getID());
        assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
    }
}
