// Stand-in for the app's back end (test scope): the endpoints of the 会员 (members) tab, the member
// screens and the outfit community: lists filtered by company and member, member search, and saves kept
// for the run.
package com.lanvavex.shoppingguide.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanvavex.shoppingguide.standin.StandInServer.Request;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.lanvavex.shoppingguide.standin.StandInServer.plain;
import static com.lanvavex.shoppingguide.standin.StandInServer.reply;

final class CustomerEndpoints {
    private final StandInServer server;

    private CustomerEndpoints(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        CustomerEndpoints c = new CustomerEndpoints(server);
        server.on("GetMyVipInfo", c::myMembers);
        server.on("Dinamic", c::dynamic);
        server.on("Vipinfodetial", server.filter("vipcode"));
        server.on("AmendVipProperty", c::star);
        server.on("UpVipOper", c::assignGuide);
        server.on("GetVipChatMsgAll", c::chatHistory);
        server.on("GetBlurredFindVipInfo", c::findVip);
        server.on("Vipinfodetialofcard", server.filter("vipcode"));
        server.on("Vipcouponinfo", server.filter("vipcardid"));
        server.on("Vipcourseinfo", c::course);
        server.on("mock/YOUR_PROJECT_ID/ignore", c::showOrHide);
        server.on("mock/YOUR_APIZZA_PROJECT_ID/recommendMatch", c::collocation);
        server.on("mock/YOUR_APIZZA_PROJECT_ID/change", c::otherOutfit);
        server.on("GetVipSalelist", nonEmpty(server.filter("vipcode"), "Vipsale_msg", "没有消费记录"));
        server.on("GetWardrobe", blank(server.filter("vipcode", "type"), "array1", "array2", "array3"));
        server.on("GetVipBirthday", c::birthday);
        server.on("GetVipManageItem", c::menu);
        server.on("GetVipItemOperCountList", nonEmpty(r -> c.bars(r, r.field("itempara")), "OperCountListInfo_msg", "暂无数据"));
        server.on("SavVipGroup", c::saveGroup);
        server.on("GetMyVipGrouplist", server.filter("clientcode", "groupname"));
        server.on("VipGroupRemak", server.filter("vipcode"));
        server.on("SavVipRemark", c::saveRemark);
        server.on("GetVipImpression", server.filter("vipcode"));
        server.on("GetVipSerchInfo", server.filter("sid"));
        server.on("GetVipThing", server.filter("vipcode"));
        server.on("UpVipImpress", c::addImpression);
        server.on("DeleteVipImpress", c::deleteImpression);
        server.on("GetVogueShow", c::shows);
        server.on("GetVogueShowRanking", c::ranking);
        server.on("GetVogueShowDetailed", c::show);
        server.on("GetVogueShowFind", c::find);
        server.on("GetVogueShowFindDetail", c::findDetail);
        server.on("SavVogueShow", c::likeOrComment);
        server.on("GetSortVipInfo", blank(server.filter("clientcode", "clientoperaterid", "type"), "UserInfo_msg"));
    }

    /** GET_VIP_MANAGE_ITEM {clientcode, deptcode}: a cell with per-guide bars (GET_VIP_ITEM_OPER_COUNT_LIST) shows what they add up to in the shop. */
    private JsonObject menu(Request r) {
        JsonObject o = server.file("GetVipManageItem");
        for (JsonElement m : o.getAsJsonArray("VipManageMenu_msg")) {
            JsonObject cell = m.getAsJsonObject();
            int sum = 0;
            for (JsonElement e : bars(r, cell.get("Para").getAsString()).getAsJsonArray("OperCountListInfo_msg")) {
                sum += e.getAsJsonObject().get("val").getAsInt();
                cell.addProperty("num", String.valueOf(sum));
            }
        }
        return o;
    }

    /** The items whose bar opens the guide's members (GET_MY_VIP_INFO) with this GT; a bar of another item opens GET_SORT_VIP_INFO of that type. */
    private static final Map<String, String> MEMBER_GT = Map.of("VipAdd", "TodayNew", "SalesVip", "SalesVip", "VipDept", "");

