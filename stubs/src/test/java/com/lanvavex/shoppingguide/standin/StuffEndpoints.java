// Stand-in for the app's back end (test scope): the endpoints of the 店务 screens (company notices,
// operations assistant, appointments, approvals, shifts, sign-in, performance, display guides).
package com.lanvavex.shoppingguide.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvavex.shoppingguide.standin.StandInServer.Request;

import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Iterator;

import static com.lanvavex.shoppingguide.standin.StandInServer.plain;
import static com.lanvavex.shoppingguide.standin.StandInServer.reply;

final class StuffEndpoints {
    private final StandInServer server;

    private StuffEndpoints(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        StuffEndpoints s = new StuffEndpoints(server);
        server.on("GetNotelist", s::notices);
        server.on("UpdateNotedetailsign", s::signNotice);
        server.on("GetNoteDetailcomment", s::comments);
        server.on("GetShowRoowfabItem", server.filter("srid"));
        server.on("GetServiceHelperList", s::helpers);
        server.on("UpServiceHelper", s::readHelper);
        server.on("SavServiceHelperread", s::readHelper);
        server.on("GetKqMessage", server.filter("day", "kqtypeid"));
        server.on("GetOperaterResults", s::results);
        server.on("GetSignininfo", s::signIn);
        server.on("SavClockin", s::clockIn);
        server.on("GetSignininfoDay", s::signInDay);
        server.on("AttendanceTable", s::attendanceTable);
        server.on("GetApprovalInfo", r -> ok("app_msg", s.list("GetApprovalInfo", "pending").deepCopy(), "*"));
        server.on("GetApprovalInfoEnd", s::approved);
        server.on("SavApproval", s::approve);
        server.on("Getoperscheduling", s::scheduling);
        server.on("ArrangeClasstable", s::monthArrangement);
        server.on("GetClassdetail", s::classDetail);
        server.on("SavArrangeClass", s::saveArrangement);
        server.on("SavSettargets", s::saveTargets);
        server.on("GetVipBespeak", s::bespeakDays);
        server.on("GetVipBespeakoplist", s::bespeakGuides);
        server.on("GetVipBespeakDetailed", r -> ok("BespeakInfo_msg", s.bespeaksOf(r.field("day"), r.field("clientoperaterid"), null)));
        server.on("GetVipBespeakPerson", r -> ok("BespeakInfo_msg", s.bespeaksOf(null, null, r.field("vipcode"))));
        server.on("GetVipBespeaklist", s::candidates);
        server.on("SavVipBespeak", s::book);
        server.on("UpVipBespeak", s::changeBespeak);
        server.on("UpVipBespeaksign", s::changeBespeak);
        server.on("UploadBespeakMemo", s::bespeakMemo);
    }

    /** The array under key in the kept sample data file. */
    private JsonArray list(String file, String key) {
        return server.data(file).getAsJsonObject().getAsJsonArray(key);
    }

    /** A success reply holding one array, "[{}]" when it is empty; the fields listed go plain. */
    private static JsonObject ok(String key, JsonArray a, String... plain) {
        JsonObject o = reply("1", "成功");
        if (a.size() == 0) {
            a.add(new JsonObject());
        }
        o.add(key, a);
        o.add("_plain", plain(plain));
        return o;
    }

