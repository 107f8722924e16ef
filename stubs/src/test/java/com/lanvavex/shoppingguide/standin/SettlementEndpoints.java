// Stand-in for the app's back end (test scope): the endpoints of the 结算 (settlement) tab and its
// screens: the day's figures (settlement, performance, gathering, presale report), the presale wares
// (over standin/PreActWares.json), the presale order sent to the cashier desk and its payment, the
// gift hand-out with its message queue (XML, as the queue service answers) and the page the
// customer's phone opens from the gift QR code, the SSP orders (grab, accept, pick, hand on, my and
// published lists, over standin/SspOrders.json) and the courier lookup of the API gateway (express/query).
package com.lanvavex.shoppingguide.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanvavex.shoppingguide.standin.StandInServer.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import static com.lanvavex.shoppingguide.standin.StandInServer.plain;
import static com.lanvavex.shoppingguide.standin.StandInServer.reply;

final class SettlementEndpoints {
    private final StandInServer server;
    /** The gift message queue of the staff phone: bodies {qcodeid, vipcode} waiting to be read. */
    private final Deque<String> queue = new ArrayDeque<>();
    /** The presale orders sent to the cashier desk in this run. */
    private final JsonArray cashierDesk = new JsonArray();
    private int next = 1;

    private SettlementEndpoints(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        SettlementEndpoints s = new SettlementEndpoints(server);
        // The figures of the sample company C2002 (SSP not authorised) or else, by type, of C1001.
        server.on("GetSettlementInfo", r -> {
            JsonObject o = s.server.file("GetSettlementInfo");
            return o.getAsJsonObject(o.has(r.field("clientcode")) ? r.field("clientcode") : r.field("type"));
        });
        server.on("GetSaleOperYj", s.byDay("day", "type"));
        // A day without figures sums to an empty money (the detail screen shows ¥ 0.00).
        server.on("GetGatheringInfo", r -> {
            JsonObject o = s.byDay("day", "type").handle(r);
            JsonObject sum = o.getAsJsonArray("sum_msg").get(0).getAsJsonObject();
            if (!sum.has("money")) {
                sum.addProperty("money", "");
            }
            return o;
        });
        server.on("GetPreSale", s.byDay("date"));
        // No orders of that kind on that day: Ret_flag 0 (the list screen shows its "no data" hint).
        server.on("GetPreSaleList", r -> {
            JsonObject o = s.byDay("date", "type").handle(r);
            return o.getAsJsonArray("PreInfo_msg").equals(emptyList()) ? reply("0", "暂无数据") : o;
        });
        server.on("GetPreAct", server.filter("clientcode", "deptcode"));
        server.on("GetPreActWare", s::preWares);
        server.on("GetPreVipWare", s::memberPreWares);
        server.on("GetPreactWareColorSize", s::preWareColorSize);
        server.on("GetGiftActivity", server.filter("clientcode"));
        server.on("PrePassCheckStand", s::passCheckStand);
        server.on("GetPaymentPre", s::paymentPre);
        server.on("GetPresentLinks", s::presentLinks);
        server.on("gift/scan", s::giftScan);
        server.on("queues/13800138000/messages", s::queue);
        server.on("CheckForGift", s::checkForGift);
        server.on("GetGrabInfo", s::grabList);
        server.on("GetGrabInfoDetailed", s::detail);
        server.on("GetMyReleaseSspDetailed", s::detail);
        server.on("SavAccept", s::accept);
        server.on("ScanDistribution", s::pick);
        server.on("SavDeptShift", s::shift);
        server.on("GetCanMergeGrab", s::merge);
        server.on("GetMyGrabInfo", r -> s.mine(r, "grabber", "clientoperaterid"));
        server.on("GetMyReleaseSsp", r -> s.mine(r, "publisher", "deptcode"));
        server.on("express/query", s::express);
    }

    /** The file's records of the day sent (a record day "TODAY" is today's date) and the other keys sent. */
    private StandInServer.Handler byDay(String day, String... keys) {
        return r -> {
            JsonObject o = server.filter(keys).handle(r);
            String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
            for (String key : o.keySet()) {
                if (o.get(key).isJsonArray()) {
                    JsonArray kept = new JsonArray();
                    for (JsonElement x : o.getAsJsonArray(key)) {
                        JsonElement held = x.isJsonObject() ? x.getAsJsonObject().get(day) : null;
                        if (held == null || held.getAsString().replace("TODAY", today).equals(r.field(day))) {
                            kept.add(x);
                        }
                    }
                    o.add(key, kept.size() == 0 ? emptyList() : kept);
                }
            }
            return o;
        };
    }

