// Stand-in for the app's back end (test scope): the endpoints of the 我 (Me) tab and its screens:
// the shop figures of the day (GET_DCHOME, filtered by company and shop), the user's company lists
// (GET_PERSON_CLIENTINFO) and saving one profile field (UPDATE_USERINFO), over standin/accounts.json.
package com.lanvavex.shoppingguide.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvavex.shoppingguide.standin.StandInServer.Request;

import static com.lanvavex.shoppingguide.standin.StandInServer.reply;

final class MeEndpoints {
    private final StandInServer server;

    private MeEndpoints(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        MeEndpoints m = new MeEndpoints(server);
        server.on("GetDchome", server.filter("clientcode", "deptcode"));
        server.on("GetPersonClientinfo", m::clientInfo);
        server.on("UpdateUserinfo", m::updateUser);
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
