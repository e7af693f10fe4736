/*
 * Local replacement of the app's backend, for tests and the start command. The hosts that
 * BackendConfig names resolve nowhere; this is an HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) that answers the paths and JSON bodies the app's requests send and does
 * the work in memory: accounts keyed by e-mail, devices keyed by the server device id, PIN reset
 * codes (the mail it would send goes to mailLog and stdout), GCM keys and synced app lists. The
 * licence server's endpoints always refuse. Each request is noted in requestLog ("GET /v2/licenses/7/").
 *
 *   LocalBackend backend = LocalBackend.start();
 *   BackendConfig.setEndpoints(backend.ssldUrl, backend.licenseUrl, null);
 *   ...
 *   backend.stop();
 *
 * A refused request answers with the backend's error code both as HTTP status and in the body,
 * {"status":"...","statusCode":911}, as the app's handlers read either one.
 */
package localbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LocalBackend {
    // the codes the app's handlers expect (AuthFragment, RecoverPinViaPassHandler, RecoverPinViaEmailHandler)
    public static final int WRONG_PASSWORD = 910;
    public static final int WRONG_RESET_CODE = 911;
    public static final int RESET_CODE_EXPIRED = 915;
    public static final int EXISTING_ACCOUNT = 923;
    public static final int UNKNOWN_DEVICE = 404;
    public static final int REFUSED = 403;

    public static class Account {
        public String email, password, firstName, lastName;
    }

    public static class Device {
        public String id, uid, hardwareId, email, regKey;
        public JsonArray apps;
    }

    /** The base URLs to hand to BackendConfig.setEndpoints. */
    public final String ssldUrl, licenseUrl;
    /** One line per mail the backend would send, e.g. "to a@b.example: your PIN reset code is 123456". */
    public final List<String> mailLog = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    public volatile long resetCodeLifetimeMillis = 30 * 60 * 1000L;

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, Long> resetCodeExpiry = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextDeviceId = 1;

    /** Starts a server on a free port of 127.0.0.1. */
    public static LocalBackend start() throws IOException {
        LocalBackend backend = new LocalBackend(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    private LocalBackend(HttpServer server) {
        this.server = server;
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // the app strips "/android" from ssldUrl for the devices/ and licenses/ paths
        ssldUrl = base + "/android/v2/";
        licenseUrl = base + "/license";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Account account(String email) {
        return accounts.get(email);
    }

    /** An existing account; the password as the app sends it (PasswordEncoder's encoding). */
    public synchronized Account addAccount(String email, String password) {
        Account account = new Account();
        account.email = email;
        account.password = password;
        accounts.put(email, account);
        return account;
    }

    public synchronized Device device(String serverDeviceId) {
        return devices.get(serverDeviceId);
    }

    /** A device as an earlier sign-in on it left it: its uid and the account's e-mail (or null). */
    public synchronized Device addDevice(String uid, String email) {
        Device device = new Device();
        device.id = String.valueOf(nextDeviceId++);
        device.uid = uid;
        device.email = email;
        devices.put(device.id, device);
        return device;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requestLog.add(exchange.getRequestMethod() + " " + path);
        JsonObject answer;
        try {
            JsonElement parsed = body.isEmpty() ? null : JsonParser.parseString(body);
            JsonObject request = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            JsonObject id = object(request, "id");
            if (path.startsWith("/license") || path.startsWith("/v2/licenses") || path.equals("/android/v2/processWalletSubscription")) {
                answer = error(REFUSED, "refused");
            } else if (path.startsWith("/v2/devices/")) {
                answer = updateDevice(path.substring("/v2/devices/".length()), exchange.getRequestURI().getQuery(), request);
            } else if (path.equals("/android/v2/register")) {
                answer = register(id);
            } else if (path.equals("/android/v2/auth")) {
                answer = login(request, id);
            } else if (path.equals("/android/v2/loginWithFacebook") || path.equals("/android/v2/loginWithGoogle")) {
                answer = socialLogin(request, id);
            } else if (path.equals("/android/v2/updateRegKey")) {
                answer = updateRegKey(request, id);
            } else if (path.equals("/android/v2/appLockSync")) {
                answer = sync(request, id);
            } else if (path.equals("/android/v2/logout")) {
                answer = logout(id);
            } else if (path.equals("/android/v2/generateResetPinCode")) {
                answer = generateResetCode(id);
            } else if (path.equals("/android/v2/validateResetPinCode")) {
                answer = validateResetCode(request, id);
            } else {
                answer = error(404, "no such path");
            }
        } catch (RuntimeException e) {
            answer = error(400, String.valueOf(e));
        }
        // successful answers carry no statusCode; JsonRequest adds the HTTP status to them
        int status = answer.has("statusCode") ? answer.get("statusCode").getAsInt() : 200;
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // register: a new e-mail makes an account, an existing one answers 923
    private JsonObject register(JsonObject id) {
        String email = string(id, "email");
        if (accounts.containsKey(email)) {
            return error(EXISTING_ACCOUNT, "account exists");
        }
        return signedIn(addAccount(email, string(id, "password")), id, "register");
    }

    // auth: e-mail and password (910 when they do not match), or a purchase login by e-mail
    private JsonObject login(JsonObject request, JsonObject id) {
        String email = string(id, "email");
        Account account = accounts.get(email);
        if ("walletPurchase".equals(string(request, "type"))) {
            if (account == null) {
                account = addAccount(email, null);
            }
        } else if (account == null || !Objects.equals(account.password, string(id, "password"))) {
            return error(WRONG_PASSWORD, "wrong e-mail or password");
        }
        return signedIn(account, id, "login");
    }

    // Facebook or Google: the account of that e-mail, made on the first login, with the profile's names
    private JsonObject socialLogin(JsonObject request, JsonObject id) {
        String email = string(request, "email");
        Account account = accounts.get(email);
        if (account == null) {
            account = addAccount(email, null);
        }
        JsonObject details = object(request, "details");
        account.firstName = string(details, "firstName");
        account.lastName = string(details, "lastName");
        return signedIn(account, id, "login");
    }

    private JsonObject signedIn(Account account, JsonObject id, String operation) {
        Device device = deviceOf(id);
        if (device == null) {
            device = addDevice(string(id, "uid"), null);
        }
        device.email = account.email;
        JsonObject user = new JsonObject();
        user.addProperty("email", account.email);
        user.addProperty("firstName", account.firstName);
        user.addProperty("lastName", account.lastName);
        JsonObject answer = ok();
        answer.addProperty("deviceId", device.id);
        answer.addProperty("operation", operation);
        answer.add("user", user);
        return answer;
    }

    // PUT devices/<server device id>?access_token=a-<app>-<server device id>-<sha1 of the uid>: keeps the
    // hardware id, answers the device id (as a number; DeviceIdResponse reads it with getAsString)
    private JsonObject updateDevice(String serverDeviceId, String query, JsonObject request) {
        Device device = devices.get(serverDeviceId);
        if (device == null) {
            return error(UNKNOWN_DEVICE, "unknown device");
        }
        if (query == null || !query.endsWith("-" + device.id + "-" + sha1(device.uid))) {
            return error(401, "unauthorized");
        }
        device.hardwareId = string(object(object(request, "data"), "attributes"), "hardware_id");
        JsonObject data = new JsonObject();
        data.addProperty("type", "devices");
        data.addProperty("id", Long.valueOf(device.id));
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    // UpdateRegKeyRequest and ProfileModel both send the key as info.registrationId
    private JsonObject updateRegKey(JsonObject request, JsonObject id) {
        Device device = deviceOf(id);
        if (device == null) {
            return error(UNKNOWN_DEVICE, "unknown device");
        }
        device.regKey = string(object(request, "info"), "registrationId");
        return ok();
    }

    // keeps the uploaded list for the device and answers it back as SyncResponse's apps
    private JsonObject sync(JsonObject request, JsonObject id) {
        Device device = deviceOf(id);
        if (device == null) {
            return error(UNKNOWN_DEVICE, "unknown device");
        }
        JsonObject info = object(request, "info");
        device.apps = info.has("apps") && info.get("apps").isJsonArray() ? info.getAsJsonArray("apps") : new JsonArray();
        JsonObject answer = ok();
        answer.add("apps", device.apps);
        return answer;
    }

    private JsonObject logout(JsonObject id) {
        Device device = deviceOf(id);
        if (device == null) {
            return error(UNKNOWN_DEVICE, "unknown device");
        }
        device.email = null;
        return ok();
    }

    // a new code for the e-mail of the account signed in on the device, sent by mail
    private JsonObject generateResetCode(JsonObject id) {
        Device device = deviceOf(id);
        if (device == null || device.email == null) {
            return error(UNKNOWN_DEVICE, "no account on this device");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        resetCodes.put(device.email, code);
        resetCodeExpiry.put(device.email, System.currentTimeMillis() + resetCodeLifetimeMillis);
        String mail = "to " + device.email + ": your PIN reset code is " + code;
        mailLog.add(mail);
        System.out.println("[LocalBackend] mail " + mail);
        return ok();
    }

    // 911 without a code or for a wrong one, 915 for an expired one; a code is used once
    private JsonObject validateResetCode(JsonObject request, JsonObject id) {
        Device device = deviceOf(id);
        String email = device == null ? null : device.email;
        String code = resetCodes.get(email);
        if (code == null) {
            return error(WRONG_RESET_CODE, "wrong reset code");
        }
        if (System.currentTimeMillis() >= resetCodeExpiry.get(email)) {
            resetCodes.remove(email);
            return error(RESET_CODE_EXPIRED, "reset code expired");
        }
        if (!code.equals(string(request, "resetCode"))) {
            return error(WRONG_RESET_CODE, "wrong reset code");
        }
        resetCodes.remove(email);
        return ok();
    }

    // the id block carries the server device id once the device has one, and the uid always
    private Device deviceOf(JsonObject id) {
        Device device = devices.get(string(id, "deviceId"));
        String uid = string(id, "uid");
        for (Device d : devices.values()) {
            if (device == null && uid != null && uid.equals(d.uid)) {
                device = d;
            }
        }
        return device;
    }

    private static String sha1(String text) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new java.math.BigInteger(1, hash));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        return answer;
    }

    private static JsonObject error(int code, String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("statusCode", code);
        return answer;
    }

    private static JsonObject object(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
