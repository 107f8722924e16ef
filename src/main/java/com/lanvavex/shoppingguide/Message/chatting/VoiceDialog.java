/*
 * Shows a title-less dialog that outside touches cannot close, with three panels shown one at a
 * time: voice with a volume image, cancel, and too short. The owner switches panels with the show
 * methods. After setVoiceManager, a Handler polls the manager's amplitude every 300 ms and swaps
 * the volume image. Dismissal runs through the same Handler, and both the dismiss message and
 * onDestroy drop pending messages.
 */
package com.lanvavex.shoppingguide.Message.chatting;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvavex.shoppingguide.R;
import com.elrimex.media.voice.VoiceManager;

public class VoiceDialog extends AppCompatDialogFragment {

    /**
     * Source of the amplitude; while it is non-null the volume poll keeps rescheduling itself.
     */
    private VoiceManager mVoiceManager;

    private ImageView mVolume;

    /**
     * All three are assigned together in onCreateDialog, so the show methods test only
     * mLayoutVoice to know whether the views exist.
     */
    private LinearLayout mLayoutVoice;
    private LinearLayout mLayoutCancel;
    private LinearLayout mLayoutTooShort;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getContext(), R.style.MyDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // Inflated with no parent because the view is handed to the dialog as its content below.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.chatting_voice_dialog, null);

        mLayoutVoice = view.findViewById(R.id.layout_voice);
        mVolume = view.findViewById(R.id.volume);

        mLayoutCancel = view.findViewById(R.id.layout_cancel);

        mLayoutTooShort = view.findViewById(R.id.layout_too_short);

        dialog.setContentView(view);
        return dialog;
    }

    public void showVoice() {
        // Before onCreateDialog has run there are no views, so the call is ignored.
        if (mLayoutVoice == null) {
            return;
        }
        mLayoutVoice.setVisibility(View.VISIBLE);
        mLayoutCancel.setVisibility(View.GONE);
        mLayoutTooShort.setVisibility(View.GONE);
    }

    public void showCancel() {
        if (mLayoutVoice == null) {
            return;
        }
        mLayoutVoice.setVisibility(View.GONE);
        mLayoutCancel.setVisibility(View.VISIBLE);
        mLayoutTooShort.setVisibility(View.GONE);
    }

    public void showTooShortAndDismiss() {
        if (mLayoutVoice != null) {
            mLayoutVoice.setVisibility(View.GONE);
            mLayoutCancel.setVisibility(View.GONE);
            mLayoutTooShort.setVisibility(View.VISIBLE);
        }

        // The dismiss is queued even when the views are missing, giving the too-short panel 500 ms
        // on screen.
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS, 500);
    }

    private final int MSG_DISMISS = 0;
    private final int MSG_UPDATE_VOLUME = 1;
    /**
     * Built with a callback in a field initializer, so it posts to the looper of the thread that
     * creates the fragment.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = true;
            if (msg.what == MSG_UPDATE_VOLUME) {
                // poll the recorder's amplitude every 300 ms while a voice manager is set
                if (mVoiceManager != null) {
                    int amp = (int) mVoiceManager.getAmplitude();
                    setVolume(amp);
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_VOLUME, 300);
                }
            } else if (msg.what == MSG_DISMISS) {
                // Clearing both kinds first stops the volume poll from rescheduling and drops any
                // second queued dismiss.
                mHandler.removeMessages(MSG_DISMISS);
                mHandler.removeMessages(MSG_UPDATE_VOLUME);
                dismiss();
            } else {
                // Other message kinds are reported as unhandled.
                ret = false;
            }
            return ret;
        }
    });

    public void setVoiceManager(VoiceManager voiceManager) {
        mVoiceManager = voiceManager;
        // Starts the poll at once; setting null ends the chain at its next tick because nothing is
        // reposted.
        mHandler.sendEmptyMessage(MSG_UPDATE_VOLUME);
    }

    @Override
    public void onDestroy() {
        // Drops queued dismiss and volume messages so none of them runs against the fragment after
        // it is destroyed.
        mHandler.removeMessages(MSG_DISMISS);
        mHandler.removeMessages(MSG_UPDATE_VOLUME);
        super.onDestroy();
    }

    private void setVolume(int amp) {
        int drawableRes;
        // Maps the amplitude onto seven images, two values per step: 5 gives amp3 and 11 gives
        // amp6, while 12 or more, or any negative value, falls to amp7.
        switch (amp) {
            case 0:
            case 1:
                drawableRes = R.drawable.amp1;
                break;
            case 2:
            case 3:
                drawableRes = R.drawable.amp2;
                break;
            case 4:
            case 5:
                drawableRes = R.drawable.amp3;
                break;
            case 6:
            case 7:
                drawableRes = R.drawable.amp4;
                break;
            case 8:
            case 9:
                drawableRes = R.drawable.amp5;
                break;
            case 10:
            case 11:
                drawableRes = R.drawable.amp6;
                break;
            default:
                drawableRes = R.drawable.amp7;
                break;
        }
        // Polling can start before the views exist, in which case the image is not set.
        if (mVolume != null) {
            mVolume.setImageResource(drawableRes);
        }
    }
}
