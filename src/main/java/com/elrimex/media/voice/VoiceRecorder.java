/*
 * Records microphone audio into a timestamped file under the public Music directory, through one
 * lazily created shared instance. start prepares a MediaRecorder and a 50-second countdown that
 * tracks elapsed time. stop posts clips of one second or more as type-1 MediaEvents and deletes
 * shorter ones, while cancel deletes without posting success. Errors travel as type-1 events to
 * VoiceManager. When the limit ends a recording, the static auto-send listener runs after stop.
 */
package com.elrimex.media.voice;

import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;

import com.elrimex.media.MediaEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class VoiceRecorder {

    private static VoiceRecorder INSTANCE;

    private MediaRecorder mRecorder;
    /**
     * Output of the current recording, cleared once it is delivered or deleted.
     */
    private static File file;
    private long mLength = 0;
    // Recording stops automatically after 50 seconds
    private CountDownTimer mTimer = new CountDownTimer(50000, 100) {

        @Override
        public void onTick(long millisUntilFinished) {
            mLength = 50000 - millisUntilFinished;
        }

        @Override
        public void onFinish() {
            stop();
            if (mVoiceAutoSendListener != null) {
                mVoiceAutoSendListener.onListener();
            }
        }
    };


    private VoiceRecorder() {}

    protected static VoiceRecorder getInstance() {
        if (INSTANCE == null) {
            INSTANCE = VoiceRecorder.newInstance();
        }
        return INSTANCE;
    }

    private static VoiceRecorder newInstance() {
        VoiceRecorder recorder = new VoiceRecorder();
        return recorder;
    }

    /**
     * Stores the path in file as a side effect, or returns null if the folder can't be created.
     */
    private static File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ShoppingGuide");
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.e("ERROR", "failed to create directory");
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        file = new File(mediaStorageDir.getPath() + File.separator + "REC_" + timeStamp + ".mp3");
        return file;
    }

    protected void start() {
        mLength = 0;
        File temp = getOutputMediaFile();
        if (temp != null) {
            // The timer starts before prepare, so the catch cancels it to keep onFinish from
            // stopping a recorder that never ran.
            mTimer.start();
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(temp.toString());
            try {
                mRecorder.prepare();
                mRecorder.start();
            } catch (Exception e) {
                e.printStackTrace();
                mTimer.cancel();
                mRecorder.release();
                mRecorder = null;
                EventBus.getDefault().post(new MediaEvent(null, 1, new Throwable("录制语音失败！请检查录音权限！")));
            }
        } else {
            // With no file, stop() takes the short-recording path and posts its error. The
            // Throwable posted next is not a MediaEvent, so VoiceManager's handler doesn't receive
            // it.
            stop();
            EventBus.getDefault().post(new Throwable("Can't create temp voice file"));
        }
    }

    void stop() {
        mTimer.cancel();
        // Recordings shorter than one second are discarded
        if (mLength < 1000) {
            if (mRecorder != null) {
                try {
                    // The stop error is ignored because the clip is discarded anyway.
                    mRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mRecorder.release();
                mRecorder = null;
            }
            EventBus.getDefault().post(new MediaEvent(null, 1, new Throwable("Recording time is less than 1000ms")));
            if (file != null) {
                file.delete();
            }
            file = null;
        } else {
            // Example: stopping at 12.3 s gives mLength near 12300, so a copy of file is posted.
            // Any exception here, including a null recorder, posts a failure instead.
            try {
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
                EventBus.getDefault().post(new MediaEvent(new File(file.toString()), 1, null));
                file = null;
            } catch (Exception e) {
                e.printStackTrace();
                if (mRecorder != null) {
                    mRecorder.release();
                    mRecorder = null;
                }
                EventBus.getDefault().post(new MediaEvent(null, 1, new Throwable("录制语音失败！请检查录音权限！")));
            }
        }
    }

    void cancel() {
        mTimer.cancel();
        try {
            // On any exception, including no recording in progress, a failure event is posted and
            // file is kept.
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            file.delete();
            file = null;
        } catch (Exception e) {
            e.printStackTrace();
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            EventBus.getDefault().post(new MediaEvent(null, 1, new Throwable("录制语音失败！")));
        }
    }

    double getAmplitude() {
        if (mRecorder != null) {
            // getMaxAmplitude returns the peak since the previous call, at most 32767, so the
            // result runs from 0 to about 12.1; a peak of 13500 gives 5.0.
            return mRecorder.getMaxAmplitude() / 2700.0;
        } else {
            return 0;
        }
    }

    private static VoiceAutoSendListener mVoiceAutoSendListener;

    public static void setmVoiceAutoSendListener(VoiceAutoSendListener VoiceAutoSend) {
        mVoiceAutoSendListener = VoiceAutoSend;
    }
}
