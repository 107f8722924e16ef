// Stand-in for the app's back end (test scope): the endpoints of the 我 (Me) tab and its screens:
// the figures of the day (GET_DCHOME: the company's shops, the shop's guides), the user's company lists
// (GET_PERSON_CLIENTINFO) and saving one profile field (UPDATE_USERINFO), over standin/accounts.json;
// registering, resetting and changing a password; the money / gold balances with their ledger and
// exchange; the E店币 ledger, the referral link and the red packets; a forced update for the splash.
package com.lanvavex.shoppingguide.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvavex.shoppingguide.standin.StandInServer.Request;

import static com.lanvavex.shoppingguide.standin.StandInServer.plain;
import static com.lanvavex.shoppingguide.standin.StandInServer.reply;

public final class MeEndpoints {
    private final StandInServer server;

    private MeEndpoints(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        MeEndpoints m = new MeEndpoints(server);
        server.on("GetDchome", server.filter("clientcode", "deptcode"));
        server.on("GetPersonClientinfo", m::clientInfo);
        server.on("UpdateUserinfo", m::updateUser);
        server.on("CheckPerson", r -> reply(m.account(r.field("userid")) == null ? "0" : "1", ""));
        server.on("CheckDgUserEnroll", m::enroll);
        server.on("BackDgPassword", m::resetPassword);
        server.on("ChangeDgPassword", m::changePassword);
        server.on("GetOperaBalance", m.rows("GetOperaBalance", "clientoperaterid", "type"));
        server.on("GetOperaBalanceList", m.rows("GetOperaBalanceList", "clientoperaterid", "type", "flag"));
        server.on("GetOperaBalanceRatio", m::ratio);
        server.on("SavOperaBalanceExChange", m::exchange);
        server.on("GetTolldetail", server.filter("clientoperaterid"));
        server.on("GetRecommendedUrl", m::recommendUrl);
        server.on("GetRedpackets", m::redPackets);
        server.on("GetOperaterInfo", m::operaterInfo);
    }

    /** Makes GET_DG_AUTHORIZATION mark its update forced (VUPflag "9") or not ("1") for the rest of the run. */
    public static void forceUpdate(StandInServer server, boolean forced) {
        server.data("GetDgAuthorization").getAsJsonObject().getAsJsonArray("Authorization_msg").get(0)
                .getAsJsonObject().addProperty("VUPflag", forced ? "9" : "1");
    }

    /** CHECK_DG_USER_ENROLL {userid, movephone, password}: a new account without companies. */
    private JsonObject enroll(Request r) {
        String phone = r.field("movephone");
        if (phone == null || account(phone) != null) {
            return reply("0", "该用户已存在");
        }
        JsonObject a = new JsonObject();
        a.addProperty("movephone", phone);
        a.addProperty("password", r.field("password"));
        JsonObject user = new JsonObject();
        user.addProperty("OperaterID", "2" + phone.substring(7));
        user.addProperty("UseID", phone);
        user.addProperty("MobileTel", phone);
        a.add("user", user);
        a.add("UseClient_msg", new JsonArray());
        a.add("UnUseClient_msg", new JsonArray());
        server.data("accounts").getAsJsonArray().add(a);
        return reply("1", "注册成功");
    }

    /** BACK_DG_PASSWORD {movephone, password, yzm}: with the code SEND_DG_SMS_YZM sent to that phone. */
    private JsonObject resetPassword(Request r) {
        String phone = r.field("movephone");
        boolean sent = false;
        for (Request q : server.requests()) {
            sent |= q.name().equals("SendDgSmsYzm") && phone != null && phone.equals(q.field("movephone"));
        }
        JsonObject a = account(phone);
        if (!sent || a == null || !server.file("SendDgSmsYzm").get("UserInfo_msg").getAsString().equals(r.field("yzm"))) {
            return reply("0", "验证码错误");
        }
        a.addProperty("password", r.field("password"));
        return reply("1", "密码已重置");
    }

