// Stand-in for the app's back end (test scope): the endpoints of the screens that create things: the
// media upload (UpChatMedia, multipart), a community post (UpVogueShow), a member's albums
// (GetVipImgInfo, UpVipImgInfo) and shipping an order (SavDeliver). What they save is kept for the run
// in the sample data the app loads afterwards, where that data is there.
package com.lanvavex.shoppingguide.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvavex.shoppingguide.standin.StandInServer.Request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static com.lanvavex.shoppingguide.standin.StandInServer.reply;
import static java.nio.charset.StandardCharsets.ISO_8859_1;

final class CreatorEndpoints {
    private final StandInServer server;
    private int next = 1;

    private CreatorEndpoints(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        CreatorEndpoints c = new CreatorEndpoints(server);
        server.on("UpChatMedia", c::upload);
        server.on("UpVogueShow", c::post);
        server.on("GetVipImgInfo", c::albums);
        server.on("UpVipImgInfo", c::album);
        server.on("SavDeliver", c::deliver);
    }

    /**
     * The multipart upload of one file {deptcode, clientcode, vipcode, type, file}: answers its media id and the
     * link it is kept under for the run, which keeps the file's extension.
     */
    private JsonObject upload(Request r) {
        String file = r.field("file");
        if (empty(file)) {
            return reply("0", "未收到文件");
        }
        int n = next++;
        String link = "upload/" + n + file.substring(Math.max(0, file.lastIndexOf('.')));
        server.keep(link, r.field("file.content").getBytes(ISO_8859_1));
        JsonObject o = reply("1", "上传成功");
        o.addProperty("id", "M" + n);
        o.addProperty("name", "");
        o.addProperty("accessId", System.getProperty("shoppingguide.server") + link);
        o.addProperty("url", "");
        return o;
    }

