/*
 * Renders one chat conversation as the view half of a contract with a presenter. It binds the
 * layout, wires the input bar, and hands user actions (text, emoji, voice, photo, ticket, ware,
 * short phrase, resend) to the presenter, which calls back into the show, hide and notify methods
 * here. The input bar switches between the soft keyboard, the emoji panel, the more panel and a
 * hold-to-talk button. It does this through the visibility of the KPSwitch panel root and a
 * ViewSwitcher that flips between the send and more buttons depending on whether the text box is
 * empty. Screens launched for a result report back through onActivityResult, keyed by request
 * code. setPresenter must run before onResume, because onResume calls start() on the presenter
 * without a null check.
 */
package com.lanvavex.shoppingguide.Message.chatting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelFrameLayout;

import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.Message.ActivityDetail;
import com.lanvavex.shoppingguide.Message.EditShortMessage;
import com.lanvavex.shoppingguide.Message.Ticket;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.T;
import com.elrimex.media.voice.VoiceAutoSendListener;
import com.elrimex.media.voice.VoiceManager;
import com.elrimex.media.voice.VoiceRecorder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.majiajie.emoji.Emoji;
import me.majiajie.emoji.EmojiUtils;

/**
 * Holds no chat data of its own apart from the adapter, which is rebuilt each time the presenter
 * calls showList.
 */
public class ChattingFragment extends Fragment implements ChattingContract.View {
    /**
     * Set through setPresenter; started on every onResume and stopped in onDestroy, and every
     * send, upload, record and resend action goes through it.
     */
    private ChattingContract.Presenter mPresenter;
    private RecyclerView mRecyclerView;
    private ImageView mBtnLeft;
    private EditText mEdtContent;
    private TextView mBtnSendVoice;
    private ImageView mBtnEmoji;
    private ImageView mBtnMore;
    private Button mBtnSend;
    /**
     * Container that shares screen space with the soft keyboard; it is attached to KeyboardUtil in
     * initSendMessageBar, and its visibility decides whether the emoji or more panel is on screen.
     */
    private KPSwitchPanelFrameLayout mPanelRoot;
    /**
     * Holds the send and more buttons; showNext just toggles between its children, so every caller
     * checks getNextView().getId() first and flips only when the wanted button is not already
     * shown.
     */
    private ViewSwitcher mSwitchSendAndMore;
    private Toolbar mToolbar;
    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private ChattingAdapter mAdapter;
    private LinearLayout mSendMsgLayout;

    private TextView mTvTip;

    /**
     * Request codes that tell onActivityResult which launched screen is returning.
     */
    private static final int REQUEST_CODE_SYSTEM_GALLERY = 0;
    private static final int REQUEST_CODE_SYSTEM_CAMERA = 1;
    private static final int REQUEST_CODE_DETAIL = 2;
    private static final int REQUEST_CODE_TICKET = 3;
    private static final int REQUEST_CODE_SHORT_MESSAGE = 4;
    private static final int REQUEST_CODE_CUSTOMER = 100;

    private ChattingPanelEmojiFragment mEmojiFragment;
    private ProgressDialog mProgressDialog;
    //拍照时的路径
    private String mCurrentPhotoPath;
    /**
     * Created anew in each showVoiceDialog; the touch listener calls showCancel, showVoice and
     * showTooShortAndDismiss on it while isVoice is true.
     */
    private VoiceDialog mVoiceDialog;

    private View mPanelEmoji;
    private View mPanelMore;
    /**
     * True from a long press on the talk button until the next ACTION_UP or ACTION_CANCEL; while
     * it is true the touch listener consumes events and tracks drag-to-cancel.
     */
    private boolean isVoice;
    /**
     * Set by mVoiceAutoSendListener when recording hits its limit; the release handler then skips
     * its cancel-or-send decision and clears the flag.
     */
    private boolean voiceOverTime;//录音是否超时
    private Vibrator mVibrator;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.chatting_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only looks views up here; listeners are attached in onActivityCreated, where the host
        // activity is available for the toolbar and KeyboardUtil.
        mLayoutTip = (LinearLayout) view.findViewById(R.id.layout_tip);
        mTvTip = (TextView) view.findViewById(R.id.tv_tip);
        mBtnCloseTip = (ImageView) view.findViewById(R.id.btn_close_tip);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mSendMsgLayout = (LinearLayout) view.findViewById(R.id.sendMsgLayout);
        mBtnLeft = (ImageView) view.findViewById(R.id.btn_left);
        mEdtContent = (EditText) view.findViewById(R.id.edt_content);
        mBtnSendVoice = (TextView) view.findViewById(R.id.btn_send_voice);
        mBtnEmoji = (ImageView) view.findViewById(R.id.btn_emoji);
        mBtnSend = (Button) view.findViewById(R.id.btn_send);
        mPanelRoot = (KPSwitchPanelFrameLayout) view.findViewById(R.id.panel_root);
        mBtnMore = (ImageView) view.findViewById(R.id.btn_more);
        mPanelEmoji = view.findViewById(R.id.panel_emoji);
        mPanelMore = view.findViewById(R.id.panel_content);
        mSwitchSendAndMore = (ViewSwitcher) view.findViewById(R.id.switch_send_and_more);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mTvTitle = (TextView) view.findViewById(R.id.tv_title);
        mTvSubtitle = (TextView) view.findViewById(R.id.tv_subtitle);