    /** Puts an account's password back (for a test that changes it through the app). */
    public static void setPassword(StandInServer server, String phone, String password) {
        new MeEndpoints(server).account(phone).addProperty("password", password);
    }

    /** CHANGE_DG_PASSWORD {userid, password1 (old), password2 (new)}. */
    private JsonObject changePassword(Request r) {
        JsonObject a = account(r.field("userid"));
        if (a == null || !a.get("password").getAsString().equals(r.field("password1"))) {
            return reply("0", "原密码不正确");
        }
        a.addProperty("password", r.field("password2"));
        return reply("1", "修改成功");
    }

    /** The records of the file whose sent keys match, as Ret_data, all plain (the screens read them undecoded). */
    private StandInServer.Handler rows(final String file, final String... keys) {
        return r -> {
            JsonObject o = reply("1", "成功");
            JsonArray rows = new JsonArray();
            for (JsonElement e : server.data(file).getAsJsonArray()) {
                if (StandInServer.matches(e, r, keys)) {
                    rows.add(e.deepCopy());
                }
            }
            o.add("Ret_data", rows);
            o.add("_plain", plain("*"));
            return o;
        };
    }

    /** The balance record of one operator and kind ("money" / "gold"). */
    static JsonObject balance(StandInServer server, String clientoperaterid, String type) {
        for (JsonElement e : server.data("GetOperaBalance").getAsJsonArray()) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("clientoperaterid").getAsString().equals(clientoperaterid) && b.get("type").getAsString().equals(type)) {
                return b;
            }
        }
        return null;
    }

    /** Get_Opera_Balance_Ratio {clientoperaterid, type 1 buy / 2 convert}: the company's ratio and the usable balance paid from. */
    private JsonObject ratio(Request r) {
        JsonObject b = balance(server, r.field("clientoperaterid"), "1".equals(r.field("type")) ? "money" : "gold");
        if (b == null) {
            return reply("0", "暂无余额");
        }
        JsonObject row = new JsonObject();
        row.addProperty("ratio", RATIO);
        row.addProperty("ava", b.get("balance").getAsDouble() - b.get("frozenbalance").getAsDouble());
        JsonObject o = reply("1", "成功");
        JsonArray rows = new JsonArray();
        rows.add(row);
        o.add("Ret_data", rows);
        return o;
    }

    private static final int RATIO = 10;

    /** SAV_OPERA_BALANCE_EX_CHANGE {type, val}: type 1 spends val money for val*ratio gold, type 2 val gold for val/ratio money. */
    private JsonObject exchange(Request r) {
        boolean buy = "1".equals(r.field("type"));
        JsonObject from = balance(server, r.field("clientoperaterid"), buy ? "money" : "gold");
        JsonObject to = balance(server, r.field("clientoperaterid"), buy ? "gold" : "money");
        double val = Double.parseDouble(r.field("val"));
        if (from == null || to == null || val <= 0 || val > from.get("balance").getAsDouble() - from.get("frozenbalance").getAsDouble()) {
            return reply("0", "余额不足");
        }
        from.addProperty("balance", from.get("balance").getAsDouble() - val);
        to.addProperty("balance", to.get("balance").getAsDouble() + (buy ? val * RATIO : val / RATIO));
        return reply("1", "成功");
    }

    /** GET_RECOMMENDED_URL {clientcode, clientoperaterid, deptcode}: the guide's referral link (read undecoded). */
    private JsonObject recommendUrl(Request r) {
        JsonObject o = reply("1", "成功");
        o.addProperty("wxqrcodeurl", "https://wx.shop.example/r?c=" + r.field("clientcode") + "&g=" + r.field("clientoperaterid"));
        o.add("_plain", plain("wxqrcodeurl"));
        return o;
    }

    /** GET_REDPACKETS {clientoperaterid, type noissue / issue, pagenum, pagecount}: one page of grab_msg (read undecoded); a
     * record's "issue" holds its state, its "type" money or points. */
    private JsonObject redPackets(Request r) {
        JsonArray all = new JsonArray();
        for (JsonElement e : server.data("GetRedpackets").getAsJsonArray()) {
            if (StandInServer.matches(e, r, "clientoperaterid") && e.getAsJsonObject().get("issue").getAsString().equals(r.field("type"))) {
                all.add(e);
            }
        }
        int count = Integer.parseInt(r.field("pagecount")), from = (Integer.parseInt(r.field("pagenum")) - 1) * count;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + count); i++) {
            page.add(all.get(i).deepCopy());
        }
        JsonObject o = reply("1", "成功");
        o.add("grab_msg", page);
        o.add("_plain", plain("*"));
        return o;
    }

    /** Makes GET_OPERATER_INFO answer Ret_flag "2" (account stopped: the app logs out) for this guide, or not, for the run. */
    public static void stopOperator(StandInServer server, String clientoperaterid, boolean stopped) {
        for (JsonElement e : server.data("GetOperaterInfo").getAsJsonObject().getAsJsonArray("OperaterInfo_msg")) {
            if (e.getAsJsonObject().get("clientoperaterid").getAsString().equals(clientoperaterid)) {
                e.getAsJsonObject().addProperty("stopped", stopped);
            }
        }
    }

    /**
     * GET_OPERATER_INFO, filtered by company and operator; the binding guide "ExplainUrl" and a wage
     * record's "xcxtjm" get the stand-in's address in front of them; a stopped guide gets Ret_flag "2".
     */
    private JsonObject operaterInfo(Request r) {
        JsonObject o = server.filter("clientcode", "clientoperaterid").handle(r);
        for (JsonElement e : o.getAsJsonArray("OperaterInfo_msg")) {
            if (e.getAsJsonObject().has("stopped") && e.getAsJsonObject().get("stopped").getAsBoolean()) {
                return reply("2", "您的账号已被停用，请联系管理员");
            }
            e.getAsJsonObject().addProperty("ExplainUrl", System.getProperty("shoppingguide.server") + e.getAsJsonObject().get("ExplainUrl").getAsString());
        }
        for (JsonElement e : o.getAsJsonArray("wage_msg")) {
            JsonObject w = e.getAsJsonObject();
            if (w.has("xcxtjm")) {
                w.addProperty("xcxtjm", System.getProperty("shoppingguide.server") + w.get("xcxtjm").getAsString());
            }
        }
        return o;
    }

    /** GET_PERSON_CLIENTINFO {operaterid}: the bound and unbound companies as they stand in this run. */
    private JsonObject clientInfo(Request r) {
        JsonObject account = find(r.field("operaterid"));
        if (account == null) {
            return reply("0", "用户不存在");
        }
        JsonObject o = reply("1", "成功");
        for (String key : new String[]{"UseClient_msg", "UnUseClient_msg"}) {
            JsonArray list = account.getAsJsonArray(key).deepCopy();
            if (list.size() == 0) {
                // The app reads element 0 of both lists; an empty ClienCode means "none".
                JsonObject none = new JsonObject();
                none.addProperty("ClienCode", "");
                list.add(none);
            }
            o.add(key, list);
        }
        return o;
    }

    /** UPDATE_USERINFO {OperaterID, text, State}: stores text as the user's field State for the run. */
    private JsonObject updateUser(Request r) {
        JsonObject account = find(r.field("OperaterID"));
        String field = r.field("State");
        if (account == null || field == null || !account.getAsJsonObject("user").has(field)) {
            return reply("0", "修改失败");
        }
        account.getAsJsonObject("user").addProperty(field, r.field("text"));
        return reply("1", "修改成功");
    }

    /** The sample account with this phone number, or null. */
    private JsonObject account(String phone) {
        for (JsonElement e : server.data("accounts").getAsJsonArray()) {
            if (e.getAsJsonObject().get("movephone").getAsString().equals(phone)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The sample account whose user has this OperaterID, or null. */
    private JsonObject find(String operaterId) {
        for (JsonElement e : server.data("accounts").getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            if (a.getAsJsonObject("user").get("OperaterID").getAsString().equals(operaterId)) {
                return a;
            }
        }
        return null;
    }
}
