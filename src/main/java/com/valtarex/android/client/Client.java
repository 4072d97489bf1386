/*
 * Talks HTTP to two kinds of host: a central server for pairing, push token and upload notices,
 * and a node host that stores files. The node is picked from NODES by the numeric suffix of this
 * device's ID, parsed once in the constructor. Partner reads (listFiles, downloadFile) use the
 * partner ID from Prefs and return empty results when it is unset. Every call blocks except
 * sendTokenAsynch, which runs sendToken on its own thread.
 */
package com.valtarex.android.client;

import android.content.Context;

import com.valtarex.android.FileUtils;
import com.valtarex.android.settings.Prefs;
import com.valtarex.android.utils.MultipartUtility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Client {

    private int nodeNumber;

    private Context context;

    private Prefs prefs;

    /**
     * The server base URL can be overridden by the valtarex.server system property. It ends with a
     * slash because endpoint names are appended directly.
     */
    private static final String SERVER_URL = System.getProperty("valtarex.server", "http://203.0.113.10/"); //server

    /**
     * Holds node base URLs indexed by node number. As filled here it has one entry, so only node
     * number 0 resolves.
     */
    public static final List<String> NODES = new ArrayList<>();

    static {
        NODES.add(System.getProperty("valtarex.node", "http://203.0.113.20/"));

    }

    public Client(Context context) {
        this.context = context;
        prefs = new Prefs(context);
        initNodeNumber();

    }

    //node number is the numeric suffix of this device's id
    private void initNodeNumber() {
        String id = prefs.getID();
        // Example: ID "abc_0" keeps the text after the last underscore, "0", giving node 0. With
        // no underscore, lastIndexOf is -1 and the whole ID is parsed. A non-numeric suffix throws
        // NumberFormatException out of the constructor.
        nodeNumber = Integer.valueOf(id.substring(id.lastIndexOf("_") + 1, id.length()).trim());
    }

    //get node URL for this device
    public String getNodeURL(){
        // Throws IndexOutOfBoundsException when nodeNumber is outside NODES.
        return NODES.get(nodeNumber);
    }

    public int upload(File file) throws Exception{

        System.out.println("upload: " + file);

        // Posts a multipart form with the device ID and the file to "<node>upload". The returned
        // value comes from MultipartUtility.finish and is not checked here.
        MultipartUtility multipart = new MultipartUtility(getNodeURL() + "upload", "UTF-8");
        multipart.addFormField("id", prefs.getID());

        multipart.addFilePart("file", file);

        return multipart.finish(); //finish the request and return response
    }

    public File downloadFile(String fileName) throws Exception {

        // With no partner there is nothing to fetch, and callers get the same null as for a failed
        // download.
        if ( prefs.getPartnerID() == null ) {
            return null;
        }

        File partnerDir = FileUtils.getDir(FileUtils.DIR_TYPE_PHOTOS_BY_PARTNER);
        // Rejects names that resolve outside the partner folder, such as ones with "../", before
        // any request is made.
        if (!isInsideDir(partnerDir, new File(partnerDir, fileName))) {
            return null;
        }

        String url_s = getNodeURL() + "download?fileName=" + fileName + "&partnerId=" + prefs.getPartnerID();

        URL url = new URL(url_s);


        File destinationFile = null;

        FileOutputStream fos = null;
        InputStream is = null;
        try {

            URLConnection ucon = url.openConnection();
            ucon.setUseCaches(false);

            is = ucon.getInputStream();


            // The whole body is buffered in memory first, so an empty response can be detected
            // before any file is touched.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int count;
            while ((count = is.read(data)) != -1) {
                out.write(data, 0, count);
            }
            out.close();
            byte[] image = out.toByteArray();

            // Only a non-empty body is written. An empty one returns null and leaves any existing
            // copy in place.
            if (image.length > 0) {
                destinationFile = new File(partnerDir, fileName);

                destinationFile.delete();
                destinationFile.createNewFile();

                fos = new FileOutputStream(destinationFile);

                fos.write(image);

            }

        } catch (Exception ex) {
            // Any failure during the fetch or the write is swallowed. The partly written file is
            // deleted and null is returned, so callers cannot tell an error from no data.
            if (fos != null) {
                fos.close();
            }

            if ( destinationFile != null ){
                destinationFile.delete();
            }
            destinationFile = null;
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (is != null) {
                is.close();
            }
        }

        return destinationFile;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator keeps a sibling such as ".../Photos_by_partner2/x" from matching
        // the prefix ".../Photos_by_partner". Canonical paths resolve ".." before the comparison.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    public List<String> listFiles() throws Exception{

        if ( prefs.getPartnerID() == null ) {
            return Collections.emptyList();
        }

        List<String> response = new ArrayList<>();
        // Returns one entry per response line from "<node>list" for the partner ID, with 30 s
        // timeouts. Network and stream errors propagate to the caller.
        URL url = new URL(getNodeURL() + "list?id=" + prefs.getPartnerID());

        BufferedReader rd = null;
        try {

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            conn.setRequestProperty ( "User-Agent", "mozilla" );
            conn.setRequestProperty( "Accept-Language", "en-US,en;q=0.5" );

            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while (((line = rd.readLine()) != null)) {
                response.add(line);
            }

        } finally {
            if ( rd != null ){
                rd.close();
            }
        }

        return response;
    }

    /**
     * Asks the server to pair this device's ID with partnerId and returns the HTTP status. Any
     * exception is printed and becomes 0.
     */
    public int connectPartner(String partnerId) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(SERVER_URL + "connectPartner?id=" + prefs.getID() + "&partnerId=" + partnerId);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(50000);
            conn.setReadTimeout(50000);
            conn.setRequestProperty("User-Agent", prefs.getDeviceName());
            conn.connect();

            // getResponseCode waits for the reply, so this can block up to the 50 s timeouts and
            // must run off the UI thread.
            return conn.getResponseCode();

        } catch (Exception e) {
            System.out.println(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return 0;
    }

    /**
     * Returns -1 for a null token, 0 on any exception, and otherwise the HTTP status.
     */
    public int sendToken(String token) {
        if (token == null) {
            return -1;
        }

        HttpURLConnection conn = null;
        try {
            URL url = new URL(SERVER_URL + "setToken?id=" + prefs.getID() + "&token=" + token);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            conn.setRequestProperty("User-Agent", prefs.getDeviceName());
            conn.connect();

            return conn.getResponseCode();

        } catch (Exception e) {
            System.out.println(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return 0;
    }

    public void sendTokenAsynch(final String token) {
        // The result of sendToken is discarded, so failures go unreported to the caller.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                sendToken(token);
            }
        });
        t.start();
    }

    public int photoUploaded() {


        HttpURLConnection conn = null;
        try {
            // Notifies the server that this device uploaded a photo. It uses the same status-or-0
            // convention as connectPartner.
            URL url = new URL(SERVER_URL + "photoUploaded?id=" + prefs.getID());

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            conn.setRequestProperty ( "User-Agent", prefs.getDeviceName() );
            conn.connect();

            return conn.getResponseCode();

        } catch (Exception e) {
            System.out.println(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return 0;
    }
}
