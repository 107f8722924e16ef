package com.elrimex.media;

import java.io.File;

/**
 * Told when a recording is done and when MediaManager has uploaded a file: id is the server's
 * media id, name its thumb media id (video), accessId the link to the stored file and url the
 * link to its cover image (video).
 */
public interface MediaListener {
    void onRecordSuccess(File mediaFile);

    void onUploadSuccess(String id, String name, String accessId, String url);

    void onFailure(Throwable e);
}