    /**
     * UpVogueShow {describe, imgurl[], ware[] "款号/颜色", suitable[], type, bespeakid}: a new post of the
     * operator, put first in the feed of GetVogueShow.
     */
    private JsonObject post(Request r) {
        List<String> images = r.fields().get("imgurl");
        if (images == null || images.isEmpty() || empty(r.field("describe"))) {
            return reply("0", "请上传图片并填写搭配描述");
        }
        JsonObject oper = operator(r);
        JsonObject show = new JsonObject();
        show.addProperty("showid", "SH" + next++);
        show.addProperty("operid", r.field("clientoperaterid"));
        show.addProperty("opername", oper == null ? "" : oper.get("Name").getAsString());
        show.addProperty("operurl", "");
        show.addProperty("deptcode", r.field("deptcode"));
        show.addProperty("deptname", oper == null ? "" : oper.get("deptname").getAsString());
        show.addProperty("describe", r.field("describe"));
        for (String key : new String[]{"sale", "approve", "comment", "tread", "approveflag"}) {
            show.addProperty(key, 0);
        }
        show.addProperty("inputdate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        show.add("pic_msg", list("imgurl", images));
        JsonArray wares = new JsonArray();
        for (String ware : r.fields().getOrDefault("ware", List.of())) {
            String[] parts = ware.split("/", 2);
            JsonObject w = new JsonObject();
            w.addProperty("specification", parts[0]);
            w.addProperty("colorname", parts.length > 1 ? parts[1] : "");
            w.addProperty("amount", 0);
            wares.add(w);
        }
        show.add("ware_msg", wares);
        show.add("suitable_msg", list("remark", r.fields().getOrDefault("suitable", List.of())));
        // "[{}]" is how the app is told there are no likes or comments.
        JsonArray none = new JsonArray();
        none.add(new JsonObject());
        show.add("approve_msg", none);
        show.add("comment_msg", none.deepCopy());
        JsonElement feed = server.data("GetVogueShow");
        if (feed != null) {
            prepend(feed.getAsJsonObject().getAsJsonArray("show_msg"), show);
        }
        JsonObject o = reply("1", "发布成功");
        o.addProperty("showid", show.get("showid").getAsString());
        return o;
    }

    /** GetVipImgInfo {clientcode, vipcode}: the member's albums, newest first; [{"ID":""}] when none. */
    private JsonObject albums(Request r) {
        JsonObject o = server.filter("clientcode", "vipcode").handle(r);
        if (o.getAsJsonArray("VIPimg_msg").size() == 0) {
            o.add("VIPimg_msg", list("ID", List.of("")));
        }
        return o;
    }

    /**
     * UpVipImgInfo {vipcode, id, title, imgpath0..5}: an empty id saves a new album of the operator;
     * the id of an album with every imgpath empty deletes it.
     */
    private JsonObject album(Request r) {
        JsonArray albums = server.data("GetVipImgInfo").getAsJsonObject().getAsJsonArray("VIPimg_msg");
        if (!empty(r.field("id"))) {
            for (int i = 0; i < albums.size(); i++) {
                if (albums.get(i).getAsJsonObject().get("ID").getAsString().equals(r.field("id"))) {
                    albums.remove(i);
                    return reply("1", "删除成功");
                }
            }
            return reply("0", "相册不存在");
        }
        if (empty(r.field("vipcode")) || empty(r.field("imgpath0"))) {
            return reply("0", "请至少上传一张图片");
        }
        JsonObject oper = operator(r);
        JsonObject a = new JsonObject();
        a.addProperty("ID", "A" + next++);
        a.addProperty("clientcode", r.field("clientcode"));
        a.addProperty("vipcode", r.field("vipcode"));
        a.addProperty("title", r.field("title") == null ? "" : r.field("title"));
        a.addProperty("InputDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        a.addProperty("guideid", r.field("clientoperaterid"));
        a.addProperty("guidename", oper == null ? "" : oper.get("Name").getAsString());
        a.addProperty("deptname", oper == null ? "" : oper.get("deptname").getAsString());
        for (int i = 0; i < 6; i++) {
            String path = r.field("imgpath" + i);
            a.addProperty("ImgPath" + i, path == null ? "" : path);
        }
        prepend(albums, a);
        return reply("1", "保存成功");
    }

    /**
     * SavDeliver {tid, type 0 courier / 1 pickup, call 0 SSP / 1 online order, companycode, kdname,
     * code, img1, img2}: a courier shipment needs the company and the waybill number. It becomes the
     * express data of GET_GRAB_INFO_DETAILED (SSP) or GET_SAL_OREDER_MANAGE_LIST (online order).
     */
    private JsonObject deliver(Request r) {
        if (empty(r.field("tid"))) {
            return reply("0", "订单号不能为空");
        }
        if ("0".equals(r.field("type")) && (empty(r.field("companycode")) || empty(r.field("code")))) {
            return reply("0", "请填写快递公司和快递单号");
        }
        boolean ssp = "0".equals(r.field("call"));
        JsonElement detail = server.data(ssp ? "GetGrabInfoDetailed" : "GetSalOrederManageList");
        if (detail != null) {
            JsonObject e = new JsonObject();
            e.addProperty(ssp ? "name" : "kdname", r.field("kdname"));
            e.addProperty(ssp ? "companycode" : "courier", r.field("companycode"));
            for (String key : new String[]{"code", "img1", "img2"}) {
                e.addProperty(key, r.field(key));
            }
            JsonArray express = detail.getAsJsonObject().getAsJsonArray(ssp ? "express_msg" : "wlxx_msg");
            if (express != null && express.size() > 0) {
                for (String key : e.keySet()) {
                    express.get(0).getAsJsonObject().add(key, e.get(key));
                }
            }
        }
        return reply("1", "发运成功");
    }

    /** The bound company record (Name, deptname) of the operator that sends the request, or null. */
    private JsonObject operator(Request r) {
        for (JsonElement account : server.data("accounts").getAsJsonArray()) {
            for (JsonElement e : account.getAsJsonObject().getAsJsonArray("UseClient_msg")) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("ClienCode").getAsString().equals(r.field("clientcode"))
                        && c.get("ClientOperaterID").getAsString().equals(r.field("clientoperaterid"))) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Objects {key: value} for the values. */
    private static JsonArray list(String key, List<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            JsonObject o = new JsonObject();
            o.addProperty(key, v);
            a.add(o);
        }
        return a;
    }

    /** Puts the record first, dropping the empty marker {} that stands for "no records". */
    private static void prepend(JsonArray a, JsonObject record) {
        JsonArray old = a.deepCopy();
        while (a.size() > 0) {
            a.remove(0);
        }
        a.add(record);
        for (JsonElement e : old) {
            if (e.getAsJsonObject().size() > 0) {
                a.add(e);
            }
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
