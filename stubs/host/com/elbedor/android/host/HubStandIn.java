/*
 * Serves the hub, image, bitmap and download routes from one lazily created shared instance, whose
 * maps and id counters persist across registrations; the test-facing methods and the HTTP routes
 * all lock that same instance. Each handler strips its host prefix and routes on the rest of the
 * path. An HttpFailure becomes its status code with a JSON error body, and any other
 * RuntimeException becomes a 500 plain-text answer. Many hub calls check the Bearer access token,
 * then the device token header, then the app installation header, so a client needs an access
 * token before device/get and a device token before appinstallation/get. The message and tag lists
 * return only entries whose modification time in seconds is at or after sinceTimestamp, which
 * defaults to 0.
 */
package com.elbedor.android.host;

import com.elbedor.android.lib.common.helpers.CryptorHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the hub server (https://hub.maps.example/api/2/), its image service (image2.maps.example), its
 * bitmap service (bitmap.maps.example) and the SIM promotion whitelist file (download.example), on the
 * StandInServer. In-memory state, real work: anonymous and e-mail/Facebook users with access and refresh tokens
 * (a bad token gets 403), devices and app installations, profile and features, timezone, messages with their
 * per-user state, tags and user tags, events (the upload is decrypted and stored), location messages, POIs with
 * tips, similar POIs and images (bitmaps are drawn and scaled here), maps near a location (the maps catalogue of
 * MapsStandIn) and vouchers. Nothing paid exists until a test's own call adds it: features, vouchers and
 * whitelist entries start empty; an unknown voucher gets 404. JSON bodies are parsed whatever the content type
 * says; every answer is no-cache.
 */
public final class HubStandIn {

    public static final String HUB = "hub.maps.example";
    public static final String IMAGE = "image2.maps.example";
    public static final String BITMAP = "bitmap.maps.example";
    public static final String DOWNLOAD = "download.example";

    /** Id of the welcome message user/getfirstmessages schedules. */
    public static final long WELCOME_MESSAGE_ID = 1001;

    private static HubStandIn instance;

    /**
     * Registers the hub, image, bitmap and download hosts on the server (the state lives on between tests)
     * and lets the host's sync manager run the app's sync adapters against it (HostSync, for the current
     * Application). Call on the main thread.
     */
    public static void register(StandInServer server) {
        synchronized (HubStandIn.class) {
            if (instance == null) {
                instance = new HubStandIn(server.baseUrl());
            }
            server.handle(HUB, instance.hub);
            server.handle(IMAGE, instance.image);
            server.handle(BITMAP, instance.bitmap);
            server.handle(DOWNLOAD, instance.download);
        }
        HostSync.enable(true);
    }

    /** The registered stand-in, for a test to add state or read what the app sent. */
    public static synchronized HubStandIn get() {
        return instance;
    }

    private static final class User {
        final long id;
        int type;
        String email;
        String password;
        String facebookToken;
        final JsonObject profile = new JsonObject();
        final Map<String, JsonObject> features = new LinkedHashMap<>();
        final Map<Long, Long> inbox = new LinkedHashMap<>();
        final Map<Long, JsonObject> messageStates = new HashMap<>();
        final Map<Long, JsonObject> tags = new LinkedHashMap<>();
        final List<JsonObject> events = new ArrayList<>();
        final List<double[]> locations = new ArrayList<>();
        Double gmtOffset;
        boolean firstMessagesScheduled;

        User(long id) {
            this.id = id;
        }
    }

    private static final class Voucher {
        String url, msg, type, featureKey;
        long expiresAt;
        Long redeemedBy;
    }

    private static final class LocationMessage {
        long messageId;
        double lat, lon, radiusMeters;
    }

    private final String base;
    private long nextUserId = 100;
    private long nextImageId = 5000;
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Map<String, Long> refreshTokens = new HashMap<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final Map<String, String> appInstallations = new HashMap<>();
    private final Map<Long, JsonObject> messages = new LinkedHashMap<>();
    private final Map<Long, Long> messageModified = new HashMap<>();
    private final Map<Long, JsonObject> tags = new LinkedHashMap<>();
    private final Map<Long, Long> tagModified = new HashMap<>();
    private final List<LocationMessage> locationMessages = new ArrayList<>();
    private final Map<Long, JsonObject> pois = new LinkedHashMap<>();
    private final Map<Long, List<JsonObject>> tips = new HashMap<>();
    private final Map<Long, List<Long>> poiImages = new HashMap<>();
    private final Map<Long, JsonObject> images = new HashMap<>();
    private final Map<Long, Integer> imageColors = new HashMap<>();
    private final Map<String, Voucher> vouchers = new HashMap<>();
    private final JsonArray whitelist = new JsonArray();

    private HubStandIn(String base) {
        this.base = base;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---------------------------------------------------------------- what a test adds or reads

    /** Adds a user who signs in with e-mail and (already hashed) password; returns the user id. */
    public synchronized long addEmailUser(String email, String hashedPassword, String name) {
        User user = newUser(1);
        user.email = email;
        user.password = hashedPassword;
        user.profile.addProperty("name", name);
        user.profile.addProperty("email", email);
        user.profile.addProperty("authenticated", 1);
        return user.id;
    }

    /** Grants a feature (an entitlement property) to a user; it reaches the app with the next profile sync. */
    public synchronized void grantFeature(long userId, String key, Long numberValue, String stringValue) {
        user(userId).features.put(key, feature(key, numberValue, stringValue));
    }

    /** Adds or replaces a message (JSON of the message fields, "messageId" required) and delivers it to a user. */
    public synchronized void sendMessage(long userId, JsonObject message) {
        long id = message.get("messageId").getAsLong();
        messages.put(id, message.deepCopy());
        messageModified.put(id, now());
        user(userId).inbox.put(id, now());
    }

    /** A message every user gets who reports a location within radiusMeters of (lat, lon). */
    public synchronized void addLocationMessage(JsonObject message, double lat, double lon, double radiusMeters) {
        long id = message.get("messageId").getAsLong();
        messages.put(id, message.deepCopy());
        messageModified.put(id, now());
        LocationMessage lm = new LocationMessage();
        lm.messageId = id;
        lm.lat = lat;
        lm.lon = lon;
        lm.radiusMeters = radiusMeters;
        locationMessages.add(lm);
    }

    /** Adds or changes a tag of the catalogue (tag/get). */
    public synchronized void putTag(long id, int type, String nameEn, String nameDe) {
        JsonObject tag = new JsonObject();
        tag.addProperty("id", id);
        tag.addProperty("type", type);
        tag.addProperty("name_en", nameEn);
        tag.addProperty("name_de", nameDe);
        tag.addProperty("deleted", false);
        tag.addProperty("createdOn", now());
        tags.put(id, tag);
        tagModified.put(id, now());
    }

    /** Sets a user's tag as if chosen on another device. */
    public synchronized void putUserTag(long userId, long tagId, int updateSource, boolean deleted) {
        JsonObject tag = new JsonObject();
        tag.addProperty("tagId", tagId);
        tag.addProperty("lastUpdateSource", updateSource);
        tag.addProperty("deleted", deleted);
        tag.addProperty("createdOn", now());
        user(userId).tags.put(tagId, tag);
    }

    /** Adds a POI (HubPlace JSON with "uniqueId", "name", "latitude", "longitude", optional "categoryId", "meta"). */
    public synchronized void putPoi(JsonObject poi) {
        pois.put(poi.get("uniqueId").getAsLong(), poi.deepCopy());
    }

    public synchronized void addTip(long uniqueId, String text, String language, String userName) {
        JsonObject tip = new JsonObject();
        tip.addProperty("id", UUID.randomUUID().toString());
        tip.addProperty("text", text);
        tip.addProperty("language", language);
        tip.addProperty("likesCount", 0);
        tip.addProperty("createdOn", now());
        tip.addProperty("userName", userName);
        listOf(tips, uniqueId).add(tip);
    }

    /** Adds a photo of a POI, width x height in one colour; returns its image id. */
    public synchronized long addPoiImage(long uniqueId, int width, int height, int rgb) {
        long imageId = nextImageId++;
        JsonObject image = new JsonObject();
        image.addProperty("imageId", imageId);
        image.addProperty("uniqueId", uniqueId);
        image.addProperty("url", base + "/" + BITMAP + "/image/" + imageId + "/");
        image.addProperty("status", 1);
        image.addProperty("likesCount", 0);
        image.addProperty("width", width);
        image.addProperty("height", height);
        image.addProperty("createdOn", System.currentTimeMillis());
        image.addProperty("updatedOn", System.currentTimeMillis());
        image.addProperty("deleted", false);
        images.put(imageId, image);
        imageColors.put(imageId, rgb);
        listOf(poiImages, uniqueId).add(imageId);
        return imageId;
    }

    /** Adds a voucher code; on redeem it answers url or msg and type, and grants featureKey if given. */
    public synchronized void addVoucher(String code, String url, String msg, String type, String featureKey, long expiresAtMillis) {
        Voucher v = new Voucher();
        v.url = url;
        v.msg = msg;
        v.type = type;
        v.featureKey = featureKey;
        v.expiresAt = expiresAtMillis;
        vouchers.put(code, v);
    }

    /** Adds an entry to the SIM promotion whitelist file. */
    public synchronized void addWhitelistEntry(JsonObject entry) {
        whitelist.add(entry.deepCopy());
    }

    /** Ends every access token of a user (as the server's expiry would); refresh tokens stay valid. */
    public synchronized void expireAccessTokens(long userId) {
        accessTokens.values().removeAll(Collections.singleton(userId));
    }

    /** The events a user's app uploaded, as decrypted from upload/bin. */
    public synchronized List<JsonObject> events(long userId) {
        return new ArrayList<>(user(userId).events);
    }

    /** The user's tags as the server holds them (tagId to {tagId, lastUpdateSource, deleted, createdOn}). */
    public synchronized Map<Long, JsonObject> userTags(long userId) {
        return new HashMap<>(user(userId).tags);
    }

    /** The user's state of each message as last uploaded (messageId to {triggerId, liked, opened, ...}). */
    public synchronized Map<Long, JsonObject> messageStates(long userId) {
        return new HashMap<>(user(userId).messageStates);
    }

    public synchronized Double timezone(long userId) {
        return user(userId).gmtOffset;
    }

    public synchronized JsonObject device(String deviceToken) {
        JsonObject device = devices.get(deviceToken);
        return device == null ? null : device.deepCopy();
    }

    private User user(long id) {
        User user = users.get(id);
        if (user == null) {
            throw new IllegalArgumentException("no user " + id);
        }
        return user;
    }

    private User newUser(int type) {
        User user = new User(nextUserId++);
        user.type = type;
        user.profile.addProperty("id", user.id);
        user.profile.addProperty("authenticated", 0);
        user.profile.addProperty("noOfDevices", 1);
        user.profile.addProperty("deleted", false);
        user.profile.addProperty("createdOn", now());
        users.put(user.id, user);
        return user;
    }

    private static <K, V> List<V> listOf(Map<K, List<V>> map, K key) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }

    private static JsonObject feature(String key, Long numberValue, String stringValue) {
        JsonObject f = new JsonObject();
        f.addProperty("featureKey", key);
        if (numberValue != null) f.addProperty("numberValue", numberValue);
        if (stringValue != null) f.addProperty("stringValue", stringValue);
        f.addProperty("deleted", false);
        f.addProperty("createdOn", now());
        return f;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class HttpFailure extends Exception {
        final int status;

        HttpFailure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Answer {
        final int status;
        final byte[] body;
        final String type;

        Answer(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Answer json(JsonElement json) {
            return new Answer(200, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
        }
    }

    private interface Route {
        Answer answer(HttpExchange exchange, String path, byte[] body) throws HttpFailure, IOException;
    }

    private static HttpHandler handler(final String prefix, final Route route) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Answer answer;
                try {
                    byte[] body = readAll(exchange.getRequestBody());
                    String path = exchange.getRequestURI().getPath();
                    if (!path.startsWith(prefix)) {
                        throw new HttpFailure(404, "not found");
                    }
                    answer = route.answer(exchange, path.substring(prefix.length()), body);
                } catch (HttpFailure failure) {
                    JsonObject error = new JsonObject();
                    error.addProperty("error", failure.getMessage());
                    answer = new Answer(failure.status, error.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
                } catch (RuntimeException e) {
                    answer = new Answer(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
                }
                exchange.getResponseHeaders().set("Cache-Control", "no-cache");
                exchange.getResponseHeaders().set("Content-Type", answer.type);
                exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer.body);
                out.close();
            }
        };
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JsonObject jsonBody(byte[] body) throws HttpFailure {
        try {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // falls through to 400
        }
        throw new HttpFailure(400, "JSON object expected");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return result;
    }

    private static Answer empty() {
        return new Answer(200, new byte[0], "application/json; charset=UTF-8");
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---------------------------------------------------------------- the hub API

    private User authorized(HttpExchange exchange) throws HttpFailure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Long userId = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
        if (userId == null) {
            throw new HttpFailure(403, "invalid access token");
        }
        return users.get(userId);
    }

    private JsonObject device(HttpExchange exchange) throws HttpFailure {
        JsonObject device = devices.get(exchange.getRequestHeaders().getFirst("Elbedor-Device-Token"));
        if (device == null) {
            throw new HttpFailure(400, "unknown device");
        }
        return device;
    }

    private void appInstallation(HttpExchange exchange) throws HttpFailure {
        if (!appInstallations.containsKey(exchange.getRequestHeaders().getFirst("Elbedor-AppInstallation-Token"))) {
            throw new HttpFailure(400, "unknown app installation");
        }
    }

    /** auth, device and app installation, as most calls need. */
    private User fullyAuthorized(HttpExchange exchange) throws HttpFailure {
        User user = authorized(exchange);
        device(exchange);
        appInstallation(exchange);
        return user;
    }

    private JsonObject tokensFor(User user, String refreshToken) {
        String access = "at-" + UUID.randomUUID();
        accessTokens.put(access, user.id);
        if (refreshToken == null) {
            refreshToken = "rt-" + UUID.randomUUID();
            refreshTokens.put(refreshToken, user.id);
        }
        JsonObject tokens = new JsonObject();
        tokens.addProperty("accessToken", access);
        tokens.addProperty("refreshToken", refreshToken);
        tokens.addProperty("userId", user.id);
        return tokens;
    }

    private static final Pattern MESSAGE_CONTENT = Pattern.compile("message/(\\d+)/content");
    private static final Pattern POI_CALL = Pattern.compile("poi/(\\d+)/(extra|similar)");

    private final HttpHandler hub = handler("/" + HUB + "/api/2/", new Route() {
        @Override
        public Answer answer(HttpExchange exchange, String path, byte[] body) throws HttpFailure {
            synchronized (HubStandIn.this) {
                return hubCall(exchange, exchange.getRequestMethod(), path, body);
            }
        }
    });

    private Answer hubCall(HttpExchange exchange, String method, String path, byte[] body) throws HttpFailure {
        boolean post = "POST".equals(method);
        Matcher m;
        if (path.equals("oauth/token")) {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header == null) {
                return Answer.json(tokensFor(newUser(0), null));
            }
            Long userId = header.startsWith("Refresh ") ? refreshTokens.get(header.substring(8)) : null;
            if (userId == null) {
                throw new HttpFailure(403, "invalid refresh token");
            }
            return Answer.json(tokensFor(users.get(userId), header.substring(8)));
        } else if (path.equals("oauth/return403")) {
            throw new HttpFailure(403, "always 403");
        } else if (path.equals("auth/signin") && post) {
            device(exchange);
            appInstallation(exchange);
            JsonObject credentials = jsonBody(body);
            int type = credentials.has("type") ? credentials.get("type").getAsInt() : -1;
            User found = null;
            if (type == 0) {
                found = newUser(0);
            } else {
                for (User user : users.values()) {
                    if (type == 1 && user.email != null && user.email.equalsIgnoreCase(string(credentials, "email"))) {
                        found = user.password.equals(string(credentials, "password")) ? user : null;
                        break;
                    }
                    if (type == 2 && user.facebookToken != null && user.facebookToken.equals(string(credentials, "facebookAccessToken"))) {
                        found = user;
                        break;
                    }
                }
            }
            if (found == null) {
                throw new HttpFailure(401, "sign-in refused");
            }
            return Answer.json(tokensFor(found, null));
        } else if (path.equals("device/get")) {
            User user = authorized(exchange);
            String token = "dev-" + UUID.randomUUID();
            JsonObject device = new JsonObject();
            device.addProperty("userId", user.id);
            device.addProperty("userAgent", exchange.getRequestHeaders().getFirst("User-Agent"));
            devices.put(token, device);
            return Answer.json(object("deviceToken", new com.google.gson.JsonPrimitive(token)));
        } else if (path.equals("appinstallation/get")) {
            authorized(exchange);
            device(exchange);
            String token = "inst-" + UUID.randomUUID();
            appInstallations.put(token, exchange.getRequestHeaders().getFirst("Elbedor-Device-Token"));
            return Answer.json(object("appInstallationToken", new com.google.gson.JsonPrimitive(token)));
        } else if (path.equals("device/set") && post) {
            fullyAuthorized(exchange);
            device(exchange).addProperty("googlePlayAdIdToken", string(jsonBody(body), "googlePlayAdIdToken"));
            return empty();
        } else if (path.equals("user/iamonlocation") && post) {
            User user = fullyAuthorized(exchange);
            JsonObject location = jsonBody(body);
            double lat = location.get("lat").getAsDouble();
            double lon = location.get("lon").getAsDouble();
            user.locations.add(new double[]{lat, lon});
            for (LocationMessage lm : locationMessages) {
                if (!user.inbox.containsKey(lm.messageId) && distanceMeters(lat, lon, lm.lat, lm.lon) <= lm.radiusMeters) {
                    user.inbox.put(lm.messageId, now());
                }
            }
            return empty();
        } else if (path.equals("user/profile")) {
            User user = fullyAuthorized(exchange);
            JsonObject profile = new JsonObject();
            profile.add("user", user.profile.deepCopy());
            JsonArray features = new JsonArray();
            for (JsonObject f : user.features.values()) {
                features.add(f.deepCopy());
            }
            profile.add("features", features);
            return Answer.json(profile);
        } else if (path.equals("user/timezone") && post) {
            User user = fullyAuthorized(exchange);
            user.gmtOffset = jsonBody(body).get("gmtOffset").getAsDouble();
            return empty();
        } else if (path.equals("user/messages/update") && post) {
            User user = fullyAuthorized(exchange);
            JsonElement list = jsonBody(body).get("messages");
            if (list != null && list.isJsonArray()) {
                for (JsonElement e : list.getAsJsonArray()) {
                    JsonObject state = e.getAsJsonObject();
                    long id = state.get("messageId").getAsLong();
                    user.messageStates.put(id, state.deepCopy());
                }
            }
            return empty();
        } else if (path.equals("user/messages")) {
            User user = fullyAuthorized(exchange);
            long since = sinceTimestamp(exchange);
            JsonArray list = new JsonArray();
            for (Map.Entry<Long, Long> delivered : user.inbox.entrySet()) {
                long id = delivered.getKey();
                long modified = Math.max(delivered.getValue(), messageModified.get(id));
                if (modified >= since) {
                    JsonObject message = messages.get(id).deepCopy();
                    JsonObject state = user.messageStates.get(id);
                    if (state != null) {
                        for (Map.Entry<String, JsonElement> field : state.entrySet()) {
                            message.add(field.getKey(), field.getValue());
                        }
                    }
                    list.add(message);
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("timestamp", now());
            answer.add("messages", list);
            return Answer.json(answer);
        } else if (path.equals("user/getfirstmessages")) {
            User user = fullyAuthorized(exchange);
            if (!user.firstMessagesScheduled) {
                user.firstMessagesScheduled = true;
                if (!messages.containsKey(WELCOME_MESSAGE_ID)) {
                    JsonObject welcome = new JsonObject();
                    welcome.addProperty("messageId", WELCOME_MESSAGE_ID);
                    welcome.addProperty("type", 3);
                    welcome.addProperty("title_en", "Welcome");
                    welcome.addProperty("title_de", "Willkommen");
                    welcome.addProperty("subTitle_en", "Tell us what you like and we suggest places for you");
                    welcome.addProperty("subTitle_de", "Sag uns, was dir gefällt, und wir schlagen dir Orte vor");
                    welcome.addProperty("createdOn", now());
                    messages.put(WELCOME_MESSAGE_ID, welcome);
                    messageModified.put(WELCOME_MESSAGE_ID, now());
                }
                user.inbox.put(WELCOME_MESSAGE_ID, now());
            }
            return empty();
        } else if (path.equals("tag/get")) {
            long since = sinceTimestamp(exchange);
            JsonArray list = new JsonArray();
            for (Map.Entry<Long, JsonObject> tag : tags.entrySet()) {
                if (tagModified.get(tag.getKey()) >= since) {
                    list.add(tag.getValue().deepCopy());
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("timestamp", now());
            answer.add("tags", list);
            return Answer.json(answer);
        } else if (path.equals("user/tag")) {
            User user = fullyAuthorized(exchange);
            if (post) {
                JsonElement list = jsonBody(body).get("tags");
                if (list != null && list.isJsonArray()) {
                    for (JsonElement e : list.getAsJsonArray()) {
                        JsonObject tag = e.getAsJsonObject();
                        user.tags.put(tag.get("tagId").getAsLong(), tag.deepCopy());
                    }
                }
                return empty();
            }
            JsonArray list = new JsonArray();
            for (JsonObject tag : user.tags.values()) {
                list.add(tag.deepCopy());
            }
            return Answer.json(object("tags", list));
        } else if (path.equals("upload/bin") && post) {
            User user = fullyAuthorized(exchange);
            String json;
            try {
                json = CryptorHelper.decrypt(Base64.getMimeDecoder().decode(new String(body, StandardCharsets.UTF_8).trim()));
            } catch (IllegalArgumentException e) {
                json = null;
            }
            if (json == null) {
                throw new HttpFailure(400, "undecryptable upload");
            }
            JsonElement ev = jsonBody(json.getBytes(StandardCharsets.UTF_8)).get("ev");
            if (ev == null || !ev.isJsonArray()) {
                throw new HttpFailure(400, "no events");
            }
            for (JsonElement e : ev.getAsJsonArray()) {
                user.events.add(e.getAsJsonObject());
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("timestamp", now());
            return Answer.json(answer);
        } else if ((m = MESSAGE_CONTENT.matcher(path)).matches()) {
            fullyAuthorized(exchange);
            JsonObject message = messages.get(Long.parseLong(m.group(1)));
            if (message == null) {
                throw new HttpFailure(404, "no such message");
            }
            JsonObject content = new JsonObject();
            for (String lang : new String[]{"en", "de"}) {
                content.addProperty("messageTitle_" + lang, string(message, "title_" + lang) != null ? string(message, "title_" + lang) : string(message, "title_en"));
                String text = string(message, "text_" + lang) != null ? string(message, "text_" + lang) : string(message, "text_en");
                content.addProperty("text_" + lang, text != null ? text : "");
            }
            content.addProperty("headerImageUrl", string(message, "bgImageUrl"));
            JsonArray stories = new JsonArray();
            JsonElement uniqueIds = message.get("uniqueIds");
            if (uniqueIds != null && uniqueIds.isJsonArray()) {
                for (JsonElement id : uniqueIds.getAsJsonArray()) {
                    stories.add(object("uniqueId", id));
                }
            }
            content.add("pois", stories);
            return Answer.json(content);
        } else if ((m = POI_CALL.matcher(path)).matches()) {
            long uniqueId = Long.parseLong(m.group(1));
            if (m.group(2).equals("extra")) {
                JsonArray list = new JsonArray();
                List<JsonObject> poiTips = tips.get(uniqueId);
                if (poiTips != null) {
                    for (JsonObject tip : poiTips) {
                        list.add(tip.deepCopy());
                    }
                }
                return Answer.json(object("tips", list));
            }
            return Answer.json(object("pois", similarPois(uniqueId)));
        } else if (path.equals("poi/data") && post) {
            JsonArray list = new JsonArray();
            JsonElement ids = jsonBody(body).get("uniqueIds");
            if (ids != null && ids.isJsonArray()) {
                for (JsonElement id : ids.getAsJsonArray()) {
                    JsonObject poi = pois.get(id.getAsLong());
                    if (poi != null) {
                        list.add(poi.deepCopy());
                    }
                }
            }
            return Answer.json(object("pois", list));
        } else if (path.equals("maps/nearby") && post) {
            JsonObject location = jsonBody(body);
            return Answer.json(object("nearbyMaps", nearbyMaps(location.get("lat").getAsDouble(), location.get("lon").getAsDouble())));
        } else if (path.equals("voucher/redeem") && post) {
            User user = fullyAuthorized(exchange);
            String code = string(jsonBody(body), "code");
            Voucher voucher = code == null ? null : vouchers.get(code);
            if (voucher == null) {
                throw new HttpFailure(404, "unknown voucher");
            }
            if (voucher.expiresAt > 0 && voucher.expiresAt < System.currentTimeMillis()) {
                throw new HttpFailure(410, "voucher expired");
            }
            if (voucher.redeemedBy != null) {
                throw new HttpFailure(409, "voucher already redeemed");
            }
            voucher.redeemedBy = user.id;
            if (voucher.featureKey != null) {
                user.features.put(voucher.featureKey, feature(voucher.featureKey, 1L, null));
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("url", voucher.url);
            answer.addProperty("msg", voucher.msg);
            answer.addProperty("type", voucher.type);
            return Answer.json(answer);
        }
        throw new HttpFailure(404, "no such call: " + method + " " + path);
    }

    private static long sinceTimestamp(HttpExchange exchange) throws HttpFailure {
        try {
            String since = query(exchange).get("sinceTimestamp");
            return since == null ? 0 : Long.parseLong(since);
        } catch (NumberFormatException e) {
            throw new HttpFailure(400, "bad sinceTimestamp");
        }
    }

    /** The other known POIs of the same category, nearest first, at most 10. */
    private JsonArray similarPois(long uniqueId) {
        final JsonObject poi = pois.get(uniqueId);
        JsonArray list = new JsonArray();
        if (poi == null) {
            return list;
        }
        List<JsonObject> candidates = new ArrayList<>();
        for (JsonObject other : pois.values()) {
            if (other != poi && String.valueOf(other.get("categoryId")).equals(String.valueOf(poi.get("categoryId")))) {
                candidates.add(other);
            }
        }
        Collections.sort(candidates, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(distanceTo(poi, a), distanceTo(poi, b));
            }
        });
        for (int i = 0; i < candidates.size() && i < 10; i++) {
            list.add(candidates.get(i).deepCopy());
        }
        return list;
    }

    private static double distanceTo(JsonObject a, JsonObject b) {
        return distanceMeters(a.get("latitude").getAsDouble(), a.get("longitude").getAsDouble(),
                b.get("latitude").getAsDouble(), b.get("longitude").getAsDouble());
    }

    /** The maps of the catalogue whose area holds the point or whose centre is within 300 km, with the distance to the centre in metres. */
    private static JsonArray nearbyMaps(double lat, double lon) {
        JsonArray list = new JsonArray();
        for (MapsStandIn.MapData map : MapsStandIn.MAPS) {
            double distance = distanceMeters(lat, lon, map.centerLat, map.centerLng);
            boolean inside = lat >= map.minLat && lat <= map.maxLat && lon >= map.minLng && lon <= map.maxLng;
            if (inside || distance <= 300000) {
                JsonObject nearby = new JsonObject();
                nearby.addProperty("mapId", map.id);
                nearby.addProperty("distance", distance);
                list.add(nearby);
            }
        }
        return list;
    }

    static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- image, bitmap and download hosts

    private static final Pattern POPULAR = Pattern.compile("poi/(\\d+)/image/popular");

    private final HttpHandler image = handler("/" + IMAGE + "/", new Route() {
        @Override
        public Answer answer(HttpExchange exchange, String path, byte[] body) throws HttpFailure {
            Matcher m = POPULAR.matcher(path);
            if (!m.matches()) {
                throw new HttpFailure(404, "not found");
            }
            synchronized (HubStandIn.this) {
                JsonArray list = new JsonArray();
                List<Long> ids = poiImages.get(Long.parseLong(m.group(1)));
                if (ids != null) {
                    for (Long id : ids) {
                        list.add(images.get(id).deepCopy());
                    }
                }
                return Answer.json(object("images", list));
            }
        }
    });

    private static final Pattern BITMAP_PATH = Pattern.compile("(poi|image)/(\\d+)(?:/(\\d+)x(\\d+))?");

    private final HttpHandler bitmap = handler("/" + BITMAP + "/", new Route() {
        @Override
        public Answer answer(HttpExchange exchange, String path, byte[] body) throws HttpFailure, IOException {
            Matcher m = BITMAP_PATH.matcher(path);
            if (!m.matches()) {
                throw new HttpFailure(404, "not found");
            }
            JsonObject img;
            int rgb;
            synchronized (HubStandIn.this) {
                Long imageId = Long.parseLong(m.group(2));
                if (m.group(1).equals("poi")) {
                    List<Long> ids = poiImages.get(imageId);
                    imageId = ids == null || ids.isEmpty() ? null : ids.get(0);
                }
                img = imageId == null ? null : images.get(imageId);
                if (img == null) {
                    throw new HttpFailure(404, "no image");
                }
                rgb = imageColors.get(imageId);
            }
            int width = img.get("width").getAsInt();
            int height = img.get("height").getAsInt();
            if (m.group(3) != null) {
                int boxW = Integer.parseInt(m.group(3));
                int boxH = Integer.parseInt(m.group(4));
                if ("yes".equals(query(exchange).get("returnCrop"))) {
                    width = boxW;
                    height = boxH;
                } else {
                    double scale = Math.min((double) boxW / width, (double) boxH / height);
                    width = Math.max(1, (int) Math.round(width * scale));
                    height = Math.max(1, (int) Math.round(height * scale));
                }
            }
            return new Answer(200, png(width, height, rgb), "image/png");
        }
    });

    private static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(rgb).darker());
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    private final HttpHandler download = handler("/" + DOWNLOAD + "/", new Route() {
        @Override
        public Answer answer(HttpExchange exchange, String path, byte[] body) throws HttpFailure {
            if (!path.equals("CMTGSIMWhiteList-Android.json")) {
                throw new HttpFailure(404, "not found");
            }
            synchronized (HubStandIn.this) {
                return Answer.json(whitelist.deepCopy());
            }
        }
    });
}
