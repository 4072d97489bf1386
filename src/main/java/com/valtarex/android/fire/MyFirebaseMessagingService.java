/*
 * Turns Firebase Cloud Messaging data payloads into local sync work. A "partnerChanged" action
 * saves the new partner id and device name through Prefs. It then broadcasts
 * BaseService.PARTNER_CHANGED inside the app and starts both UploadService and DownloadService. A
 * "photoUploaded" action starts only DownloadService. Each new registration token is passed to
 * Client.
 */
package com.valtarex.android.fire;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valtarex.android.client.Client;
import com.valtarex.android.settings.Prefs;
import com.valtarex.android.synch.BaseService;
import com.valtarex.android.synch.DownloadService;
import com.valtarex.android.synch.UploadService;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    private Prefs getPrefs() {
        return new Prefs(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Only the data payload drives actions; a missing or unknown action does nothing beyond
        // the log line above.
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> data = remoteMessage.getData();
            String action = data.get("action");

            if("partnerChanged".equals(action)){

                String newPartnerId = data.get("newPartnerId");
                String  newPartnerUserAgent = data.get("newPartnerUserAgent");
                // Both values are committed before the broadcast below, so receivers reading Prefs
                // already see the new partner.
                getPrefs().setPartnerID(newPartnerId);
                getPrefs().setDeviceNamePartner(newPartnerUserAgent);

                sendEvent(BaseService.PARTNER_CHANGED);
                getApplicationContext().startService(new Intent(getApplicationContext(), UploadService.class));
                getApplicationContext().startService(new Intent(getApplicationContext(), DownloadService.class));

            }else if("photoUploaded".equals(action)){
                getApplicationContext().startService(new Intent(getApplicationContext(), DownloadService.class));
            }


        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }


    }



    /**
     * Firebase calls this when a registration token is issued or replaced; Client is handed the
     * token each time.
     */
    @Override
    public void onNewToken(String token) {
        new Client(getApplicationContext()).sendTokenAsynch(token);
    }

    public void sendEvent(int eventType) {
        // Uses the same "intentKey" action and int extra "key" as BaseService.sendEvent, so
        // receivers of the sync service events also get PARTNER_CHANGED.
        Intent intent = new Intent("intentKey");
        // You can also include some extra data.
        intent.putExtra("key", eventType);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }



}
