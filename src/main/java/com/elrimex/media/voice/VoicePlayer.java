/*
 * Plays one voice clip at a time through a single shared MediaPlayer, reading it from the local
 * path MediaCache gives for the clip's URL. Starting a new clip releases the previous player. When
 * a clip ends, the player is released and the caller's listener is told.
 */
package com.elrimex.media.voice;

import android.content.Context;
import android.media.MediaPlayer;

import com.elrimex.media.MediaCache;
import com.elrimex.media.MediaEvent;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class VoicePlayer {

    private static final VoicePlayer INSTANCE = new VoicePlayer();

    private VoicePlayer() {}

    public static VoicePlayer getInstance() {
        return INSTANCE;
    }

    private MediaPlayer mPlayer;

    public void play(Context context, String voiceUrl, MediaPlayer.OnCompletionListener listener) {
        try {
            if (mPlayer != null) {
                mPlayer.release();
            }

            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(MediaCache.getInstance().getCachePath(context, voiceUrl));
            // prepare() blocks until the source is ready. An IOException here or in setDataSource
            // posts a type-1 error that VoiceManager passes to onFailure.
            mPlayer.prepare();
            mPlayer.start();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mPlayer.release();
                    listener.onCompletion(null);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new MediaEvent(null, 1, new Throwable("播放失败！错误的音频格式")));
        }
    }

    public void stop() {
        try {
            // Any exception is swallowed, including one from a player that is null or already
            // released.
            mPlayer.stop();
            mPlayer.release();
        } catch (Exception e) {
        }
    }
}
