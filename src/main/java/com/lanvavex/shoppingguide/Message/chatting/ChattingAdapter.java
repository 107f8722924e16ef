/*
 * Binds each stored chat row, a map with messagefrom, messageto, content and sendtime, to one of
 * two item layouts, chosen by whether the sender is the signed-in operator. onBindViewHolder
 * parses the content with parse, reads fields through value, shows one content group per row and
 * wires its tap: images open a gallery, videos go to an outside player, voice plays through
 * VoicePlayer, and cards get no tap. Sent rows look up their stored send result to offer a resend,
 * and received rows report avatar taps; both reach the listener set through setItemListener.
 */
package com.lanvavex.shoppingguide.Message.chatting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.media.voice.VoicePlayer;
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.etiennelawlor.imagegallery.library.enums.PaletteColorType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.Utils.U;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.majiajie.emoji.EmojiUtils;

/**
 * The chat rows: messages from the operator (clientoperaterid) on the right, from the member on
 * the left. A row's content is the JSON payload of ChattingFormatUtils, told apart by its
 * "DataType" (txt, image, video, voice, ticket, ware); content that is no such JSON is shown as
 * text.
 */
public class ChattingAdapter extends RecyclerView.Adapter<ChattingAdapter.ViewHolder> {

    /**
     * Rows whose messagefrom is not the operator id; drawn with chatting_item_received.
     */
    private static final int TYPE_RECEIVED = 0;
    /**
     * The operator's own rows; only these look up a send result and may show the resend button.
     */
    private static final int TYPE_SENT = 1;

    /**
     * The caller's list itself, not a copy, so rows added to that list show up once the adapter is
     * notified of them.
     */
    private final List<Map<String, Object>> mData;
    /**
     * The avatars are never null after the constructor; the operator id and vip code are kept as
     * passed.
     */
    private final String mCustomerAvatar, mUserAvatar, mClientOperaterId, mVipCode;
    private final Context mContext;
    /**
     * Optional: each tap handler checks it for null, so rows still draw and respond without one.
     */
    private ChattingItemListener mListener;

    public ChattingAdapter(List<Map<String, Object>> data, String customeravatarpath, String useravatar,
                           String clientoperaterid, Context context, String vipcode) {
        mData = data;
        mCustomerAvatar = customeravatarpath == null ? "" : customeravatarpath;
        mUserAvatar = useravatar == null ? "" : useravatar;
        mClientOperaterId = clientoperaterid;
        mContext = context;
        mVipCode = vipcode;
    }

