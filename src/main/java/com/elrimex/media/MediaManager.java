/*
 * Keeps one shared uploader whose form fields come from the last init call. upload either copies
 * picked content into a cache file first or sends a given file directly. The multipart POST is
 * enqueued on the OkHttp client, so its callback runs off the main thread, and each network
 * outcome is posted through the main-looper handler to the listener: onUploadSuccess with four
 * decoded fields, or onFailure with a message. init must run before getInstance, since INSTANCE
 * stays null until then, and each init overwrites the codes that later uploads send.
 */
package com.elrimex.media;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Utils.D;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Uploads chat media (voice, video, image) of the company, shop and member given to init to the
 * server, which stores the file and answers its media id, thumb media id, file link and cover
 * link. The listener is answered on the main thread.
 */
public class MediaManager {

    /**
     * Created lazily by the first init and never reset, so later init calls reuse the same object
     * and its HTTP client.
     */
    private static MediaManager INSTANCE;

    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * Bound to the main looper so that listener calls posted from OkHttp's worker thread run on
     * the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mDeptCode, mClientCode, mVipCode;

    private MediaManager() {}

    public static void init(String deptCode, String clientCode, String vipCode, Context context) {
        if (INSTANCE == null) {
            INSTANCE = new MediaManager();
        }
        // Each call replaces all three codes, null included; text() then sends a null code as an
        // empty field.
        INSTANCE.mDeptCode = deptCode;
        INSTANCE.mClientCode = clientCode;
        INSTANCE.mVipCode = vipCode;
    }

    public static MediaManager getInstance() {
        return INSTANCE;
    }

    /**
     * Copies the content (a picked image) to a file of the cache folder and uploads that.
     */
    public void upload(String type, Uri uri, MediaListener listener, Context context) {
        ContentResolver resolver = context.getContentResolver();
        // The extension comes from the content's MIME type. When none is found the copy is named
        // .jpg, so image/png gives UPLOAD_<millis>.png and an unknown type gives
        // UPLOAD_<millis>.jpg.
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        File file = new File(context.getCacheDir(), "UPLOAD_" + System.currentTimeMillis() + "." + (ext == null ? "jpg" : ext));
        // try-with-resources closes both streams before the upload starts, so the whole copy is on
        // disk when upload(type, file, ...) reads it.
        try (BufferedSink sink = Okio.buffer(Okio.sink(file));
             Source source = Okio.source(resolver.openInputStream(uri))) {
            sink.writeAll(source);
        } catch (Exception e) {
            // A copy failure is reported at once on the calling thread, not through the handler,
            // and nothing is sent.
            listener.onFailure(new Throwable("读取文件失败！"));
            return;
        }
        upload(type, file, listener, context);
    }

    /**
     * Posts the file as multipart form data ("file") with deptcode, clientcode, vipcode and type.
     * The reply is JSON: Ret_flag "1" with id, name, accessId and url, else Ret_msg.
     */
    public void upload(String type, File file, final MediaListener listener, Context context) {
        // Guessed from the file name alone; an unknown extension falls back to
        // application/octet-stream in the file part below.
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("deptcode", text(mDeptCode))
                .addFormDataPart("clientcode", text(mClientCode))
                .addFormDataPart("vipcode", text(mVipCode))
                .addFormDataPart("type", type)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse(mime == null ? "application/octet-stream" : mime), file))
                .build();
        Request request = new Request.Builder()
                .url(API.server("https://www.server.example:6677/") + "api_wss/dg/UpChatMedia.aspx")
                .post(body)
                .build();
        // enqueue returns at once; onFailure or onResponse runs later on an OkHttp thread.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(listener, new Throwable("上传失败！请检查网络连接"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String content;
                try {
                    // Reading the body can fail after the headers have arrived, so that case is
                    // reported like a network failure.
                    content = response.body().string();
                } catch (IOException e) {
                    fail(listener, new Throwable("上传失败！请检查网络连接"));
                    return;
                }
                if (!response.isSuccessful()) {
                    fail(listener, new Throwable("上传失败！"));
                } else if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // The four values are read here, before posting, so the Runnable only captures
                    // final strings and the main thread never touches the response.
                    final String id = D.decode(D.getSingleKey(content, "id"));
                    final String name = D.decode(D.getSingleKey(content, "name"));
                    final String accessId = D.decode(D.getSingleKey(content, "accessId"));
                    final String url = D.decode(D.getSingleKey(content, "url"));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUploadSuccess(id, name, accessId, url);
                        }
                    });
                } else {
                    fail(listener, new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }
        });
    }

    /**
     * Posting instead of calling directly makes failures from the network callback reach the
     * listener on the main thread, like onUploadSuccess.
     */
    private void fail(final MediaListener listener, final Throwable error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Lets a code that init never set go out as an empty form field instead of null.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
