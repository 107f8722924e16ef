// Stand-in for the app's back end (test scope): the account endpoints (login, user info, binding a
// company by SMS code), over the sample accounts in standin/accounts.json.
package com.lanvavex.shoppingguide.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvavex.shoppingguide.standin.StandInServer.Request;

import static com.lanvavex.shoppingguide.standin.StandInServer.reply;

final class Accounts {
    private final StandInServer server;

    private Accounts(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        Accounts a = new Accounts(server);
        server.on("CheckDgUserLogin", a::login);
        server.on("GetUserInfo", a::userInfo);
        server.on("BindingDgClientInfo", a::bind);
    }

    /** CHECK_DG_USER_LOGIN {movephone, password}: the user and the bound / unbound company lists. */
    private JsonObject login(Request r) {
        JsonObject account = find("movephone", r.field("movephone"));
        if (account == null || !account.get("password").getAsString().equals(r.field("password"))) {
            return reply("0", "手机号或密码错误");
        }
        JsonObject o = reply("1", "登录成功");
        JsonArray user = new JsonArray();
        user.add(account.get("user").deepCopy());
        o.add("UserInfo_msg", user);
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

    /** GET_USER_INFO {OperaterID, UseID}: the user's record as ClientInfo_msg[0]. */
    private JsonObject userInfo(Request r) {
        JsonObject account = find("OperaterID", r.field("OperaterID"));
        if (account == null || !account.get("movephone").getAsString().equals(r.field("UseID"))) {
            return reply("0", "用户信息不存在");
        }
        JsonObject o = reply("1", "成功");
        JsonArray user = new JsonArray();
        user.add(account.get("user").deepCopy());
        o.add("ClientInfo_msg", user);
        return o;
    }

    /**
     * BINDING_DG_CLIENT_INFO {movephone, cliencode, yzm, operaterID, deptcode}: with the code that
     * SEND_DG_SMS_YZM sent to that phone, moves the company from the user's unbound list to the
     * bound one for the rest of the run.
     */
    private JsonObject bind(Request r) {
        String phone = r.field("movephone");
        String code = server.file("SendDgSmsYzm").get("UserInfo_msg").getAsString();
        boolean sent = false;
        for (Request q : server.requests()) {
            sent |= q.name().equals("SendDgSmsYzm") && phone != null && phone.equals(q.field("movephone"));
        }
        JsonObject account = find("OperaterID", r.field("operaterID"));
        if (!sent || !code.equals(r.field("yzm")) || account == null) {
            return reply("0", "验证码错误");
        }
        JsonArray unbound = account.getAsJsonArray("UnUseClient_msg");
        for (int i = 0; i < unbound.size(); i++) {
            JsonObject c = unbound.get(i).getAsJsonObject();
            if (c.get("ClienCode").getAsString().equals(r.field("cliencode"))
                    && c.get("DeptCode").getAsString().equals(r.field("deptcode"))) {
                account.getAsJsonArray("UseClient_msg").add(unbound.remove(i));
                return reply("1", "绑定成功");
            }
        }
        return reply("0", "未找到要绑定的公司");
    }

    /** The sample account whose top-level or user field `key` equals value, or null. */
    private JsonObject find(String key, String value) {
        for (JsonElement e : server.data("accounts").getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            JsonElement v = a.has(key) ? a.get(key) : a.getAsJsonObject("user").get(key);
            if (v != null && v.getAsString().equals(value)) {
                return a;
            }
        }
        return null;
    }
}
