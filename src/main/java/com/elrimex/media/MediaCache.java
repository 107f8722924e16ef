package com.elrimex.media;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Local copies of remote media files (chat voices), in the app's cache folder.
 */
public class MediaCache {

    private static final MediaCache INSTANCE = new MediaCache();

    private final OkHttpClient mClient = new OkHttpClient();

    private MediaCache() {}

    public static MediaCache getInstance() {
        return INSTANCE;
    }

    /**
     * Path of the local copy of url, downloaded first when there is none. The download runs on a
     * worker thread (Android allows no network on the main thread), which this waits for. When it
     * fails, url itself is returned for the player to stream.
     */
    public String getCachePath(Context context, final String url) {
        final File file = new File(new File(context.getCacheDir(), "media"),
                Integer.toHexString(url.hashCode()) + "_" + Uri.parse(url).getLastPathSegment());
        if (!file.exists()) {
            Thread download = new Thread(new Runnable() {
                @Override
                public void run() {
                    download(url, file);
                }
            });
            download.start();
            try {
                download.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return file.exists() ? file.getPath() : url;
    }

    /**
     * Writes to a temporary file first, so a broken download leaves no cache file behind.
     */
    private void download(String url, File file) {
        File temp = new File(file.getPath() + ".tmp");
        try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.isSuccessful()) {
                file.getParentFile().mkdirs();
                try (BufferedSink sink = Okio.buffer(Okio.sink(temp))) {
                    sink.writeAll(response.body().source());
                }
                temp.renameTo(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
