package com.lanvavex.shoppingguide;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.TempDirectory;

/**
 * Stands in for the device's microphone, camera, shared storage, sounds and Wi-Fi, which the host (Robolectric) lacks or
 * keeps apart. Shared by the tests (AppTest) and the start command (Device): robolectric.properties registers this
 * recorder, which writes the output file the app names (empty), and Sound, and both call install() before a run.
 */
@Implements(MediaRecorder.class)
public class DeviceMedia extends ShadowMediaRecorder {

    /** The shared storage, one folder for the whole run as on a device: the FileProvider keeps the roots it found first. */
    private static final Path STORAGE = new TempDirectory("device-storage").getBasePath();

    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        try {
            new File(getOutputPath()).createNewFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The device's sounds: the ring at its default volume (the host starts it at 0, where a ringtone stays silent). */
    @Implements(AudioManager.class)
    public static class Sound extends ShadowAudioManager {
        public Sound() {
            setStreamVolume(AudioManager.STREAM_RING, DEFAULT_VOLUME, 0);
        }
    }

    /**
     * Shared storage whose public folders (DCIM, Music, Pictures) lie in the external storage, as on a device; a
     * back camera with the recording profile the video recorder asks for (480p); a media player that knows the
     * app's two raw tones (beep, notify) and plays each file on the device (recordings and their
     * downloaded copies) for a second; Wi-Fi on with no networks in range (the host answers no scan list at all).
     */
    public static void install() {
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(10,
                CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        for (int tone : new int[]{R.raw.beep, R.raw.notify}) {
            Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + tone);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new File(ReflectionHelpers.<String>getField(source, "dataSource")).isFile()
                ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
    }
}
