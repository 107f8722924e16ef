/*
 * Keeps an in-memory list of recent-chat rows for the selected shop and company; dataInit reloads
 * it from the database and RecentChatAdapter draws it. onActivityCreated reads the shop, company
 * and operator codes, builds the list view, then registers a receiver. Each push the receiver
 * handles is written to the database first, and the list is reloaded afterwards, so what is shown
 * comes from the database. Tapping a row opens the notice list, the assistant, or a chat with that
 * member.
 */
package com.lanvavex.shoppingguide.Message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvavex.shoppingguide.Message.chatting.ChattingActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.CompanyNotice;
import com.lanvavex.shoppingguide.Stuff.OperatorHelper;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Insert;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.N;
import com.lanvavex.shoppingguide.Utils.U;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息: the recent chats of the chosen shop (RecentChat, newest first), led by the company notices
 * (S001) and the operations assistant (S002), each with its unread count. Pushed chat messages,
 * notices and assistant messages (MESSAGE_* from MessageReceiver) are stored and listed as they
 * come.
 */
public class MessageFragment extends Fragment {

    /**
     * Codes used in the vipcode column for the two system rows; putFirst, onBindViewHolder and
     * goRecentChat all test for them.
     */
    private static final String NOTICE = "S001", HELPER = "S002";