    /** GET_PRE_ACT_WARE {actid, str}: the activity's styles whose number starts with str or that hold the barcode str, with the first one's colours. */
    private JsonObject preWares(Request r) {
        String str = r.field("str") == null ? "" : r.field("str").toUpperCase();
        JsonArray found = new JsonArray();
        JsonArray colors = null;
        for (JsonObject w : preWares(r.field("actid"))) {
            if (!str.isEmpty() && (w.get("specification").getAsString().startsWith(str) || w.get("colors").toString().contains("\"" + str + "\""))) {
                found.add(preInfo(w));
                colors = colors == null ? w.getAsJsonArray("colors") : colors;
            }
        }
        if (found.size() == 0) {
            return reply("0", "未找到商品");
        }
        JsonObject o = reply("1", "成功");
        o.add("Actware_msg", found);
        o.add("Actwarecolorsize_msg", colors);
        return o;
    }

    /** GET_PRE_VIP_WARE {vipcardid, actid}: the activity's styles the member booked before. */
    private JsonObject memberPreWares(Request r) {
        JsonArray found = new JsonArray();
        for (JsonObject w : preWares(r.field("actid"))) {
            if (w.getAsJsonArray("buyers").contains(new JsonPrimitive(String.valueOf(r.field("vipcardid"))))) {
                found.add(preInfo(w));
            }
        }
        if (found.size() == 0) {
            return reply("0", "暂无记录");
        }
        JsonObject o = reply("1", "成功");
        o.add("Actware_msg", found);
        return o;
    }

    /** GET_PREACT_WARE_COLOR_SIZE {actid, warecode}: the activity's style and all its colours and sizes. */
    private JsonObject preWareColorSize(Request r) {
        for (JsonObject w : preWares(r.field("actid"))) {
            if (w.get("warecode").getAsString().equals(r.field("warecode"))) {
                JsonObject o = reply("1", "成功");
                o.add("Actware_msg", array(preInfo(w)));
                o.add("Actwarecolorsize_msg", w.getAsJsonArray("colors"));
                return o;
            }
        }
        return reply("0", "商品不存在");
    }

