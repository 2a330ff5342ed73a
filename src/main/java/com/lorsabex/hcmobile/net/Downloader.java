/*
 * Fetches URLs into files one after another on the calling thread, streaming each response through
 * an 8 KB buffer; one failed entry does not stop the others.
 */
package com.lorsabex.hcmobile.net;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

public class Downloader {

    /**
     * Downloads each URL into its file before it returns. A failed download is logged and leaves
     * no file behind.
     */
    public static void download(Map<String, File> downloads) {
        for (Map.Entry<String, File> download : downloads.entrySet()) {
            File file = download.getValue();
            // Both streams close when the entry ends, on failure too, before the next URL is
            // opened.
            try (InputStream in = new URL(download.getKey()).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read gives -1 at end of stream, and a short read writes only its n bytes.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                Log.e("net", "download failed: " + download.getKey(), e);
                // Runs after the streams are closed, so the part already written is removed.
                file.delete();
            }
        }
    }
}
