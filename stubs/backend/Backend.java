// Stand-in for the app's cloud backend (the account/program API and the OAuth2 sign-in host),
// which can't be had: a small working HTTP server on 127.0.0.1 that keeps its state in memory.
// Tests start it in-process; `main` runs it on its own (port argument, default 8099).
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every OsimApi endpoint plus /oauth2/authorize and /oauth2/token. Every answer is
 * computed from the state that earlier requests (or a test's seeding) left.
 */
public class Backend {

    /** Catalogue data file, read relative to the project directory. */
    public static final String PROGRAMS_FILE = "stubs/backend/programs.json";
    private static final String[] PROFILE_KEYS =
            {"firstName", "lastName", "phoneCode", "phoneNumber", "dateOfBirth", "gender"};
    private static final Gson GSON = new Gson();

    /** One account; tests may read and change the fields. */
    public static class User {
        public final String id;
        public final String email;
        public String password;
        public boolean verified;
        /** An account from the old system: sign-in fails until its password is reset by OTP. */
        public boolean legacy;
        /** Came through the Facebook sign-in; profileComplete turns true on the first update. */
        public boolean facebook;
        public boolean profileComplete = true;
        /** Profile updates are refused with message code 2. */
        public boolean updateRefused;
        /** The last OTP e-mailed (registration, resend or forgot password). */
        public String otp;
        public final JsonObject profile = new JsonObject();
        public final List<JsonObject> products = new ArrayList<>();
        /** verifypurchase records: trials, free downloads and purchases. */
        public final List<JsonObject> purchases = new ArrayList<>();
        /** usageData entries from newuploadreading. */
        public final List<JsonObject> usage = new ArrayList<>();
        public final List<String> deviceTokens = new ArrayList<>();
        public boolean pushEnabled;

        User(String id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    private static class Session {
        final User user;
        String idToken, accessToken;
        final String refreshToken;

        Session(User user, String refreshToken) {
            this.user = user;
            this.refreshToken = refreshToken;
        }
    }

    /** Requests received, as "METHOD path", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> byId = new HashMap<>(), byAccess = new HashMap<>(), byRefresh = new HashMap<>();
    private final Map<String, User> authCodes = new HashMap<>();
    private final Map<String, JsonObject> promoCodes = new HashMap<>();
    private final List<JsonObject> programs = new ArrayList<>();
    private final Random random = new Random();
    private String[] facebookIdentity = {"fb.user@chair.test", "Fay", "Book"};
    private int counter;
    private HttpServer server;
    private ExecutorService executor;

    /** Starts a seeded server on an ephemeral loopback port. */
    public static Backend start() throws IOException {
        return start(0);
    }

    public static Backend start(int port) throws IOException {
        Backend backend = new Backend();
        backend.seed();
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        backend.server.setExecutor(backend.executor);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("[backend] listening on " + backend.url() + " (set -Dapi.url=" + backend.url() + ")");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- seeding and state for tests ----

    private void seed() throws IOException {
        for (JsonElement program : JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(PROGRAMS_FILE)), StandardCharsets.UTF_8)).getAsJsonArray()) {
            programs.add(program.getAsJsonObject());
        }
        addPromo("SAVE2", true, "Amount", "2.00");
        addPromo("HALF", true, "Percentage", "50");
        addPromo("EXPIRED", false, "Amount", "1.00");
        addUser("legacy@chair.test", "Legacy123", "Old", "Member").legacy = true;
    }

    private void addPromo(String code, boolean valid, String indicator, String value) {
        JsonObject promo = new JsonObject();
        promo.addProperty("valid", valid);
        promo.addProperty("percentAmountIndicator", indicator);
        promo.addProperty("value", value);
        promoCodes.put(code, promo);
    }

    /** Adds a verified e-mail account with a complete profile. */
    public synchronized User addUser(String email, String password, String firstName, String lastName) {
        User user = newUser(email);
        user.password = password;
        user.verified = true;
        user.profile.addProperty("firstName", firstName);
        user.profile.addProperty("lastName", lastName);
        user.profile.addProperty("phoneCode", 65);
        user.profile.addProperty("phoneNumber", " ");
        return user;
    }

    /** Registers a chair (Bluetooth address and serial number) to the user. */
    public synchronized void addProduct(String email, String bluetoothId, String serialNumber) {
        JsonObject product = new JsonObject();
        product.addProperty("bluetoothId", bluetoothId);
        product.addProperty("productSerialNumber", serialNumber);
        product.addProperty("productType", 1);
        product.addProperty("appId", 4);
        users.get(email).products.add(product);
    }

    /**
     * Opens a session as sign-in would and returns the sign-in reply (messageCode, idToken,
     * accessToken, refreshToken); ttlSeconds sets the tokens' exp (below 300 makes the app refresh).
     */
    public synchronized JsonObject signIn(String email, long ttlSeconds) {
        JsonObject reply = tokens(newSession(users.get(email), ttlSeconds), false);
        reply.addProperty("messageCode", 1);
        return reply;
    }

    /** The identity the next Facebook sign-in (/oauth2/authorize) stands for. */
    public synchronized void setFacebookIdentity(String email, String firstName, String lastName) {
        facebookIdentity = new String[]{email, firstName, lastName};
    }

    public synchronized User user(String email) {
        return users.get(email);
    }

    public synchronized String lastOtp(String email) {
        User user = users.get(email);
        return user == null ? null : user.otp;
    }

    /** Whether any session still holds this id token (a refresh replaces it; sign-out leaves it until its exp). */
    public synchronized boolean isLive(String idToken) {
        return byId.containsKey(idToken);
    }

    /** Whether a session still accepts this access or refresh token (sign-out ends both). */
    public synchronized boolean isSignedIn(String accessToken, String refreshToken) {
        return byAccess.containsKey(accessToken) || byRefresh.containsKey(refreshToken);
    }

    public synchronized List<JsonObject> programs() {
        return new ArrayList<>(programs);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        byte[] bytes = readAll(exchange.getRequestBody());
        try {
            if (path.startsWith("/files/")) {
                byte[] file = file(path.substring(7));
                send(exchange, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
                return;
            }
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String name = path.substring(path.lastIndexOf('/') + 1);
            Object reply;
            synchronized (this) {
                if (name.equals("authorize")) {
                    exchange.getResponseHeaders().add("Location", authorize(query));
                    send(exchange, 302, "text/plain", new byte[0]);
                    return;
                }
                if (name.equals("token")) {
                    reply = token(form(new String(bytes, StandardCharsets.UTF_8)));
                } else {
                    JsonObject body = bytes.length == 0 ? new JsonObject()
                            : JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                    Session session = byId.get(exchange.getRequestHeaders().getFirst("Authorization"));
                    if (session != null && exp(session.idToken) < now()) session = null;
                    reply = api(name, method, query, body, session);
                }
            }
            if (reply instanceof Integer) {
                send(exchange, (Integer) reply, "application/json", "{\"error\":\"request refused\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Returns a JsonObject reply, or an Integer HTTP error status. */
    private Object api(String name, String method, Map<String, String> query, JsonObject body, Session session) {
        String email = str(body, "email");
        User user = email == null ? null : users.get(email.toLowerCase());
        switch (name) {
            // ---- no Authorization ----
            case "usersignin":
                if (user == null || user.legacy || !user.password.equals(str(body, "password"))) return code(2);
                if (!user.verified) return code(3);
                JsonObject signedIn = tokens(newSession(user, 3600), false);
                signedIn.addProperty("messageCode", 1);
                return signedIn;
            case "checkforolduser":
                return code(user != null && user.legacy ? 2 : 1);
            case "checkexistingemail":
                return code(user != null ? 1 : 2);
            case "userregister":
                if (email == null || user != null) return code(2);
                user = newUser(email.toLowerCase());
                user.password = str(body, "password");
                copyProfile(body, user);
                sendOtp(user);
                return code(1);
            case "resendotp":
            case "newforgotpassword":
                if (user == null) return code(2);
                sendOtp(user);
                return code(1);
            case "confirmuserregistration":
                if (user == null || user.otp == null || !user.otp.equals(str(body, "otp"))) return code(2);
                user.verified = true;
                user.otp = null;
                return code(1);
            case "resetpassword":
                String password = str(body, "password");
                if (user == null || user.otp == null || !user.otp.equals(str(body, "otp")) || password == null) return code(2);
                user.password = password;
                user.verified = true;
                user.legacy = false;
                user.otp = null;
                return code(1);
            case "changepassword":
                Session owner = byAccess.get(str(body, "accessToken"));
                if (owner == null || !owner.user.password.equals(str(body, "oldPassword"))
                        || str(body, "newPassword") == null) return code(2);
                owner.user.password = str(body, "newPassword");
                return code(1);
            case "usersignout":
                Session ended = byAccess.get(str(body, "accessToken"));
                if (ended == null) return code(2);
                // Sign-out ends the access and refresh tokens; the id token is a self-contained
                // JWT that stays valid until its exp.
                byAccess.remove(ended.accessToken);
                byRefresh.remove(ended.refreshToken);
                return code(1);
            default:
                break;
        }
        // ---- Authorization: a live id token ----
        if (session == null) return 401;
        user = session.user;
        JsonObject reply = code(1);
        switch (name) {
            case "getuserdetailsfromcupforfb":
                if (!user.facebook || !session.accessToken.equals(query.get("accessToken"))) return code(2);
                reply = code(user.profileComplete ? 4 : 1);
                reply.add("userProfile", profileOf(user));
                return reply;
            case "getuserprofile":
                reply.add("userProfile", profileOf(user));
                return reply;
            case "updateuserprofile":
                if (user.updateRefused) return code(2);
                copyProfile(body, user);
                user.profileComplete = true;
                return reply;
            case "getlistofproduct":
                if (user.products.isEmpty()) return code(2);
                reply.addProperty("appId", 4);
                reply.addProperty("productType", 1);
                reply.add("productList", GSON.toJsonTree(user.products));
                return reply;
            case "addproduct":
                String serial = str(body, "productSerialNumber");
                if (serial == null || serial.trim().isEmpty()) return code(2);
                user.products.removeIf(p -> Objects.equals(str(p, "bluetoothId"), str(body, "bluetoothId")));
                user.products.add(body);
                return reply;
            case "registerdevicetoken":
                String deviceToken = str(body, "deviceToken");
                if (deviceToken == null) return code(2);
                if (!user.deviceTokens.contains(deviceToken)) user.deviceTokens.add(deviceToken);
                user.pushEnabled = true;
                return reply;
            case "disableendpoint":
                user.pushEnabled = false;
                return reply;
            case "getprogramlist":
                JsonArray list = new JsonArray();
                for (JsonObject program : programs) {
                    JsonObject item = program.deepCopy();
                    String id = program.get("programId").getAsString();
                    item.addProperty("trialAvailed", has(user, id, "trialStarted"));
                    item.addProperty("isPurchased", has(user, id, "purchased"));
                    for (String file : new String[]{"programDatFile", "programDatBmp", "programDatBanner", "programDatBanner2"}) {
                        item.addProperty(file, url() + "/files/" + program.get(file).getAsString());
                    }
                    list.add(item);
                }
                reply.add("programList", list);
                return reply;
            case "purchaselist":
                reply.add("purchaseList", GSON.toJsonTree(user.purchases));
                return reply;
            case "verifypurchase":
                JsonObject program = program(str(body, "programId"));
                if (program == null) return code(2);
                if (body.get("trialStarted").getAsBoolean() && !body.get("purchased").getAsBoolean()
                        && !program.get("trialAvailable").getAsBoolean()) return code(2);
                body.addProperty("programName", program.get("programName").getAsString());
                user.purchases.add(body);
                return reply;
            case "newuploadreading":
                for (JsonElement entry : body.getAsJsonArray("usageData")) user.usage.add(entry.getAsJsonObject());
                return reply;
            case "promocode":
                JsonObject promo = promoCodes.get(query.get("promoCode"));
                if (promo == null) {
                    reply = code(2);
                    reply.addProperty("valid", false);
                    return reply;
                }
                reply = promo.deepCopy();
                reply.addProperty("messageCode", 1);
                return reply;
            default:
                return 404;
        }
    }

    /** Stands in for the hosted Facebook sign-in: redirects back to the app with a fresh code. */
    private String authorize(Map<String, String> query) {
        // Signs in as the set identity with no login step and builds the redirect from
        // redirect_uri and the new code alone, ignoring client_id, response_type and state. Under
        // OAuth2, an authorization endpoint checks the client and returns state on the redirect
        // when the request sent one.
        String email = facebookIdentity[0];
        User user = users.get(email);
        if (user == null) {
            user = newUser(email);
            user.password = Long.toHexString(random.nextLong());
            user.verified = true;
            user.facebook = true;
            user.profileComplete = false;
            user.profile.addProperty("firstName", facebookIdentity[1]);
            user.profile.addProperty("lastName", facebookIdentity[2]);
        }
        String code = "code" + (++counter) + Integer.toHexString(random.nextInt());
        authCodes.put(code, user);
        String redirect = query.getOrDefault("redirect_uri", "com.quaritec.ulove.ui://loginpage");
        return redirect + "?code=" + code;
    }

    /** The OAuth2 token endpoint: authorization_code (single use) and refresh_token grants. */
    private Object token(Map<String, String> form) {
        // Neither grant checks a client id or secret, and the code grant does not compare
        // redirect_uri with the one given to authorize. OAuth2 requires a token endpoint to make
        // that comparison.
        if ("authorization_code".equals(form.get("grant_type"))) {
            User user = authCodes.remove(form.get("code"));
            return user == null ? 400 : tokens(newSession(user, 3600), true);
        }
        if ("refresh_token".equals(form.get("grant_type"))) {
            Session session = byRefresh.get(form.get("refresh_token"));
            if (session == null) return 400;
            byId.remove(session.idToken);
            byAccess.remove(session.accessToken);
            issue(session, 3600);
            JsonObject reply = tokens(session, true);
            reply.remove("refresh_token");
            return reply;
        }
        return 400;
    }

    // ---- helpers ----

    private User newUser(String email) {
        User user = new User("user-" + (++counter), email);
        user.profile.addProperty("email", email);
        user.profile.addProperty("secondaryEmail", email);
        users.put(email, user);
        return user;
    }

    private void sendOtp(User user) {
        user.otp = String.format("%06d", random.nextInt(1000000));
        System.out.println("[backend] e-mail to " + user.email + ": your code is " + user.otp);
    }

    private static void copyProfile(JsonObject body, User user) {
        for (String key : PROFILE_KEYS) {
            if (body.has(key)) user.profile.add(key, body.get(key));
        }
    }

    private static JsonObject profileOf(User user) {
        return user.profile.deepCopy();
    }

    private Session newSession(User user, long ttlSeconds) {
        Session session = new Session(user, "refresh-" + (++counter) + "-" + Long.toHexString(random.nextLong()));
        byRefresh.put(session.refreshToken, session);
        issue(session, ttlSeconds);
        return session;
    }

    private void issue(Session session, long ttlSeconds) {
        session.idToken = jwt(session.user, "id", ttlSeconds);
        session.accessToken = jwt(session.user, "access", ttlSeconds);
        byId.put(session.idToken, session);
        byAccess.put(session.accessToken, session);
    }

    /** A three-part JWT (unsigned) with sub, email and exp claims. */
    private String jwt(User user, String use, long ttlSeconds) {
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", user.id);
        payload.addProperty("email", user.email);
        payload.addProperty("token_use", use);
        payload.addProperty("iat", now());
        payload.addProperty("exp", now() + ttlSeconds);
        payload.addProperty("jti", ++counter);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString("stand-in".getBytes(StandardCharsets.UTF_8));
    }

    private static long exp(String jwt) {
        String payload = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
        return JsonParser.parseString(payload).getAsJsonObject().get("exp").getAsLong();
    }

    private static JsonObject tokens(Session session, boolean oauth) {
        JsonObject reply = new JsonObject();
        reply.addProperty(oauth ? "id_token" : "idToken", session.idToken);
        reply.addProperty(oauth ? "access_token" : "accessToken", session.accessToken);
        reply.addProperty(oauth ? "refresh_token" : "refreshToken", session.refreshToken);
        if (oauth) {
            reply.addProperty("expires_in", exp(session.idToken) - now());
            reply.addProperty("token_type", "Bearer");
        }
        return reply;
    }

    private JsonObject program(String programId) {
        for (JsonObject program : programs) {
            if (program.get("programId").getAsString().equals(programId)) return program;
        }
        return null;
    }

    private static boolean has(User user, String programId, String flag) {
        for (JsonObject record : user.purchases) {
            if (record.get("programId").getAsString().equals(programId) && record.get(flag).getAsBoolean()) return true;
        }
        return false;
    }

    /**
     * Program files, generated from the name: "<id>.dat" is 64 bytes of program data, any other
     * name (the .bmp and the banners) a small solid-colour BMP image.
     */
    private byte[] file(String name) {
        String id = name.replaceAll("(-banner2?)?\\.(dat|bmp)$", "");
        if (program(id) == null) return null;
        int seed = name.hashCode();
        if (name.endsWith(".dat")) {
            byte[] dat = new byte[64];
            new Random(seed).nextBytes(dat);
            return dat;
        }
        int size = 8, row = size * 3, length = 54 + row * size;
        byte[] bmp = new byte[length];
        bmp[0] = 'B';
        bmp[1] = 'M';
        int[][] fields = {{2, length}, {10, 54}, {14, 40}, {18, size}, {22, size}, {34, row * size}};
        for (int[] field : fields) {
            for (int i = 0; i < 4; i++) bmp[field[0] + i] = (byte) (field[1] >> (8 * i));
        }
        bmp[26] = 1;
        bmp[28] = 24;
        for (int i = 54; i < length; i++) bmp[i] = (byte) (seed >> (8 * (i % 3)));
        return bmp;
    }

    private static JsonObject code(int messageCode) {
        JsonObject reply = new JsonObject();
        reply.addProperty("messageCode", messageCode);
        return reply;
    }

    private static String str(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            try {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
