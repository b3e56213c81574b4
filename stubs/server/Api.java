/*
 * Stand-in for the app's own HTTP API (the endpoints of co/sybera/app/api/APIService.kt): the
 * endpoints and the in-memory state behind them. Server.java does the HTTP side.
 *
 * Answers follow what the app's response classes (app/api/*Response.kt) and callbacks
 * (app/net/callback) read: every body carries status {errCode, errMsg}; errCode "200" is success,
 * any code of 400 or more is an error the app shows (422 has fixed texts in several callbacks).
 * A missing or unknown session answers HTTP 401. Success messages never contain the word the app
 * treats as a session error.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The constructor maps each route path to a handler, and handle, synchronized so only one request
 * at a time reads or changes the maps, looks the path up and runs its handler. Most handlers first
 * find the caller through auth, by session token or a hub's device id, then check through
 * memberLock or adminLock that the caller holds a key, or the admin key, to the lock named by
 * lockId. They then change the in-memory maps and return an ok body, or throw Fail with a status
 * and an HTTP code. Ids of every kind come from one counter that starts above 100, so no two ids
 * are ever the same, even across maps.
 */
final class Api {

    /** A refused call: {@code status} goes into the body; {@code http} is 200 unless the session is missing. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int http;

        Fail(int status, String message) {
            this(status, 200, message);
        }

        Fail(int status, int http, String message) {
            super(message);
            this.status = status;
            this.http = http;
        }
    }

    /** One uploaded file of a multipart body. */
    static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** One decoded request: form fields, uploaded files, the session header, and the URL the client used. */
    static final class Request {
        final Map<String, String> fields;
        final Map<String, Upload> files;
        final String sessionHeader;
        final String baseUrl;

        Request(Map<String, String> fields, Map<String, Upload> files, String sessionHeader, String baseUrl) {
            this.fields = fields;
            this.files = files;
            this.sessionHeader = sessionHeader;
            this.baseUrl = baseUrl;
        }

        String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }

        long getLong(String name) {
            return asLong(get(name));
        }

