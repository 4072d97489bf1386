/*
 * Uploads local photos that are not yet on the server. A start request that finds the device
 * online and no run in progress spawns one worker thread. The worker walks the root folder in
 * reverse path order and uploads each file whose stored status is PHOTO_STATUS_AWAIT. On HTTP 200
 * it marks the file PHOTO_STATUS_ON_SERVER, broadcasts EVENT_UPLOADED and tells the server through
 * Client.photoUploaded. The run is bracketed by EVENT_START_UPLOADING and EVENT_END_UPLOADING.
 */
package com.valtarex.android.synch;

import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.valtarex.android.FileUtils;
import com.valtarex.android.client.Client;
import com.valtarex.android.settings.Prefs;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class UploadService extends BaseService {


    /**
     * Set in onCreate, which runs before any onStartCommand.
     */
    private Prefs prefs;

    private volatile boolean running = false;

    public UploadService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new Prefs(this.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(!isOnline(getApplicationContext()))
            return super.onStartCommand(intent, flags, startId);

        System.out.println(UploadService.class.getSimpleName() + " onStartCommand");

        // Prefs.getID creates and stores an id when none exists, so an id is in place before any
        // upload.
        if (prefs.getID() == null)
            return super.onStartCommand(intent, flags, startId);
        // The check and set run on the main thread, so overlapping start requests start no second
        // worker.
        if (running)
            return super.onStartCommand(intent, flags, startId);
        running = true;

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try{
                    sendEvent(EVENT_START_UPLOADING);
                    Client client = new Client(getApplicationContext());
                    int tryCount = 0;
                    File dir = FileUtils.getRootDir();
                    File[] files = dir.listFiles();
                    // Folders are skipped by the isFile check; a code other than 200 leaves the
                    // status at PHOTO_STATUS_AWAIT, so the file is tried again on the next run.
                    Arrays.sort( files, Collections.reverseOrder());
                    for (File f : files) {
                        try {
                            if (f.isFile() && prefs.getPhotoStatus(f) == Prefs.PHOTO_STATUS_AWAIT) {
                                int code = client.upload(f);
                                if (code == 200) {
                                    prefs.setPhotoStatus(f, Prefs.PHOTO_STATUS_ON_SERVER);
                                    sendEvent(EVENT_UPLOADED);
                                    client.photoUploaded();
                                }
                            }
                        } catch (Exception e) {
                            // tryCount counts exceptions across the whole walk, not per file, so
                            // the second failing file ends the run. The finally block still sends
                            // EVENT_END_UPLOADING and clears running.
                            tryCount++;
                            if (tryCount >= 2)
                                return;
                        }
                    }

                }finally{
                    sendEvent(EVENT_END_UPLOADING);
                    running = false;
                }
            }
        });
        t.start();


        return super.onStartCommand(intent, flags, startId);
    }


}
