/*
 * Robolectric tests of the pairing screen against the Backend server. They cover its own QR code
 * and action bar colour, scanning a partner code through SimpleScannerActivity, the dialogs for a
 * bad scan, a cancel, an unknown partner and no network, the share-link buttons, and a
 * partner-changed broadcast. Scans are simulated by handing the scanner's result to the activity
 * directly, and steps that reach the network wait with TestSupport.await for the resulting dialog.
 */
package com.valtarex.android.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valtarex.android.MainActivity;
import com.valtarex.android.Manifest;
import com.valtarex.android.R;
import com.valtarex.android.TestSupport;
import com.valtarex.android.settings.Prefs;
import com.valtarex.android.synch.UploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    private static final String PARTNER_ID = "pcam_partner_0";

    private Backend backend;
    private Prefs prefs;

    @Before
    public void setUp() throws Exception {
        // Each test starts with emptied backend collections; this Prefs reads the same storage the
        // activity uses.
        backend = TestSupport.backend();
        prefs = new Prefs(RuntimeEnvironment.getApplication());
    }

    @Test
    public void showsOwnQrCodeAndColoursTheActionBarByConnection() throws Exception {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // Reads the displayed bitmap's pixels and decodes them with ZXing, so the check covers
        // what the image really encodes.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        // The encoded text is the device's own id, then "_device_", then its own device name.
        assertEquals(prefs.getID() + "_device_" + prefs.getDeviceName(), new QRCodeReader().decode(image).getText());
        // Without a partner the bar uses connected_not.
        assertEquals(activity.getResources().getColor(R.color.connected_not), actionBarColour(activity));

        prefs.setPartnerID(PARTNER_ID);
        // A new activity is built so that it starts with the partner already saved.
        activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertEquals(activity.getResources().getColor(R.color.connected), actionBarColour(activity));
    }

    private static int actionBarColour(ConnectActivity activity) {
        // Reads the private mBackground of appcompat's action bar container through reflection, so
        // it depends on that field name; the cast expects a plain colour drawable.
        Object container = activity.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
    }

    @Test
    public void scanningAKnownPartnerPairsAndTheMainScreenShowsIt() throws Exception {
        // Giving the partner a token on the server lets pairing succeed; the unknown-partner test
        // below has none.
        backend.tokens.put(PARTNER_ID, "partner-token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.connect).performClick();
        // Uses the intent MainActivity really sends, so the later result can be matched to it.
        Intent connectIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class, connectIntent).setup();
        // Discards the services started at launch, so the check below sees only the starts caused
        // by pairing.
        TestSupport.startedServices();

        // The scanned text splits at "_device_" into partner id and device name, as the prefs
        // checks below show.
        ConnectActivity activity = scan(controller, Activity.RESULT_OK, PARTNER_ID + "_device_Pixel 9");
        // Pairing finishes asynchronously, so the test polls until the success dialog shows.
        TestSupport.await(new TestSupport.Condition() {
            public boolean holds() {
                return TestSupport.latestDialogText().startsWith("Connected!");
            }
        });
        assertEquals(PARTNER_ID, prefs.getPartnerID());
        assertEquals("Pixel 9", prefs.getPartnerDevice());
        // The server records the pairing as the own id mapped to the partner id.
        assertEquals(PARTNER_ID, backend.partners.get(prefs.getID()));
        // Pairing starts upload and then download again.
        assertEquals(TestSupport.SYNC_SERVICES, TestSupport.startedServices());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog finishes ConnectActivity with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Hands that result to MainActivity by hand, after which the main screen names the partner
        // device.
        shadowOf(main).receiveResult(connectIntent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertTrue(TestSupport.texts(main.getWindow().getDecorView()).startsWith("Connected with Pixel 9\n"));
    }

    /**
     * Taps scan, checks that SimpleScannerActivity was requested, and returns the given text as
     * its "result" extra; the same controller can be scanned again and again.
     */
    private static ConnectActivity scan(ActivityController<ConnectActivity> controller, int resultCode, String result) {
        ConnectActivity activity = controller.get();
        activity.findViewById(R.id.scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(".qr.SimpleScannerActivity", scan.intent.getComponent().getShortClassName());
        shadowOf(activity).receiveResult(scan.intent, resultCode, new Intent().putExtra("result", result));
        return activity;
    }

    @Test
    public void badScansAndAnUnknownPartnerShowTheirDialogs() throws Exception {
        ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        // A text without the expected format is rejected synchronously, so no await is needed.
        scan(controller, Activity.RESULT_OK, "some other code");
        assertTrue(TestSupport.latestDialogText().startsWith("Invalid QR code!"));
        // A cancelled scan delivers a null result.
        scan(controller, Activity.RESULT_CANCELED, null);
        assertTrue(TestSupport.latestDialogText().startsWith("Canceled"));

        // The text is well formed, but the emptied backend has no token for this partner, so
        // pairing fails and no partner is saved.
        scan(controller, Activity.RESULT_OK, PARTNER_ID + "_device_Pixel 9");
        TestSupport.await(new TestSupport.Condition() {
            public boolean holds() {
                return TestSupport.latestDialogText().startsWith("Please try again");
            }
        });
        assertEquals(null, prefs.getPartnerID());
    }

    @Test
    public void offlineWarnsOfNoInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline, and the warning already shows
        // during setup.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ConnectActivity.class).setup();
        assertTrue(TestSupport.latestDialogText().startsWith("No internet connection"));
    }

    @Test
    public void inviteButtonAndDialogShareTheStoreLink() {
        String permission = Manifest.permission.C2D_MESSAGE;
        // Built the same way BaseActivity.shareApp builds it.
        String link = "https://play.google.com/store/apps/details?id=" + permission.substring(0, permission.indexOf(".permission."));
        ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        ConnectActivity activity = controller.get();
        activity.findViewById(R.id.invite).performClick();
        assertSharesLink(activity, link);

        // After a cancelled scan, the Canceled dialog's neutral button offers the same share.
        scan(controller, Activity.RESULT_CANCELED, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertSharesLink(activity, link);
    }

    private static void assertSharesLink(Activity activity, String link) {
        // The started activity is the chooser; the ACTION_SEND intent sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // endsWith is used because the message puts text before the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }

    @Test
    public void partnerChangedEventShowsConnected() throws Exception {
        Robolectric.buildActivity(ConnectActivity.class).setup();
        // A broadcast from a separately created UploadService reaches the open ConnectActivity.
        Robolectric.buildService(UploadService.class).create().get().sendEvent(UploadService.PARTNER_CHANGED);
        TestSupport.await(new TestSupport.Condition() {
            public boolean holds() {
                return TestSupport.latestDialogText().startsWith("Connected!");
            }
        });
    }
}
