// Stand-in for the app's back end (test scope): the endpoints of the newer screens (Retrofit, replies
// read by Gson as sent): coupon look-up and write-off (scan/*, over standin/Coupons.json), parcel
// tracking (basic/courier/query, over standin/Couriers.json), the withdrawal password, real-name data
// and cash withdrawal (ShopInfo/*, kept in the operator records of standin/GetOperaterInfo.json), the
// SMS codes (dg/sendDgSmsYZM.aspx, SendDgSmsYzm.aspx) and the ID-card reading of an uploaded
// photo (upload/mp_upload_idimage, standin/IdImage.json: the sample operator's card).
package com.lanvavex.shoppingguide.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvavex.shoppingguide.standin.StandInServer.Request;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class NewAppEndpoints {
    /** Wrong withdrawal passwords allowed before a reset is needed. */
    private static final int TRIES = 3;

    private static NewAppEndpoints instance;

    private final StandInServer server;
    /** Tries left per operator (clientoperaterid), TRIES when absent. */
    private final Map<String, Integer> tries = new HashMap<>();

    private NewAppEndpoints(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        NewAppEndpoints n = new NewAppEndpoints(server);
        server.on("scan/coupondetaile/get", n::coupon);
        server.on("scan/coupon/writeoff", n::writeOff);
        server.on("basic/courier/query", n::courier);
        server.on("sendDgSmsYZM", n::sms);
        server.on("SendDgSmsYzm", n::sms);
        server.on("ShopInfo/CheckOperWdPassword", n::checkPassword);
        server.on("ShopInfo/SavOperWdPassword", n::savePassword);
        server.on("ShopInfo/SavOpreIDInfo", n::saveId);
        server.on("ShopInfo/SavOpreCashApplyInfo", n::withdraw);
        server.on("upload/mp_upload_idimage", r -> server.file("IdImage"));
        instance = n;
    }

    /**
     * The operator record (OperaterInfo_msg) of the company and operator as served in this run; a test
     * sets there what happens outside the app (a password set earlier).
     */
    public static JsonObject operator(StandInServer s, String clientcode, String clientoperaterid) {
        return record(s, "OperaterInfo_msg", clientcode, clientoperaterid);
    }

    /** The member of the sample members (GetMyVipInfo) with this code, as served in this run. */
    public static JsonObject member(StandInServer s, String vipcode) {
        for (JsonElement e : s.data("GetMyVipInfo").getAsJsonObject().getAsJsonArray("MyVipInFo_msg")) {
            if (e.getAsJsonObject().get("vipcode").getAsString().equals(vipcode)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Puts back the sample data these endpoints and the tests change (operators, members, chats, coupons). */
    public static void reset(StandInServer s) {
        synchronized (s) {
            for (String name : new String[]{"GetOperaterInfo", "GetMyVipInfo", "GetVipChatMsg", "Coupons"}) {
                JsonObject kept = s.data(name).getAsJsonObject();
                JsonObject fresh = JsonParser.parseReader(new InputStreamReader(
                        NewAppEndpoints.class.getClassLoader().getResourceAsStream("standin/" + name + ".json"), UTF_8)).getAsJsonObject();
                kept.entrySet().clear();
                fresh.entrySet().forEach(e -> kept.add(e.getKey(), e.getValue()));
            }
            instance.tries.clear();
        }
    }

    /** scan/coupondetaile/get {clientcode, poscardid, pwd}: the coupon, when code and password match. */
    private JsonObject coupon(Request r) {
        JsonObject c = findCoupon(r.field("clientcode"), r.field("poscardid"));
        JsonArray list = new JsonArray();
        if (c != null && c.get("pwd").getAsString().equals(r.field("pwd"))) {
            list.add(c.deepCopy());
        }
        JsonObject o = result(list.size() > 0 ? "1" : "0", list.size() > 0 ? "成功" : "券号或密码错误");
        o.add("retdata", list);
        return o;
    }

    /** scan/coupon/writeoff {clientcode, coupon_json: [{poscardid...}]}: each coupon is used up. */
    private JsonObject writeOff(Request r) {
        for (JsonElement e : JsonParser.parseString(r.field("coupon_json")).getAsJsonArray()) {
            JsonObject c = findCoupon(r.field("clientcode"), e.getAsJsonObject().get("poscardid").getAsString());
            if (c == null || !c.get("stat").getAsString().equals("2")) {
                return result("0", "优惠券不可核销");
            }
            c.addProperty("stat", "1");
            c.addProperty("surplusmoney", 0);
        }
        return result("1", "核销成功");
    }

    /** basic/courier/query {com, num}: the shipment's state and events, newest first. */
    private JsonObject courier(Request r) {
        JsonObject data = new JsonObject();
        data.addProperty("message", "快递单号不存在或已过期");
        data.addProperty("state", "0");
        data.add("data", new JsonArray());
        for (JsonElement e : server.data("Couriers").getAsJsonObject().getAsJsonArray("shipments")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("com").getAsString().equals(r.field("com")) && s.get("num").getAsString().equals(r.field("num"))) {
                data.addProperty("message", "ok");
                data.add("state", s.get("state"));
                data.add("data", s.get("data"));
            }
        }
        JsonObject o = plain();
        o.addProperty("retcode", 1);
        o.add("retdata", data);
        return o;
    }

    /** dg/sendDgSmsYZM, SEND_DG_SMS_YZM {movephone}: the code is sent to the phone; without a phone nothing is sent. */
    private JsonObject sms(Request r) {
        return r.field("movephone") == null || r.field("movephone").isEmpty() ? StandInServer.reply("0", "手机号不能为空") : server.file("SendDgSmsYzm");
    }

    /** ShopInfo/CheckOperWdPassword {wdpasword}: right, or wrong with the tries left (0: reset first). */
    private JsonObject checkPassword(Request r) {
        JsonObject op = operator(server, r.field("clientcode"), r.field("clientoperaterid"));
        String id = r.field("clientoperaterid");
        int left = tries.getOrDefault(id, TRIES);
        if (left > 0 && op.has("wdpasword") && op.get("wdpasword").getAsString().equals(r.field("wdpasword"))) {
            tries.remove(id);
            return result("1", "密码正确");
        }
        left = Math.max(0, left - 1);
        tries.put(id, left);
        JsonObject o = result("0", "提现密码不正确");
        JsonObject data = new JsonObject();
        data.addProperty("verificationnum", left);
        o.add("retdata", data);
        return o;
    }

    /** ShopInfo/SavOperWdPassword {wdpasword}: the operator's new withdrawal password; six equal digits are refused. */
    private JsonObject savePassword(Request r) {
        if (r.field("wdpasword").matches("(\\d)\\1{5}")) {
            return result("0", "提现密码过于简单");
        }
        operator(server, r.field("clientcode"), r.field("clientoperaterid")).addProperty("wdpasword", r.field("wdpasword"));
        tries.remove(r.field("clientoperaterid"));
        return result("1", "保存成功");
    }

    /** ShopInfo/SavOpreIDInfo {name, num, sex...}: the operator's ID card; its number becomes ID. */
    private JsonObject saveId(Request r) {
        JsonObject op = operator(server, r.field("clientcode"), r.field("clientoperaterid"));
        if (!op.get("Name").getAsString().equals(r.field("name")) || r.field("num") == null) {
            return result("0", "身份信息与导购员不符");
        }
        op.addProperty("ID", r.field("num"));
        return result("1", "保存成功");
    }

    /** ShopInfo/SavOpreCashApplyInfo {name, money, wxappid, wxopenid}: the amount leaves the balance (the wage record's and the balance screen's). */
    private JsonObject withdraw(Request r) {
        JsonObject wage = record(server, "wage_msg", r.field("clientcode"), r.field("clientoperaterid"));
        double balance = Double.parseDouble(wage.get("money").getAsString());
        double money = Double.parseDouble(r.field("money"));
        if (money < 1 || money > balance) {
            return result("0", "提现金额不正确");
        }
        wage.addProperty("money", String.format(Locale.ROOT, "%.2f", balance - money));
        // The balance screen's record (GetOperaBalance) follows.
        JsonObject b = MeEndpoints.balance(server, r.field("clientoperaterid"), "money");
        if (b != null) {
            b.addProperty("balance", b.get("balance").getAsDouble() - money);
        }
        return result("1", "提现申请已提交");
    }

    private static JsonObject record(StandInServer s, String list, String clientcode, String clientoperaterid) {
        for (JsonElement e : s.data("GetOperaterInfo").getAsJsonObject().getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("clientcode").getAsString().equals(clientcode) && o.get("clientoperaterid").getAsString().equals(clientoperaterid)) {
                return o;
            }
        }
        return null;
    }

    private JsonObject findCoupon(String clientcode, String poscardid) {
        for (JsonElement e : server.data("Coupons").getAsJsonObject().getAsJsonArray("coupons")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("clientcode").getAsString().equals(clientcode) && c.get("poscardid").getAsString().equals(poscardid)) {
                return c;
            }
        }
        return null;
    }

    private static JsonObject result(String code, String msg) {
        JsonObject o = plain();
        o.addProperty("retcode", code);
        o.addProperty("retmsg", msg);
        return o;
    }

    /** A reply that goes out as it is: Gson reads these replies, not D.decode. */
    private static JsonObject plain() {
        JsonObject o = new JsonObject();
        o.add("_plain", StandInServer.plain("*"));
        return o;
    }
}