    /**
     * GET_VIP_ITEM_OPER_COUNT_LIST {clientcode, deptcode, itempara}: a bar for each of the shop's guides
     * (GET_DEPT_OPERATER's list) counting what the list the bar opens shows for the guide: the members,
     * or the members of the groups (their num); a guide with none gets no bar.
     */
    private JsonObject bars(Request r, String itempara) {
        String gt = MEMBER_GT.get(itempara), list = gt == null ? "GetSortVipInfo" : "GetMyVipInfo";
        JsonArray bars = new JsonArray();
        for (JsonElement e : server.data("GetDeptOperater").getAsJsonObject().getAsJsonArray("Act_msg")) {
            JsonObject g = e.getAsJsonObject();
            Map<String, java.util.List<String>> f = new LinkedHashMap<>(r.fields());
            f.put("clientoperaterid", java.util.List.of(g.get("OperaterID").getAsString()));
            f.put("GT", java.util.List.of(gt == null ? "" : gt));
            f.put("type", java.util.List.of(itempara));
            int val = 0;
            for (JsonElement m : server.handler(list).handle(new Request(r.path(), list, f)).getAsJsonArray(gt == null ? "UserInfo_msg" : "MyVipInFo_msg")) {
                JsonElement num = m.getAsJsonObject().get("num");
                val += gt != null ? 1 : num == null ? 0 : num.getAsInt();
            }
            if (val > 0) {
                JsonObject bar = new JsonObject();
                bar.addProperty("clientcode", r.field("clientcode"));
                bar.addProperty("deptcode", r.field("deptcode"));
                bar.addProperty("itempara", itempara);
                bar.add("clientoperaterid", g.get("OperaterID"));
                bar.add("clientoperatername", g.get("Name"));
                bar.addProperty("val", val);
                bars.add(bar);
            }
        }
        JsonObject o = reply("1", "成功");
        o.add("OperCountListInfo_msg", bars);
        return o;
    }

    /** GET_MY_VIP_INFO {clientcode, deptcode, clientoperaterid, GT}: the guide's members; a category (TodayNew, SalesVip) keeps those whose GT lists it, "all" and "" keep all. */
    private JsonObject myMembers(Request r) {
        JsonObject o = server.filter("clientcode", "deptcode", "clientoperaterid").handle(r);
        String gt = r.field("GT");
        if (gt != null && !gt.isEmpty() && !gt.equals("all")) {
            JsonArray kept = new JsonArray();
            for (JsonElement m : o.getAsJsonArray("MyVipInFo_msg")) {
                if (m.getAsJsonObject().getAsJsonArray("GT").contains(new JsonPrimitive(gt))) {
                    kept.add(m);
                }
            }
            o.add("MyVipInFo_msg", kept);
        }
        return o;
    }

    /** GET_BLURRED_FIND_VIP_INFO {clientcode, findkeys}: the company's members whose name, phone or card holds the keys. */
    private JsonObject findVip(Request r) {
        JsonArray found = new JsonArray();
        String keys = r.field("findkeys");
        for (JsonElement e : server.data("GetBlurredFindVipInfo").getAsJsonObject().getAsJsonArray("Act_msg")) {
            JsonObject v = e.getAsJsonObject();
            boolean hit = v.get("UserName").getAsString().contains(keys) || v.get("MovePhone").getAsString().contains(keys)
                    || v.get("VipCardID").getAsString().contains(keys);
            if (hit && StandInServer.matches(v, r, "clientcode")) {
                found.add(v);
            }
        }
        if (found.size() == 0) {
            return reply("0", "没有找到会员");
        }
        JsonObject o = reply("1", "成功");
        o.add("Act_msg", found);
        return o;
    }

    /** VIPCOURSEINFO {vipcardid, type, time}: the card's records of the type; a later page (time set) is empty. */
    private JsonObject course(Request r) {
        JsonObject o = server.filter("vipcardid", "type").handle(r);
        if (!r.field("time").isEmpty()) {
            o.add("retdata", new JsonArray());
        }
        return o;
    }

