/* Stand-in for the ThinkAndroid HTTP client (com.ta.util.http), not served by the registry: a download
   handler that writes the reply body to the file path it was made with, reporting onProgress on the way;
   onSuccess gets that path. */
package com.ta.util.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

import okhttp3.Response;

public class FileHttpResponseHandler extends AsyncHttpResponseHandler {
    private final String mFilePath;

    public FileHttpResponseHandler(String filePath) {
        mFilePath = filePath;
    }

    // speed is in bytes per second since the download began
    public void onProgress(long totalSize, long currentSize, long speed) {
    }

    @Override
    String readBody(Response response, Executor delivery) throws IOException {
        if (!response.isSuccessful()) {
            return super.readBody(response, delivery);
        }
        File file = new File(mFilePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        final long total = response.body().contentLength();
        long start = System.currentTimeMillis();
        long reported = 0;
        long current = 0;
        InputStream in = response.body().byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                current += read;
                long now = System.currentTimeMillis();
                // Progress needs a known length (callers divide by it); at most ten reports a second.
                if (total > 0 && (now - reported >= 100 || current == total)) {
                    reported = now;
                    final long size = current;
                    final long speed = current * 1000 / Math.max(1, now - start);
                    delivery.execute(new Runnable() {
                        @Override
                        public void run() {
                            onProgress(total, size, speed);
                        }
                    });
                }
            }
        } finally {
            out.close();
        }
        return mFilePath;
    }
}