        // The emoji grid is a child fragment declared in the layout, so it is found through the
        // child fragment manager; its click listener is set in onActivityCreated.
        mEmojiFragment = (ChattingPanelEmojiFragment)
                getChildFragmentManager().findFragmentById(R.id.fragment_emoji);
    }

    //提醒信息
    private LinearLayout mLayoutTip;
    private ImageView mBtnCloseTip;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each init step uses views bound in onViewCreated, so these must run after it;
        // initToolbar also requires the host to be an AppCompatActivity.
        initToolbar();
        initTip();
        initPanelMore();
        initSendMessageBar();

        //聊天消息区域添加触摸事件，隐藏键盘
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hidePanelAndKeyboard();
                // Returning false lets the RecyclerView still scroll with this touch after the
                // panels and keyboard are closed.
                return false;
            }
        });
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mEmojiFragment.setOnEmojisClickListener(mPanelEmojiListener);
        // Gives a 100 ms pulse when a long-press recording starts and when recording times out.
        mVibrator = (Vibrator) getContext().getSystemService(Service.VIBRATOR_SERVICE);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the camera, gallery, ticket, detail and
        // short-message screens this fragment launches.
        mPresenter.start();
        // Closes any panel or keyboard that was left open when the fragment comes back to the
        // front.
        hidePanelAndKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.stop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK, such as backing out of the camera, are ignored entirely.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_SYSTEM_GALLERY: {
                    // The gallery returns a content Uri in the intent, while the camera case
                    // passes mCurrentPhotoPath, because the camera was told to write into that
                    // file through EXTRA_OUTPUT.
                    mPresenter.uploadImage(data.getData());
                    break;
                }
                case REQUEST_CODE_SYSTEM_CAMERA: {
                    mPresenter.uploadImage(mCurrentPhotoPath);
                    break;
                }
                case REQUEST_CODE_DETAIL: {
                    // The detail screen's extras go to the presenter unchanged as the ware
                    // payload; the ticket case below does the same.
                    mPresenter.sendWare(data.getExtras());
                    break;
                }
                case REQUEST_CODE_TICKET: {
                    mPresenter.sendTicket(data.getExtras());
                    break;
                }
                case REQUEST_CODE_SHORT_MESSAGE: {
                    // The chosen phrase replaces the whole input text; the TextWatcher then shows
                    // the send button if the text is non-empty.
                    mEdtContent.setText(data.getStringExtra("DATA"));
                    break;
                }
            }
        }
    }

    private void showPicTypeSelect() {
        // The item order must match the case labels below: index 0 opens the camera and index 1
        // opens the gallery.
        String[] items = {"拍照", "从相册选取"};
        showListDialog(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        goSystemCamera();
                        break;
                    case 1:
                        goSystemGallery();
                        break;
                }
            }
        });
    }

    private void goEditShortMessage() {
        Intent intent = new Intent(getContext(), EditShortMessage.class);
        intent.putExtra("TYPE", 1);
        // The result comes back under REQUEST_CODE_SHORT_MESSAGE, with the text in the "DATA"
        // extra.
        startActivityForResult(intent, REQUEST_CODE_SHORT_MESSAGE);
    }

    private void goSystemGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_SYSTEM_GALLERY);
    }

    private void goSystemCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is created before launching so its path is stored for onActivityResult; if
        // creation fails, the camera is not launched at all.
        File photoFile = createImageFile();
        if (photoFile == null) {
            return;
        }
        // FileProvider turns the file into a content Uri under an authority equal to the package
        // name, so the manifest's provider must use that authority and cover the DCIM directory.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), getContext().getPackageName(), photoFile));
        startActivityForResult(intent, REQUEST_CODE_SYSTEM_CAMERA);
    }

    private File createImageFile() {
        // A 14-digit year-to-second stamp used as the file prefix; the fixed locale keeps the
        // digits independent of the device language.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CANADA).format(new Date());
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File image = null;
        try {
            // createTempFile adds a random part to the prefix, so two photos taken in the same
            // second still get distinct names. On IOException the method returns null and
            // mCurrentPhotoPath keeps its previous value.
            image = File.createTempFile(timeStamp, ".jpg", storageDir);
            mCurrentPhotoPath = image.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    private void initToolbar() {
        // The cast requires an AppCompatActivity host; this layout's toolbar becomes the
        // activity's action bar and shows the up arrow.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(mToolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initTip() {
        mBtnCloseTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tip stays hidden until the presenter calls showTip again.
                mLayoutTip.setVisibility(View.GONE);
            }
        });
    }

    private void initPanelMore() {
        // All six buttons share one listener, which dispatches on the view id.
        mPanelMore.findViewById(R.id.btn_more_shipin).setOnClickListener(mPanelMoreListener);
        mPanelMore.findViewById(R.id.btn_more_tupian).setOnClickListener(mPanelMoreListener);
        mPanelMore.findViewById(R.id.btn_more_lianjie).setOnClickListener(mPanelMoreListener);
        mPanelMore.findViewById(R.id.btn_more_kaquan).setOnClickListener(mPanelMoreListener);
        mPanelMore.findViewById(R.id.btn_more_duanyu).setOnClickListener(mPanelMoreListener);
        mPanelMore.findViewById(R.id.btn_more_shangcheng).setOnClickListener(mPanelMoreListener);

    }

    private void initSendMessageBar() {
        //键盘监听显示隐藏
        KeyboardUtil.attach(getActivity(), mPanelRoot, new KeyboardUtil.OnKeyboardShowingListener() {
                    public void onKeyboardShowing(boolean isShowing) {
                        if (isShowing) {
                            //点击输入框弹出键盘后隐藏更多面板
                            mBtnEmoji.setImageResource(R.drawable.im_emoji);
                            mEdtContent.requestFocus();
                            scrollToBottom();
                        }
                    }
                }
        );

        mBtnEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断表情面板是否隐藏
                if (mPanelRoot.getVisibility() == View.VISIBLE) {
                    if (mPanelEmoji.getVisibility() == View.VISIBLE) {
                        //表情面板显示，隐藏表情面板，显示键盘
                        KPSwitchConflictUtil.showKeyboard(mPanelRoot, mEdtContent);
                        mBtnEmoji.setImageResource(R.drawable.im_emoji);
                    } else {
                        //表情面板隐藏，显示表情面板
                        mPanelEmoji.setVisibility(View.VISIBLE);
                        mPanelMore.setVisibility(View.GONE);
                        mBtnEmoji.setImageResource(R.drawable.im_keyboard);
                    }
                } else {
                    //表情面板和键盘全部隐藏，显示表情面板
                    KPSwitchConflictUtil.showPanel(mPanelRoot);
                    mPanelEmoji.setVisibility(View.VISIBLE);
                    mPanelMore.setVisibility(View.GONE);
                    mBtnEmoji.setImageResource(R.drawable.im_keyboard);

                }
                // Choosing emoji from voice mode first restores the text box, since emoji are
                // inserted into it.
                if (mEdtContent.getVisibility() != View.VISIBLE) {
                    mBtnLeft.setImageResource(R.drawable.im_voice);
                    mEdtContent.setVisibility(View.VISIBLE);
                    mBtnSendVoice.setVisibility(View.GONE);
                }
                mEdtContent.requestFocus();
                scrollToBottom();
            }
        });

        mBtnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断附件面板是否隐藏
                if (mPanelRoot.getVisibility() == View.VISIBLE) {
                    //附件面板显示，隐藏附件面板，显示键盘
                    if (mPanelMore.getVisibility() == View.VISIBLE) {
                        // Tapping more again while its panel is open gives the space back to the
                        // keyboard.
                        KPSwitchConflictUtil.showKeyboard(mPanelRoot, mEdtContent);
                        mEdtContent.requestFocus();
                    } else {
                        //附件面板隐藏，显示附件面板
                        mPanelEmoji.setVisibility(View.GONE);
                        mPanelMore.setVisibility(View.VISIBLE);
                        mEdtContent.clearFocus();
                    }
                } else {
                    //附件面板和键盘全部隐藏，显示附件面板
                    KPSwitchConflictUtil.showPanel(mPanelRoot);
                    mPanelEmoji.setVisibility(View.GONE);
                    mPanelMore.setVisibility(View.VISIBLE);
                    mEdtContent.clearFocus();
                }
                // As with emoji, leaving voice mode this way brings back the text box and the
                // voice icon on the left button.
                if (mEdtContent.getVisibility() != View.VISIBLE) {
                    mBtnLeft.setImageResource(R.drawable.im_voice);
                    mEdtContent.setVisibility(View.VISIBLE);
                    mBtnSendVoice.setVisibility(View.GONE);
                }
                // The more panel never shows emoji, so the emoji icon is always reset here.
                mBtnEmoji.setImageResource(R.drawable.im_emoji);
                scrollToBottom();
            }
        });

        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEdtContent.getVisibility() == View.VISIBLE) {
                    // Entering voice mode closes the panel and keyboard and forces the switcher
                    // onto the more button, flipping only when more is the next view.
                    KPSwitchConflictUtil.hidePanelAndKeyboard(mPanelRoot);
                    //显示语音按钮
                    mEdtContent.setVisibility(View.GONE);
                    mBtnSendVoice.setVisibility(View.VISIBLE);
                    mBtnLeft.setImageResource(R.drawable.im_keyboard);
                    if (mSwitchSendAndMore.getNextView().getId() == R.id.btn_more) {
                        mSwitchSendAndMore.showNext();
                    }
                } else {
                    //显示输入框
                    mEdtContent.setVisibility(View.VISIBLE);
                    mBtnSendVoice.setVisibility(View.GONE);
                    mBtnLeft.setImageResource(R.drawable.im_voice);
                    // Back in text mode, the send button returns only if text is still in the box;
                    // an empty box keeps the more button.
                    if (mEdtContent.getText().length() > 0 && mSwitchSendAndMore.getNextView().getId() == R.id.btn_send) {
                        mSwitchSendAndMore.showNext();
                    }
                }
                mBtnEmoji.setImageResource(R.drawable.im_emoji);
            }
        });

        // These animations play on every showNext call.
        mSwitchSendAndMore.setInAnimation(getContext(), R.anim.scale_show);
        mSwitchSendAndMore.setOutAnimation(getContext(), R.anim.scale_hide);

        mEdtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //更改发送按钮和更多按钮
                if (s.length() > 0) {
                    if (mSwitchSendAndMore.getNextView().getId() == R.id.btn_send) {
                        mSwitchSendAndMore.showNext();
                    }
                } else {
                    if (mSwitchSendAndMore.getNextView().getId() == R.id.btn_more) {
                        mSwitchSendAndMore.showNext();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // The long click starts recording; the touch listener sees the rest of the same gesture to
        // cancel or send.
        mBtnSendVoice.setOnLongClickListener(mVoiceLongClickListener);
        mBtnSendVoice.setOnTouchListener(mVoiceTouchlistener);

        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = mEdtContent.getText().toString();
                // Only empty text is ignored. Clearing the box before sending also flips the
                // switcher back to more through the TextWatcher.
                if (!TextUtils.isEmpty(content)) {
                    mEdtContent.setText("");
                    mPresenter.sendText(content);
                }
            }
        });
    }


    @Override
    public void setPresenter(ChattingContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showTitle(String title) {
        mTvTitle.setText(title);
    }

    @Override
    public void showSubTitle(String subTitle) {
        // Made visible on the first call; nothing in this class hides it again.
        mTvSubtitle.setVisibility(View.VISIBLE);
        mTvSubtitle.setText(subTitle);
    }

    @Override
    public void showTip(String message) {
        mLayoutTip.setVisibility(View.VISIBLE);
        mTvTip.setText(message);
    }

    @Override
    public void showList(List<Map<String, Object>> data, String customeravatarpath, String useravatar, String clientoperaterid, String vipcode) {
        // Each call replaces any earlier adapter with a new one, so the item listener is attached
        // again every time.
        mAdapter = new ChattingAdapter(data, customeravatarpath, useravatar, clientoperaterid, getContext(), vipcode);
        mAdapter.setItemListener(mListItemListener);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void showSendMessageBar() {
        mSendMsgLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSendMessageBar() {
        mSendMsgLayout.setVisibility(View.GONE);
        // Also closes the panel and keyboard so neither is left open under a hidden input bar.
        if (mPanelRoot.isVisible()){
            KPSwitchConflictUtil.hidePanelAndKeyboard(mPanelRoot);
        }
    }

    @Override
    public void scrollToBottom() {
        if (mRecyclerView != null && mAdapter != null) {
            // Scrolls to the last position, so 10 messages scroll to position 9. The null checks
            // let this run from the keyboard listener or the presenter before showList has
            // installed an adapter.
            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void notifyItemInserted(int position) {
        // Does nothing until showList has run; the same holds for notifyDataSetChanged below.
        if (mAdapter != null) {
            mAdapter.notifyItemInserted(position);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showHintDialog(String hint) {
        new AlertDialog.Builder(getContext())
                .setMessage(hint)
                .setNegativeButton("确定", null)
                .show();
    }

    @Override
    public void showLoadingDialog(String title) {
        // Created once and reused. The default message is replaced by title before every show, and
        // a call while the dialog is already showing keeps the old title.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("上传中...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(title);
            mProgressDialog.show();
        }
    }

    @Override
    public void hideLoadingDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void showListDialog(String[] strs, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getContext())
                .setItems(strs, listener)
                .show();
    }

    @Override
    public void showVoiceDialog(VoiceManager voiceManager) {
        // A new dialog is made each time, and the voice manager is handed to it right after show.
        mVoiceDialog = new VoiceDialog();
        mVoiceDialog.show(getChildFragmentManager(), "VoiceDialog");
        mVoiceDialog.setVoiceManager(voiceManager);
    }

    @Override
    public void hideVoiceDialog() {
        if (mVoiceDialog != null) {
            mVoiceDialog.dismiss();
        }
    }

    @Override
    public void goTicketActivity(String clientcode, String deptcode, String vipcardid, String clientoperaterid) {
        // The ticket screen gets the client, department, card and operator ids as extras, and its
        // result arrives under REQUEST_CODE_TICKET.
        Bundle bundle = new Bundle();
        bundle.putString("ClientCode", clientcode);
        bundle.putString("DeptCode", deptcode);
        bundle.putString("VipCardID", vipcardid);
        bundle.putString("clientoperaterid", clientoperaterid);
        Intent intent = new Intent(getContext(), Ticket.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_TICKET);
    }

    @Override
    public void goDetailActivity(Bundle bundle) {
        Intent intent = new Intent(getContext(), ActivityDetail.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_DETAIL);
    }

    private EmojisLayout.OnEmojisClickListener mPanelEmojiListener = new EmojisLayout.OnEmojisClickListener() {
        @Override
        public void onClickEmoji(Emoji emoji) {
            EmojiUtils.appendEmoji(mEdtContent, emoji);
        }

        @Override
        public void onClickDeleteBtn() {
            // Builds a key-down event for KEYCODE_DEL and sends it to the text box, so the delete
            // button acts like a backspace from the soft keyboard.
            KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            mEdtContent.dispatchKeyEvent(event);
        }
    };

    /**
     * 图片和更多按钮点击监听
     */
    private View.OnClickListener mPanelMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves all six more-panel buttons; the view id picks the action.
            int id = v.getId();
            switch (id) {
                case R.id.btn_more_kaquan: {
                    mPresenter.clickTicketBtn();
                    break;
                }
                case R.id.btn_more_tupian: {
                    showPicTypeSelect();
                    break;
                }
                case R.id.btn_more_shipin: {
                    mPresenter.recordVideo();
                    break;
                }
                case R.id.btn_more_lianjie: {
                    // The link button only calls T.showLong and starts nothing else.
                    T.showLong(getContext(), "该功能尚未开放");
                    break;
                }
                case R.id.btn_more_duanyu: {
                    goEditShortMessage();
                    break;
                }
                case R.id.btn_more_shangcheng: {
                    mPresenter.clickShangChengBtn();
                    break;
                }
            }
        }
    };

    /**
     * uptimeMillis at the moment the long press starts; on release it is compared against 1000 ms
     * to reject short recordings, then reset to 0.
     */
    private long mVoiceStartTime = 0;

    /**
     * Called when the recorder reaches its time limit. It sets voiceOverTime so the release
     * handler neither cancels nor sends, vibrates, shows a notice and closes the voice dialog.
     */
    VoiceAutoSendListener mVoiceAutoSendListener = new VoiceAutoSendListener() {
        @Override
        public void onListener() {
            voiceOverTime = true;
            mVibrator.vibrate(100);
            T.showShort(getContext(), "录音超时");
            hideVoiceDialog();
        }
    };
    private View.OnLongClickListener mVoiceLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The timeout listener is set through a static method on VoiceRecorder before
            // recording starts.
            VoiceRecorder.setmVoiceAutoSendListener(mVoiceAutoSendListener);
            mBtnSendVoice.setBackgroundResource(R.drawable.chatting_voice_checked_bg);
            mBtnSendVoice.setText("松开 结束");
            mVibrator.vibrate(100);
            mPresenter.recordVoice();
            isVoice = true;
            mVoiceStartTime = SystemClock.uptimeMillis();
            // Returning true consumes the long click so no ordinary click follows it.
            return true;
        }
    };

    private View.OnTouchListener mVoiceTouchlistener = new View.OnTouchListener() {
        // Raw screen Y of the finger-down that began the gesture; it is kept between events
        // because the listener object lives as long as the fragment.
        float downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Recorded on every down, before any long press, because the long press fires
                // later in the same gesture.
                downY = event.getRawY();
            }
            if (isVoice) {
                switch (action) {
                    case MotionEvent.ACTION_MOVE: {
                        float moveY = event.getRawY();
                        // Dragging up more than 400 px switches to cancel mode; a down at 1500 and
                        // a move to 1050 gives 450, which is over 400, so cancel is shown. Moving
                        // back under the threshold restores normal mode.
                        if (downY - moveY > 400.0f) {
                            mVoiceDialog.showCancel();
                            mBtnSendVoice.setText("松开手指，取消发送");
                        } else {
                            mVoiceDialog.showVoice();
                            mBtnSendVoice.setText("松开 结束");
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        isVoice = false;
                        // On release there are three outcomes: a drag-up of more than 400 px
                        // cancels; a hold under 1000 ms is too short and is cancelled; otherwise
                        // the voice is sent. A long press at 5000 with release at 5800 gives 800
                        // ms, so it is too short.
                        if (!voiceOverTime) {
                            float upY = event.getRawY();
                            if (downY - upY > 400.0f) {
                                hideVoiceDialog();
                                mPresenter.cancelRecordVoice();
                            } else if (SystemClock.uptimeMillis() - mVoiceStartTime < 1000) {
                                mVoiceDialog.showTooShortAndDismiss();
                                mPresenter.cancelRecordVoice();
                            } else {
                                mPresenter.sendVoice();
                            }
                        }
                        // Both are reset so the next recording starts clean, including after a
                        // timeout.
                        voiceOverTime = false;
                        mVoiceStartTime = 0;
                        break;
                    }
                }
            }
            // The button's look is reset on every release, whether or not recording started, so a
            // plain tap also leaves it idle.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mBtnSendVoice.setBackgroundResource(R.drawable.chatting_voice_bg);
                mBtnSendVoice.setText("按住 说话");
            }
            // Events are consumed only while recording; otherwise returning false lets the view's
            // own touch handling detect the long press.
            return isVoice;
        }
    };


    /**
     * Callbacks from the message list: an avatar tap opens the customer's dynamic page, and a
     * resend tap goes to the presenter.
     */
    ChattingAdapter.ChattingItemListener mListItemListener = new ChattingAdapter.ChattingItemListener() {

        @Override
        public void clickCustomerHeadImage(String vipcode) {
            goVipDynamic(vipcode);
        }

        @Override
        public void clickResendBtn(String content, String dataType, String sendTime) {
            // The failed message's content, type and send time go back to the presenter unchanged.
            mPresenter.resendMessage(content, dataType, sendTime);
        }
    };

    private void goVipDynamic(String vipcode) {
        Intent intent = new Intent();
        intent.setClass(getContext(), CustomerDynamic.class);
        intent.putExtra("VIPCODE", vipcode);
        // Started without a result code, so nothing comes back to onActivityResult.
        startActivity(intent);
    }

    /**
     * 隐藏表情和更多面板
     */
    private void hidePanelAndKeyboard() {
        // Acts only if the panel takes up space or the keyboard is up, so the calls from every
        // list touch usually do nothing.
        if (mPanelRoot.getVisibility() != View.GONE || mPanelRoot.isKeyboardShowing()) {
            KPSwitchConflictUtil.hidePanelAndKeyboard(mPanelRoot);
            mBtnEmoji.setImageResource(R.drawable.im_emoji);
        }
    }
}