    public void setItemListener(ChattingItemListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // String.valueOf turns a missing messagefrom into the text "null", so such a row counts as
        // received. Example: a messagefrom stored as the Integer 1024 becomes "1024" and still
        // matches an operator id of "1024".
        return String.valueOf(mData.get(position).get("messagefrom")).equals(mClientOperaterId) ? TYPE_SENT : TYPE_RECEIVED;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_SENT ? R.layout.chatting_item_sent : R.layout.chatting_item_received;
        return new ViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Map<String, Object> row = mData.get(position);
        // A missing content becomes the text "null", which parse turns down, so the row shows that
        // text.
        final String content = String.valueOf(row.get("content"));
        final String sendtime = String.valueOf(row.get("sendtime"));
        holder.time.setText(sendtime);

        JsonObject json = parse(content);
        // Plain text takes "txt"; a JSON object whose DataType is "txt" or any value not listed
        // below also ends in the default branch.
        final String dataType = json == null ? "txt" : value(json, "DataType");
        // Holders are reused between rows of any DataType, so every content group is hidden first
        // and only this row's group is shown again.
        holder.text.setVisibility(View.GONE);
        holder.media.setVisibility(View.GONE);
        holder.play.setVisibility(View.GONE);
        holder.voice.setVisibility(View.GONE);
        holder.card.setVisibility(View.GONE);
        switch (dataType) {
            case "image": {
                // The same URL is drawn as the bubble image and opened full screen on tap.
                final String url = value(json, "imglinks");
                holder.media.setVisibility(View.VISIBLE);
                U.displayChatImage(holder.image, url);
                holder.media.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImage(url);
                    }
                });
                break;
            }
            case "video": {
                final String url = value(json, "videolinks");
                holder.media.setVisibility(View.VISIBLE);
                holder.play.setVisibility(View.VISIBLE);
                // The thumbnail comes from videoImagePath while a tap plays videolinks; the play
                // mark sets the bubble apart from an image.
                U.displayChatImage(holder.image, value(json, "videoImagePath"));
                holder.media.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playVideo(url);
                    }
                });
                break;
            }
            case "voice": {
                final String url = value(json, "voicelinks");
                holder.voice.setVisibility(View.VISIBLE);
                holder.voice.setText("语音");
                holder.voice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The label stays on the playing text until VoicePlayer's completion
                        // callback puts 语音 back.
                        holder.voice.setText("正在播放...");
                        VoicePlayer.getInstance().play(mContext, url, new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                holder.voice.setText("语音");
                            }
                        });
                    }
                });
                break;
            }
            case "ticket": {
                // The validity line is begindate 至 enddate; a missing date leaves its side empty,
                // because value returns "".
                holder.card.setVisibility(View.VISIBLE);
                U.displayChatImage(holder.cardImage, value(json, "imgurl"));
                holder.cardTitle.setText(value(json, "PosCardTypeName"));
                holder.cardText.setText(value(json, "rcmdt_txt"));
                holder.cardNote.setText("有效期：" + value(json, "begindate") + " 至 " + value(json, "enddate"));
                break;
            }
            case "ware": {
                // The goods card fills the same views as the ticket card from img1, warename and
                // warecode.
                holder.card.setVisibility(View.VISIBLE);
                U.displayChatImage(holder.cardImage, value(json, "img1"));
                holder.cardTitle.setText(value(json, "warename"));
                holder.cardText.setText(value(json, "rcmdt_txt"));
                holder.cardNote.setText("款号：" + value(json, "warecode"));
                break;
            }
            default: {
                holder.text.setVisibility(View.VISIBLE);
                // Raw content for plain text, else the rcmdt_txt field. Example:
                // {"DataType":"txt","rcmdt_txt":"hi"} shows hi, while the bare text hello is shown
                // as it is.
                SpannableStringBuilder ssb = new SpannableStringBuilder(json == null ? content : value(json, "rcmdt_txt"));
                // The emoji size is 20 dp in pixels, truncated to an int: at density 1.5 that is
                // 30, at 2.75 it is 55.
                EmojiUtils.replaceEmojis(mContext, ssb, (int) (20 * mContext.getResources().getDisplayMetrics().density));
                holder.text.setText(ssb);
                break;
            }
        }

        // The holder's type is the one it was created with, which getItemViewType gave for this
        // position.
        if (holder.getItemViewType() == TYPE_SENT) {
            U.displayAvatar(holder.avatar, mUserAvatar);
            // A failed send is marked in the stored row only (sendresult), then the list is redrawn.
            String result = DB_Get.getValue("ChatMessage", "sendresult",
                    "messagefrom = ? AND messageto = ? AND content = ? AND sendtime = ?",
                    new String[]{mClientOperaterId, String.valueOf(row.get("messageto")), content, sendtime});
            // Any stored result other than FAILED, including none, hides the button.
            holder.resend.setVisibility("FAILED".equals(result) ? View.VISIBLE : View.GONE);
            holder.resend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button hides at once; the listener gets the raw content, the DataType
                    // chosen above ("txt" for plain text) and the send time, which together pick
                    // out the stored row.
                    holder.resend.setVisibility(View.GONE);
                    if (mListener != null) {
                        mListener.clickResendBtn(content, dataType, sendtime);
                    }
                }
            });
        } else {
            U.displayAvatar(holder.avatar, mCustomerAvatar);
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Every received row reports the vip code the adapter was built with, not
                        // a value read from the row.
                        mListener.clickCustomerHeadImage(mVipCode);
                    }
                }
            });
        }
    }

    /**
     * The payload as a JSON object with a DataType, else null.
     */
    private static JsonObject parse(String content) {
        // Text that is not valid JSON throws and falls through to null, and so do valid JSON that
        // is not an object and an object without DataType. Example: {"DataType":"image"} comes
        // back as the object, while {"a":1} gives null.
        try {
            JsonElement element = new JsonParser().parse(content);
            if (element.isJsonObject() && element.getAsJsonObject().has("DataType")) {
                return element.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            // plain text
        }
        return null;
    }

    private static String value(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // Missing keys and JSON nulls read as an empty string; numbers and booleans come back as
        // their text.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private void showImage(String url) {
        // A one-item gallery, opened at index 0 on a black palette.
        ArrayList<String> images = new ArrayList<>();
        images.add(url);
        Intent intent = new Intent(mContext, FullScreenImageGalleryActivity.class);
        intent.putStringArrayListExtra("images", images);
        intent.putExtra("position", 0);
        intent.putExtra("palette_color_type", PaletteColorType.BLACK);
        mContext.startActivity(intent);
    }

    private void playVideo(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            T.showShort(mContext, "没有可以播放视频的应用");
        }
    }

    /**
     * Both layouts are read with the same ids: onBindViewHolder touches text, media, play, voice,
     * card and avatar on every row, and resend only on sent rows.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView time, text, play, voice, cardTitle, cardText, cardNote;
        ImageView avatar, image, cardImage;
        View media, card, resend;

        ViewHolder(View itemView) {
            super(itemView);
            time = (TextView) itemView.findViewById(R.id.chatting_item_time);
            avatar = (ImageView) itemView.findViewById(R.id.chatting_item_avatar);
            text = (TextView) itemView.findViewById(R.id.chatting_item_text);
            media = itemView.findViewById(R.id.chatting_item_media);
            image = (ImageView) itemView.findViewById(R.id.chatting_item_image);
            play = (TextView) itemView.findViewById(R.id.chatting_item_play);
            voice = (TextView) itemView.findViewById(R.id.chatting_item_voice);
            card = itemView.findViewById(R.id.chatting_item_card);
            cardImage = (ImageView) itemView.findViewById(R.id.chatting_item_card_image);
            cardTitle = (TextView) itemView.findViewById(R.id.chatting_item_card_title);
            cardText = (TextView) itemView.findViewById(R.id.chatting_item_card_text);
            cardNote = (TextView) itemView.findViewById(R.id.chatting_item_card_note);
            resend = itemView.findViewById(R.id.chatting_item_resend);
        }
    }

    /**
     * Taps reported from rows: the avatar on a received row and the resend button on a failed sent
     * row.
     */
    public interface ChattingItemListener {
        void clickCustomerHeadImage(String vipcode);

        void clickResendBtn(String content, String dataType, String sendTime);
    }
}
