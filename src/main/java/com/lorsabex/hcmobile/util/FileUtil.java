/*
 * Path helpers for files the page hands to native code: they map page paths and file URLs onto
 * disk paths, split a URL's last segment into name and extension, and pick a cache location for a
 * file, e.g. for a download.
 */
package com.lorsabex.hcmobile.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

import org.apache.cordova.CordovaWebView;

public class FileUtil {

    /**
     * A local path for the page's path or file URL, through the web view's resource api. An
     * http(s) URL, null or "" is returned as given.
     */
    public static String getLocalPath(CordovaWebView webView, String url) {
        // startsWith("http") lets https through too, along with any other string that begins with
        // those letters.
        if (TextUtils.isEmpty(url) || url.startsWith("http")) {
            return url;
        }
        Uri uri = url.contains("://") ? Uri.parse(url) : Uri.fromFile(new File(url));
        return webView.getResourceApi().remapUri(uri).getPath();
    }

    /**
     * {file name, extension} of the URL's last path segment; "" for a part that is missing.
     */
    public static String[] getFileNameAndExtension(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        int dot = name.lastIndexOf('.');
        // Splits at the last dot, so a.tar.gz gives {a.tar, gz} and README gives {README, ""}.
        return dot < 0 ? new String[]{name, ""} : new String[]{name.substring(0, dot), name.substring(dot + 1)};
    }

    /**
     * A new file in the cache dir, the external one unless internal so that QQ can read it. A null
     * name gets a fresh one.
     */
    public static File createCacheFile(Context context, String name, String extension, boolean internal) {
        File dir = internal ? context.getCacheDir() : context.getExternalCacheDir();
        String fileName = name == null ? UUID.randomUUID().toString() : name;
        // Only builds the path and creates nothing on disk; an empty extension leaves the name
        // without a trailing dot.
        return new File(dir, TextUtils.isEmpty(extension) ? fileName : fileName + "." + extension);
    }
}
