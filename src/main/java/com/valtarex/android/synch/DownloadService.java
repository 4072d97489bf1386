/*
 * Fetches partner photos that are missing locally. A start request that finds the device online
 * and no run in progress spawns one worker thread. The thread gets the remote name list from
 * Client and downloads each name that has no matching file in the partner photos folder. After
 * each download it broadcasts EVENT_DOWNLOADED, posts a notification and asks the media scanner to
 * index the file. The volatile running flag makes overlapping start requests return without work.
 */
package com.valtarex.android.synch;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.valtarex.android.FileUtils;
import com.valtarex.android.R;
import com.valtarex.android.client.Client;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class DownloadService extends BaseService {

    /**
     * Set on the main thread before the worker starts and cleared by the worker in finally, so a
     * failed run does not block later ones.
     */
    private volatile boolean running;


    public DownloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // When offline, the request returns the default start mode and no run starts.
        if(!isOnline(getApplicationContext()))
            return super.onStartCommand(intent, flags, startId);

        final Client client = new Client(getApplicationContext());

        // onStartCommand calls come in one at a time on the main thread, so this check and set
        // allow at most one worker.
        if (running)
            return super.onStartCommand(intent, flags, startId);
        running = true;

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                sendEvent(EVENT_START_DOWNLOADING);
                try{
                    List<String> remoteListFiles = client.listFiles();

                    for (String remoteFileName : remoteListFiles) {
                        // A name counts as present only if a file of that name exists in the
                        // partner folder; size and content are not compared.
                        File localFile = new File(FileUtils.getDir(FileUtils.DIR_TYPE_PHOTOS_BY_PARTNER), remoteFileName);
                        if (!localFile.exists()) {
                            // A null result sends no event, and the name is tried again on a later
                            // run if no local file exists by then.
                            File f = client.downloadFile(remoteFileName);
                            if (f != null) {
                                sendEvent(EVENT_DOWNLOADED);
                                showNotif();
                                updateGallery(localFile);
                            }
                        }

                    }

                }catch(Exception exc){
                    System.out.println(exc);
                }finally{
                    running=false;
                    sendEvent(EVENT_END_DOWNLOADING);
                }

            }

        });

        t.start();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each PendingIntent gets a random request code, but the notification id is fixed, so each new
     * download replaces the previous notification instead of adding another. Tapping opens the
     * launcher entry of a fixed package.
     */
    private void showNotif() {
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setPackage("com.google.android.apps.photos");
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getApplicationContext().getString(R.string.app_name))
                        .setContentText("New photo by partner")
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(3499 /* ID of notification */, notificationBuilder.build());

    }

    private void updateGallery(File f) {
        // From KitKat on only this file is scanned; older versions broadcast ACTION_MEDIA_MOUNTED
        // for all of external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(f);
            scanIntent.setData(contentUri);
            sendBroadcast(scanIntent);

        } else {
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
            sendBroadcast(intent);
        }

    }

    /**
     * Sorts the partner folder in reverse File order and returns the first name, or "0" when the
     * folder has no entries.
     */
    private String findLastFilename() {
        File dir = FileUtils.getDir(FileUtils.DIR_TYPE_PHOTOS_BY_PARTNER);

        File[] files = dir.listFiles();

        Arrays.sort(files, Collections.<File>reverseOrder());

        if(files.length > 0)
            return files[0].getName();
        return "0";

    }
}
