/*
 * Shows a bottom sheet with three share actions for the ShareInfo passed in the fragment
 * arguments. newInstance stores the info as a Parcelable and onCreate reads it back into
 * mShareInfo. onCreateDialog inflates the buttons and routes all of them to onClick. A click
 * passes url, title, message and image URL to the app's data repository, or opens an SMS draft,
 * and then dismisses the sheet.
 */
package com.lanvavex.shoppingguide_new.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.lanvavex.shoppingguide_new.NewApp;
import com.lanvavex.shoppingguide_new.R;
import com.lanvavex.shoppingguide_new.bean.ShareInfo;

public class ShareBottomSheetDialogFragment extends AppCompatDialogFragment implements View.OnClickListener {
    private ShareInfo mShareInfo;
    private Context mContext;

    private static final String ARG_INFO = "ARG_INFO";

    /**
     * Passing the info through arguments keeps it when the system recreates the fragment, unlike a
     * field set directly on a new instance.
     */
    public static ShareBottomSheetDialogFragment newInstance(ShareInfo shareInfo) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_INFO, shareInfo);
        ShareBottomSheetDialogFragment fragment = new ShareBottomSheetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the repository share calls in onClick.
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // mShareInfo is set only when arguments exist; onClick reads its getters, so instances
        // must come from newInstance.
        if (bundle != null) {
            mShareInfo = bundle.getParcelable(ARG_INFO);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        // getTheme applies the fragment's dialog theme, and the layout is inflated without a
        // parent because the dialog supplies the container.
        BottomSheetDialog dialog = new BottomSheetDialog(context, getTheme());
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_share, null);
        view.findViewById(R.id.btn_share_wechat).setOnClickListener(this);
        view.findViewById(R.id.btn_share_wechat_circle).setOnClickListener(this);
        view.findViewById(R.id.btn_share_msg).setOnClickListener(this);
        dialog.setContentView(view);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Every click, even on an id not listed here, ends in dismiss.
        int i = v.getId();
        if (i == R.id.btn_share_wechat) {
            ((NewApp) getActivity().getApplication()).getDataRepository().shareWebToWx(mContext, mShareInfo.getUrl(), mShareInfo.getTitle(), mShareInfo.getMessage(), mShareInfo.getImgUrl());

        } else if (i == R.id.btn_share_wechat_circle) {
            ((NewApp) getActivity().getApplication()).getDataRepository().shareWebToTimeline(mContext, mShareInfo.getUrl(), mShareInfo.getTitle(), mShareInfo.getMessage(), mShareInfo.getImgUrl());

        } else if (i == R.id.btn_share_msg) {
            shareSMS();

        }
        dismiss();
    }

    private void shareSMS() {
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", mShareInfo.getMessage() + mShareInfo.getUrl());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No messaging app on this device; the sheet is dismissed with nothing sent.
        }
    }
}
