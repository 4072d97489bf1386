/*
 * Base for the started sync services. It holds the event codes they report and sends them as local
 * broadcasts with action "intentKey" and the code in int extra "key". Binding returns null.
 * isOnline lets subclasses skip work while there is no connection.
 */
package com.valtarex.android.synch;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

public class BaseService extends Service {

    public static final int EVENT_UPLOADED = 1;
    public static final int EVENT_DOWNLOADED = 2;
    public static final int EVENT_START_DOWNLOADING = 3;
    public static final int EVENT_END_DOWNLOADING = 4;
    public static final int EVENT_START_UPLOADING = 5;
    public static final int EVENT_END_UPLOADING = 6;
    public static final int PARTNER_CHANGED = 7;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    public void sendEvent(int eventType) {
        Intent intent = new Intent("intentKey");
        // You can also include some extra data.
        intent.putExtra("key", eventType);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }


    /**
     * True only when an active network exists and reports it is connected. A NullPointerException,
     * such as from a missing connectivity service, is caught and the result stays false.
     */
    protected boolean isOnline(Context c) {

        boolean connected = false;
        try {
            ConnectivityManager connec = (ConnectivityManager) c
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connec.getActiveNetworkInfo();
            connected = info != null && info.isConnected();


        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return connected;

    }
}
