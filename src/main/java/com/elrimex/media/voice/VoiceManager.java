/*
 * Gives a host voice recording through the default EventBus. create registers this object, stores
 * the context and listener and initialises MediaManager. start, stop, cancel and getAmplitude pass
 * straight to the shared VoiceRecorder. Finished recordings and errors come back as type-1
 * MediaEvents on the main thread.
 */
package com.elrimex.media.voice;

import android.content.Context;

import com.elrimex.media.MediaEvent;
import com.elrimex.media.MediaListener;
import com.elrimex.media.MediaManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoiceManager {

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
        // Also stops any clip the shared VoicePlayer is playing.
        VoicePlayer.getInstance().stop();
    }

    public void start() {
        VoiceRecorder.getInstance().start();
    }

    public void stop() {
        VoiceRecorder.getInstance().stop();
    }

    public void cancel() {
        VoiceRecorder.getInstance().cancel();
    }

    public double getAmplitude() {
        return VoiceRecorder.getInstance().getAmplitude();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaEvent(MediaEvent event) {
        // Only type-1 events are handled. A file is reported and then uploaded as "voice"; an
        // error counts only when no file came with it.
        if (event.getType() == 1) {
            if (event.getFile() != null) {
                mListener.onRecordSuccess(event.getFile());
                MediaManager.getInstance().upload("voice", event.getFile(), mListener, mContext);
            }
            if (event.getFile() == null && event.getError() != null) {
                mListener.onFailure(event.getError());
            }
        }
    }
}
