/*
 * Full-screen activity that records a clip while the record button is held, then loops it for
 * review. Pressing starts a countdown and a MediaRecorder bound to the unlocked camera. Releasing,
 * or reaching the 10-second limit, stops it and relocks the camera. A clip under one second is
 * then discarded; a longer one is shown with undo and confirm buttons. The static file field
 * carries the current clip between recording, playback, undo and confirm. Confirming posts it as a
 * type-0 MediaEvent for VideoManager and calls the static click listener.
 */
package com.elrimex.media.video;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elrimex.media.MediaEvent;
import com.elrimex.media.R;
import com.elrimex.media.view.CameraPreview;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class VideoRecorder extends AppCompatActivity {

    private Camera mCamera;
    private CameraPreview mPreview;
    private MediaRecorder mMediaRecorder;
    /**
     * Set only once the recorder has really started, so stop() does nothing after a press whose
     * preparation failed.
     */
    private boolean isRecording = false;
    private VideoView mPlayer;
    private ImageView action_close, action_record, action_confirm;
    private TextView text_time;
    /**
     * Elapsed recording time in ms, updated only on 100 ms ticks.
     */
    private long mLength = 0;
    // Recording is limited to 10 seconds; the remaining time is shown in tenths of a second
    private CountDownTimer mTimer = new CountDownTimer(10000, 100) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: with 7350 ms left, the integer division gives 73, the label reads 7.3" and
            // mLength becomes 2650.
            mLength = 10000 - millisUntilFinished;
            text_time.setText(Math.round(millisUntilFinished/100)/10.0 + "\"");
        }

        @Override
        public void onFinish() {
            // At the 10-second limit recording stops and the screen switches to clip playback.
            stop();
        }
    };

    /**
     * Clip being recorded or reviewed; null means none, which reset() takes as the signal to close
     * the screen.
     */
    private static File file;
    /**
     * Static, so a listener set before launch reaches the instance Android creates.
     */
    private static IChatActivityVideoClickListener mIChatActivityVideoClickListener;

    public static void setIChatActivityVideoClickListener(IChatActivityVideoClickListener IChatActivityVideoClick) {
        mIChatActivityVideoClickListener = IChatActivityVideoClick;
    }

    /**
     * Builds a timestamped path under the public Pictures directory and stores it in file as a
     * side effect, or returns null if the folder can't be made. Stamps have one-second resolution,
     * so clips in the same second share a name.
     */
    private static File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ShoppingGuide");
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.e("ERROR", "failed to create directory");
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        file = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        return file;
    }

    /**
     * On failure, posts a type-0 error event that VideoManager forwards to onFailure, and returns
     * null so onCreate shows the permission dialog.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e){
            e.printStackTrace();
            EventBus.getDefault().post(new MediaEvent(null, 0, new Throwable("打开相机错误！")));
        }
        return c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_recorder);

        action_close = (ImageView) findViewById(R.id.close);
        action_record = (ImageView) findViewById(R.id.record);
        action_confirm = (ImageView) findViewById(R.id.confirm);
        text_time = (TextView) findViewById(R.id.time);
        mPlayer = (VideoView) findViewById(R.id.player);
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks playback errors as handled, suppressing the default error
                // dialog and the completion callback.
                return true;
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting on completion loops the review playback until undo or confirm.
                mp.start();
            }
        });

        action_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        // Returning true consumes the DOWN event, which is what lets the matching UP reach this
        // listener.
        action_record.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    start();
                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    stop();
                }
                return true;
            }
        });
        action_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts a copy of the clip for VideoManager to report and upload, then clears file
                // so a later reset() finishes instead of deleting the confirmed clip.
                EventBus.getDefault().post(new MediaEvent(new File(file.toString()), 0, null));
                if (mIChatActivityVideoClickListener != null) {
                    mIChatActivityVideoClickListener.onClick();
                }
                file = null;
                finish();
            }
        });

        // Without a camera the screen can only close: the dialog can't be cancelled and its button
        // finishes the activity.
        mCamera = getCameraInstance();
        if(mCamera == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setMessage("请允许程序访问您的相机！");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.show();
        } else {
            mPreview = new CameraPreview(this, mCamera);
            FrameLayout preview = (FrameLayout) findViewById(R.id.preview);
            preview.addView(mPreview);
        }
    }

    @Override
    public void onBackPressed() {
        reset();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onFinish from calling stop() after the activity is gone.
        mTimer.cancel();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        super.onDestroy();
    }

    private void reset(){
        if (file == null) {
            finish();
        } else {
            file.delete();
            file = null;
            text_time.setText("");
            mPlayer.setVisibility(View.INVISIBLE);
            action_close.setVisibility(View.VISIBLE);
            action_close.setImageResource(R.drawable.close);
            action_record.setVisibility(View.VISIBLE);
            action_confirm.setVisibility(View.INVISIBLE);
        }
    }

    private void start() {
        mPlayer.setVisibility(View.INVISIBLE);
        mLength = 0;
        // The countdown starts before preparation, so it runs even if preparation fails; the
        // release then just cancels it.
        mTimer.start();
        text_time.setVisibility(View.VISIBLE);
        action_close.setVisibility(View.INVISIBLE);

        if (!isRecording) {
            if (prepareVideoRecorder()) {
                mMediaRecorder.start();
                isRecording = true;
            } else if (mMediaRecorder != null) {
                mMediaRecorder.release();
            }
        }
    }

    private void stop() {
        // Cancelling first keeps onFinish from re-entering stop() after a manual release.
        mTimer.cancel();
        if (isRecording) {
            try {
                // MediaRecorder.stop throws when no valid data was captured, as after a very short
                // press; the error is posted, but the recorder is still released and the camera
                // relocked.
                mMediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new MediaEvent(null, 0, new Throwable("录制视频失败！")));
            }
            mMediaRecorder.release();
            // Relocking returns the camera to this process for the preview and the next
            // prepareVideoRecorder.
            mCamera.lock();
            isRecording = false;
            play();
        }
    }

    private void play() {
        // Recordings shorter than one second are discarded
        if (mLength < 1000) {
            // Example: releasing after about 0.8 s leaves mLength near 800, so reset() deletes the
            // file and shows the record button again.
            reset();
        } else {
            text_time.setVisibility(View.INVISIBLE);
            action_close.setVisibility(View.VISIBLE);
            action_close.setImageResource(R.drawable.undo);
            action_record.setVisibility(View.INVISIBLE);
            action_confirm.setVisibility(View.VISIBLE);

            mPlayer.setVisibility(View.VISIBLE);
            mPlayer.setVideoPath(file.toString());
            mPlayer.start();
        }
    }

    private boolean prepareVideoRecorder(){
        File temp = getOutputMediaFile();
        if (temp != null) {
            mMediaRecorder = new MediaRecorder();

            // Unlocking must come before setCamera so MediaRecorder can use the camera; the
            // prepare failure path relocks it.
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setOrientationHint(90);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Sources must be set before setProfile, which applies output format, encoders, size
            // and bit rates from the 480p profile.
            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
            mMediaRecorder.setOutputFile(temp.toString());
            mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

            try {
                mMediaRecorder.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new MediaEvent(null, 0, new Throwable("录制视频失败！")));
                mMediaRecorder.release();
                mCamera.lock();
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
}
