/*
 * Robolectric tests of UploadService against the Backend server. Each awaiting photo in the root
 * folder is uploaded once and then marked as on the server, and a second start that overlaps does
 * no double work. Photos stay awaiting when the upload node cannot be reached.
 */
package com.valtarex.android.synch;

import android.content.Intent;

import com.valtarex.android.FileUtils;
import com.valtarex.android.TestSupport;
import com.valtarex.android.client.Client;
import com.valtarex.android.settings.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    private Backend backend;
    private Prefs prefs;
    private File first;
    private File second;
    private Intent upload;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        first = new File(FileUtils.getRootDir(), "IMG_1.jpg");
        second = new File(FileUtils.getRootDir(), "IMG_2.jpg");
        // The first file contains CRLF and "--", which look like multipart delimiter syntax, so a
        // byte-exact copy on the server shows the body was sent unaltered.
        Files.write(first.toPath(), new byte[]{1, 2, 3, '\r', '\n', '-', '-'});
        Files.write(second.toPath(), new byte[]{4, 5, 6});
        upload = new Intent(RuntimeEnvironment.getApplication(), UploadService.class);
    }

    @Test
    public void uploadsEachAwaitingPhotoOnce() throws Exception {
        TestSupport.runService(upload, BaseService.EVENT_END_UPLOADING);
        // The server stores each file under the own id, by file name.
        assertArrayEquals(Files.readAllBytes(first.toPath()), backend.filesOf(prefs.getID()).get("IMG_1.jpg"));
        assertArrayEquals(Files.readAllBytes(second.toPath()), backend.filesOf(prefs.getID()).get("IMG_2.jpg"));
        assertEquals(Prefs.PHOTO_STATUS_ON_SERVER, prefs.getPhotoStatus(first));
        assertEquals(Prefs.PHOTO_STATUS_ON_SERVER, prefs.getPhotoStatus(second));
        // Each upload is followed by a photoUploaded request, one photo at a time.
        assertEquals(Arrays.asList("upload", "photoUploaded", "upload", "photoUploaded"), backend.requests);

        backend.requests.clear();
        // A second run finds both photos marked as on the server and sends no request.
        TestSupport.runService(upload, BaseService.EVENT_END_UPLOADING);
        assertEquals(Collections.emptyList(), backend.requests);
    }

    @Test
    public void aSecondStartWhileUploadingUploadsNothingTwice() throws Exception {
        final List<Integer> events = TestSupport.recordEvents();
        // Two start commands, with ids 1 and 2, reach the same service before any work can finish.
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1).startCommand(0, 2);
        TestSupport.await(new TestSupport.Condition() {
            public boolean holds() {
                // Waits until every START has its END and at least one END has arrived, so no
                // extra run can still be going.
                return Collections.frequency(events, BaseService.EVENT_END_UPLOADING) == Collections.frequency(events, BaseService.EVENT_START_UPLOADING)
                        && events.contains(BaseService.EVENT_END_UPLOADING);
            }
        });
        // The second start began no second round, and each photo went up once.
        assertEquals(1, Collections.frequency(events, BaseService.EVENT_START_UPLOADING));
        assertEquals(Arrays.asList("upload", "photoUploaded", "upload", "photoUploaded"), backend.requests);
    }

    @Test
    public void photosStayAwaitingWhileTheNodeIsDown() throws Exception {
        // NODES is static and shared, so the first node is swapped for an address where nothing
        // listens and is put back in finally, even if the run throws or times out.
        String node = Client.NODES.set(0, "http://127.0.0.1:1/");
        try {
            TestSupport.runService(upload, BaseService.EVENT_END_UPLOADING);
        } finally {
            Client.NODES.set(0, node);
        }
        // Failed uploads leave the status at AWAIT, and no request reaches the backend.
        assertEquals(Prefs.PHOTO_STATUS_AWAIT, prefs.getPhotoStatus(first));
        assertEquals(Prefs.PHOTO_STATUS_AWAIT, prefs.getPhotoStatus(second));
        assertEquals(Collections.emptyList(), backend.requests);
    }
}