    /** Recommendation setting {recommendType, ShowOrHide}: stores the type's new state for the run. */
    private JsonObject showOrHide(Request r) {
        for (JsonElement e : server.data("mock/YOUR_PROJECT_ID/typeInfo").getAsJsonObject().getAsJsonArray("retdata")) {
            if (e.getAsJsonObject().get("recommendType").getAsString().equals(r.field("recommendType"))) {
                e.getAsJsonObject().addProperty("state", r.field("ShowOrHide"));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("retcode", 1);
        o.addProperty("retmsg", "ok");
        return o;
    }

    /**
     * Outfit recommendation {specification, colorCode, size}: the style in that colour and size, the
     * stock of each colour and size, and its first outfit; read by Gson as sent.
     */
    private JsonObject collocation(Request r) {
        JsonObject style = outfitStyle(r.field("specification"));
        JsonObject item = null;
        Map<String, JsonObject> colors = new LinkedHashMap<>(), sizes = new LinkedHashMap<>();
        for (JsonElement e : style == null ? new JsonArray() : style.getAsJsonArray("stock")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("colorCode").getAsString().equals(r.field("colorCode")) && s.get("size").getAsString().equals(r.field("size"))) {
                item = s;
            }
            JsonObject color = colors.computeIfAbsent(s.get("colorCode").getAsString(), k -> new JsonObject());
            color.add("colorName", s.get("colorName"));
            color.add("colorCode", s.get("colorCode"));
            if (!color.has("sizeOfkucun")) {
                color.add("sizeOfkucun", new JsonArray());
            }
            color.getAsJsonArray("sizeOfkucun").add(s);
            JsonObject size = sizes.computeIfAbsent(s.get("size").getAsString(), k -> new JsonObject());
            size.add("size", s.get("size"));
            if (!size.has("colorOfKuCun")) {
                size.add("colorOfKuCun", new JsonArray());
            }
            size.getAsJsonArray("colorOfKuCun").add(s);
        }
        if (item == null) {
            return outfitReply(0, "没有该商品", new JsonArray());
        }
        JsonObject found = item.deepCopy();
        for (String key : new String[]{"titile", "specification", "imageurl", "retailPrice"}) {
            found.add(key, style.get(key));
        }
        JsonArray allColor = new JsonArray(), allSize = new JsonArray(), combination = new JsonArray();
        colors.values().forEach(allColor::add);
        sizes.values().forEach(allSize::add);
        combination.add(style.getAsJsonArray("combination").get(0));
        found.add("allColor", allColor);
        found.add("allSize", allSize);
        found.add("combination", combination);
        JsonArray list = new JsonArray();
        list.add(found);
        return outfitReply(1, "ok", list);
    }

    /** 换一组 {specification, identifying}: the style's outfit after the one shown (the first after the last). */
    private JsonObject otherOutfit(Request r) {
        JsonObject style = outfitStyle(r.field("specification"));
        JsonArray outfits = style == null ? new JsonArray() : style.getAsJsonArray("combination");
        JsonArray next = new JsonArray();
        for (int i = 0; i < outfits.size(); i++) {
            if (outfits.get(i).getAsJsonObject().get("identifying").getAsString().equals(r.field("identifying"))) {
                next.add(outfits.get((i + 1) % outfits.size()));
            }
        }
        return next.size() == 0 ? outfitReply(0, "没有其它搭配", next) : outfitReply(1, "ok", next);
    }

    private JsonObject outfitStyle(String specification) {
        for (JsonElement e : server.data("mock/YOUR_APIZZA_PROJECT_ID/recommendMatch").getAsJsonObject().getAsJsonArray("styles")) {
            if (e.getAsJsonObject().get("specification").getAsString().equals(specification)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject outfitReply(int code, String msg, JsonArray retdata) {
        JsonObject o = new JsonObject();
        o.add("_plain", plain("*"));
        o.addProperty("retcode", code);
        o.addProperty("retmsg", msg);
        o.add("retdata", retdata);
        return o;
    }

    /** The filtered reply, or Ret_flag 0 with the message when its array key came out empty. */
    private static StandInServer.Handler nonEmpty(StandInServer.Handler h, String key, String msg) {
        return r -> {
            JsonObject o = h.handle(r);
            return o.getAsJsonArray(key).size() == 0 ? reply("0", msg) : o;
        };
    }

    /** The filtered reply with [{}], the app's "none", in each of the arrays that came out empty. */
    private static StandInServer.Handler blank(StandInServer.Handler h, String... keys) {
        return r -> {
            JsonObject o = h.handle(r);
            for (String key : keys) {
                if (o.getAsJsonArray(key).size() == 0) {
                    o.getAsJsonArray(key).add(new JsonObject());
                }
            }
            return o;
        };
    }

    /** GET_VIP_BIRTHDAY {clientcode, clientoperaterid, day yyyyMMdd}: the guide's members born on that month and day. */
    private JsonObject birthday(Request r) {
        JsonObject o = server.filter("clientcode", "clientoperaterid").handle(r);
        JsonArray kept = new JsonArray();
        String day = r.field("day");
        for (JsonElement e : o.getAsJsonArray("Act_msg")) {
            if (e.getAsJsonObject().get("birthday").getAsString().replace("-", "").equals(day.substring(4))) {
                kept.add(e);
            }
        }
        o.add("Act_msg", kept);
        return o;
    }

    /**
     * SAV_VIP_GROUP {ClientCode, DeptCode, GroupName, VipCode..., type in|del}: "in" makes the group of
     * these members, "del" removes it; the group list and the group's member list keep it for the run.
     */
    private JsonObject saveGroup(Request r) {
        if (r.field("ClientCode") == null) {
            return memberGroups(r);
        }
        String client = r.field("ClientCode"), name = r.field("GroupName");
        JsonArray groups = server.data("GetMyVipGroup").getAsJsonObject().getAsJsonArray("VipGradePara_msg");
        JsonArray members = server.data("GetMyVipGrouplist").getAsJsonObject().getAsJsonArray("MyVipInFo_msg");
        for (JsonArray list : new JsonArray[]{groups, members}) {
            for (java.util.Iterator<JsonElement> i = list.iterator(); i.hasNext(); ) {
                JsonObject g = i.next().getAsJsonObject();
                if (g.get("clientcode").getAsString().equals(client) && g.get("GroupName").getAsString().equals(name)) {
                    i.remove();
                }
            }
        }
        if ("in".equals(r.field("type"))) {
            JsonObject g = new JsonObject();
            g.addProperty("clientcode", client);
            g.addProperty("deptcode", r.field("DeptCode"));
            g.addProperty("GroupName", name);
            g.addProperty("num", String.valueOf(r.fields().get("VipCode").size()));
            groups.add(g);
            for (JsonElement e : server.data("GetMyVipInfo").getAsJsonObject().getAsJsonArray("MyVipInFo_msg")) {
                JsonObject v = e.getAsJsonObject();
                if (r.fields().get("VipCode").contains(v.get("vipcode").getAsString())) {
                    JsonObject m = new JsonObject();
                    m.addProperty("clientcode", client);
                    m.addProperty("groupname", name);
                    m.addProperty("GroupName", name);
                    m.addProperty("VipCode", v.get("vipcode").getAsString());
                    for (String key : new String[]{"UserName", "VipCardID", "Img", "py", "GroupPX", "StarTag"}) {
                        m.add(key, v.get(key));
                    }
                    members.add(m);
                }
            }
        }
        return reply("1", "保存成功");
    }

    /**
     * UP_VIP_IMPRESS {vipcode, clientoperaterid, type Serch|Thing, sid, remark}: adds a trait tag to the
     * member's category sid (refused when the category has it already) or an event, by that guide, now.
     */
    private JsonObject addImpression(Request r) {
        JsonObject guide = guide(r.field("clientoperaterid"));
        JsonObject item = new JsonObject();
        item.addProperty("inputman", r.field("clientoperaterid"));
        item.addProperty("inputmanname", guide.get("Name").getAsString());
        item.addProperty("deptname", guide.get("deptname").getAsString());
        String id = "N" + System.nanoTime();
        if ("Thing".equals(r.field("type"))) {
            item.addProperty("vipcode", r.field("vipcode"));
            item.addProperty("ID", id);
            item.addProperty("thing", r.field("remark"));
            item.addProperty("inputdate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
            server.data("GetVipThing").getAsJsonObject().getAsJsonArray("VipThing_msg").add(item);
            return reply("1", "添加成功");
        }
        for (JsonElement e : server.data("GetVipImpression").getAsJsonObject().getAsJsonArray("VipSerch_msg")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("vipcode").getAsString().equals(r.field("vipcode")) && c.get("Sid").getAsString().equals(r.field("sid"))) {
                JsonArray tags = c.getAsJsonArray("SerchDetail");
                for (java.util.Iterator<JsonElement> i = tags.iterator(); i.hasNext(); ) {
                    JsonObject t = i.next().getAsJsonObject();
                    if (!t.has("remark")) {
                        i.remove();
                    } else if (t.get("remark").getAsString().equals(r.field("remark"))) {
                        return reply("0", "标签已存在");
                    }
                }
                item.addProperty("spid", id);
                item.addProperty("remark", r.field("remark"));
                tags.add(item);
                return reply("1", "添加成功");
            }
        }
        return reply("0", "没有这个特征类别");
    }

    /** DELETE_VIP_IMPRESS {type Serch|Thing, spid | id}: removes the trait tag or the event. */
    private JsonObject deleteImpression(Request r) {
        boolean thing = "Thing".equals(r.field("type"));
        JsonArray lists = new JsonArray();
        if (thing) {
            lists.add(server.data("GetVipThing").getAsJsonObject().getAsJsonArray("VipThing_msg"));
        } else {
            for (JsonElement e : server.data("GetVipImpression").getAsJsonObject().getAsJsonArray("VipSerch_msg")) {
                lists.add(e.getAsJsonObject().getAsJsonArray("SerchDetail"));
            }
        }
        for (JsonElement list : lists) {
            for (java.util.Iterator<JsonElement> i = list.getAsJsonArray().iterator(); i.hasNext(); ) {
                JsonObject x = i.next().getAsJsonObject();
                JsonElement key = x.get(thing ? "ID" : "spid");
                if (key != null && key.getAsString().equals(r.field(thing ? "id" : "spid"))) {
                    i.remove();
                    if (list.getAsJsonArray().size() == 0 && !thing) {
                        list.getAsJsonArray().add(new JsonObject());
                    }
                    return reply("1", "删除成功");
                }
            }
        }
        return reply("0", "印象不存在");
    }

    /** The bound company record (Name, deptname) of the sample account with this ClientOperaterID. */
    private JsonObject guide(String clientOperaterId) {
        for (JsonElement a : server.data("accounts").getAsJsonArray()) {
            for (JsonElement c : a.getAsJsonObject().getAsJsonArray("UseClient_msg")) {
                if (c.getAsJsonObject().get("ClientOperaterID").getAsString().equals(clientOperaterId)) {
                    return c.getAsJsonObject();
                }
            }
        }
        JsonObject none = new JsonObject();
        none.addProperty("Name", "");
        none.addProperty("deptname", "");
        return none;
    }

    /** SAV_VIP_GROUP {vipcode, groupname "A{|}B", type in|out} from the remark screen: puts one member in or out of the groups (out of one they are not in: refused). */
    private JsonObject memberGroups(Request r) {
        java.util.List<String> names = java.util.Arrays.asList(r.field("groupname").split("\\{\\|\\}"));
        for (JsonElement e : server.data("VipGroupRemak").getAsJsonObject().getAsJsonArray("VipGroup_msg2")) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("vipcode").getAsString().equals(r.field("vipcode")) && names.contains(g.get("GroupName").getAsString())) {
                if ("out".equals(r.field("type")) && !g.get("stat").getAsString().equals("1")) {
                    return reply("0", "会员不在该分组");
                }
                g.addProperty("stat", "in".equals(r.field("type")) ? "1" : "0");
            }
        }
        return reply("1", "保存成功");
    }

    /** SAV_VIP_REMARK {vipcode, remark}: keeps the member's remark for the run. */
    private JsonObject saveRemark(Request r) {
        setOnMember("VipGroupRemak", "VipGroup_msg", r.field("vipcode"), "Remark", r.field("remark"));
        return reply("1", "保存成功");
    }

    /** Sets key to value on each record of the member (vipcode) in the file's list, for the run; false when there is none. */
    private boolean setOnMember(String file, String list, String vipcode, String key, String value) {
        boolean found = false;
        for (JsonElement e : server.data(file).getAsJsonObject().getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("vipcode").getAsString().equals(vipcode)) {
                e.getAsJsonObject().addProperty(key, value);
                found = true;
            }
        }
        return found;
    }

    /** AMEND_VIP_PROPERTY {vipcode, savtype StarTag, savval 1|0}: keeps the member's star for the run, in the guide's list (GET_MY_VIP_INFO) and the details. */
    private JsonObject star(Request r) {
        JsonObject member = NewAppEndpoints.member(server, r.field("vipcode"));
        if (member != null) {
            member.addProperty("StarTag", r.field("savval"));
        }
        boolean found = setOnMember("Vipinfodetial", "retdata", r.field("vipcode"), "star", r.field("savval"));
        return found ? reply("1", "保存成功") : reply("0", "会员不存在");
    }

    /**
     * UP_VIP_OPER {vipcode, operaterid}: the shop's guide (GET_DEPT_OPERATER's list) now looks after
     * the member; the member's details and page show it, and the member is in that guide's list
     * (GET_MY_VIP_INFO), groups (GET_SORT_VIP_INFO), birthday reminder (GET_VIP_BIRTHDAY) and bars, for the run.
     */
    private JsonObject assignGuide(Request r) {
        for (JsonElement g : server.data("GetDeptOperater").getAsJsonObject().getAsJsonArray("Act_msg")) {
            if (g.getAsJsonObject().get("OperaterID").getAsString().equals(r.field("operaterid"))) {
                boolean found = setOnMember("Vipinfodetial", "retdata", r.field("vipcode"), "fenguanOperaterId", r.field("operaterid"));
                setOnMember("Vipinfodetial", "retdata", r.field("vipcode"), "operaterName", g.getAsJsonObject().get("Name").getAsString());
                found |= setOnMember("Dinamic", "retdata", r.field("vipcode"), "fenguanOperaterId", r.field("operaterid"));
                JsonObject member = NewAppEndpoints.member(server, r.field("vipcode"));
                if (member != null) {
                    member.addProperty("clientoperaterid", r.field("operaterid"));
                }
                moveInGroups(r.field("vipcode"), r.field("operaterid"));
                setOnMember("GetVipBirthday", "Act_msg", r.field("vipcode"), "clientoperaterid", r.field("operaterid"));
                return found ? reply("1", "分管成功") : reply("0", "会员不存在");
            }
        }
        return reply("0", "导购不存在");
    }

    /**
     * The member (code) leaves another guide's groups of GET_SORT_VIP_INFO for the same group of
     * the guide operaterid (made when the guide has none), each num following; a group left empty goes.
     */
    private void moveInGroups(String code, String operaterid) {
        JsonArray groups = server.data("GetSortVipInfo").getAsJsonObject().getAsJsonArray("UserInfo_msg");
        for (int i = groups.size() - 1; i >= 0; i--) {
            JsonObject from = groups.get(i).getAsJsonObject(), to = null;
            JsonElement member = null;
            for (JsonElement v : from.getAsJsonArray("vip")) {
                member = v.getAsJsonObject().get("code").getAsString().equals(code) ? v : member;
            }
            if (member == null || from.get("clientoperaterid").getAsString().equals(operaterid)) {
                continue;
            }
            for (JsonElement g : groups) {
                JsonObject o = g.getAsJsonObject();
                if (o.get("clientoperaterid").getAsString().equals(operaterid) && o.get("type").equals(from.get("type")) && o.get("clientcode").equals(from.get("clientcode"))) {
                    to = o;
                }
            }
            if (to == null) {
                to = from.deepCopy();
                to.addProperty("clientoperaterid", operaterid);
                to.add("vip", new JsonArray());
                groups.add(to);
            }
            from.getAsJsonArray("vip").remove(member);
            to.getAsJsonArray("vip").add(member);
            for (JsonObject g : new JsonObject[]{from, to}) {
                if (g.has("num")) {
                    g.addProperty("num", g.getAsJsonArray("vip").size());
                }
            }
            if (from.getAsJsonArray("vip").size() == 0) {
                groups.remove(from);
            }
        }
    }

    /** GET_VIP_CHAT_MSG_ALL {vipcode}: every chat message from or to the member (standin/GetVipChatMsg.json as it stands). */
    private JsonObject chatHistory(Request r) {
        JsonArray found = new JsonArray();
        for (JsonElement e : server.data("GetVipChatMsg").getAsJsonObject().getAsJsonArray("MyVipChat_msg")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("FromUserId").getAsString().equals(r.field("vipcode")) || m.get("ToUserId").getAsString().equals(r.field("vipcode"))) {
                found.add(m);
            }
        }
        if (found.size() == 0) {
            return reply("0", "没有聊天记录");
        }
        JsonObject o = reply("1", "成功");
        o.add("MyVipChat_msg", found);
        return o;
    }

