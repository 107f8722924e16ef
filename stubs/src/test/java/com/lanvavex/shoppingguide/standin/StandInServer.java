// Stand-in for the app's back end (test scope): a plain HTTP server on 127.0.0.1 that the server
// setting `shoppingguide.server` points the app at. It records every request and answers from the
// sample data under standin/ on the class path, every string value URL-encoded as D.decode expects.
package com.lanvavex.shoppingguide.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {

    /** One request as received: its path, the endpoint name taken from the path, its form fields. */
    public record Request(String path, String name, Map<String, List<String>> fields) {
        /** The first value of a form field, or null when the request has none. */
        public String field(String key) {
            List<String> values = fields.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /** Builds the reply (before encoding) to one request. */
    interface Handler {
        JsonObject handle(Request r);
    }

    private static StandInServer instance;

    private final String base;
    private final List<Request> log = new CopyOnWriteArrayList<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, JsonElement> data = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private volatile boolean paid, paymentPaid;
    private volatile String versionNo = "1.0";
    private volatile int versionCode = 1;

    /** Starts the server once for the JVM run (later calls return it) and points the app at it. */
    public static synchronized StandInServer start() {
        if (instance == null) {
            instance = new StandInServer();
        }
        System.setProperty("shoppingguide.server", instance.base);
        return instance;
    }

    private StandInServer() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            http.createContext("/", this::serve);
            // The dispatcher thread takes its daemon flag from the thread that starts the server.
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        handlers.put("GetDgAuthorization", this::version);
        handlers.put("CheckTollCase", gate(() -> paid));
        handlers.put("CheckPaymentCase", gate(() -> paymentPaid));
        handlers.put("GetMyVipGroup", filter("clientcode", "deptcode"));
        handlers.put("GetOperaterInfo", filter("clientcode", "clientoperaterid"));
        Accounts.register(this);
        NewAppEndpoints.register(this);
        CustomerEndpoints.register(this);
        StuffEndpoints.register(this);
        SaleEndpoints.register(this);
        MessageEndpoints.register(this);
        AreaEndpoints.register(this);
        CreatorEndpoints.register(this);
        MeEndpoints.register(this);
        SettlementEndpoints.register(this);
    }

    /** Sets the paid-service state that Check_Toll_Case answers (unpaid until a test sets it). */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Sets the payment state that CHECK_PAYMENT_CASE answers (unpaid until a test sets it). */
    public void setPaymentPaid(boolean paid) {
        this.paymentPaid = paid;
    }

    /** Sets the latest version GET_DG_AUTHORIZATION reports (the app's own 1.0 / 1 until set; a null version number refuses the check). */
    public void setVersion(String versionNo, int versionCode) {
        this.versionNo = versionNo;
        this.versionCode = versionCode;
    }

    public List<Request> requests() {
        return List.copyOf(log);
    }

    /**
     * The latest request to an endpoint, or null. The name is the one in the path
     * ("CheckDgUserLogin", "scan/coupon/writeoff") or the API constant ("CHECK_DG_USER_LOGIN").
     */
    public Request last(String endpointName) {
        String name = camel(endpointName);
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).name().equals(name)) {
                return log.get(i);
            }
        }
        return null;
    }

    /** Forgets what save endpoints kept: the sample data is read afresh from its files. */
    public synchronized void resetData() {
        data.clear();
        uploads.clear();
    }

    public void clearLog() {
        log.clear();
    }

    Handler handler(String name) {
        return handlers.get(name);
    }

    void on(String name, Handler handler) {
        handlers.put(name, handler);
    }

    /** Sample data file standin/NAME.json, loaded once and kept (save endpoints change it for the run). */
    synchronized JsonElement data(String name) {
        return data.computeIfAbsent(name, n -> {
            try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("standin/" + n + ".json")) {
                return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Keeps an uploaded file for the run, served at its link (upload/N.ext). */
    synchronized void keep(String name, byte[] content) {
        uploads.put(name, content);
    }

    private synchronized byte[] kept(String name) {
        return uploads.get(name);
    }

    /** A copy of the object in standin/NAME.json. */
    JsonObject file(String name) {
        return data(name).deepCopy().getAsJsonObject();
    }

    /** The "_plain" list of a reply: the fields sent without encoding ("*": all of them). */
    static JsonArray plain(String... keys) {
        JsonArray a = new JsonArray();
        for (String k : keys) {
            a.add(k);
        }
        return a;
    }

    static JsonObject reply(String flag, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("Ret_flag", flag);
        o.addProperty("Ret_msg", msg);
        return o;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> fields = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), fields);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, UTF_8), fields);
            } else if (type.startsWith("multipart/form-data")) {
                parseParts(new String(body, ISO_8859_1), "--" + type.substring(type.indexOf("boundary=") + 9), fields);
            }
            Request r = new Request(path, name(path), fields);
            log.add(r);
            // An image the sample data links to (standin/img/...) or an uploaded file is sent as the file it is.
            try (InputStream image = r.name().startsWith("img/") ? StandInServer.class.getClassLoader().getResourceAsStream("standin/" + r.name()) : null) {
                byte[] bytes = image != null ? image.readAllBytes() : kept(r.name());
                if (bytes != null) {
                    ex.getResponseHeaders().set("Content-Type", image != null ? "image/png" : "application/octet-stream");
                    ex.sendResponseHeaders(200, bytes.length);
                    ex.getResponseBody().write(bytes);
                    return;
                }
            }
            JsonElement answer;
            try {
                synchronized (this) {
                    Handler h = handlers.get(r.name());
                    answer = h != null ? h.handle(r) : data(r.name()) != null ? file(r.name()) : reply("0", "未知接口");
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = reply("0", "服务器错误");
            }
            // "_plain" lists the fields the app reads without D.decode ("*": the whole reply): sent as they are.
            JsonElement plain = answer.isJsonObject() ? answer.getAsJsonObject().remove("_plain") : null;
            Set<String> keep = new HashSet<>();
            if (plain != null) {
                plain.getAsJsonArray().forEach(x -> keep.add(x.getAsString()));
            }
            // "_xml" holds a reply given as XML text (the message queue's), sent as it is.
            JsonElement xml = answer.isJsonObject() ? answer.getAsJsonObject().get("_xml") : null;
            byte[] out = (xml != null ? xml.getAsString() : (keep.contains("*") ? answer : encode(answer, keep)).toString()).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    /** GET_DG_AUTHORIZATION: the latest version that setVersion set; a null version number refuses the check. */
    private JsonObject version(Request r) {
        if (versionNo == null) {
            return reply("0", "版本授权校验失败，请联系管理员");
        }
        JsonObject o = file(r.name());
        JsonObject msg = o.getAsJsonArray("Authorization_msg").get(0).getAsJsonObject();
        msg.addProperty("VersionNo", versionNo);
        msg.addProperty("VersionCode", versionCode);
        msg.addProperty("apkdownload", base + "apk/ShoppingGuide_" + versionNo + ".apk");
        return o;
    }

    /** Answers the "paid" or the "unpaid" reply of the endpoint's file. */
    private Handler gate(BooleanSupplier open) {
        return r -> file(r.name()).getAsJsonObject(open.getAsBoolean() ? "paid" : "unpaid");
    }

    /** Serves the endpoint's file, keeping in each array only the records that match the sent keys. */
    Handler filter(String... keys) {
        return r -> {
            JsonObject o = file(r.name());
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (e.getValue().isJsonArray()) {
                    JsonArray kept = new JsonArray();
                    for (JsonElement x : e.getValue().getAsJsonArray()) {
                        if (matches(x, r, keys)) {
                            kept.add(x);
                        }
                    }
                    e.setValue(kept);
                }
            }
            return o;
        };
    }

    /** True when each key the request sends (non-empty) and the record holds has the same value. */
    static boolean matches(JsonElement record, Request r, String... keys) {
        if (!record.isJsonObject()) {
            return true;
        }
        for (String key : keys) {
            String sent = r.field(key);
            JsonElement held = record.getAsJsonObject().get(key);
            if (sent != null && !sent.isEmpty() && held != null && !held.getAsString().equals(sent)) {
                return false;
            }
        }
        return true;
    }

    /** "/api_wss/dg/CheckTollCase.aspx" -> "CheckTollCase"; "/ShopInfo/SavOpreIDInfo" -> "ShopInfo/SavOpreIDInfo". */
    static String name(String path) {
        String p = path.startsWith("/api_wss/dg/") ? path.substring(12) : path.substring(1);
        return p.endsWith(".aspx") ? p.substring(0, p.length() - 5) : p;
    }

    /** An API constant's name as its path has it: "Check_Toll_Case" -> "CheckTollCase"; others unchanged. */
    static String camel(String name) {
        if (!name.contains("_") && !name.equals(name.toUpperCase())) {
            return name;
        }
        StringBuilder b = new StringBuilder();
        for (String w : name.split("_")) {
            if (!w.isEmpty()) {
                b.append(w.substring(0, 1).toUpperCase()).append(w.substring(1).toLowerCase());
            }
        }
        return b.toString();
    }

    private static void parseForm(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8);
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    /** The parts of a multipart form: a text part's value, a file part's file name and (under NAME.content) its bytes as ISO-8859-1 text. */
    private static void parseParts(String body, String boundary, Map<String, List<String>> into) {
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(head < 0 ? "" : part.substring(0, head));
            if (m.find()) {
                String value = m.group(3) != null ? m.group(3) : part.substring(head + 4, part.length() - 2);
                if (m.group(3) != null) {
                    into.computeIfAbsent(m.group(1) + ".content", k -> new ArrayList<>()).add(part.substring(head + 4, part.length() - 2));
                }
                into.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
    }

    /** Every string value URL-encoded (UTF-8) but those under the plain keys; keys and other values as they are. */
    static JsonElement encode(JsonElement e, Set<String> plain) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                o.add(en.getKey(), plain.contains(en.getKey()) ? en.getValue() : encode(en.getValue(), plain));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                a.add(encode(x, plain));
            }
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(URLEncoder.encode(e.getAsString(), UTF_8));
        }
        return e;
    }
}
