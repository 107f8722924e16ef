/*
 * Turns an image picked from the album into a readable file path. File URIs give their path
 * directly. Content URIs are first queried for the MediaStore data column, whose path is used only
 * when it is non-empty and readable. Otherwise the content is streamed into a new file in the
 * cache folder, and the copy's path is returned.
 */
package com.lanvavex.shoppingguide_new.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImgUrlUtils {

    /**
     * The file path of an image picked from the album. Content without a file path (a documents
     * provider) is copied to the cache folder first. Null when the image cannot be read.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        try {
            // Any exception from the query falls through to the copy, so this lookup never fails
            // the call by itself.
            Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))
                            && new File(cursor.getString(0)).canRead()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // no _data column: copied below
        }
        // The millisecond timestamp gives each copy its own name, so a later pick does not
        // overwrite an earlier one; copies are not deleted here.
        File file = new File(context.getCacheDir(), "album_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = resolver.openInputStream(uri);
            // openInputStream can return null, and the caller then gets null.
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