    /** The community posts, newest first, as they stand in this run. */
    private JsonArray posts() {
        return server.data("GetVogueShow").getAsJsonObject().getAsJsonArray("show_msg");
    }

    private JsonObject post(String showid) {
        for (JsonElement e : posts()) {
            if (e.getAsJsonObject().get("showid").getAsString().equals(showid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A reply of the posts under show_msg ([{}] for none), sent as they are. */
    private static JsonObject showReply(JsonArray list) {
        JsonObject o = reply("1", "成功");
        if (list.size() == 0) {
            list.add(new JsonObject());
        }
        o.add("show_msg", list);
        o.add("_plain", plain("*"));
        return o;
    }

    /**
     * GET_VOGUE_SHOW {type 1 all | 2 operid's | 3 the one post showid, showid}: the feed, the posts
     * after showid when it is set (the next page), or one post to reload.
     */
    private JsonObject shows(Request r) {
        JsonArray list = new JsonArray();
        if ("3".equals(r.field("type"))) {
            if (post(r.field("showid")) != null) {
                list.add(post(r.field("showid")).deepCopy());
            }
            return showReply(list);
        }
        boolean after = r.field("showid") == null || r.field("showid").isEmpty();
        for (JsonElement e : posts()) {
            JsonObject p = e.getAsJsonObject();
            if (after && (!"2".equals(r.field("type")) || p.get("operid").getAsString().equals(r.field("operid")))) {
                list.add(p.deepCopy());
            }
            after = after || p.get("showid").getAsString().equals(r.field("showid"));
        }
        return showReply(list);
    }

    /** GET_VOGUE_SHOW_RANKING {begdate, enddate, circleid}: the ranked posts (those with a rank pm), with the circle. */
    private JsonObject ranking(Request r) {
        JsonArray ranked = new JsonArray();
        for (JsonElement e : posts()) {
            if (e.getAsJsonObject().has("pm")) {
                ranked.add(e.deepCopy());
            }
        }
        JsonObject o = showReply(ranked);
        JsonArray circles = server.data("GetVogueShowCircle").getAsJsonObject().getAsJsonArray("oper_msg");
        JsonArray circle = new JsonArray();
        for (JsonElement c : circles) {
            if (c.getAsJsonObject().get("circleid").getAsString().equals(r.field("circleid"))) {
                circle.add(c);
            }
        }
        if (circle.size() == 0) {
            circle.add(circles.get(0));
        }
        o.add("circle_msg", circle);
        return o;
    }

    /** GET_VOGUE_SHOW_DETAILED {showid}: the post's head in show_msg and its lists at the top level. */
    private JsonObject show(Request r) {
        JsonObject p = post(r.field("showid"));
        if (p == null) {
            return reply("0", "搭配不存在");
        }
        JsonObject o = showReply(new JsonArray());
        o.getAsJsonArray("show_msg").set(0, p.deepCopy());
        for (String key : new String[]{"pic_msg", "ware_msg", "suitable_msg", "approve_msg", "comment_msg"}) {
            o.add(key, p.get(key).deepCopy());
        }
        return o;
    }

    /** Whether the post matches str in its description (describe), a product's style (ware) or a suitable group (suitable). */
    private static boolean matches(JsonObject p, String how, String str) {
        if (how.equals("describe")) {
            return p.get("describe").getAsString().contains(str);
        }
        for (JsonElement e : p.getAsJsonArray(how.equals("ware") ? "ware_msg" : "suitable_msg")) {
            JsonElement v = e.getAsJsonObject().get(how.equals("ware") ? "specification" : "remark");
            if (v != null && v.getAsString().contains(str)) {
                return true;
            }
        }
        return false;
    }

    /** GET_VOGUE_SHOW_FIND {str}: per way of matching, the posts that match, each as showid, operurl, opername, deptname, inpudate. */
    private JsonObject find(Request r) {
        JsonObject o = reply("1", "成功");
        for (String how : new String[]{"describe", "ware", "suitable"}) {
            JsonArray found = new JsonArray();
            for (JsonElement e : posts()) {
                JsonObject p = e.getAsJsonObject();
                if (matches(p, how, r.field("str"))) {
                    JsonObject f = new JsonObject();
                    for (String key : new String[]{"showid", "operurl", "opername", "deptname"}) {
                        f.add(key, p.get(key));
                    }
                    f.add("inpudate", p.get("inputdate"));
                    found.add(f);
                }
            }
            if (found.size() == 0) {
                found.add(new JsonObject());
            }
            o.add(how + "_msg", found);
        }
        o.add("_plain", plain("*"));
        return o;
    }

    /** GET_VOGUE_SHOW_FIND_DETAIL {str, type describe|ware|suitable, showid}: the matching posts after showid. */
    private JsonObject findDetail(Request r) {
        JsonArray list = new JsonArray();
        boolean after = r.field("showid") == null || r.field("showid").isEmpty();
        for (JsonElement e : posts()) {
            JsonObject p = e.getAsJsonObject();
            if (after && matches(p, r.field("type"), r.field("str"))) {
                list.add(p.deepCopy());
            }
            after = after || p.get("showid").getAsString().equals(r.field("showid"));
        }
        return showReply(list);
    }

    /** SAV_VOGUE_SHOW {showid, type approve|comment, flag 1 like / 0 unlike, comment}: the guide's like or comment, kept for the run. */
    private JsonObject likeOrComment(Request r) {
        JsonObject p = post(r.field("showid"));
        if (p == null) {
            return reply("0", "搭配不存在");
        }
        JsonObject guide = guide(r.field("clientoperaterid"));
        JsonObject who = new JsonObject();
        who.add("opername", guide.get("Name"));
        who.add("deptname", guide.get("deptname"));
        boolean like = "approve".equals(r.field("type"));
        JsonArray list = p.getAsJsonArray(like ? "approve_msg" : "comment_msg");
        if (list.size() == 1 && list.get(0).getAsJsonObject().size() == 0) {
            list.remove(0);
        }
        if (like && "0".equals(r.field("flag"))) {
            list.remove(who);
        } else if (like) {
            list.add(who);
        } else {
            who.addProperty("comment", r.field("comment"));
            list.add(who);
        }
        p.addProperty(like ? "approve" : "comment", list.size());
        if (like) {
            p.addProperty("approveflag", Integer.parseInt(r.field("flag")));
        }
        if (list.size() == 0) {
            list.add(new JsonObject());
        }
        return reply("1", "成功");
    }

    /** DINAMIC {vipcode}: the member's page; retcode 0 for a member the company does not have. */
    private JsonObject dynamic(Request r) {
        JsonObject o = server.filter("vipcode").handle(r);
        if (o.getAsJsonArray("retdata").size() == 0) {
            o.addProperty("retcode", 0);
            o.addProperty("retmsg", "会员不存在");
        }
        // A recommended ware's picture (standin/img) gets the stand-in's address in front of it.
        for (JsonElement v : o.getAsJsonArray("retdata")) {
            for (JsonElement a : v.getAsJsonObject().getAsJsonArray("action")) {
                for (JsonElement i : a.getAsJsonObject().getAsJsonArray("img")) {
                    i.getAsJsonObject().addProperty("img", System.getProperty("shoppingguide.server") + i.getAsJsonObject().get("img").getAsString());
                }
            }
        }
        return o;
    }
}
