package com.bravotra.sdk.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps videos in the app's cache folder, one file a URL.
 */
public class VideoCache {
    private static VideoCache instance;
    private final File dir;
    /**
     * Synchronized because download threads remove entries while callers add them.
     */
    private final Set<String> loading = Collections.synchronizedSet(new HashSet<String>());

    private VideoCache(Context context) {
        // The folder is only created when a download starts.
        dir = new File(context.getCacheDir(), "videos");
    }

    public static synchronized VideoCache getInstance(Context context) {
        if (instance == null) {
            instance = new VideoCache(context);
        }
        return instance;
    }

    /**
     * The cached file's URL once the video is cached. Before that it starts caching the video in
     * the background, once, and gives the url back. The flag changes nothing here.
     */
    public String getCachedUrl(final String url, boolean flag) {
        // The name is the url's hash in hex, e.g. a hash of -1 gives "ffffffff".
        final File file = new File(dir, Integer.toHexString(url.hashCode()));
        // The file only exists after a complete download, because downloads go to a part file that
        // is renamed at the end.
        if (file.exists()) {
            return Uri.fromFile(file).toString();
        }
        // add() is false while the url is already loading, so concurrent calls start one download.
        if (loading.add(url)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Written to a part file first, so a half-loaded video is never given out.
                    File part = new File(dir, file.getName() + ".part");
                    try {
                        dir.mkdirs();
                        InputStream in = new URL(url).openStream();
                        OutputStream out = new FileOutputStream(part);
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                        out.close();
                        in.close();
                        part.renameTo(file);
                    } catch (Exception e) {
                        Log.w("BravoTra.VideoCache", "caching " + url + " failed", e);
                        part.delete();
                    } finally {
                        // Removed in finally, so a failed url is tried again on the next call.
                        loading.remove(url);
                    }
                }
            }).start();
        }
        // Until the file is ready the caller gets the remote url and can play from the network.
        return url;
    }
}
