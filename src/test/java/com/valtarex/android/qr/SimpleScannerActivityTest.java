/*
 * Checks both ways SimpleScannerActivity ends: with a decoded code returned under RESULT_OK, and
 * through back, which leaves RESULT_CANCELED.
 */
package com.valtarex.android.qr;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SimpleScannerActivityTest {

    @Test
    public void aDecodedCodeIsReturnedAndBackCancels() {
        SimpleScannerActivity activity = Robolectric.buildActivity(SimpleScannerActivity.class).setup().get();
        // setContentView made the scanner view the first child of the content frame.
        ZXingScannerView view = (ZXingScannerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The handler is private in ZXingScannerView and was set by onResume during setup; calling
        // it directly replaces a camera decode.
        ZXingScannerView.ResultHandler handler = ReflectionHelpers.getField(view, "mResultHandler");
        handler.handleResult(new Result("pcam_partner_0_device_Pixel 9", null, null, BarcodeFormat.QR_CODE));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("pcam_partner_0_device_Pixel 9", shadowOf(activity).getResultIntent().getStringExtra("result"));

        activity = Robolectric.buildActivity(SimpleScannerActivity.class).setup().get();
        // No result was set before back, so the default RESULT_CANCELED remains.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
