/*
 * Connects a host to the video recorder screen through the default EventBus. create registers this
 * object, stores the context and listener and initialises MediaManager; start then launches the
 * recorder activity. Results come back as type-0 MediaEvents on the main thread. create must run
 * before start and onMediaEvent, which both use the stored context and listener; destroy
 * unregisters.
 */
package com.elrimex.media.video;

import android.content.Context;
import android.content.Intent;

import com.elrimex.media.MediaEvent;
import com.elrimex.media.MediaListener;
import com.elrimex.media.MediaManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoManager {

    private Context mContext;
    private MediaListener mListener;

    public void create(Context context, String deptCode, String clientCode, String vipCode, MediaListener listener) {
        EventBus.getDefault().register(this);
        mContext = context;
        mListener = listener;
        MediaManager.init(deptCode, clientCode, vipCode, mContext);
    }

    public void destroy() {
        EventBus.getDefault().unregister(this);
    }

    public void start() {
        Intent intent = new Intent(mContext, VideoRecorder.class);
        mContext.startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaEvent(MediaEvent event) {
        // Only type-0 events are handled, so the voice recorder's type-1 events on the same bus
        // are ignored. A file is reported and then uploaded as "video"; an error counts only when
        // no file came with it.
        if (event.getType() == 0) {
            if (event.getFile() != null) {
                mListener.onRecordSuccess(event.getFile());
                MediaManager.getInstance().upload("video", event.getFile(), mListener, mContext);
            }
            if (event.getFile() == null && event.getError() != null) {
                mListener.onFailure(event.getError());
            }
        }
    }
}
