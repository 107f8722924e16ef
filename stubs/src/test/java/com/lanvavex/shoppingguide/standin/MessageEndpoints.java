// Stand-in for the app's back end (test scope): the endpoints of the chat with members (消息 tab,
// one-to-one and group chat): the chat history (GET_VIP_CHAT_MSG, over standin/GetVipChatMsg.json),
// sending a message (SAV_SEND_VIP_MSG, kept there for the run; today becomes the member's maxdate in
// standin/GetMyVipInfo.json), a member's WeChat state (GET_MY_VIP_INFO_CERTAIN, over that file) and
// the shop's campaigns, wares and a member's coupons (Get_Act, GET_ACT_WARE, GET_TICKET, filtered by
// what the app sends).
package com.lanvavex.shoppingguide.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvavex.shoppingguide.standin.StandInServer.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.lanvavex.shoppingguide.standin.StandInServer.reply;

final class MessageEndpoints {
    private final StandInServer server;

    private MessageEndpoints(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        MessageEndpoints m = new MessageEndpoints(server);
        server.on("GetVipChatMsg", m::history);
        server.on("SavSendVipMsg", m::send);
        server.on("GetMyVipInfoCertain", m::certain);
        server.on("GetAct", server.filter("ClientCode", "DeptCode"));
        server.on("GetActWare", server.filter("ClientCode", "DeptCode", "ActId"));
        server.on("GetTicket", server.filter("ClientCode", "DeptCode", "VipCardID"));
    }

    /**
     * GET_VIP_CHAT_MSG {clientoperaterid, vipcode, msgdate, pagecount}: the messages between the two
     * sent before msgdate (the latest when it is empty), newest first, at most pagecount (10).
     */
    private JsonObject history(Request r) {
        String me = r.field("clientoperaterid"), vip = r.field("vipcode"), before = r.field("msgdate");
        int count = r.field("pagecount") == null ? 10 : Integer.parseInt(r.field("pagecount"));
        JsonArray all = messages(), page = new JsonArray();
        for (int i = all.size() - 1; i >= 0 && page.size() < count; i--) {
            JsonObject m = all.get(i).getAsJsonObject();
            String from = m.get("FromUserId").getAsString(), to = m.get("ToUserId").getAsString();
            boolean ours = from.equals(me) && to.equals(vip) || from.equals(vip) && to.equals(me);
            if (ours && (before == null || before.isEmpty() || m.get("Inputdate").getAsString().compareTo(before) < 0)) {
                page.add(m);
            }
        }
        JsonObject o = reply("1", "成功");
        o.add("MyVipChat_msg", page);
        return o;
    }

    /**
     * SAV_SEND_VIP_MSG {clientcode, fromuserid, touserid (one member code, or several joined by ','),
     * msgtext}: kept as a chat message for each member of the shop who has WeChat bound (wxuser), whose
     * maxdate (last day written to, yyyyMMdd) becomes today;
     * Ret_flag "1" all sent, "0" none, "2" some, the others in nothingToUserId.
     */
    private JsonObject send(Request r) {
        String[] to = r.field("touserid").split(",");
        List<String> failed = new ArrayList<>();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (String vip : to) {
            JsonObject member = member(r.field("clientcode"), vip);
            if (member == null || member.get("wxuser").getAsString().isEmpty()) {
                failed.add(vip);
                continue;
            }
            JsonObject m = new JsonObject();
            m.addProperty("id", "M" + (messages().size() + 1));
            m.addProperty("FromUserId", r.field("fromuserid"));
            m.addProperty("ToUserId", vip);
            m.addProperty("MsgText", r.field("msgtext"));
            m.addProperty("Inputdate", now);
            messages().add(m);
            member.addProperty("maxdate", now.substring(0, 10).replace("-", ""));
        }
        if (failed.isEmpty()) {
            return reply("1", "发送成功");
        }
        if (failed.size() == to.length) {
            return reply("0", "会员未绑定微信，发送失败");
        }
        JsonObject o = reply("2", "部分会员发送失败");
        o.addProperty("nothingToUserId", String.join(",", failed));
        return o;
    }

    /** GET_MY_VIP_INFO_CERTAIN {clientcode, code}: the member's record (wxuser, LastvisitDate, maxdate...). */
    private JsonObject certain(Request r) {
        JsonObject member = member(r.field("clientcode"), r.field("code"));
        if (member == null) {
            return reply("0", "会员不存在");
        }
        JsonObject o = reply("1", "成功");
        JsonArray list = new JsonArray();
        list.add(member.deepCopy());
        o.add("MyVipInFo_msg", list);
        return o;
    }

    private JsonArray messages() {
        return server.data("GetVipChatMsg").getAsJsonObject().getAsJsonArray("MyVipChat_msg");
    }

    /** The member of the company with this code in the sample members, or null. */
    private JsonObject member(String clientcode, String vipcode) {
        for (JsonElement e : server.data("GetMyVipInfo").getAsJsonObject().getAsJsonArray("MyVipInFo_msg")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("vipcode").getAsString().equals(vipcode) && m.get("clientcode").getAsString().equals(clientcode)) {
                return m;
            }
        }
        return null;
    }
}