    private TextView text_title;
    private RecyclerView list_recentchat;
    private RecentChatAdapter adapter;
    /**
     * Each row maps vipcode, recentmessage, recenttime and unreadnum; a system row created by
     * putFirst carries only vipcode.
     */
    private List<Map<String, Object>> data = new ArrayList<>();
    private String deptcode, clientcode, clientoperaterid;
    private BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_fragment_recent, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These codes must be read before receiverInit, because the receiver filters and stores
        // messages with them.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        // viewInit must run before the receiver exists, because the receiver's dataInit calls
        // adapter.notifyDataSetChanged.
        viewInit();
        receiverInit();
    }

    private void viewInit() {
        text_title = (TextView) getView().findViewById(R.id.text_title);
        text_title.setText("消息");
        list_recentchat = (RecyclerView) getView().findViewById(R.id.list_recentchat);
        list_recentchat.setLayoutManager(new LinearLayoutManager(getContext()));
        list_recentchat.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext()).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
        adapter = new RecentChatAdapter();
        list_recentchat.setAdapter(adapter);
    }

    private void dataInit() {
        data.clear();
        data.addAll(DB_Get.getRecentChat(deptcode, clientcode));
        // The notices and the assistant lead the list, also before their first message.
        putFirst(HELPER);
        putFirst(NOTICE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Moves the row with this vipcode to the top, or inserts a row holding only the vipcode when
     * none exists. For example, [A, S002, B] with putFirst(S002) removes index 1 and gives [S002,
     * A, B]; putFirst(S001) then finds no match and gives [S001, S002, A, B].
     */
    private void putFirst(String vipcode) {
        Map<String, Object> row = new HashMap<>();
        row.put("vipcode", vipcode);
        for (int i = 0; i < data.size(); i++) {
            if (vipcode.equals(data.get(i).get("vipcode"))) {
                row = data.remove(i);
                // Stops at the first match; any later row with the same code stays where it is.
                break;
            }
        }
        data.add(0, row);
    }

    private void receiverInit() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("MESSAGE_CHAT");
        filter.addAction("MESSAGE_COMPANYNOTICE");
        filter.addAction("MESSAGE_HELPER");
        filter.addAction("MESSAGE_OPERATERHELPER");
        // Priority only orders the receivers of an ordered broadcast; this receiver never aborts
        // the broadcast, so others still get it.
        filter.setPriority(99);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extras must carry CONTENT; time is the local time of receipt, not a time
                // taken from the push.
                String content = intent.getExtras().getString("CONTENT");
                String time = D.getCurrentTime();
                switch (intent.getAction()) {
                    case "MESSAGE_CHAT":
                        // A message to the operator of another company is not this list's.
                        if (!D.getSingleKey(content, "ClientOperaterID").equals(clientoperaterid)) {
                            return;
                        }
                        receiveChat(content, time);
                        break;
                    case "MESSAGE_COMPANYNOTICE":
                        // The stored unread count is the current number of unread notices plus one
                        // for this push; for example, 3 unread gives "4".
                        DB_Update.updateRecentChat(NOTICE, "您有一条新的公司公告", time,
                                "" + (DB_Get.getUnreadCompanyNoticeNum(clientcode) + 1), deptcode, 2, clientcode);
                        break;
                    // Both MESSAGE_HELPER and MESSAGE_OPERATERHELPER land here and update the
                    // assistant row in the same way.
                    default:
                        DB_Update.updateRecentChat(HELPER, "您有一条新的运营助手消息", time,
                                "" + (DB_Get.getUnreadHelperNoticeNum(clientcode) + 1), deptcode, 2, clientcode);
                        break;
                }
                // Reloads the list for every handled action; a chat for another operator has
                // already returned above and changes nothing.
                dataInit();
                // N.showHiddenNotification is called only while this fragment is resumed.
                if (isResumed()) {
                    N.showHiddenNotification(getContext());
                }
            }
        };
        U.registerAppReceiver(getContext(), receiver, filter);
    }

    /**
     * Stores the member's message as unread (an open chat has stored it as read already, and the
     * same code is not stored twice) and makes it the member's recent message.
     */
    private void receiveChat(String content, String time) {
        String vipcode = D.getSingleKey(content, "SendUser");
        String text = D.getSingleKeyFuck(content, "text");
        DB_Insert.insertChatMessage(vipcode, clientoperaterid, text, time, "2", "unread", deptcode, clientcode, D.getSingleKey(content, "code"));
        // Counted after the insert, across every ChatMessage row from this member that is still
        // marked unread, so the new message is included when it was stored.
        String unreadnum = "" + DB_Get.getCount("ChatMessage", "messagefrom = ? AND readstate = ?", new String[]{vipcode, "unread"});
        DB_Update.updateRecentChat(vipcode, text, time, unreadnum, deptcode, 2, clientcode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so rows written while another screen was on top are shown.
        dataInit();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment brought back with show() gets no onResume, so the list is also reloaded here.
        if (!hidden) {
            dataInit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in receiverInit; after this the list receives no more
        // pushes.
        getContext().unregisterReceiver(receiver);
    }

    /**
     * name matters only for member chats, where it goes to ChattingActivity as UserName next to
     * the vipcode.
     */
    private void goRecentChat(String vipcode, String name) {
        Intent intent;
        if (NOTICE.equals(vipcode)) {
            intent = new Intent(getContext(), CompanyNotice.class);
        } else if (HELPER.equals(vipcode)) {
            intent = new Intent(getContext(), OperatorHelper.class);
        } else {
            intent = new Intent(getContext(), ChattingActivity.class);
            intent.putExtra("UserName", name);
            intent.putExtra("vipcode", vipcode);
        }
        startActivity(intent);
    }

    /**
     * The list text of a message: its text, or the kind of a picture, voice, video, coupon or ware.
     */
    private static String showMessage(String message) {
        // A row with no stored message, such as a system row before its first message, shows
        // nothing.
        if (message == null) {
            return "";
        }
        try {
            // Text that is not a JSON object throws in parse or getAsJsonObject, and a missing
            // DataType throws a NullPointerException; the catch turns all of these into the raw
            // message. An unlisted DataType also ends at the raw message.
            JsonObject json = new JsonParser().parse(message).getAsJsonObject();
            switch (json.get("DataType").getAsString()) {
                case "txt":
                    return json.get("rcmdt_txt").getAsString();
                case "image":
                    return "[图片]";
                case "voice":
                    return "[语音]";
                case "video":
                    return "[视频]";
                case "ticket":
                    return "[卡券]";
                case "ware":
                    return "[商品]";
            }
        } catch (RuntimeException e) {
            // plain text
        }
        return message;
    }

    /**
     * Today's time as HH:mm, an earlier day as MM-dd ("yyyy-MM-dd HH:mm:ss" as stored).
     */
    private static String showTime(String time) {
        // At least the "yyyy-MM-dd HH:mm" part (16 characters) is needed; null or anything shorter
        // shows blank.
        if (time == null || time.length() < 16) {
            return "";
        }
        // The time counts as today when its first ten characters equal those of
        // D.getCurrentTime(). Today's times show characters 11 to 15 (HH:mm); any other day shows
        // characters 5 to 9 (MM-dd).
        return time.startsWith(D.getCurrentTime().substring(0, 10)) ? time.substring(11, 16) : time.substring(5, 10);
    }

    private class RecentChatAdapter extends RecyclerView.Adapter<RecentChatViewHolder> {

        @Override
        public RecentChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecentChatViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.message_fragment_recent_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecentChatViewHolder holder, int position) {
            Map<String, Object> row = data.get(position);
            final String vipcode = (String) row.get("vipcode");
            final String name;
            if (NOTICE.equals(vipcode)) {
                name = "公司公告";
                holder.image_recentavatar.setImageResource(R.drawable.nav_message);
            } else if (HELPER.equals(vipcode)) {
                name = "运营助手";
                holder.image_recentavatar.setImageResource(R.drawable.group_operatorhelper);
            } else {
                // A member with no stored name is shown by vipcode, and a missing image is passed
                // on as an empty string.
                String username = DB_Get.getValue("CustomerInfo", "UserName", "vipcode = ?", new String[]{vipcode});
                name = username == null || username.equals("") ? vipcode : username;
                String img = DB_Get.getValue("CustomerInfo", "Img", "vipcode = ?", new String[]{vipcode});
                U.displayAvatar(holder.image_recentavatar, img == null ? "" : img);
            }
            holder.text_recentname.setText(name);
            holder.text_recentmessage.setText(showMessage((String) row.get("recentmessage")));
            holder.text_recenttime.setText(showTime((String) row.get("recenttime")));
            int unread = 0;
            try {
                // A null unreadnum, as on a system row, also makes parseInt throw
                // NumberFormatException, which leaves unread at 0.
                unread = Integer.parseInt((String) row.get("unreadnum"));
            } catch (NumberFormatException e) {
                // no count yet
            }
            // A count of 0 hides the badge, and counts above 99 show "..."; for example, 120 gives
            // "..." and 5 gives "5".
            holder.text_recentunread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            holder.text_recentunread.setText(unread <= 99 ? unread + "" : "...");
            // A new listener is set on each bind, so a reused holder opens the row it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goRecentChat(vipcode, name);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private class RecentChatViewHolder extends RecyclerView.ViewHolder {

        private ImageView image_recentavatar;
        private TextView text_recentname, text_recentmessage, text_recenttime, text_recentunread;

        public RecentChatViewHolder(View itemView) {
            super(itemView);
            image_recentavatar = (ImageView) itemView.findViewById(R.id.image_recentavatar);
            text_recentname = (TextView) itemView.findViewById(R.id.text_recentname);
            text_recentmessage = (TextView) itemView.findViewById(R.id.text_recentmessage);
            text_recenttime = (TextView) itemView.findViewById(R.id.text_recenttime);
            text_recentunread = (TextView) itemView.findViewById(R.id.text_recentunread);
        }
    }
}
