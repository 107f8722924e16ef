package com.elrimex.media;

import java.io.File;

/**
 * Result of a recorder or player, posted on the EventBus: type 0 is video, 1 is voice. A file
 * means success, an error without a file means failure.
 */
public class MediaEvent {

    private final File mFile;
    private final int mType;
    private final Throwable mError;

    public MediaEvent(File file, int type, Throwable error) {
        mFile = file;
        mType = type;
        mError = error;
    }

    public File getFile() {
        return mFile;
    }

    public int getType() {
        return mType;
    }

    public Throwable getError() {
        return mError;
    }
}
