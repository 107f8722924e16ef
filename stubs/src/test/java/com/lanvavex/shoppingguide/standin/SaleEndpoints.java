// Stand-in for the app's back end (test scope): the endpoints of the sales checkout (收银), its order
// confirmation and payment, and the online orders (网上订单), over the sample wares (SaleWares), members
// (QueryVipInfo), balances (GetPaymentInfo), addresses (GetVipAddress), promotions (GetPromotion) and
// orders (GetSalOrederManage). What they save is kept for the run. Customer pay codes are a billing
// service: a scanned code is answered unpaid, like CHECK_PAYMENT_CASE until a test sets it paid.
package com.lanvavex.shoppingguide.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvavex.shoppingguide.standin.StandInServer.Request;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static com.lanvavex.shoppingguide.standin.StandInServer.plain;
import static com.lanvavex.shoppingguide.standin.StandInServer.reply;

final class SaleEndpoints {
    private static final String[] STATES = {"djd", "dfy", "yfh", "ygb"};
    private final StandInServer server;
    private int next = 1;

    private SaleEndpoints(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        SaleEndpoints s = new SaleEndpoints(server);
        server.on("GetCeckStandWare", s::searchWares);
        server.on("GetCeckstandWareColorSize", s::wareColorSize);
        server.on("GetScanResult", s::scan);
        server.on("GetWareAllColorSize", s::allColorSize);
        server.on("QueryVipInfo", s::members);
        server.on("SavSaleCheckstand", r -> empty(r.field("str")) ? reply("0", "订单为空") : reply("1", "挂单成功"));
        server.on("TurnCashierDesk", r -> empty(r.field("str_list")) && empty(r.field("str")) ? reply("0", "订单为空") : reply("1", "转入成功"));
        server.on("GetPromotion", s::promotion);
        server.on("GetActiveMsg", s::activity);
        server.on("GetVipAddress", server.filter("vipcardid"));
        server.on("SaveVipAddress", s::saveAddress);
        server.on("GetPaymentInfo", server.filter("vipcardid"));
        server.on("CheckPetCardPwd", s::cardPassword);
        server.on("GetPaymentConfirm", s::pay);
        server.on("GetPayTailMoney", s::pay);
        server.on("GetSalOrederManage", s::orders);
        server.on("UpSalOrederManage", s::accept);
        server.on("GetSalOrederManageList", s::orderDetail);
        server.on("SavSplitTrade", r -> empty(r.field("orderList")) ? reply("0", "请选择要拆分的商品") : reply("1", "拆单成功"));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** "[{}]", the form the app reads as an empty list. */
    private static JsonArray none() {
        JsonArray a = new JsonArray();
        a.add(new JsonObject());
        return a;
    }

    private static JsonArray orNone(JsonArray a) {
        return a == null || a.size() == 0 ? none() : a;
    }

    private JsonArray wares() {
        return server.data("SaleWares").getAsJsonArray();
    }

    private JsonObject ware(String warecode) {
        for (JsonElement e : wares()) {
            if (e.getAsJsonObject().get("warecode").getAsString().equals(warecode)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A ware's own fields, without its colours. */
    private static JsonObject info(JsonObject ware) {
        JsonObject o = ware.deepCopy();
        o.remove("colors");
        return o;
    }

    /** GET_CECK_STAND_WARE {str}: the styles whose 款号 or a barcode matches, with the colours of the first. */
    private JsonObject searchWares(Request r) {
        String str = r.field("str") == null ? "" : r.field("str").toUpperCase();
        JsonArray found = new JsonArray();
        JsonArray colors = null;
        for (JsonElement e : wares()) {
            JsonObject w = e.getAsJsonObject();
            if (!str.isEmpty() && (w.get("specification").getAsString().startsWith(str) || w.toString().contains("\"" + str + "\""))) {
                found.add(info(w));
                colors = colors == null ? w.getAsJsonArray("colors") : colors;
            }
        }
        if (found.size() == 0) {
            return reply("0", "未找到商品");
        }
        JsonObject o = reply("1", "成功");
        o.add("ware_msg", found);
        o.add("warecolorsize_msg", colors);
        return o;
    }

    /** GET_CECKSTAND_WARE_COLOR_SIZE {warecode}: the style and all its colours and sizes. */
    private JsonObject wareColorSize(Request r) {
        JsonObject w = ware(r.field("warecode"));
        if (w == null) {
            return reply("0", "商品不存在");
        }
        JsonObject o = reply("1", "成功");
        JsonArray info = new JsonArray();
        info.add(info(w));
        o.add("ware_msg", info);
        o.add("warecolorsize_msg", w.getAsJsonArray("colors"));
        return o;
    }

    /** GET_SCAN_RESULT {str}: the style, colour and size of a scanned barcode. */
    private JsonObject scan(Request r) {
        for (JsonElement e : wares()) {
            for (JsonElement c : e.getAsJsonObject().getAsJsonArray("colors")) {
                for (JsonElement s : c.getAsJsonObject().getAsJsonArray("colorname_size")) {
                    if (s.getAsJsonObject().get("barcode").getAsString().equals(r.field("str"))) {
                        JsonObject row = info(e.getAsJsonObject());
                        row.addProperty("iamurl", row.remove("ImgUrl").getAsString());
                        s.getAsJsonObject().entrySet().forEach(x -> row.add(x.getKey(), x.getValue()));
                        JsonObject o = reply("1", "成功");
                        JsonArray a = new JsonArray();
                        a.add(row);
                        o.add("ware_msg", a);
                        o.add("_plain", plain("size", "iamurl"));
                        return o;
                    }
                }
            }
        }
        return reply("0", "未找到该条码的商品");
    }

    /** GET_WARE_ALL_COLOR_SIZE {warecode}: one row per colour and size. */
    private JsonObject allColorSize(Request r) {
        JsonObject w = ware(r.field("warecode"));
        if (w == null) {
            return reply("0", "商品不存在");
        }
        JsonArray rows = new JsonArray();
        for (JsonElement c : w.getAsJsonArray("colors")) {
            c.getAsJsonObject().getAsJsonArray("colorname_size").forEach(s -> rows.add(s.deepCopy()));
        }
        JsonObject o = reply("1", "成功");
        o.add("ware_msg", rows);
        o.add("_plain", plain("size"));
        return o;
    }

    /** QUERY_VIP_INFO {str}: the member with that full phone number or card number; "¥$" lists all. */
    private JsonObject members(Request r) {
        JsonObject o = server.file("QueryVipInfo");
        if ("¥$".equals(r.field("str"))) {
            return o;
        }
        JsonArray kept = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("Act_msg")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("MovePhone").getAsString().equals(r.field("str")) || m.get("VipCardID").getAsString().equalsIgnoreCase(r.field("str"))) {
                kept.add(m);
            }
        }
        if (kept.size() == 0) {
            return reply("0", "未找到会员");
        }
        o.add("Act_msg", kept);
        return o;
    }

    /** GET_PROMOTION {vipcardid, ...}: activities for every order; birthday, coupons and addresses only for a member. */
    private JsonObject promotion(Request r) {
        JsonObject o = server.file("GetPromotion");
        o.remove("gifts");
        String vip = r.field("vipcardid");
        if (empty(vip)) {
            o.getAsJsonArray("vbt_msg").get(0).getAsJsonObject().addProperty("birthflag", 0);
            o.add("post_msg", none());
        }
        JsonArray addresses = new JsonArray();
        for (JsonElement e : server.data("GetVipAddress").getAsJsonObject().getAsJsonArray("vip_msg")) {
            if (!empty(vip) && e.getAsJsonObject().get("vipcardid").getAsString().equals(vip)) {
                addresses.add(e);
            }
        }
        o.add("vip_msg", orNone(addresses));
        return o;
    }

    /** GET_ACTIVE_MSG {acid, spenums, prices, dis, am}: activity A01 takes 20% off each line and gives one gift. */
    private JsonObject activity(Request r) {
        if (!"A01".equals(r.field("acid"))) {
            return reply("0", "活动已结束");
        }
        String[] prices = r.field("prices").split("\\|");
        StringBuilder cash = new StringBuilder(), dis = new StringBuilder();
        for (int i = 0; i < prices.length; i++) {
            cash.append(i > 0 ? "|" : "").append(Double.parseDouble(prices[i]) * 0.8);
            dis.append(i > 0 ? "|" : "").append(0.8);
        }
        JsonObject attrs = new JsonObject();
        attrs.addProperty("spenums", r.field("spenums"));
        attrs.addProperty("prices", cash.toString());
        attrs.addProperty("dis", dis.toString());
        attrs.addProperty("am", r.field("am"));
        attrs.addProperty("amount", 1);
        JsonObject o = reply("1", "成功");
        JsonArray a = new JsonArray();
        a.add(attrs);
        o.add("Act_msg", a);
        o.add("giving_msg", server.file("GetPromotion").getAsJsonArray("gifts"));
        // The app splits these at "|" before it would decode them, and shows a gift's size as it is.
        o.add("_plain", plain("spenums", "prices", "dis", "am", "size"));
        return o;
    }

    /** SAVE_VIP_ADDRESS {vipcardid, name, movephone, pname, cname, areaname, address}: kept first in the member's list. */
    private JsonObject saveAddress(Request r) {
        JsonObject a = new JsonObject();
        for (String k : new String[]{"vipcardid", "name", "movephone", "pname", "cname", "areaname", "address"}) {
            if (empty(r.field(k))) {
                return reply("0", "请填写完整的收货信息");
            }
            a.addProperty(k, r.field(k));
        }
        a.addProperty("num", 100 + next++);
        JsonArray list = server.data("GetVipAddress").getAsJsonObject().getAsJsonArray("vip_msg");
        JsonArray updated = new JsonArray();
        updated.add(a);
        updated.addAll(list);
        server.data("GetVipAddress").getAsJsonObject().add("vip_msg", updated);
        return reply("1", "保存成功");
    }

    /** CHECK_PET_CARD_PWD {vipcardid, pwd}. */
    private JsonObject cardPassword(Request r) {
        for (JsonElement e : server.data("GetPaymentInfo").getAsJsonObject().getAsJsonArray("cards")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("vipcardid").getAsString().equals(r.field("vipcardid")) && c.get("pwd").getAsString().equals(r.field("pwd"))) {
                return reply("1", "密码正确");
            }
        }
        return reply("0", "密码错误");
    }

    /**
     * GET_PAYMENT_CONFIRM / GET_PAY_TAIL_MONEY {type, auth_code, ...}: "account" (balances only) is settled;
     * a QR type answers the pay code (Pay_msg) and the payment id (VID) that CHECK_PAYMENT_CASE is asked about;
     * a scanned customer code is a billing service and stays unpaid.
     */
    private JsonObject pay(Request r) {
        String type = r.field("type");
        if ("account".equals(type)) {
            return reply("1", "结账成功");
        }
        if ("wechatQRCode".equals(type) || "alipayQRCode".equals(type)) {
            JsonObject o = reply("1", "请顾客扫码付款");
            o.addProperty("Pay_msg", "weixin://wxpay/bizpayurl?pr=P" + next);
            o.addProperty("VID", "VID" + next++);
            o.add("_plain", plain("Pay_msg", "VID"));
            return o;
        }
        return reply("0", "等待顾客付款");
    }

    private JsonArray orderList() {
        return server.data("GetSalOrederManage").getAsJsonArray();
    }

    private JsonObject order(String tid) {
        for (JsonElement e : orderList()) {
            if (e.getAsJsonObject().get("Tid").getAsString().equals(tid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** GET_SAL_OREDER_MANAGE {begindate, enddate yyyyMMdd, findkeys}: the four lists and their counts. */
    private JsonObject orders(Request r) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMdd");
        JsonObject o = reply("1", "成功");
        JsonObject num = new JsonObject();
        String key = r.field("findkeys") == null ? "" : r.field("findkeys");
        for (String state : STATES) {
            JsonArray list = new JsonArray();
            for (JsonElement e : orderList()) {
                JsonObject order = e.getAsJsonObject();
                String day = LocalDate.now().minusDays(order.get("days").getAsLong()).format(f);
                boolean keyed = key.isEmpty() || order.get("Tid").getAsString().equals(key)
                        || order.get("VipCardID").getAsString().equals(key) || order.get("movephone").getAsString().equals(key);
                if (order.get("state").getAsString().equals(state) && keyed
                        && day.compareTo(r.field("begindate")) >= 0 && day.compareTo(r.field("enddate")) <= 0) {
                    JsonObject row = new JsonObject();
                    for (String k : new String[]{"Tid", "SendStat", "T_Type", "stat", "VipNick", "VipCardID", "movephone", "TotleMoney", "TotlePoint", "endmoney", "endpoint"}) {
                        row.add(k, order.get(k));
                    }
                    row.addProperty("InputDate", LocalDate.parse(day, f).toString());
                    list.add(row);
                }
            }
            num.addProperty("num_" + state, list.size());
            o.add(state + "_msg", orNone(list));
        }
        JsonArray nums = new JsonArray();
        nums.add(num);
        o.add("num_msg", nums);
        return o;
    }

    /** UP_SAL_OREDER_MANAGE {tid, flag "1"}: an order to accept moves on to be shipped. */
    private JsonObject accept(Request r) {
        JsonObject order = order(r.field("tid"));
        if (order == null || !order.get("state").getAsString().equals("djd") || !"1".equals(r.field("flag"))) {
            return reply("0", "订单状态已改变");
        }
        order.addProperty("state", "dfy");
        order.addProperty("stat", 1);
        order.getAsJsonArray("fyzt_msg").get(0).getAsJsonObject().addProperty("stat", "1");
        return reply("1", "接单成功");
    }

    /** GET_SAL_OREDER_MANAGE_LIST {tid}: the order's lines, payments, delivery, log and shipping state. */
    private JsonObject orderDetail(Request r) {
        JsonObject order = order(r.field("tid"));
        if (order == null) {
            return reply("0", "订单不存在");
        }
        JsonObject o = reply("1", "成功");
        for (String k : new String[]{"spmx_msg", "fkmx_msg", "wlxx_msg", "fyzt_msg"}) {
            o.add(k, orNone(order.getAsJsonArray(k)));
        }
        JsonArray log = new JsonArray();
        JsonObject created = new JsonObject();
        created.addProperty("OperDate", LocalDate.now().minusDays(order.get("days").getAsLong()).toString());
        created.addProperty("OperaterName", order.get("VipNick").getAsString());
        created.addProperty("LogText", "创建订单");
        log.add(created);
        o.add("czjl_msg", log);
        return o;
    }
}
