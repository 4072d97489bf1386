/*
 * Builds and sends a single multipart/form-data POST over HttpURLConnection and streams each part
 * straight into the request body. The constructor opens the connection and its output stream.
 * addFormField and addFilePart append parts in the order they are called, and finish writes the
 * closing delimiter, closes the stream and reads the status.
 */
package com.valtarex.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//a multipart/form-data POST: fields and files are written as they are added, finish() ends it
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The boundary is the current time in milliseconds between "===" markers, for example
        // "===123===".
        boundary = "===" + System.currentTimeMillis() + "===";

        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Asking for the output stream with doOutput set turns the request into a POST; the
        // headers must be set before this line.
        outputStream = httpConn.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED
                + LINE_FEED + value + LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED
                + LINE_FEED);

        // File bytes are copied raw in 4096-byte chunks, and the finally closes the file even if a
        // network write throws.
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            inputStream.close();
        }
        // This CRLF ends the file data before the next delimiter.
        write(LINE_FEED);
    }

    //returns the HTTP status of the server's answer
    public int finish() throws IOException {
        // The closing delimiter is the boundary followed by "--".
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();

        // Only the status code is read; the response body is never consumed before the disconnect.
        int status = httpConn.getResponseCode();
        httpConn.disconnect();
        return status;
    }

    private void write(String s) throws IOException {
        // Headers and field values are encoded with the given charset; an unknown charset name
        // throws UnsupportedEncodingException, which is an IOException.
        outputStream.write(s.getBytes(charset));
    }
}
