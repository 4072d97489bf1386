/*
 * Pairs this device with a partner through QR codes. It shows a QR code with this device's ID and
 * name joined by SEPARATOR, and launches a scanner whose result is split back into partner ID and
 * device name. A valid scan shows a progress dialog and calls Client.connectPartner on a worker
 * thread. Back on the UI thread, it saves the partner in Prefs and shows a success or error
 * dialog. While resumed it also listens for local PARTNER_CHANGED broadcasts, so pairing started
 * from the other device ends with the same connected dialog.
 */
package com.valtarex.android.connect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.valtarex.android.BaseActivity;
import com.valtarex.android.R;
import com.valtarex.android.client.Client;
import com.valtarex.android.qr.SimpleScannerActivity;
import com.valtarex.android.settings.Prefs;
import com.valtarex.android.synch.BaseService;
import com.valtarex.android.synch.DownloadService;
import com.valtarex.android.synch.UploadService;
import com.yandex.metrica.YandexMetrica;

public class ConnectActivity extends BaseActivity {

    /**
     * The scanning side splits on this. Example: "abc_3_device_Phone" gives "abc_3" and "Phone". A
     * device name containing it yields more than two parts and is rejected.
     */
    public static final String SEPARATOR = "_device_";

    /**
     * Created lazily by showConnectingDialog, reused across scans, and dismissed in the connect
     * callback.
     */
    ProgressDialog progressDialog;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The event arrives as the int extra "key". When it is absent, -1 matches no case and
            // nothing happens.
            int event = intent.getIntExtra("key", -1);
            switch (event) {
                case BaseService.PARTNER_CHANGED:
                    System.out.println("partnerChanged connectActivity");

                    showConnectedDialog();
                    break;
            }
        }
    };

    protected boolean isOnline(Context context) {
        // True only when an active network exists and reports connected. A NullPointerException
        // lands in the catch and counts as offline.
        boolean isConnected = false; // Initial Value

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected())
                isConnected = true;
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        return isConnected;
    }

    private void checkInternet() {
        if (!isOnline(getApplicationContext())) {
            showNoInternetDialog();
        }
    }

    /**
     * Non-cancelable, and OK closes the activity, since pairing needs network on both devices.
     */
    private void showNoInternetDialog() {

        if (isFinishing()){
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("No internet connection");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Please connect both devices to internet");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //background color of ActionBar
        if ( getPrefs().getPartnerID() == null ) {
            // The colour reflects only whether Prefs already holds a partner ID, not what the
            // server knows.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.connected_not)));
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.connected)));
        }


        // Only shows a dialog, so it does not need the layout that setContentView sets next.
        checkInternet();

        setContentView(R.layout.activity_connect);

        YandexMetrica.reportEvent("ConnectActivity opened");

        ImageView qr = findViewById(R.id.qr);
        try {
            // The payload is "<id>_device_<deviceName>", the format onActivityResult parses from a
            // scan. If textToQr returns null, the image is simply left empty.
            qr.setImageBitmap(textToQr(getPrefs().getID() + SEPARATOR + getPrefs().getDeviceName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Button scan = findViewById(R.id.scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                YandexMetrica.reportEvent("ConnectActivity_scan_pressed");

                Intent scanIntent = new Intent(ConnectActivity.this, SimpleScannerActivity.class);
                // Request code 1 is the one onActivityResult checks.
                startActivityForResult(scanIntent, 1);
            }
        });

        View invite = findViewById(R.id.invite);
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                YandexMetrica.reportEvent("ConnectActivity_invite_bottom_pressed");

                shareApp();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the scanner's result (request code 1) is handled; all other results are ignored.
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("result");


                String[] parts = result.split(SEPARATOR);
                // A code without SEPARATOR gives a single part and is rejected, as is an ID that
                // Prefs.isValidID refuses.
                if (parts.length == 2 && Prefs.isValidID(parts[0])) {

                    final String partnerId = parts[0];
                    final String deviceName = parts[1];

                    YandexMetrica.reportEvent("ConnectActivity_activityResult_validID");

                    showConnectingDialog();

                    // The network call runs off the UI thread. Dialog updates and Prefs writes go
                    // back through runOnUiThread.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Client client = new Client(ConnectActivity.this);
                            final int code = client.connectPartner(partnerId);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();

                                    // Only HTTP 200 counts as success; the 0 that connectPartner
                                    // returns on exceptions and any other status both show the
                                    // retry dialog. The partner is saved only here, so a failed
                                    // request leaves the previous pairing untouched.
                                    if (code == 200) {
                                        getPrefs().setPartnerID(partnerId);
                                        getPrefs().setDeviceNamePartner(deviceName);
                                        showConnectedDialog();
                                        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("connected", null);
                                    } else {
                                        showErrorDialog();
                                    }
                                }
                            });
                        }
                    });
                    t.start();

                    // Both services start right away, without waiting for the connect result.
                    getApplicationContext().startService(new Intent(getApplicationContext(), UploadService.class));
                    getApplicationContext().startService(new Intent(getApplicationContext(), DownloadService.class));
                } else {
                    showInvalidIDDialog();
                }
            }

            // This is a separate check rather than an else, so result codes other than OK and
            // canceled show no dialog.
            if (resultCode == Activity.RESULT_CANCELED) {
                YandexMetrica.reportEvent("ConnectActivity_activityResult_canceled");
                showCanceledDialog();
            }
        }
    }

    private void showConnectingDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Connecting");
            progressDialog.setCancelable(false);
        }

        progressDialog.show();

    }

    /**
     * Reached both from a successful connect and from a PARTNER_CHANGED broadcast. It is skipped
     * if the activity is already finishing.
     */
    private void showConnectedDialog() {

        if (isFinishing()){
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Connected!");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Now wait some time to synchronize photos.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reports RESULT_OK to whatever started this activity before closing it.
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();

                    }
                });

        alertDialog.show();
    }

    /**
     * Dismiss only, so the user can scan again.
     */
    private void showErrorDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Please try again");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Both devices should be connected to internet");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    private void showInvalidIDDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Invalid QR code!");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Scan QR code in your partner's app");

        initCommonButtons(alertDialog);

        alertDialog.show();
    }

    /**
     * Shared by the invalid-code and canceled dialogs. OK only dismisses, while the neutral button
     * dismisses and starts the share flow.
     */
    private void initCommonButtons(AlertDialog alertDialog) {
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        YandexMetrica.reportEvent("ConnectActivity_dialog_ok_pressed");
                        dialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Invite partner",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        YandexMetrica.reportEvent("ConnectActivity_dialog_invite_pressed");
                        dialog.dismiss();

                        shareApp();
                    }
                });
    }

    private void showCanceledDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Canceled");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("To synchronize photos you should connect partner");
        initCommonButtons(alertDialog);

        alertDialog.show();
    }

    private Bitmap textToQr(String text) throws WriterException {
        BitMatrix bitMatrix;
        try {
            // Encodes to a 200x200 QR matrix. IllegalArgumentException becomes a null bitmap,
            // while WriterException reaches the caller.
            bitMatrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200, null);

        } catch (IllegalArgumentException e) {

            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {
            // Pixels are row-major: (x, y) sits at y * width + x. For example, x=5, y=2 in a
            // 200-wide matrix is index 405.
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {

                pixels[offset + x] = bitMatrix.get(x, y) ?
                        getResources().getColor(R.color.black) : getResources().getColor(R.color.white);
            }
        }
        // RGB_565 has no alpha channel, which is enough for a two-colour code.
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.RGB_565);

        bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }

    @Override
    protected void onResume() {

        // Registered here and removed in onPause, so broadcasts are acted on only while the
        // activity is in the foreground. The action "intentKey" must match what the sender uses.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mMessageReceiver, new IntentFilter("intentKey"));

        super.onResume();
    }

    @Override
    protected void onPause() {

        // Must pair with the registration in onResume; unregistering a receiver that was never
        // registered is not guarded here.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(mMessageReceiver);


        super.onPause();
    }
}
