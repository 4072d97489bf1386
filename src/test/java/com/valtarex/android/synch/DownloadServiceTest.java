/*
 * Robolectric tests of DownloadService against the Backend server. It saves the partner's files
 * byte for byte into the partner photo folder, posts a notification and asks the media scanner to
 * scan. It fetches nothing when no partner is saved, for a file already present, or for a name
 * that climbs out of the folder.
 */
package com.valtarex.android.synch;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valtarex.android.FileUtils;
import com.valtarex.android.TestSupport;
import com.valtarex.android.settings.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private static final String PARTNER_ID = "pcam_partner_0";

    private Backend backend;
    private Context context;
    private Intent download;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
        download = new Intent(context, DownloadService.class);
    }

    @Test
    public void downloadsThePartnersNewPhotos() throws Exception {
        // Downloads need a saved partner.
        new Prefs(context).setPartnerID(PARTNER_ID);
        backend.filesOf(PARTNER_ID).put("IMG_1.jpg", new byte[]{1, 2, 3});
        backend.filesOf(PARTNER_ID).put("IMG_2.jpg", new byte[]{4, 5});

        // Runs the service and waits for EVENT_END_DOWNLOADING.
        TestSupport.runService(download, BaseService.EVENT_END_DOWNLOADING);
        File dir = FileUtils.getDir(FileUtils.DIR_TYPE_PHOTOS_BY_PARTNER);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dir, "IMG_1.jpg").toPath()));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(dir, "IMG_2.jpg").toPath()));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted announces the partner's photo, and the first broadcast is
        // the media scan request.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New photo by partner", shadowOf(notification).getContentText());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void fetchesNoPhotoThatIsHereOrWouldLeaveTheFolderNorWithoutPartner() throws Exception {
        // With no partner saved, not even the file list is requested.
        TestSupport.runService(download, BaseService.EVENT_END_DOWNLOADING);
        assertEquals(Collections.emptyList(), backend.requests);

        new Prefs(context).setPartnerID(PARTNER_ID);
        File here = new File(FileUtils.getDir(FileUtils.DIR_TYPE_PHOTOS_BY_PARTNER), "IMG_1.jpg");
        // A local copy with different bytes shows whether the server's copy would overwrite it.
        Files.write(here.toPath(), new byte[]{9});
        backend.filesOf(PARTNER_ID).put("IMG_1.jpg", new byte[]{1, 2, 3});
        // Saved as given, this name would resolve outside the partner folder; the test looks for
        // x.jpg in the root folder.
        backend.filesOf(PARTNER_ID).put("../x.jpg", new byte[]{4, 5});

        TestSupport.runService(download, BaseService.EVENT_END_DOWNLOADING);
        // Only the listing is requested: the file already present is skipped and the climbing name
        // is never fetched.
        assertEquals(Arrays.asList("list"), backend.requests);
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(here.toPath()));
        assertFalse(new File(FileUtils.getRootDir(), "x.jpg").exists());
    }
}