        int getInt(String name, int fallback) {
            String value = get(name);
            return value.isEmpty() ? fallback : (int) asLong(value);
        }
    }

    // ---- state ---------------------------------------------------------------------------------

    static final class User {
        int id;
        String username = "", name = "", phone = "", email = "", gender = "", password = "", avatar = "";
        String gId = "", gToken = "", fbId = "", fbToken = "";
        boolean verified, subscribeNews;
    }

    static final class Otp {
        String id, phone, code;
        long expiresAt;
    }

    static final class Lock {
        int id;
        /** The values sent to api/locks/init, by field name; edits update lockAlias, noKeyPwd and pwdInfo. */
        final Map<String, String> data = new LinkedHashMap<>();
        String city = "", address = "";
    }

    static final class Key {
        int id, lockId;
        /** 0 while the guest has no account; bound when a matching user registers. */
        int userId;
        boolean admin;
        String name = "", phone = "", email = "", avatar = "", remarks = "";
        long startDate, endDate;
    }

    static final class Passcode {
        int id, lockId, version, type;
        String code = "", label = "";
        long startDate, endDate, sendDate;
    }

    /** A fingerprint or an identity card stored on a lock. */
    static final class Credential {
        int id, lockId;
        String number = "", label = "";
        long startDate, endDate, updateDate;
    }

    static final class Record {
        int lockId, recordType, success, uid;
        String password;
        long lockDate;
    }

    static final class Hub {
        int id, userId;
        String deviceId;
        /** Commands stored for this hub by api/hubs/send; nothing is pushed to a device. */
        final JsonArray commands = new JsonArray();
    }

    static final String ADMIN_USER_TYPE = "110301";
    static final String GUEST_USER_TYPE = "110302";
    static final long OTP_LIFETIME_MS = 300_000L;
    static final long HUB_COMMAND_LIFETIME_MS = 60_000L;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Otp> otps = new HashMap<>();
    private final Set<String> verifiedPhones = new HashSet<>();
    private final Map<Integer, Lock> locks = new LinkedHashMap<>();
    private final Map<Integer, Key> keys = new LinkedHashMap<>();
    private final Map<Integer, Passcode> passcodes = new LinkedHashMap<>();
    private final Map<Integer, Credential> fingerprints = new LinkedHashMap<>();
    private final Map<Integer, Credential> cards = new LinkedHashMap<>();
    private final List<Record> records = new ArrayList<>();
    private final Map<Integer, Hub> hubs = new LinkedHashMap<>();
    /** Uploaded pictures by file name, served back by Server on GET /avatars/{name}. */
    final Map<String, Upload> avatars = new HashMap<>();

    private final Random random = new Random();
    private int lastId = 100;

    private final Map<String, Function<Request, JsonObject>> routes = new HashMap<>();

    Api() {
        routes.put("api/users/check_username", this::checkUsername);
        routes.put("api/smsverifications/requestToken", this::requestOtp);
        routes.put("api/smsverifications/verifyToken", this::verifyOtp);
        routes.put("api/users/register_local", r -> register(r, "", "", ""));
        routes.put("api/users/register_google", r -> register(r, r.get("g_id"), r.get("g_token"), ""));
        routes.put("api/users/register_facebook", r -> register(r, "", "", r.get("fb_id")));
        routes.put("api/users/signin_local", this::signInLocal);
        routes.put("api/users/signin_google", r -> signInSocial(userBy(u -> u.gId, r.get("g_id"))));
        routes.put("api/users/signin_facebook", r -> signInSocial(userBy(u -> u.fbId, r.get("fb_id"))));
        routes.put("api/users/forgotPassword", this::forgotPassword);
        routes.put("api/users/changepassword", this::changePassword);
        routes.put("api/users/editProfile", this::editProfile);
        routes.put("api/containers/uploadAvatar", this::uploadAvatar);

        routes.put("api/locks/init", this::initLock);
        routes.put("api/locks/edit", this::editLock);
        routes.put("api/locks/editMaster", this::editMaster);
        routes.put("api/locks/listGuest", this::listGuest);
        routes.put("api/locks/resetEkey", this::resetEkey);
        routes.put("api/locks/resetPasscode", this::resetPasscode);
        routes.put("api/keys/listKey", r -> keyList(auth(r)));
        routes.put("api/keys/sendKey", this::sendKey);
        routes.put("api/keys/edit", this::editKey);
        routes.put("api/keys/delete", this::deleteKey);

        routes.put("api/passcodes/list", this::listPasscodes);
        routes.put("api/passcodes/add", this::addPasscode);
        routes.put("api/passcodes/get", this::getPasscode);
        routes.put("api/passcodes/delete", this::deletePasscode);
        routes.put("api/fingerprints/list", r -> listCredentials(r, fingerprints, "list", "fpId", "fingerprintNumber"));
        routes.put("api/fingerprints/add", r -> addCredential(r, fingerprints, "fingerprintNumber", "fingerprint"));
        routes.put("api/fingerprints/edit", r -> editCredential(r, fingerprints, "fpId"));
        routes.put("api/fingerprints/delete", r -> deleteCredential(r, fingerprints, "fpId"));
        routes.put("api/identitycards/list", r -> listCredentials(r, cards, "cardList", "cardId", "cardNumber"));
        routes.put("api/identitycards/add", r -> addCredential(r, cards, "cardNumber", "card"));
        routes.put("api/identitycards/edit", r -> editCredential(r, cards, "cardId"));
        routes.put("api/identitycards/delete", r -> deleteCredential(r, cards, "cardId"));
        routes.put("api/histories/upload", this::uploadHistory);
        routes.put("api/histories/list", this::listHistory);

        routes.put("api/hubs/add", this::addHub);
        routes.put("api/hubs/list", this::listHubs);
        routes.put("api/hubs/delete", this::deleteHub);
        routes.put("api/hubs/getKeys", r -> keyList(users.get(hub(r).userId)));
        routes.put("api/hubs/send", this::sendToHub);
        routes.put("api/hubs/callback", this::hubCallback);
        routes.put("api/hubs/uploadHistory", this::hubUploadHistory);
        routes.put("api/hubs/updateDeviceId", this::updateDeviceId);
    }

    /** Answers one POST to {@code route} (the path without its leading slash). */
    synchronized JsonObject handle(String route, Request r) {
        Function<Request, JsonObject> endpoint = routes.get(route);
        if (endpoint == null) throw new Fail(404, 404, "Unknown endpoint " + route);
        return endpoint.apply(r);
    }

    // ---- users ---------------------------------------------------------------------------------

    private JsonObject checkUsername(Request r) {
        User u = findUser(r.get("username"));
        JsonObject o = ok();
        o.addProperty("is_registered", u != null);
        o.addProperty("is_verified", u != null && u.verified);
        if (u != null) {
            o.addProperty("name", u.name);
            o.addProperty("email", u.email);
            if (!u.gId.isEmpty()) o.addProperty("g_id", u.gId);
            if (!u.fbId.isEmpty()) o.addProperty("fb_id", u.fbId);
        }
        return o;
    }

    private JsonObject requestOtp(Request r) {
        String phone = r.get("phoneNumber");
        String email = r.get("emailAddress");
        if (phone.isEmpty()) throw new Fail(422, "A phone number is required");
        Otp otp = new Otp();
        otp.id = String.valueOf(nextId());
        otp.phone = phone;
        otp.code = String.format("%04d", random.nextInt(10_000));
        otp.expiresAt = now() + OTP_LIFETIME_MS;
        otps.put(otp.id, otp);
        Server.log("verification code for " + (email.isEmpty() ? "phone " + phone : "e-mail " + email)
                + ": " + otp.id.substring(otp.id.length() - 2) + "-" + otp.code
                + " (enter " + otp.code + "; id " + otp.id + ", valid " + OTP_LIFETIME_MS / 1000 + " s)");
        JsonObject o = ok();
        o.addProperty("id", otp.id);
        return o;
    }

    private JsonObject verifyOtp(Request r) {
        Otp otp = otps.get(r.get("id"));
        if (otp == null || !otp.phone.equals(r.get("phoneNumber")) || !otp.code.equals(r.get("token"))
                || now() > otp.expiresAt) {
            throw new Fail(422, "Invalid verification code");
        }
        otps.remove(otp.id);
        verifiedPhones.add(otp.phone);
        for (User u : users.values()) {
            if (otp.phone.equals(u.phone) || otp.phone.equals(u.username)) u.verified = true;
        }
        return ok();
    }

    /** register_local, register_google and register_facebook: the social ids are empty for the others. */
    private JsonObject register(Request r, String gId, String gToken, String fbId) {
        String username = r.get("username");
        String phone = r.get("phone");
        if (username.isEmpty()) throw new Fail(422, "A username is required");
        User existing = findUser(username);
        if (existing == null) existing = findUser(phone);
        if (existing == null && !gId.isEmpty()) existing = userBy(x -> x.gId, gId);
        if (existing == null && !fbId.isEmpty()) existing = userBy(x -> x.fbId, fbId);
        if (existing != null && existing.verified) throw new Fail(422, "This account is already registered");

        // An account that was never verified is taken over by the new registration.
        User u = existing != null ? existing : new User();
        if (existing == null) u.id = nextId();
        u.username = username;
        u.name = r.get("name");
        u.phone = phone;
        u.email = r.get("email");
        u.gender = r.get("gender");
        u.password = r.get("password");
        u.subscribeNews = Boolean.parseBoolean(r.get("subscribe_news"));
        u.gId = gId;
        u.gToken = gToken;
        u.fbId = fbId;
        u.fbToken = r.get("fb_token");
        u.verified = verifiedPhones.contains(phone) || verifiedPhones.contains(username);
        users.put(u.id, u);
        for (Key k : keys.values()) {
            if (k.userId == 0 && matches(u, k)) k.userId = u.id;
        }
        Server.log("registered user " + u.id + " (" + u.username + ")" + (u.verified ? "" : ", not verified"));
        return signedIn(u);
    }

    private JsonObject signInLocal(Request r) {
        User u = findUser(r.get("username"));
        if (u == null || u.password.isEmpty() || !u.password.equals(r.get("password"))) {
            throw new Fail(401, "Incorrect username or password");
        }
        return withFlags(signedIn(u), u);
    }

    /** An unknown social id is no error: the app then goes on to registration. */
    private JsonObject signInSocial(User u) {
        if (u == null) {
            JsonObject o = ok();
            o.addProperty("is_registered", false);
            o.addProperty("is_verified", false);
            return o;
        }
        return withFlags(signedIn(u), u);
    }

    private JsonObject forgotPassword(Request r) {
        User u = findUser(r.get("userId"));
        if (u == null) throw new Fail(422, "No account found for " + r.get("userId"));
        u.password = Long.toString(Math.abs(random.nextLong()) % 100_000_000L + 100_000_000L, 36);
        Server.log("new password for " + u.username + " (to be e-mailed to " + u.email + "): " + u.password);
        return ok();
    }

    private JsonObject changePassword(Request r) {
        User u = auth(r);
        if (!u.password.equals(r.get("currentPassword"))) throw new Fail(422, "The current password is incorrect");
        if (r.get("password").isEmpty()) throw new Fail(422, "The new password is empty");
        u.password = r.get("password");
        return ok();
    }

    private JsonObject editProfile(Request r) {
        User u = auth(r);
        u.name = r.get("name");
        u.phone = r.get("phone");
        u.email = r.get("email");
        u.gender = r.get("gender");
        u.avatar = r.get("avatar");
        JsonObject o = ok();
        o.addProperty("avatar", u.avatar);
        return o;
    }

    private JsonObject uploadAvatar(Request r) {
        Upload file = r.files.get("avatar");
        if (file == null || file.bytes.length == 0) throw new Fail(422, "No avatar file was sent");
        String name = "avatar-" + nextId() + extension(file.fileName);
        avatars.put(name, file);
        JsonObject o = ok();
        o.addProperty("avatar", r.baseUrl + "avatars/" + name);
        return o;
    }

    // ---- locks and keys ------------------------------------------------------------------------

    private static final String[] INIT_FIELDS = {"lockName", "lockAlias", "lockMac", "lockKey", "lockFlagPos",
            "aesKeyStr", "lockVersion", "date", "adminPwd", "noKeyPwd", "deletePwd", "pwdInfo", "timestamp",
            "specialValue", "electricQuantity", "timezoneRawOffset", "modelNum", "hardwareRevision",
            "firmwareRevision"};

    private JsonObject initLock(Request r) {
        User u = auth(r);
        String mac = r.get("lockMac");
        if (mac.isEmpty()) throw new Fail(422, "lockMac is required");
        // A lock set up again after a reset replaces what was stored for it before.
        locks.values().stream().filter(l -> mac.equalsIgnoreCase(l.data.get("lockMac")))
                .map(l -> l.id).collect(Collectors.toList()).forEach(this::removeLock);
        Lock lock = new Lock();
        lock.id = nextId();
        for (String f : INIT_FIELDS) lock.data.put(f, r.get(f));
        locks.put(lock.id, lock);
        Key admin = new Key();
        admin.id = nextId();
        admin.lockId = lock.id;
        admin.userId = u.id;
        admin.admin = true;
        keys.put(admin.id, admin);
        Server.log("lock " + lock.id + " (" + mac + ") set up by user " + u.id + ", admin key " + admin.id);
        JsonObject o = ok();
        o.addProperty("keyId", admin.id);
        o.addProperty("lockId", lock.id);
        return o;
    }

    private JsonObject editLock(Request r) {
        Lock lock = adminLock(auth(r), r.get("lockId"));
        lock.data.put("lockAlias", r.get("lockAlias"));
        lock.city = r.get("lockCity");
        lock.address = r.get("lockAddress");
        return ok();
    }

    private JsonObject editMaster(Request r) {
        Lock lock = adminLock(auth(r), r.get("lockId"));
        if (r.get("password").isEmpty()) throw new Fail(422, "The master passcode is empty");
        lock.data.put("noKeyPwd", r.get("password"));
        return ok();
    }

    private JsonObject resetEkey(Request r) {
        Lock lock = adminLock(auth(r), r.get("lockId"));
        keys.values().removeIf(k -> k.lockId == lock.id && !k.admin);
        return ok();
    }

    private JsonObject resetPasscode(Request r) {
        Lock lock = adminLock(auth(r), r.get("lockId"));
        lock.data.put("pwdInfo", r.get("pwdInfo"));
        passcodes.values().removeIf(p -> p.lockId == lock.id);
        return ok();
    }

    /** All keys of the lock, the admin's first. */
    private JsonObject listGuest(Request r) {
        Lock lock = memberLock(auth(r), r.get("lockId"));
        List<Key> list = keys.values().stream().filter(k -> k.lockId == lock.id)
                .sorted(Comparator.comparing((Key k) -> !k.admin)).collect(Collectors.toList());
        JsonArray items = new JsonArray();
        for (Key k : page(list, r)) {
            User holder = users.get(k.userId);
            JsonObject o = new JsonObject();
            o.addProperty("keyId", k.id);
            o.addProperty("openid", k.userId);
            o.addProperty("username", holder != null ? holder.username : k.phone.isEmpty() ? k.email : k.phone);
            o.addProperty("name", !k.name.isEmpty() || holder == null ? k.name : holder.name);
            o.addProperty("avatar", !k.avatar.isEmpty() || holder == null ? k.avatar : holder.avatar);
            o.addProperty("startDate", k.startDate);
            o.addProperty("endDate", k.endDate);
            items.add(o);
        }
        JsonObject o = ok();
        o.add("list", items);
        return o;
    }

    private JsonObject sendKey(Request r) {
        Lock lock = adminLock(auth(r), r.get("lockId"));
        Key k = new Key();
        k.lockId = lock.id;
        k.email = r.get("email");
        k.phone = r.get("phone");
        k.name = r.get("name");
        k.avatar = r.get("avatar");
        k.remarks = r.get("remarks");
        k.startDate = r.getLong("startDate");
        k.endDate = r.getLong("endDate");
        if (k.phone.isEmpty() && k.email.isEmpty()) throw new Fail(422, "A phone number or e-mail is required");
        User guest = k.phone.isEmpty() ? null : findUser(k.phone);
        if (guest == null && !k.email.isEmpty()) guest = findUser(k.email);
        if (guest != null) k.userId = guest.id;
        for (Key other : keys.values()) {
            boolean same = guest != null ? other.userId == guest.id
                    : other.userId == 0 && (sameText(other.phone, k.phone) || sameText(other.email, k.email));
            if (other.lockId == lock.id && same) throw new Fail(422, "This user already has a key for this lock");
        }
        k.id = nextId();
        keys.put(k.id, k);
        Server.log("e-key " + k.id + " for lock " + lock.id + " sent to " + k.name + " (" + k.phone + " " + k.email
                + ")" + (guest == null ? ", held until that user registers" : ", user " + guest.id));
        JsonObject o = ok();
        o.addProperty("keyId", String.valueOf(k.id));
        return o;
    }

    private JsonObject editKey(Request r) {
        Lock lock = adminLock(auth(r), r.get("lockId"));
        Key k = keys.get((int) r.getLong("keyId"));
        if (k == null || k.lockId != lock.id) throw new Fail(404, "Unknown keyId " + r.get("keyId"));
        k.startDate = r.getLong("startDate");
        k.endDate = r.getLong("endDate");
        JsonObject o = ok();
        o.addProperty("keyId", String.valueOf(k.id));
        return o;
    }

    /** Deleting an admin key removes the lock and everything stored for it (the lock was reset). */
    private JsonObject deleteKey(Request r) {
        User u = auth(r);
        Key k = keys.get((int) r.getLong("keyId"));
        if (k == null) throw new Fail(404, "Unknown keyId " + r.get("keyId"));
        if (k.userId != u.id) adminLock(u, String.valueOf(k.lockId));
        if (k.admin) {
            removeLock(k.lockId);
            Server.log("lock " + k.lockId + " removed with its admin key " + k.id);
        } else {
            keys.remove(k.id);
        }
        return ok();
    }

    /** KeyListResponse2: every key the user holds, with the lock data stored at init. */
    private JsonObject keyList(User u) {
        JsonArray list = new JsonArray();
        for (Key k : keys.values()) {
            if (k.userId != u.id) continue;
            Lock lock = locks.get(k.lockId);
            Map<String, String> d = lock.data;
            JsonObject o = new JsonObject();
            o.addProperty("lockId", lock.id);
            o.addProperty("keyId", k.id);
            o.addProperty("userType", k.admin ? ADMIN_USER_TYPE : GUEST_USER_TYPE);
            o.addProperty("keyStatus", k.admin || valid(k.startDate, k.endDate) ? "1" : "0");
            for (String f : new String[]{"lockName", "lockAlias", "lockMac", "lockKey", "adminPwd", "noKeyPwd",
                    "deletePwd", "aesKeyStr", "modelNum"}) {
                o.addProperty(f, d.get(f));
            }
            o.addProperty("lockFlagPos", (int) asLong(d.get("lockFlagPos")));
            o.addProperty("electricQuantity", (int) asLong(d.get("electricQuantity")));
            o.addProperty("timezoneRawOffset", asLong(d.get("timezoneRawOffset")));
            JsonElement version = parse(d.get("lockVersion"));
            if (version != null && version.isJsonObject()) o.add("lockVersion", version);
            o.addProperty("startDate", k.startDate);
            o.addProperty("endDate", k.endDate);
            o.addProperty("totalShared", String.valueOf(keys.values().stream()
                    .filter(g -> g.lockId == lock.id && !g.admin).count()));
            o.addProperty("lockAddress", lock.address);
            o.addProperty("lockCityName", lock.city);
            o.addProperty("avatar", k.avatar);
            list.add(o);
        }
        JsonObject o = ok();
        o.add("keyList", list);
        return o;
    }

    // ---- passcodes, fingerprints, cards --------------------------------------------------------

    private JsonObject listPasscodes(Request r) {
        Lock lock = memberLock(auth(r), r.get("lockId"));
        JsonArray items = new JsonArray();
        for (Passcode p : page(passcodes.values().stream().filter(p -> p.lockId == lock.id)
                .collect(Collectors.toList()), r)) {
            JsonObject o = new JsonObject();
            o.addProperty("keyboardPwdId", p.id);
            o.addProperty("lockId", p.lockId);
            o.addProperty("keyboardPwd", p.code);
            o.addProperty("keyboardPwdVersion", p.version);
            o.addProperty("keyboardPwdType", p.type);
            o.addProperty("startDate", p.startDate);
            o.addProperty("endDate", p.endDate);
            o.addProperty("sendDate", p.sendDate);
            o.addProperty("labelPasscode", p.label);
            items.add(o);
        }
        JsonObject o = ok();
        o.add("list", items);
        return o;
    }

    private JsonObject addPasscode(Request r) {
        Lock lock = memberLock(auth(r), r.get("lockId"));
        String code = r.get("keyboardPwd");
        if (code.isEmpty()) throw new Fail(422, "The password is empty");
        if (passcodes.values().stream().anyMatch(p -> p.lockId == lock.id && p.code.equals(code))) {
            throw new Fail(422, "This password is already in use on the lock");
        }
        Passcode p = storePasscode(lock, code, r.getLong("startdate"), r.getLong("enddate"), r.get("labelPasscode"));
        JsonObject o = ok();
        o.addProperty("keyboardPwdId", p.id);
        return o;
    }

    /** Makes a code for the period asked and keeps it, so the next list shows it. */
    private JsonObject getPasscode(Request r) {
        Lock lock = memberLock(auth(r), r.get("lockId"));
        String code;
        do {
            code = String.format("%06d", random.nextInt(1_000_000));
        } while (code.equals(lock.data.get("noKeyPwd")) || usedOn(lock, code));
        Passcode p = storePasscode(lock, code, r.getLong("startDate"), r.getLong("endDate"), r.get("labelPasscode"));
        p.version = r.getInt("keyboardPwdVersion", p.version);
        p.type = r.getInt("keyboardPwdType", p.type);
        Server.log("passcode " + p.id + " made for lock " + lock.id + ": " + code);
        JsonObject o = ok();
        o.addProperty("keyboardPwdId", p.id);
        return o;
    }

    private JsonObject deletePasscode(Request r) {
        Lock lock = memberLock(auth(r), r.get("lockId"));
        Passcode p = passcodes.get((int) r.getLong("keyboardPwdId"));
        if (p == null || p.lockId != lock.id) throw new Fail(404, "Unknown keyboardPwdId " + r.get("keyboardPwdId"));
        passcodes.remove(p.id);
        return ok();
    }

    private JsonObject listCredentials(Request r, Map<Integer, Credential> store, String listKey, String idKey,
                                       String numberKey) {
        Lock lock = memberLock(auth(r), r.get("lockId"));
        JsonArray items = new JsonArray();
        for (Credential c : page(store.values().stream().filter(c -> c.lockId == lock.id)
                .collect(Collectors.toList()), r)) {
            JsonObject o = new JsonObject();
            o.addProperty(idKey, String.valueOf(c.id));
            o.addProperty("lockId", c.lockId);
            o.addProperty("label", c.label);
            o.addProperty(numberKey, c.number);
            o.addProperty("startDate", c.startDate);
            o.addProperty("endDate", c.endDate);
            o.addProperty("updateDate", c.updateDate);
            items.add(o);
        }
        JsonObject o = ok();
        o.add(listKey, items);
        return o;
    }

    private JsonObject addCredential(Request r, Map<Integer, Credential> store, String numberKey, String what) {
        Lock lock = memberLock(auth(r), r.get("lockId"));
        Credential c = new Credential();
        c.id = nextId();
        c.lockId = lock.id;
        c.number = r.get(numberKey);
        if (c.number.isEmpty()) throw new Fail(422, numberKey + " is required");
        c.label = r.get("label");
        c.startDate = r.getLong("startDate");
        c.endDate = r.getLong("endDate");
        c.updateDate = now();
        store.put(c.id, c);
        Server.log(what + " " + c.id + " (" + c.number + ") stored for lock " + lock.id);
        return ok();
    }

    private JsonObject editCredential(Request r, Map<Integer, Credential> store, String idKey) {
        Credential c = credential(r, store, idKey);
        c.label = r.get("label");
        c.startDate = r.getLong("startDate");
        c.endDate = r.getLong("endDate");
        c.updateDate = now();
        return ok();
    }

    private JsonObject deleteCredential(Request r, Map<Integer, Credential> store, String idKey) {
        store.remove(credential(r, store, idKey).id);
        return ok();
    }

    private Credential credential(Request r, Map<Integer, Credential> store, String idKey) {
        Lock lock = memberLock(auth(r), r.get("lockId"));
        Credential c = store.get((int) r.getLong(idKey));
        if (c == null || c.lockId != lock.id) throw new Fail(404, "Unknown " + idKey + " " + r.get(idKey));
        return c;
    }

    // ---- histories -----------------------------------------------------------------------------

    private JsonObject uploadHistory(Request r) {
        User u = auth(r);
        return storeRecords(memberLock(u, r.get("lockId")), u, r.get("records"));
    }

    /**
     * Reads the lock's operation log as uploaded (a JSON array of records). Each record may name
     * its type (recordType), result (success, 1 when absent), time (lockDate or operateDate), user
     * (uid or openid) and passcode (password or keyboardPwd). Records already stored are skipped.
     */
    private JsonObject storeRecords(Lock lock, User uploader, String raw) {
        JsonElement parsed = parse(raw);
        if (parsed != null && parsed.isJsonObject() && parsed.getAsJsonObject().has("list")) {
            parsed = parsed.getAsJsonObject().get("list");
        }
        if (parsed == null || !parsed.isJsonArray()) throw new Fail(422, "records must be a JSON array");
        int added = 0;
        for (JsonElement e : parsed.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject j = e.getAsJsonObject();
            Record rec = new Record();
            rec.lockId = lock.id;
            rec.recordType = (int) asLong(text(j, "recordType"));
            String success = text(j, "success");
            rec.success = success == null ? 1 : "true".equalsIgnoreCase(success) ? 1 : (int) asLong(success);
            rec.lockDate = asLong(text(j, "lockDate", "operateDate"));
            if (rec.lockDate == 0) rec.lockDate = now();
            rec.uid = (int) asLong(text(j, "uid", "openid"));
            rec.password = text(j, "password", "keyboardPwd");
            if (records.stream().noneMatch(x -> x.lockId == rec.lockId && x.recordType == rec.recordType
                    && x.lockDate == rec.lockDate && x.uid == rec.uid && sameText(x.password, rec.password))) {
                records.add(rec);
                added++;
            }
        }
        Server.log(added + " history records stored for lock " + lock.id + " (from user " + uploader.id + ")");
        return ok();
    }

    /** Newest first; fullName and avatar are those of the user who operated the lock, or the passcode's label. */
    private JsonObject listHistory(Request r) {
        Lock lock = memberLock(auth(r), r.get("lockId"));
        long from = r.getLong("startDate");
        long to = r.getLong("endDate");
        List<Record> list = records.stream()
                .filter(x -> x.lockId == lock.id && (from <= 0 || x.lockDate >= from) && (to <= 0 || x.lockDate <= to))
                .sorted(Comparator.comparingLong((Record x) -> x.lockDate).reversed())
                .collect(Collectors.toList());
        JsonArray items = new JsonArray();
        for (Record x : page(list, r)) {
            User actor = users.get(x.uid);
            String fullName = actor != null ? actor.name : null;
            if (fullName == null && x.password != null) {
                fullName = passcodes.values().stream().filter(p -> p.lockId == lock.id && p.code.equals(x.password))
                        .map(p -> p.label).findFirst().orElse(null);
            }
            JsonObject o = new JsonObject();
            o.addProperty("lockId", x.lockId);
            o.addProperty("recordType", x.recordType);
            o.addProperty("success", x.success);
            o.addProperty("password", x.password);
            o.addProperty("lockDate", x.lockDate);
            o.addProperty("fullName", fullName);
            o.addProperty("avatar", actor != null ? actor.avatar : null);
            items.add(o);
        }
        int size = Math.max(1, r.getInt("pageSize", 20));
        JsonObject o = ok();
        o.add("list", items);
        o.addProperty("pages", (list.size() + size - 1) / size);
        return o;
    }

    // ---- hubs ----------------------------------------------------------------------------------

    /** Registers the phone (deviceId) as a hub of the user named by username/password, g_id or fb_id. */
    private JsonObject addHub(Request r) {
        User u;
        if (!r.get("g_id").isEmpty()) {
            u = userBy(x -> x.gId, r.get("g_id"));
        } else if (!r.get("fb_id").isEmpty()) {
            u = userBy(x -> x.fbId, r.get("fb_id"));
        } else {
            u = findUser(r.get("username"));
            if (u != null && (u.password.isEmpty() || !u.password.equals(r.get("password")))) u = null;
        }
        if (u == null) throw new Fail(422, "Unknown account or wrong password");
        String deviceId = r.get("deviceId");
        if (deviceId.isEmpty()) throw new Fail(422, "deviceId is required");
        Hub h = hubs.values().stream().filter(x -> x.deviceId.equals(deviceId)).findFirst().orElse(null);
        if (h == null) {
            h = new Hub();
            h.id = nextId();
            h.deviceId = deviceId;
            hubs.put(h.id, h);
        }
        h.userId = u.id;
        Server.log("hub " + h.id + " registered for user " + u.id);
        return hubAnswer(h);
    }

    private JsonObject listHubs(Request r) {
        User u = auth(r);
        JsonArray list = new JsonArray();
        for (Hub h : hubs.values()) {
            if (h.userId != u.id) continue;
            JsonObject o = new JsonObject();
            o.addProperty("hubId", h.id);
            o.addProperty("userId", h.userId);
            o.addProperty("deviceId", h.deviceId);
            o.add("commands", h.commands);
            list.add(o);
        }
        JsonObject o = ok();
        o.add("hubs", list);
        return o;
    }

    private JsonObject deleteHub(Request r) {
        User u = auth(r);
        Hub h = hubs.get((int) r.getLong("hubId"));
        if (h == null || h.userId != u.id) throw new Fail(422, "This hub is not yours");
        hubs.remove(h.id);
        return hubAnswer(h);
    }

    /**
     * Stores the command for every hub whose user holds a key to the lock. Lock and unlock get the
     * validUntil the hub requires; the server pushes nothing to a device.
     */
    private JsonObject sendToHub(Request r) {
        Lock lock = memberLock(auth(r), r.get("lockId"));
        String command = r.get("command");
        String parameter = r.get("data");
        if (command.equals("unlock") || command.equals("lock")) {
            JsonObject p = new JsonObject();
            p.addProperty("validUntil", now() + HUB_COMMAND_LIFETIME_MS);
            parameter = p.toString();
        }
        int stored = 0;
        for (Hub h : hubs.values()) {
            if (keys.values().stream().noneMatch(k -> k.lockId == lock.id && k.userId == h.userId)) continue;
            JsonObject message = new JsonObject();
            message.addProperty("lockId", String.valueOf(lock.id));
            message.addProperty("command", command);
            message.addProperty("parameter", parameter);
            message.addProperty("sentAt", now());
            h.commands.add(message);
            Server.log("hub " + h.id + " <- " + message + " (stored; nothing is pushed)");
            stored++;
        }
        if (stored == 0) throw new Fail(422, "No hub holds a key for this lock");
        return ok();
    }

    private JsonObject hubUploadHistory(Request r) {
        Hub h = hub(r);
        return storeRecords(hubLock(h, r.get("lockId")), users.get(h.userId), r.get("records"));
    }

    /** The hub reports a passcode it added to or deleted from the lock. */
    private JsonObject hubCallback(Request r) {
        Hub h = hub(r);
        JsonElement parsed = parse(r.get("payload"));
        if (parsed == null || !parsed.isJsonObject()) throw new Fail(422, "payload must be a JSON object");
        JsonObject payload = parsed.getAsJsonObject();
        Lock lock = hubLock(h, text(payload, "lockId"));
        String process = String.valueOf(text(payload, "process"));
        if (process.equals("addPasscode")) {
            storePasscode(lock, String.valueOf(text(payload, "keyboardPwd")), asLong(text(payload, "startdate")),
                    asLong(text(payload, "enddate")), String.valueOf(text(payload, "label")));
        } else if (process.equals("deletePasscode")) {
            int id = (int) asLong(text(payload, "keyboardPwdId"));
            if (!passcodes.containsKey(id) || passcodes.get(id).lockId != lock.id) {
                throw new Fail(404, "Unknown keyboardPwdId " + id);
            }
            passcodes.remove(id);
        } else {
            throw new Fail(422, "Unknown process " + process);
        }
        Server.log("hub " + h.id + " reported " + process + " on lock " + lock.id);
        return ok();
    }

    private JsonObject updateDeviceId(Request r) {
        User u = auth(r);
        Hub h = hubs.get((int) r.getLong("hubId"));
        if (h == null || h.userId != u.id || !h.deviceId.equals(r.get("oldDeviceId"))) {
            throw new Fail(422, "This hub is not yours");
        }
        if (r.get("deviceId").isEmpty()) throw new Fail(422, "deviceId is required");
        h.deviceId = r.get("deviceId");
        return ok();
    }

    private static JsonObject hubAnswer(Hub h) {
        JsonObject o = ok();
        o.addProperty("hubId", h.id);
        o.addProperty("userId", h.userId);
        return o;
    }

    // ---- helpers -------------------------------------------------------------------------------

    /**
     * The caller's user: by the X-Access-Token header, else the accessToken field. A hub's device
     * id also counts, as a hub signs in with it in place of a session.
     */
    private User auth(Request r) {
        String session = r.sessionHeader != null && !r.sessionHeader.isEmpty() ? r.sessionHeader : r.get("accessToken");
        Integer id = sessions.get(session);
        if (id == null) {
            id = hubs.values().stream().filter(h -> h.deviceId.equals(session)).map(h -> h.userId)
                    .findFirst().orElse(null);
        }
        User u = id == null ? null : users.get(id);
        if (u == null) throw new Fail(401, 401, "Not signed in, please sign in again");
        return u;
    }

    /** The hub named by hubId whose device id is deviceId. */
    private Hub hub(Request r) {
        Hub h = hubs.get((int) r.getLong("hubId"));
        if (h == null || !h.deviceId.equals(r.get("deviceId"))) throw new Fail(401, 401, "Unknown hub");
        return h;
    }

    private Lock hubLock(Hub h, String lockId) {
        return memberLock(users.get(h.userId), lockId);
    }

    /** A lock the user holds any key to. */
    private Lock memberLock(User u, String lockId) {
        Lock lock = locks.get((int) asLong(lockId));
        if (lock == null || keys.values().stream().noneMatch(k -> k.lockId == lock.id && k.userId == u.id)) {
            throw new Fail(422, "You have no key for lock " + lockId);
        }
        return lock;
    }

    /** A lock the user holds the admin key of. */
    private Lock adminLock(User u, String lockId) {
        Lock lock = locks.get((int) asLong(lockId));
        if (lock == null || keys.values().stream().noneMatch(k -> k.lockId == lock.id && k.userId == u.id && k.admin)) {
            throw new Fail(422, "You are not the admin of lock " + lockId);
        }
        return lock;
    }

    private void removeLock(int lockId) {
        locks.remove(lockId);
        keys.values().removeIf(k -> k.lockId == lockId);
        passcodes.values().removeIf(p -> p.lockId == lockId);
        fingerprints.values().removeIf(c -> c.lockId == lockId);
        cards.values().removeIf(c -> c.lockId == lockId);
        records.removeIf(x -> x.lockId == lockId);
    }

    /** Type 2 (permanent) when no end date is given, else 3 (period); version 4. */
    private Passcode storePasscode(Lock lock, String code, long startDate, long endDate, String label) {
        Passcode p = new Passcode();
        p.id = nextId();
        p.lockId = lock.id;
        p.code = code;
        p.startDate = startDate;
        p.endDate = endDate;
        p.label = label;
        p.version = 4;
        p.type = endDate <= 1 ? 2 : 3;
        p.sendDate = now();
        passcodes.put(p.id, p);
        return p;
    }

    private boolean usedOn(Lock lock, String code) {
        return passcodes.values().stream().anyMatch(p -> p.lockId == lock.id && p.code.equals(code));
    }

    private JsonObject signedIn(User u) {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, u.id);
        JsonObject o = ok();
        o.addProperty("uid", u.id);
        o.addProperty("token", session);
        o.addProperty("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.addProperty("phone", u.phone);
        o.addProperty("gender", u.gender);
        o.addProperty("avatar", u.avatar);
        return o;
    }

    private static JsonObject withFlags(JsonObject o, User u) {
        o.addProperty("is_registered", true);
        o.addProperty("is_verified", u.verified);
        return o;
    }

    /** By username, phone or e-mail. */
    private User findUser(String name) {
        if (name == null || name.isEmpty()) return null;
        for (User u : users.values()) {
            if (name.equals(u.username) || name.equals(u.phone) || name.equalsIgnoreCase(u.email)) return u;
        }
        return null;
    }

    private User userBy(Function<User, String> field, String value) {
        if (value == null || value.isEmpty()) return null;
        return users.values().stream().filter(u -> value.equals(field.apply(u))).findFirst().orElse(null);
    }

    private static boolean matches(User u, Key k) {
        return (!k.phone.isEmpty() && (k.phone.equals(u.phone) || k.phone.equals(u.username)))
                || (!k.email.isEmpty() && k.email.equalsIgnoreCase(u.email));
    }

    private static <T> List<T> page(List<T> list, Request r) {
        if (r.get("pageNo").isEmpty() && r.get("pageSize").isEmpty()) return list;
        int size = Math.max(1, r.getInt("pageSize", 20));
        int from = (Math.max(1, r.getInt("pageNo", 1)) - 1) * size;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + size));
    }

    static JsonObject status(int code, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("errCode", String.valueOf(code));
        status.addProperty("errMsg", message);
        JsonObject o = new JsonObject();
        o.add("status", status);
        return o;
    }

    private static JsonObject ok() {
        return status(200, "Success");
    }

    private static boolean valid(long startDate, long endDate) {
        long now = now();
        return (startDate <= 1 || startDate <= now) && (endDate <= 1 || endDate >= now);
    }

    private static boolean sameText(String a, String b) {
        return a == null ? b == null : !a.isEmpty() && a.equals(b);
    }

    /** The first of the given members present in j, as text; null when none is. */
    private static String text(JsonObject j, String... names) {
        for (String name : names) {
            JsonElement e = j.get(name);
            if (e != null && !e.isJsonNull()) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
        return null;
    }

    private static JsonElement parse(String text) {
        try {
            return text == null || text.isEmpty() ? null : JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Whole number in text; 0 when empty or not a number (decimals are cut). */
    static long asLong(String text) {
        if (text == null || text.isEmpty()) return 0;
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(text.trim());
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    private static String extension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? ".jpg" : fileName.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
    }

    private int nextId() {
        return ++lastId;
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
