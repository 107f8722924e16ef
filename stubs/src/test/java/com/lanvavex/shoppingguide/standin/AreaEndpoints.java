// Stand-in for the app's back end (test scope): the endpoints of the area report (AreaDetail and its
// tabs, TopList, UnreadList, shop/guide switch, filter, customer lists, stock, shop groups) and of the work log (DailyRecord, with
// CheckDailyRecord's list built from the same logs) and the attendance appeal (SignInComplain).
package com.lanvavex.shoppingguide.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvavex.shoppingguide.standin.StandInServer.Handler;
import com.lanvavex.shoppingguide.standin.StandInServer.Request;

import java.util.TreeSet;

import static com.lanvavex.shoppingguide.standin.StandInServer.plain;
import static com.lanvavex.shoppingguide.standin.StandInServer.reply;

final class AreaEndpoints {
    private final StandInServer server;
    private final JsonArray appeals = new JsonArray();

    private AreaEndpoints(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        AreaEndpoints a = new AreaEndpoints(server);
        server.on("GetDcHomeDeptFilter", a.byKey("code"));
        server.on("GetDcHomeOper", a.byKey("code"));
        server.on("GetDcCommodity", a.byKey("code"));
        server.on("GetDcCommodityRanking", a::ranking);
        server.on("GetDcShopTaskDept", a.byKey("code"));
        server.on("GetDcShopTaskDeptDay", a.byKey("code"));
        server.on("GetDcShopTaskDeptTop", a.byKey("code"));
        server.on("GetDcShopTaskDeptUnread", a.byKey("code", "type"));
        server.on("GetSigninInfoReport", a.byKey("clientoperaterid"));
        server.on("GetDcVipDept", a.byKey("code"));
        server.on("GetDcGroupHome", server.filter("clientcode"));
        server.on("GetDcShopTaskDeptDayKnot", a::knotList);
        server.on("GetDayKnot", a::knot);
        server.on("SavDayKnot", a::saveKnot);
        server.on("SavDayKnotScore", a::scoreKnot);
        server.on("SavAppeal", a::appeal);
        server.on("GetDcRecentSale", a.byKey("code"));
        server.on("GetDcRankingSale", a.byKey("code"));
        server.on("GetDcCommodityStock", a::stock);
        // One endpoint serves the stock search and the checkout's lookup (SaleEndpoints): wares this file lacks go there.
        Handler checkout = server.handler("GetCeckStandWare");
        server.on("GetCeckStandWare", r -> {
            JsonObject found = a.wares(r);
            return found.getAsJsonArray("ware_msg").get(0).getAsJsonObject().has("warecode") || checkout == null ? found : checkout.handle(r);
        });
        server.on("GetDcCommodityInvoicing", server.filter("code", "warecode", "colorcode", "size"));
        server.on("GetDcHomeDeptGrop", a::groups);
        server.on("GetDcHomeDeptGropList", a::groupMembers);
        server.on("SavDeptGrop", a::saveGroup);
    }

    /**
     * The endpoint's file holds one reply body per key (the sent fields joined by '-', e.g.
     * "D0101" or "D0101-1"); every value goes plain, as the area screens read them undecoded.
     */
    private Handler byKey(final String... fields) {
        return r -> {
            StringBuilder key = new StringBuilder();
            for (String f : fields) {
                key.append(key.length() == 0 ? "" : "-").append(r.field(f));
            }
            JsonElement part = server.file(r.name()).get(key.toString());
            if (part == null) {
                return reply("0", "暂无数据");
            }
            JsonObject o = reply("1", "成功");
            for (java.util.Map.Entry<String, JsonElement> e : part.getAsJsonObject().entrySet()) {
                o.add(e.getKey(), e.getValue());
            }
            o.add("_plain", plain("*"));
            return o;
        };
    }

    /** GET_DC_COMMODITY_RANKING {code, place, ...}: the three rank lists cut to the first `place` rows. */
    private JsonObject ranking(Request r) {
        JsonObject o = byKey("code").handle(r);
        int place = Integer.parseInt(r.field("place") == null ? "15" : r.field("place"));
        for (String list : new String[]{"dcarea_msg", "dcour_msg", "dcstock_msg"}) {
            JsonArray a = o.getAsJsonArray(list);
            while (a != null && a.size() > place) {
                a.remove(a.size() - 1);
            }
        }
        return o;
    }