    /** Records of a with the field equal to value. */
    private static JsonArray where(JsonArray a, String field, String value) {
        JsonArray kept = new JsonArray();
        for (JsonElement e : a) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) {
                kept.add(e.deepCopy());
            }
        }
        return kept;
    }

    /** One page (pagenum, pagecount from 1) of a. */
    private static JsonArray page(JsonArray a, Request r) {
        int n = Integer.parseInt(r.field("pagenum")), size = Integer.parseInt(r.field("pagecount"));
        JsonArray kept = new JsonArray();
        for (int i = (n - 1) * size; i < Math.min(a.size(), n * size); i++) {
            kept.add(a.get(i).deepCopy());
        }
        return kept;
    }

    /** GET_NOTELIST {stat 0 unread / else all, pagenum, pagecount}: Ret_flag 0 when the page is empty. */
    private JsonObject notices(Request r) {
        JsonArray all = list("GetNotelist", "UserInfo_msg");
        JsonArray a = page("0".equals(r.field("stat")) ? where(all, "ReadStat", "未读") : all, r);
        return a.size() == 0 ? reply("0", "暂无数据") : ok("UserInfo_msg", a, "NoticeId", "NoticeCode", "ReadStat",
                "ParaConnent", "ReleaseTime", "OperaterName", "OperaterUrl", "NoticeTitle", "type");
    }

    /** UPDATE_NOTEDETAILSIGN {noticeid, opiniontext}: marks the notice read, keeps a non-empty opinion as a comment. */
    private JsonObject signNotice(Request r) {
        JsonArray mine = where(list("GetNotelist", "UserInfo_msg"), "NoticeId", r.field("noticeid"));
        if (mine.size() == 0) {
            return reply("0", "公告不存在");
        }
        for (JsonElement e : list("GetNotelist", "UserInfo_msg")) {
            if (e.getAsJsonObject().get("NoticeId").getAsString().equals(r.field("noticeid"))) {
                e.getAsJsonObject().addProperty("ReadStat", "已读");
            }
        }
        if (!r.field("opiniontext").isEmpty()) {
            JsonObject c = new JsonObject();
            c.addProperty("noticeid", r.field("noticeid"));
            c.addProperty("OperaterUrl", "");
            c.addProperty("Name", "张晓梅");
            c.addProperty("Inputdate", "2026-12-16 10:00:00");
            c.addProperty("OpinionText", r.field("opiniontext"));
            list("GetNoteDetailcomment", "UnUseClient_msg").add(c);
        }
        return reply("1", "签收成功");
    }

    /** GET_NOTE_DETAILCOMMENT {noticeid, pagenum, pagecount}: the notice's comments, decoded by the app. */
    private JsonObject comments(Request r) {
        return ok("UnUseClient_msg", page(where(list("GetNoteDetailcomment", "UnUseClient_msg"), "noticeid", r.field("noticeid")), r));
    }

    /** GET_SERVICE_HELPER_LIST {type ("" all), pagenum, pagecount}: read plain by the app; Ret_flag 0 past the end. */
    private JsonObject helpers(Request r) {
        JsonArray all = list("GetServiceHelperList", "UnUseClient_msg");
        JsonArray a = page(r.field("type").isEmpty() ? all : where(all, "SvcHtype", r.field("type")), r);
        return a.size() == 0 ? reply("0", "暂无数据") : ok("UnUseClient_msg", a, "*");
    }

    /** UP_SERVICE_HELPER {SvcHid} marks one message read; SAV_SERVICE_HELPERREAD {ClientCode...} marks all. */
    private JsonObject readHelper(Request r) {
        for (JsonElement e : list("GetServiceHelperList", "UnUseClient_msg")) {
            if (r.field("SvcHid") == null || e.getAsJsonObject().get("SvcHid").getAsString().equals(r.field("SvcHid"))) {
                e.getAsJsonObject().addProperty("SvcHstat", 0);
            }
        }
        return reply("1", "成功");
    }

    private static YearMonth month(String yyyyMM) {
        return YearMonth.parse(yyyyMM, DateTimeFormatter.ofPattern("yyyyMM"));
    }

    /** GET_OPERATER_RESULTS {morth}: the day targets (3000) and sales of the month, and the month's sums. */
    private JsonObject results(Request r) {
        YearMonth m = month(r.field("morth"));
        JsonArray days = new JsonArray();
        int sale = 0;
        for (int d = 1; d <= m.lengthOfMonth(); d++) {
            JsonObject o = new JsonObject();
            o.addProperty("days", m.atDay(d).format(DateTimeFormatter.BASIC_ISO_DATE));
            o.addProperty("Goal", "3000");
            o.addProperty("TotalMoney", "" + (d % 4) * 1200);
            sale += (d % 4) * 1200;
            days.add(o);
        }
        JsonObject sum = new JsonObject();
        sum.addProperty("Goal", "" + 3000 * m.lengthOfMonth());
        sum.addProperty("SaleMoney", "" + sale);
        sum.addProperty("wcl", String.format("%.2f%%", sale * 100.0 / (3000 * m.lengthOfMonth())));
        JsonObject o = ok("UserInfo_msg", days, "*");
        JsonArray month = new JsonArray();
        month.add(sum);
        o.add("UnUseClient_msg", month);
        return o;
    }

    /** GET_SIGNININFO: today's attendance slots, each open from/to hours around now (begintime/endtime in s). */
    private JsonObject signIn(Request r) {
        JsonObject o = server.file("GetSignininfo");
        JsonObject info = o.getAsJsonArray("Attend_msg").get(0).getAsJsonObject();
        info.addProperty("day", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        info.addProperty("week", new SimpleDateFormat("EEEE", java.util.Locale.CHINA).format(new Date()));
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : o.getAsJsonArray("AttendDet_msg")) {
            JsonObject k = e.getAsJsonObject();
            k.addProperty("begintime", now + k.remove("from").getAsLong() * 3600);
            k.addProperty("endtime", now + k.remove("to").getAsLong() * 3600);
        }
        o.add("Ret_flag", reply("1", "").get("Ret_flag"));
        return o;
    }

    /** SAV_CLOCKIN {kqtypeid, imei}: clocks the slot in while it is open. */
    private JsonObject clockIn(Request r) {
        for (JsonElement e : list("GetSignininfo", "AttendDet_msg")) {
            JsonObject k = e.getAsJsonObject();
            if (k.get("KqTypeId").getAsString().equals(r.field("kqtypeid"))) {
                if (k.get("from").getAsInt() > 0 || k.get("to").getAsInt() < 0) {
                    return reply("0", "不在打卡时间内");
                }
                k.addProperty("setstat", "1");
                k.addProperty("inputdate", new SimpleDateFormat("HH:mm").format(new Date()));
                k.addProperty("message", "正常");
                return reply("1", "打卡成功");
            }
        }
        return reply("0", "考勤项不存在");
    }

    /** GET_SIGNININFO_DAY {days yyyy-MM-dd}: the day's punches. */
    private JsonObject signInDay(Request r) {
        JsonObject o = server.file("GetSignininfoDay");
        o.getAsJsonArray("Attend_msg").get(0).getAsJsonObject().addProperty("day", r.field("days"));
        return o;
    }

    /** ATTENDANCE_TABLE {morth}: days 1..10 of the month punched, days 3 and 9 with faults (sb 2). */
    private JsonObject attendanceTable(Request r) {
        YearMonth m = month(r.field("morth"));
        JsonArray days = new JsonArray();
        for (int d = 1; d <= 10; d++) {
            JsonObject o = new JsonObject();
            o.addProperty("days", m.atDay(d).format(DateTimeFormatter.BASIC_ISO_DATE));
            o.addProperty("sb", d == 3 || d == 9 ? "2" : "1");
            days.add(o);
        }
        return ok("UserInfo_msg", days, "*");
    }

    /** GET_APPROVAL_INFO_END {mindate}: the decided appeals older than the cursor ("" for the first page). */
    private JsonObject approved(Request r) {
        JsonArray a = new JsonArray();
        for (JsonElement e : list("GetApprovalInfo", "done")) {
            if (r.field("mindate").isEmpty() || e.getAsJsonObject().get("mindate").getAsString().compareTo(r.field("mindate")) < 0) {
                a.add(e.deepCopy());
            }
        }
        return ok("app_msg", a, "*");
    }

    /** SAV_APPROVAL {operid, kqtypeid, day, stat 1|0, auditremark}: decides a pending appeal. */
    private JsonObject approve(Request r) {
        for (Iterator<JsonElement> i = list("GetApprovalInfo", "pending").iterator(); i.hasNext(); ) {
            JsonObject a = i.next().getAsJsonObject();
            if (a.get("operid").getAsString().equals(r.field("operid")) && a.get("kqtypeid").getAsString().equals(r.field("kqtypeid"))
                    && a.get("days").getAsString().equals(r.field("day"))) {
                i.remove();
                a.addProperty("stat", r.field("stat"));
                a.addProperty("auditremark", r.field("auditremark"));
                a.addProperty("mindate", a.get("appealdate").getAsString());
                list("GetApprovalInfo", "done").add(a);
                return reply("1", "审批成功");
            }
        }
        return reply("0", "该申诉已处理");
    }

    /** GETOPERSCHEDULING {morth}: my shifts of the month (every 7th day off, 早班 on odd days, else 晚班). */
    private JsonObject scheduling(Request r) {
        YearMonth m = month(r.field("morth"));
        JsonObject data = new JsonObject();
        JsonArray names = new JsonArray();
        names.add("早班");
        names.add("晚班");
        names.add("休息");
        data.add("classNameS", names);
        JsonArray days = new JsonArray();
        for (int d = 1; d <= m.lengthOfMonth(); d++) {
            JsonObject o = new JsonObject();
            o.addProperty("day", m.atDay(d).format(DateTimeFormatter.BASIC_ISO_DATE));
            o.addProperty("className", d % 7 == 0 ? "休息" : d % 2 == 1 ? "早班" : "晚班");
            days.add(o);
        }
        data.add("operSchedulingDay", days);
        JsonObject o = new JsonObject();
        o.addProperty("retcode", 1);
        o.addProperty("retmsg", "ok");
        JsonArray ret = new JsonArray();
        ret.add(data);
        o.add("retdata", ret);
        o.add("_plain", plain("*"));
        return o;
    }

    private JsonObject arrange() {
        return server.data("ArrangeClasstable").getAsJsonObject();
    }

    /** The kept shift records {days, ClassName, OperaterID, stat, Goal}; the sample ones ("offset" days from today) dated on first use. */
    private JsonArray arranged() {
        JsonArray a = arrange().getAsJsonArray("arranged");
        for (JsonElement e : a) {
            JsonObject k = e.getAsJsonObject();
            if (k.has("offset")) {
                k.addProperty("days", java.time.LocalDate.now().plusDays(k.remove("offset").getAsLong()).format(DateTimeFormatter.BASIC_ISO_DATE));
                k.addProperty("stat", "1");
            }
        }
        return a;
    }

    /** The shift record of a staff member in a class on a day, or null. */
    private JsonObject shift(String day, String className, String operid) {
        for (JsonElement e : arranged()) {
            JsonObject k = e.getAsJsonObject();
            if (k.get("days").getAsString().equals(day) && k.get("ClassName").getAsString().equals(className)
                    && k.get("OperaterID").getAsString().equals(operid)) {
                return k;
            }
        }
        return null;
    }

    private boolean onShift(String day, String className, String operid) {
        JsonObject k = shift(day, className, operid);
        return k != null && k.get("stat").getAsString().equals("1");
    }

    /** ARRANGE_CLASSTABLE {morth}: the days with shifts, the shop's and each guide's target and sales, the classes. */
    private JsonObject monthArrangement(Request r) {
        YearMonth m = month(r.field("morth"));
        JsonObject targets = arrange().getAsJsonObject("targets").getAsJsonObject(r.field("morth"));
        JsonArray days = new JsonArray(), emps = new JsonArray(), classes = new JsonArray();
        for (int d = 1; d <= m.lengthOfMonth(); d++) {
            String day = m.atDay(d).format(DateTimeFormatter.BASIC_ISO_DATE);
            boolean any = false;
            for (JsonElement c : arrange().getAsJsonArray("classes")) {
                for (JsonElement e : arrange().getAsJsonArray("staff")) {
                    any |= onShift(day, c.getAsString(), e.getAsJsonObject().get("OperaterID").getAsString());
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("days", day);
            o.addProperty("pb", any ? "已排" : "未排");
            days.add(o);
        }
        for (JsonElement e : arrange().getAsJsonArray("staff")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            String id = o.get("OperaterID").getAsString();
            if (targets != null && targets.has(id)) {
                o.addProperty("Goal", targets.get(id).getAsString());
            }
            boolean any = false;
            for (JsonElement k : arranged()) {
                any |= k.getAsJsonObject().get("OperaterID").getAsString().equals(id) && k.getAsJsonObject().get("stat").getAsString().equals("1")
                        && k.getAsJsonObject().get("days").getAsString().startsWith(r.field("morth"));
            }
            o.addProperty("stat", any ? "1" : "0");
            emps.add(o);
        }
        for (JsonElement c : arrange().getAsJsonArray("classes")) {
            JsonObject o = new JsonObject();
            o.addProperty("ClassName", c.getAsString());
            classes.add(o);
        }
        JsonObject shop = new JsonObject();
        shop.addProperty("Zzb", arrange().get("shopgoal").getAsString());
        shop.addProperty("Zyj", "45600");
        shop.addProperty("classlock", "1");
        JsonArray stat = new JsonArray();
        stat.add(shop);
        JsonObject o = ok("UserInfo_msg", days, "*");
        o.add("UserStat_msg", stat);
        o.add("Usertemp1_msg", emps);
        o.add("Usertemp3_msg", classes);
        return o;
    }

    /** GET_CLASSDETAIL {morth}: per day every class x guide (stat 1 on shift), and each guide's count per class. */
    private JsonObject classDetail(Request r) {
        YearMonth m = month(r.field("morth"));
        JsonArray days = new JsonArray(), counts = new JsonArray();
        for (int d = 1; d <= m.lengthOfMonth(); d++) {
            String day = m.atDay(d).format(DateTimeFormatter.BASIC_ISO_DATE);
            JsonArray pbmx = new JsonArray();
            for (JsonElement c : arrange().getAsJsonArray("classes")) {
                for (JsonElement e : arrange().getAsJsonArray("staff")) {
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    JsonObject k = shift(day, c.getAsString(), o.get("OperaterID").getAsString());
                    o.remove("TotalMoney");
                    o.remove("Goal");
                    o.addProperty("days", day);
                    o.addProperty("ClassName", c.getAsString());
                    o.addProperty("stat", k == null ? "0" : k.get("stat").getAsString());
                    o.addProperty("Goal", k == null ? "0" : k.get("Goal").getAsString());
                    pbmx.add(o);
                }
            }
            JsonObject o = new JsonObject();
            o.add("pbmx", pbmx);
            days.add(o);
        }
        for (JsonElement e : arrange().getAsJsonArray("staff")) {
            for (JsonElement c : arrange().getAsJsonArray("classes")) {
                int n = 0;
                for (int d = 1; d <= m.lengthOfMonth(); d++) {
                    n += onShift(m.atDay(d).format(DateTimeFormatter.BASIC_ISO_DATE), c.getAsString(), e.getAsJsonObject().get("OperaterID").getAsString()) ? 1 : 0;
                }
                JsonObject o = new JsonObject();
                o.addProperty("Name", e.getAsJsonObject().get("Name").getAsString());
                o.addProperty("OperID", e.getAsJsonObject().get("OperaterID").getAsString());
                o.addProperty("ClassName", c.getAsString());
                o.addProperty("num", "" + n);
                counts.add(o);
            }
        }
        JsonObject o = ok("UserInfo_msg", days);
        o.add("UserStat_msg", counts);
        return o;
    }

    /** SAV_ARRANGE_CLASS {days, str "class|operid|stat|goal^..."}: sets who is on which shift that day. */
    private JsonObject saveArrangement(Request r) {
        for (String row : r.field("str").split("\\^")) {
            String[] f = row.split("\\|");
            if (f.length < 4) {
                continue;
            }
            JsonObject k = shift(r.field("days"), f[0], f[1]);
            if (k == null) {
                k = new JsonObject();
                k.addProperty("days", r.field("days"));
                k.addProperty("ClassName", f[0]);
                k.addProperty("OperaterID", f[1]);
                arranged().add(k);
            }
            k.addProperty("stat", f[2]);
            k.addProperty("Goal", f[3]);
        }
        return reply("1", "保存成功");
    }

    /** SAV_SETTARGETS {morth, target "operid,level|..."}: the guides' targets of the month. */
    private JsonObject saveTargets(Request r) {
        JsonObject month = new JsonObject();
        double total = 0;
        for (String row : r.field("target").split("\\|")) {
            String[] f = row.split(",");
            if (f.length == 2) {
                month.addProperty(f[0], f[1]);
                total += Double.parseDouble(f[1]);
            }
        }
        arrange().getAsJsonObject("targets").add(r.field("morth"), month);
        arrange().addProperty("shopgoal", "" + (long) total);
        return reply("1", "保存成功");
    }

    private JsonObject member(String vipcode) {
        return where(list("GetVipBespeaklist", "members"), "vipcode", vipcode).get(0).getAsJsonObject();
    }

    /** The name of a guide of the shop (the work-log sample's staff). */
    private String guide(String operid) {
        return where(server.data("GetDayKnot").getAsJsonObject().getAsJsonArray("staff"), "operid", operid)
                .get(0).getAsJsonObject().get("name").getAsString();
    }

    /** The kept appointments {bespeakid, day yyyyMMdd, operid, vipcode, message, arrivestat, salemoney, memo[]}. */
    private JsonArray bespeaks() {
        JsonArray a = list("GetVipBespeaklist", "bespeaks");
        for (int i = 0; i < a.size(); i++) {
            JsonObject b = a.get(i).getAsJsonObject();
            if (b.has("offset")) {
                b.addProperty("day", java.time.LocalDate.now().plusDays(b.remove("offset").getAsLong()).format(DateTimeFormatter.BASIC_ISO_DATE));
                b.addProperty("bespeakid", "B" + (i + 1));
                b.add("memo", new JsonArray());
            }
        }
        return a;
    }

    /** The appointments of a day, a guide and a member (null: any), each as the lists show it (dates yyyy-MM-dd). */
    private JsonArray bespeaksOf(String day, String operid, String vipcode) {
        JsonArray a = new JsonArray();
        for (JsonElement e : bespeaks()) {
            JsonObject b = e.getAsJsonObject();
            if ((day == null || b.get("day").getAsString().equals(day)) && (operid == null || b.get("operid").getAsString().equals(operid))
                    && (vipcode == null || b.get("vipcode").getAsString().equals(vipcode))) {
                JsonObject m = member(b.get("vipcode").getAsString()), o = b.deepCopy();
                String d = o.get("day").getAsString();
                o.addProperty("day", d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6));
                o.addProperty("rvtype", "预约到店");
                o.addProperty("vipname", m.get("vipname").getAsString());
                o.addProperty("vipimg", "");
                o.addProperty("praconnent", m.get("gradename").getAsString());
                o.add("show", new JsonArray());
                o.get("show").getAsJsonArray().add(new JsonObject());
                if (o.getAsJsonArray("memo").size() == 0) {
                    o.getAsJsonArray("memo").add(new JsonObject());
                }
                a.add(o);
            }
        }
        return a;
    }

    /** The counts {Bespeak, arrive, sale, salemoney} of some appointments. */
    private static JsonObject counts(JsonArray a) {
        int arrive = 0, sale = 0;
        double money = 0;
        for (JsonElement e : a) {
            arrive += e.getAsJsonObject().get("arrivestat").getAsInt();
            double m = e.getAsJsonObject().get("salemoney").getAsDouble();
            sale += m > 0 ? 1 : 0;
            money += m;
        }
        JsonObject o = new JsonObject();
        o.addProperty("Bespeak", "" + a.size());
        o.addProperty("arrive", "" + arrive);
        o.addProperty("sale", "" + sale);
        o.addProperty("salemoney", "" + money);
        return o;
    }

    /** GET_VIP_BESPEAK {begdate, enddate, clientoperaterid}: the guide's and the shop's counts of each day, begdate first. */
    private JsonObject bespeakDays(Request r) {
        JsonArray guide = new JsonArray(), dept = new JsonArray();
        java.time.LocalDate d = java.time.LocalDate.parse(r.field("begdate"), DateTimeFormatter.BASIC_ISO_DATE);
        java.time.LocalDate end = java.time.LocalDate.parse(r.field("enddate"), DateTimeFormatter.BASIC_ISO_DATE);
        for (; !d.isAfter(end); d = d.plusDays(1)) {
            String day = d.format(DateTimeFormatter.BASIC_ISO_DATE);
            guide.add(counts(bespeaksOf(day, r.field("clientoperaterid"), null)));
            dept.add(counts(bespeaksOf(day, null, null)));
        }
        JsonObject o = ok("BespeakInfo_msg", guide);
        o.add("DeptBespeakInfo_msg", dept);
        return o;
    }

    /** GET_VIP_BESPEAKOPLIST {findday}: each guide's counts of the day. */
    private JsonObject bespeakGuides(Request r) {
        java.util.TreeSet<String> guides = new java.util.TreeSet<>();
        for (JsonElement e : bespeaksOf(r.field("findday"), null, null)) {
            guides.add(e.getAsJsonObject().get("operid").getAsString());
        }
        JsonArray a = new JsonArray();
        for (String g : guides) {
            JsonObject o = counts(bespeaksOf(r.field("findday"), g, null));
            o.addProperty("clientoperaterid", g);
            o.addProperty("clientoperatername", guide(g));
            a.add(o);
        }
        return ok("OperBespeakInfo_msg", a);
    }

    /** GET_VIP_BESPEAKLIST {day, str "saledays:..{|}grade:2,1{|}trade:YR.."}: the members to book, by grade and brand when chosen; Ret_flag 0 when none. */
    private JsonObject candidates(Request r) {
        JsonArray a = new JsonArray();
        for (JsonElement e : list("GetVipBespeaklist", "members")) {
            boolean keep = true;
            for (String cond : r.field("str") == null ? new String[0] : r.field("str").split("\\{\\|\\}")) {
                String[] kv = cond.split(":", 2);
                if ((kv[0].equals("grade") || kv[0].equals("trade")) && !kv[1].isEmpty()) {
                    keep &= java.util.Arrays.asList(kv[1].split(",")).contains(e.getAsJsonObject().get(kv[0]).getAsString());
                }
            }
            if (keep) {
                a.add(e.deepCopy());
            }
        }
        return a.size() == 0 ? reply("0", "暂无符合条件的会员") : ok("BespeakInfo_msg", a);
    }

    /** SAV_VIP_BESPEAK {day, vipcode "V1,V2", memomsg, clientoperaterid}: books the members; one booking a day each. */
    private JsonObject book(Request r) {
        String[] codes = r.field("vipcode").split(",");
        for (String v : codes) {
            if (bespeaksOf(r.field("day"), null, v).size() > 0) {
                return reply("0", member(v).get("vipname").getAsString() + "当天已有预约");
            }
        }
        for (String v : codes) {
            JsonObject b = new JsonObject();
            b.addProperty("bespeakid", "B" + (bespeaks().size() + 1));
            b.addProperty("day", r.field("day"));
            b.addProperty("operid", r.field("clientoperaterid"));
            b.addProperty("vipcode", v);
            b.addProperty("message", r.field("memomsg"));
            b.addProperty("arrivestat", "0");
            b.addProperty("salemoney", "0");
            b.add("memo", new JsonArray());
            bespeaks().add(b);
        }
        return reply("1", "预约成功");
    }

    /** UP_VIP_BESPEAK {vipcode, day, type up|delete, newday, memomsg} and UP_VIP_BESPEAKSIGN {vipcode, day}: changes the guide's appointments. */
    private JsonObject changeBespeak(Request r) {
        java.util.List<String> codes = java.util.Arrays.asList(r.field("vipcode").split(","));
        for (Iterator<JsonElement> i = bespeaks().iterator(); i.hasNext(); ) {
            JsonObject b = i.next().getAsJsonObject();
            if (b.get("day").getAsString().equals(r.field("day")) && b.get("operid").getAsString().equals(r.field("clientoperaterid"))
                    && codes.contains(b.get("vipcode").getAsString())) {
                if (r.field("type") == null) {
                    b.addProperty("arrivestat", "1");
                } else if (r.field("type").equals("delete")) {
                    i.remove();
                } else {
                    b.addProperty("day", r.field("newday"));
                    b.addProperty("message", r.field("memomsg"));
                }
            }
        }
        return reply("1", "修改成功");
    }

    /** UPLOAD_BESPEAK_MEMO {bespeakid, memo, clientoperaterid}: a remark on an appointment. */
    private JsonObject bespeakMemo(Request r) {
        JsonObject m = new JsonObject();
        m.addProperty("inputmanname", guide(r.field("clientoperaterid")));
        m.addProperty("inputmandeptname", "杭州西湖店");
        m.addProperty("memomsg", r.field("memo"));
        for (JsonElement e : bespeaks()) {
            if (e.getAsJsonObject().get("bespeakid").getAsString().equals(r.field("bespeakid"))) {
                e.getAsJsonObject().getAsJsonArray("memo").add(m);
                return reply("1", "备注成功");
            }
        }
        return reply("0", "预约不存在");
    }
}