    /** The presale wares (standin/PreActWares.json) of the activity. */
    private List<JsonObject> preWares(String actid) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.data("PreActWares").getAsJsonArray()) {
            if (e.getAsJsonObject().get("actid").getAsString().equals(actid)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    /** A presale style as the search and the colour choice read it. */
    private static JsonObject preInfo(JsonObject w) {
        JsonObject info = new JsonObject();
        for (String key : new String[]{"warecode", "specification", "warename", "ImgUrl", "RetailPrice", "piont"}) {
            info.add(key, w.get(key));
        }
        return info;
    }

    /** PRE_PASS_CHECK_STAND {prestr, prestr_list}: keeps the presale order for the cashier desk. */
    private JsonObject passCheckStand(Request r) {
        if (empty(r.field("prestr_list"))) {
            return reply("0", "订单没有商品");
        }
        JsonObject order = new JsonObject();
        order.addProperty("prestr", r.field("prestr"));
        order.addProperty("prestr_list", r.field("prestr_list"));
        cashierDesk.add(order);
        return reply("1", "成功");
    }

    /**
     * GET_PAYMENT_PRE {type, zmoney, auth_code, Prestr...}: a QR type answers the code to show and
     * its payment id (CHECK_PAYMENT_CASE then tells when it is paid); points are taken at once; a
     * customer's pay code is never charged here, so that payment fails.
     */
    private JsonObject paymentPre(Request r) {
        String type = r.field("type");
        if ("point".equals(type)) {
            return reply("1", "支付成功");
        }
        if (type == null || !type.endsWith("QRCode")) {
            return reply("0", "支付失败");
        }
        JsonObject o = reply("1", "成功");
        o.addProperty("Pay_msg", (type.startsWith("wechat") ? "weixin://wxpay/" : "https://qr.alipay.example/") + "P" + next++);
        o.addProperty("VID", "V" + next++);
        o.add("_plain", plain("Pay_msg", "VID"));
        return o;
    }

    /** GET_PRESENT_LINKS {ldid}: a new code id and the link the customer's phone opens from the QR code. */
    private JsonObject presentLinks(Request r) {
        JsonObject link = new JsonObject();
        String id = "Q" + next++;
        link.addProperty("URl", System.getProperty("shoppingguide.server") + "gift/scan?ldid=" + r.field("ldid") + "&qcodeid=" + id);
        link.addProperty("qcodeid", id);
        JsonObject o = reply("1", "成功");
        o.add("Act_msg", array(link));
        o.add("_plain", plain("qcodeid"));
        return o;
    }

    /** The customer's phone opens the gift link {qcodeid, vipcode}: the staff phone's queue gets a message. */
    private JsonObject giftScan(Request r) {
        JsonObject body = new JsonObject();
        body.addProperty("qcodeid", r.field("qcodeid"));
        body.addProperty("vipcode", r.field("vipcode"));
        queue.add(body.toString());
        return reply("1", "扫码成功");
    }

    /** The queue: GET (waitseconds) answers the first message as XML, DELETE (ReceiptHandle) removes it. */
    private JsonObject queue(Request r) {
        JsonObject o = new JsonObject();
        String handle = r.field("ReceiptHandle");
        if (handle != null) {
            if (!queue.isEmpty() && handle.equals("H" + queue.peek().hashCode())) {
                queue.poll();
            }
            o.addProperty("_xml", "");
        } else if (queue.isEmpty()) {
            o.addProperty("_xml", "<Error><Code>MessageNotExist</Code><Message>Message not exist.</Message></Error>");
        } else {
            String body = queue.peek();
            o.addProperty("_xml", "<Message><MessageBody>" + body + "</MessageBody><ReceiptHandle>H" + body.hashCode()
                    + "</ReceiptHandle></Message>");
        }
        return o;
    }

    /** CHECK_FOR_GIFT {ldid, vipcode}: one gift per member and activity, while the activity has gifts. */
    private JsonObject checkForGift(Request r) {
        JsonObject o;
        JsonObject act = find(server.data("GetGiftActivity").getAsJsonObject().getAsJsonArray("Act_msg"), "LdId", r.field("ldid"));
        JsonObject vip = find(server.data("GetMyVipInfo").getAsJsonObject().getAsJsonArray("MyVipInFo_msg"), "vipcode", r.field("vipcode"));
        if (act == null || vip == null) {
            o = reply("0", "会员或活动不存在");
        } else if (act.getAsJsonArray("claimed").contains(vip.get("vipcode"))) {
            o = reply("0", "该会员已领取过本活动的礼品");
        } else if (act.get("left").getAsInt() <= 0) {
            o = reply("2", "礼品已发完");
        } else {
            act.addProperty("left", act.get("left").getAsInt() - 1);
            act.getAsJsonArray("claimed").add(vip.get("vipcode"));
            JsonObject gift = new JsonObject();
            gift.addProperty("UserName", vip.get("UserName").getAsString());
            gift.addProperty("imgurl", "");
            gift.addProperty("GiftWare", act.get("GiftWare").getAsString());
            gift.addProperty("GiftUrl", "");
            gift.addProperty("Num", "剩余" + act.get("left").getAsInt() + "件");
            o = reply("1", "领取成功");
            o.add("Act_msg", array(gift));
        }
        o.add("_plain", plain("*"));
        return o;
    }

    /** GET_GRAB_INFO: the orders open to grab; Ret_flag 2 with the tid when the operator's grabbed order is not picked yet. */
    private JsonObject grabList(Request r) {
        JsonArray list = new JsonArray();
        for (JsonElement e : orders()) {
            JsonObject order = e.getAsJsonObject();
            if (order.get("grabber").getAsString().equals(r.field("clientoperaterid")) && order.get("state").getAsString().equals("waitship")
                    && !picked(order)) {
                return reply("2", order.get("tid").getAsString());
            }
            if (order.get("state").getAsString().equals("grab") && !order.get("publisher").getAsString().equals(r.field("deptcode"))) {
                list.add(row(order));
            }
        }
        JsonObject o = reply("1", "成功");
        o.add("grab_msg", list.size() == 0 ? emptyList() : list);
        o.add("_plain", plain("inputdate", "tid", "type"));
        return o;
    }

    /** GET_GRAB_INFO_DETAILED / GET_MY_RELEASE_SSP_DETAILED {tid}: the order, its wares and its shipment. */
    private JsonObject detail(Request r) {
        JsonObject order = find(orders(), "tid", r.field("tid"));
        if (order == null) {
            return reply("0", "订单不存在");
        }
        JsonObject basic = order.deepCopy();
        basic.add("deprtmentname", basic.remove("deptname"));
        JsonObject o = reply("1", "成功");
        o.add("grab_msg", array(basic));
        o.add("ware_msg", order.get("ware_msg"));
        o.add("express_msg", order.get("express_msg"));
        o.add("_plain", plain("vipphone", "tid", "operphone", "releasedate", "specification", "size", "imgurl", "code", "img1", "img2", "companycode"));
        return o;
    }

    /** SAV_ACCEPT {tid}: the operator takes an order still open to grab. */
    private JsonObject accept(Request r) {
        JsonObject order = find(orders(), "tid", r.field("tid"));
        if (order == null || !order.get("state").getAsString().equals("grab")) {
            return reply("0", "订单已被其他店铺抢走");
        }
        order.addProperty("state", "waitship");
        order.addProperty("grabber", r.field("clientoperaterid"));
        order.addProperty("opername", "张晓梅");
        order.addProperty("operphone", "13800138000");
        return reply("1", "接单成功");
    }

    /** SCAN_DISTRIBUTION {tid, str}: one more piece of the ware with that barcode is picked. */
    private JsonObject pick(Request r) {
        JsonObject order = find(orders(), "tid", r.field("tid"));
        JsonObject ware = order == null ? null : find(order.getAsJsonArray("ware_msg"), "barcode", r.field("str"));
        if (ware == null) {
            return reply("0", "条码不属于本订单");
        }
        if (ware.get("checkamount").getAsInt() >= ware.get("amount").getAsInt()) {
            return reply("0", "该商品已配齐");
        }
        ware.addProperty("checkamount", ware.get("checkamount").getAsInt() + 1);
        JsonObject o = reply("1", "配货成功");
        o.add("ware_msg", order.get("ware_msg"));
        o.add("_plain", plain("specification", "size", "imgurl"));
        return o;
    }

    /** SAV_DEPT_SHIFT {tid, operid}: the order is handed to a colleague. */
    private JsonObject shift(Request r) {
        JsonObject order = find(orders(), "tid", r.field("tid"));
        if (order == null || empty(r.field("operid"))) {
            return reply("0", "转单失败");
        }
        order.addProperty("grabber", r.field("operid"));
        return reply("1", "转单成功");
    }

    /** GET_CAN_MERGE_GRAB {tid}: the operator's other picked orders that can ship with it. */
    private JsonObject merge(Request r) {
        JsonArray list = new JsonArray();
        for (JsonElement e : orders()) {
            JsonObject order = e.getAsJsonObject();
            if (!order.get("tid").getAsString().equals(r.field("tid")) && order.get("state").getAsString().equals("waitship")
                    && order.get("grabber").getAsString().equals(r.field("clientoperaterid")) && picked(order)) {
                JsonObject m = new JsonObject();
                m.addProperty("tid", order.get("tid").getAsString());
                m.addProperty("address", order.get("shipaddress").getAsString());
                list.add(m);
            }
        }
        JsonObject o = reply("1", "成功");
        o.add("merge_msg", list);
        o.add("_plain", plain("tid"));
        return o;
    }

    /** GET_MY_GRAB_INFO / GET_MY_RELEASE_SSP {type}: the operator's grabbed (the shop's published) orders in that state. */
    private JsonObject mine(Request r, String owner, String sent) {
        String state = "waitaccept".equals(r.field("type")) ? "grab" : r.field("type");
        JsonArray list = new JsonArray();
        for (JsonElement e : orders()) {
            JsonObject order = e.getAsJsonObject();
            if (order.get(owner).getAsString().equals(r.field(sent)) && order.get("state").getAsString().equals(state)) {
                JsonObject row = row(order);
                row.addProperty("type", state.equals("grab") ? "待接单" : state);
                list.add(row);
            }
        }
        JsonObject o = reply("1", "成功");
        o.add("grab_msg", list.size() == 0 ? emptyList() : list);
        o.add("_plain", plain("inputdate", "tid"));
        return o;
    }

    /** The API gateway's courier lookup {number, type}: the route of a known waybill, else status 205. */
    private JsonObject express(Request r) {
        JsonObject o = server.file("express/query");
        JsonObject found = o.getAsJsonObject(r.field("number"));
        if (found == null) {
            found = new JsonObject();
            found.addProperty("status", "205");
            found.addProperty("msg", "没有信息");
        }
        found.add("_plain", plain("*"));
        return found;
    }

    private JsonArray orders() {
        return server.data("SspOrders").getAsJsonArray();
    }

    private static boolean picked(JsonObject order) {
        for (JsonElement w : order.getAsJsonArray("ware_msg")) {
            if (w.getAsJsonObject().get("checkamount").getAsInt() < w.getAsJsonObject().get("amount").getAsInt()) {
                return false;
            }
        }
        return true;
    }

    /** An order as the lists show it. */
    private static JsonObject row(JsonObject order) {
        JsonObject row = new JsonObject();
        for (String key : new String[]{"tid", "type", "shipaddress", "money", "dis", "amount", "bonusmoney", "deptname",
                "inputdate", "releasedate", "countdown"}) {
            row.add(key, order.get(key));
        }
        return row;
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (e.isJsonObject() && e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray array(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    /** "[{}]": how the app is told a list is empty. */
    private static JsonArray emptyList() {
        return array(new JsonObject());
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