    private JsonArray logs() {
        return server.data("GetDayKnot").getAsJsonObject().getAsJsonArray("knot_msg");
    }

    /** The log of operid for day, or null. */
    private JsonObject findLog(String operid, String day) {
        for (JsonElement e : logs()) {
            JsonObject k = e.getAsJsonObject();
            if (k.get("operid").getAsString().equals(operid) && k.get("day").getAsString().equals(day)) {
                return k;
            }
        }
        return null;
    }

    /** GET_DAY_KNOT {operid, day}: knot_msg[0] {content, getscore, stat, inputdate}, "[{}]" when none. */
    private JsonObject knot(Request r) {
        JsonObject o = reply("1", "成功");
        JsonObject k = findLog(r.field("operid"), r.field("day"));
        JsonArray a = new JsonArray();
        a.add(k == null ? new JsonObject() : k.deepCopy());
        o.add("knot_msg", a);
        return o;
    }

    /** SAV_DAY_KNOT {clientoperaterid, day, content}: saves the sender's own log unless already scored. */
    private JsonObject saveKnot(Request r) {
        String content = r.field("content");
        if (content == null || content.trim().isEmpty()) {
            return reply("0", "日志内容不能为空");
        }
        JsonObject k = findLog(r.field("clientoperaterid"), r.field("day"));
        if (k == null) {
            k = new JsonObject();
            k.addProperty("operid", r.field("clientoperaterid"));
            k.addProperty("day", r.field("day"));
            k.addProperty("getscore", "0");
            logs().add(k);
        } else if (k.get("getscore").getAsInt() > 0) {
            return reply("0", "日志已评分，不能修改");
        }
        k.addProperty("content", content);
        k.addProperty("stat", "1");
        k.addProperty("inputdate", r.field("day"));
        return reply("1", "提交成功");
    }

    /** SAV_DAY_KNOT_SCORE {operid, day, score 1..5}: scores a submitted log. */
    private JsonObject scoreKnot(Request r) {
        JsonObject k = findLog(r.field("operid"), r.field("day"));
        if (k == null || k.get("stat").getAsInt() != 1) {
            return reply("0", "该日志尚未提交");
        }
        k.addProperty("getscore", r.field("score"));
        return reply("1", "评分成功");
    }

    /**
     * GET_DC_SHOP_TASK_DEPT_DAY_KNOT {code, day}: the shop's staff per day that has logs, newest
     * first, each with its log state; all days in one page (minday "" ends the paging).
     */
    private JsonObject knotList(Request r) {
        JsonObject file = server.data("GetDayKnot").getAsJsonObject();
        TreeSet<String> days = new TreeSet<>();
        for (JsonElement e : logs()) {
            days.add(e.getAsJsonObject().get("day").getAsString());
        }
        JsonArray groups = new JsonArray();
        if (r.field("day") == null || r.field("day").isEmpty()) {
            for (String day : days.descendingSet()) {
                JsonArray daylist = new JsonArray();
                for (JsonElement s : file.getAsJsonArray("staff")) {
                    JsonObject staff = s.getAsJsonObject();
                    if (!staff.get("dept").getAsString().equals(r.field("code"))) {
                        continue;
                    }
                    JsonObject k = findLog(staff.get("operid").getAsString(), day);
                    JsonObject row = staff.deepCopy();
                    row.addProperty("stat", k == null ? "0" : k.get("stat").getAsString());
                    row.addProperty("getscore", k == null ? "0" : k.get("getscore").getAsString());
                    daylist.add(row);
                }
                JsonObject g = new JsonObject();
                g.addProperty("day", day);
                g.addProperty("minday", "");
                g.add("daylist", daylist);
                groups.add(g);
            }
        }
        JsonObject o = reply("1", "成功");
        o.add("dchome_msg", groups);
        o.add("_plain", plain("*"));
        return o;
    }

