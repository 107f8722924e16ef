// Stand-in for the app's back end (test scope): the endpoints of the 会员 (members) tab, the member
// screens and the outfit community: lists filtered by company and member, member search, and saves kept
// for the run.
package com.lanvavex.shoppingguide.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvavex.shoppingguide.standin.StandInServer.Request;

import static com.lanvavex.shoppingguide.standin.StandInServer.reply;

final class CustomerEndpoints {
    private final StandInServer server;

    private CustomerEndpoints(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        CustomerEndpoints c = new CustomerEndpoints(server);
        server.on("Dinamic", server.filter("vipcode"));
        server.on("Vipinfodetial", server.filter("vipcode"));
        server.on("GetBlurredFindVipInfo", c::findVip);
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
}