    /** SAV_APPEAL {clientoperaterid, kqtypeid, day, appealstatreason}: one appeal per attendance slot and day. */
    private JsonObject appeal(Request r) {
        String reason = r.field("appealstatreason");
        if (reason == null || reason.trim().isEmpty()) {
            return reply("0", "请填写申诉理由");
        }
        for (JsonElement e : appeals) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("operid").getAsString().equals(r.field("clientoperaterid"))
                    && a.get("kqtypeid").getAsString().equals(r.field("kqtypeid"))
                    && a.get("day").getAsString().equals(r.field("day"))) {
                return reply("0", "该考勤已申诉");
            }
        }
        JsonObject a = new JsonObject();
        a.addProperty("operid", r.field("clientoperaterid"));
        a.addProperty("kqtypeid", r.field("kqtypeid"));
        a.addProperty("day", r.field("day"));
        a.addProperty("appealstatreason", reason);
        appeals.add(a);
        return reply("1", "申诉已提交");
    }

    /** A reply with the array under key, every value plain (the area screens read them undecoded). */
    private static JsonObject plainList(String key, JsonArray a) {
        JsonObject o = reply("1", "成功");
        o.add(key, a.size() == 0 ? JsonParser.parseString("[{}]") : a);
        o.add("_plain", plain("*"));
        return o;
    }

    /** GET_DC_COMMODITY_STOCK {code, sort}: the styles of code; sort "owe" keeps the owed ones, else the style sort. */
    private JsonObject stock(Request r) {
        JsonArray kept = new JsonArray();
        for (JsonElement e : server.file(r.name()).getAsJsonArray("dccommodity_msg")) {
            JsonObject w = e.getAsJsonObject();
            if (w.get("code").getAsString().equals(r.field("code")) && ("owe".equals(r.field("sort"))
                    ? w.get("owe").getAsString().equals("1") : w.get("warecode").getAsString().equals(r.field("sort")))) {
                kept.add(w);
            }
        }
        return plainList("dccommodity_msg", kept);
    }

    /** GET_CECK_STAND_WARE {str}: the wares whose code or name holds str. */
    private JsonObject wares(Request r) {
        JsonArray kept = new JsonArray();
        String str = r.field("str") == null ? "" : r.field("str").toUpperCase();
        for (JsonElement e : server.file(r.name()).getAsJsonArray("ware_msg")) {
            JsonObject w = e.getAsJsonObject();
            if (w.get("warecode").getAsString().contains(str) || w.get("warename").getAsString().contains(str)) {
                kept.add(w);
            }
        }
        return plainList("ware_msg", kept);
    }

    private JsonArray groupList() {
        return server.data("GetDcHomeDeptGrop").getAsJsonObject().getAsJsonArray("groups");
    }

    private JsonObject group(String area) {
        for (JsonElement e : groupList()) {
            if (e.getAsJsonObject().get("area").getAsString().equals(area)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** GET_DC_HOME_DEPT_GROP: dcgroup_msg[]{area, num, type}. */
    private JsonObject groups(Request r) {
        JsonArray a = new JsonArray();
        for (JsonElement e : groupList()) {
            JsonObject g = new JsonObject();
            g.addProperty("area", e.getAsJsonObject().get("area").getAsString());
            g.addProperty("num", e.getAsJsonObject().getAsJsonArray("depts").size());
            g.addProperty("type", e.getAsJsonObject().get("type").getAsString());
            a.add(g);
        }
        return plainList("dcgroup_msg", a);
    }

    /** GET_DC_HOME_DEPT_GROP_LIST {area}: every shop, stat "1" for the members of area. */
    private JsonObject groupMembers(Request r) {
        JsonObject g = group(r.field("area"));
        JsonArray a = new JsonArray();
        for (JsonElement e : server.data("GetDcHomeDeptGrop").getAsJsonObject().getAsJsonArray("depts")) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            d.addProperty("stat", g != null && g.getAsJsonArray("depts").contains(d.get("deptcode")) ? "1" : "0");
            a.add(d);
        }
        return plainList("dcgroup_msg", a);
    }

    /** SAV_DEPT_GROP {depts "D1,D2,", area old name ("" new), alarea new name}: depts "" deletes area. */
    private JsonObject saveGroup(Request r) {
        JsonObject g = group(r.field("area"));
        if (r.field("depts").isEmpty()) {
            groupList().remove(g);
            return reply("1", "删除成功");
        }
        JsonObject same = group(r.field("alarea"));
        if (same != null && same != g) {
            return reply("0", "该分组已存在！");
        }
        if (g == null) {
            g = new JsonObject();
            g.addProperty("type", "user");
            groupList().add(g);
        }
        g.addProperty("area", r.field("alarea"));
        JsonArray depts = new JsonArray();
        for (String d : r.field("depts").split(",")) {
            if (!d.isEmpty()) {
                depts.add(d);
            }
        }
        g.add("depts", depts);
        return reply("1", "保存成功");
    }
}
