/*
 * Answers the search client's HTTP calls from the in-process place data. Handler logs each
 * request, then routes it by path and method to search, settings or object, and all three build
 * their records through toJson.
 */
package com.elbedor.android.host;

import com.elbedor.android.host.algolia.SearchData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the online search service (host YOUR_ALGOLIA_APP_ID-dsn.algolia.net, index "elbedor") that the
 * served client com.algolia:algoliasearch-android talks to: search (POST /1/indexes/elbedor/query: query words,
 * restrictSearchableAttributes, tagFilters, aroundLatLng/aroundRadius, insideBoundingBox, page, hitsPerPage),
 * one object (GET /1/indexes/elbedor/&lt;objectID&gt;) and the settings (GET /1/indexes/elbedor/settings, with
 * getVersion=2 the searchable attributes are "searchableAttributes", before "attributesToIndex"). It searches
 * the places of SearchData (the same as the offline indexes) for real. A record carries the localized names of
 * its categories and their parents (category_names_&lt;lang&gt;, searchable) and the fieldMap bits of the fields it
 * holds.
 * <p>
 * The client always builds "https://" + host; the stand-in server speaks plain http. register() therefore
 * installs, once per JVM, a URL handler for https that sends requests to a loopback host (127.0.0.1, where the
 * server setting points) over plain http and leaves every other https URL to the JDK's own handler.
 */
public final class SearchStandIn {

    public static final String HOST = "YOUR_ALGOLIA_APP_ID-dsn.algolia.net";
    private static final String INDEX_PATH = "/" + HOST + "/1/indexes/elbedor";
    private static final String[] SEARCHABLE = {"name", "name_en", "name_de", "name_fr", "name_es", "name_it",
            "wiki_title_en", "wiki_title_de", "wiki_title_fr", "wiki_title_es", "wiki_title_it", "address",
            "category_names_en", "category_names_de", "category_names_fr", "category_names_es", "category_names_it"};
    /** Record keys and the fieldMap bit Place defines for each (Place.BIT_HAS_*). */
    private static final Object[][] FIELD_BITS = {
            {"wiki_abstract_en", 0}, {"wiki_abstract_de", 1}, {"wiki_abstract_fr", 2}, {"wiki_abstract_es", 3},
            {"wiki_abstract_it", 4}, {"score", 10}, {"opening_hours", 13}, {"address", 14}, {"city", 16},
            {"state", 17}, {"zip", 18}, {"country_code", 19}, {"phone", 20}, {"url", 21}, {"booking_url", 23},
            {"wiki_score", 37}};
    private static final String LOOPBACK_HTTPS = "elbedor.search.loopbackHttps";

    private static volatile boolean available = true;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private SearchStandIn() {
    }

    public static synchronized void register(StandInServer server) {
        installLoopbackHttps();
        available = true;
        requests.clear();
        server.handle(HOST, new Handler());
    }

    /** While false, every request is answered 503 (the service is down). */
    public static void setAvailable(boolean up) {
        available = up;
    }

    /** The requests received so far, as "METHOD path". */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private static void installLoopbackHttps() {
        if (System.getProperty(LOOPBACK_HTTPS) != null) {
            return;
        }
        try {
            final URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "https".equals(protocol) ? new LoopbackHttps(jdkHttps) : null;
                }
            });
            System.setProperty(LOOPBACK_HTTPS, "installed");
        } catch (IOException | Error e) {
            System.setProperty(LOOPBACK_HTTPS, "failed: " + e);
        }
    }

    /** https to 127.0.0.1/localhost goes over plain http; any other host to the JDK's https handler. */
    private static final class LoopbackHttps extends URLStreamHandler {
        private final URL jdkHttps;

        LoopbackHttps(URL jdkHttps) {
            this.jdkHttps = jdkHttps;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return target(u).openConnection(p);
        }

        private URL target(URL u) throws IOException {
            String host = u.getHost();
            if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
                return new URL("http", host, u.getPort(), u.getFile());
            }
            return new URL(jdkHttps, u.toExternalForm());
        }
    }

    private static final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            requests.add(ex.getRequestMethod() + " " + path);
            byte[] body = readAll(ex.getRequestBody());
            try {
                if (!available) {
                    send(ex, 503, error("Service unavailable", 503));
                } else if (ex.getRequestHeaders().getFirst("X-Algolia-Application-Id") == null
                        || ex.getRequestHeaders().getFirst("X-Algolia-API-Key") == null) {
                    // Only the presence of both headers is checked, so any value passes, while the
                    // hosted service also answers 403 to a wrong Application-ID or key.
                    send(ex, 403, error("Invalid Application-ID or API key", 403));
                } else if (!path.startsWith(INDEX_PATH + "/")) {
                    send(ex, 404, error("Index does not exist", 404));
                } else {
                    String rest = path.substring(INDEX_PATH.length() + 1);
                    Map<String, String> query = parseParams(ex.getRequestURI().getRawQuery());
                    if ("query".equals(rest) && "POST".equals(ex.getRequestMethod())) {
                        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                        send(ex, 200, search(parseParams(request.optString("params", ""))));
                    } else if ("settings".equals(rest) && "GET".equals(ex.getRequestMethod())) {
                        send(ex, 200, settings("2".equals(query.get("getVersion"))));
                    } else if ("GET".equals(ex.getRequestMethod()) && !rest.contains("/")) {
                        JSONObject object = object(URLDecoder.decode(rest, "UTF-8"));
                        if (object == null) {
                            send(ex, 404, error("ObjectID does not exist", 404));
                        } else {
                            send(ex, 200, object);
                        }
                    } else {
                        send(ex, 400, error("Unsupported request", 400));
                    }
                }
            } catch (JSONException | RuntimeException e) {
                send(ex, 400, error("Bad request: " + e.getMessage(), 400));
            }
        }
    }

    // ------------------------------------------------------------------ answers

    private static JSONObject settings(boolean version2) throws JSONException {
        JSONObject settings = new JSONObject();
        // Only these three settings come back, a small part of what the hosted settings call
        // returns.
        settings.put(version2 ? "searchableAttributes" : "attributesToIndex", new JSONArray(java.util.Arrays.asList(SEARCHABLE)));
        settings.put("hitsPerPage", 20);
        settings.put("attributesForFaceting", new JSONArray());
        return settings;
    }

    private static JSONObject object(String objectId) throws JSONException {
        for (SearchData.Place p : SearchData.places()) {
            if (String.valueOf(p.uniqueId).equals(objectId)) {
                return toJson(p);
            }
        }
        return null;
    }

    private static JSONObject search(Map<String, String> params) throws JSONException {
        String q = params.containsKey("query") ? params.get("query") : "";
        List<String> attributes = params.containsKey("restrictSearchableAttributes")
                ? list(params.get("restrictSearchableAttributes")) : java.util.Arrays.asList(SEARCHABLE);
        int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 0;
        int hitsPerPage = params.containsKey("hitsPerPage") ? Integer.parseInt(params.get("hitsPerPage")) : 20;
        List<List<String>> tagFilters = tagFilters(params.get("tagFilters"));
        double[] around = params.containsKey("aroundLatLng") ? numbers(params.get("aroundLatLng")) : null;
        Integer radius = params.containsKey("aroundRadius") ? Integer.valueOf(params.get("aroundRadius")) : null;
        double[] box = params.containsKey("insideBoundingBox") ? numbers(params.get("insideBoundingBox")) : null;

        List<String> words = words(q);
        final Map<JSONObject, int[]> ranks = new HashMap<>();
        List<JSONObject> hits = new ArrayList<>();
        for (SearchData.Place p : SearchData.places()) {
            JSONObject json = toJson(p);
            if (!passesTags(json.getJSONArray("_tags"), tagFilters)) {
                continue;
            }
            int distance = 0;
            if (around != null) {
                distance = (int) Math.round(meters(around[0], around[1], p.lat, p.lng));
                // Without aroundRadius no place is dropped by distance, while the hosted service
                // then picks a radius of its own from how dense the records are around the point.
                if (radius != null && distance > radius) {
                    continue;
                }
            }
            // Only the first four numbers form one box, while the hosted service also accepts
            // several boxes given in groups of four.
            if (box != null && !(p.lat >= Math.min(box[0], box[2]) && p.lat <= Math.max(box[0], box[2])
                    && p.lng >= Math.min(box[1], box[3]) && p.lng <= Math.max(box[1], box[3]))) {
                continue;
            }
            int[] match = match(json, attributes, words);
            if (match == null) {
                continue;
            }
            // Ties break in this order only: fewer typos, shorter distance in meters, more exact
            // words, higher score, lower objectID. The hosted ranking also weighs word proximity
            // and attribute order, which play no part here.
            ranks.put(json, new int[]{match[0], distance, -match[1], (int) -(p.customScore * 100), (int) p.uniqueId});
            hits.add(json);
        }
        Collections.sort(hits, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int[] ra = ranks.get(a), rb = ranks.get(b);
                for (int i = 0; i < ra.length; i++) {
                    if (ra[i] != rb[i]) {
                        return Integer.compare(ra[i], rb[i]);
                    }
                }
                return 0;
            }
        });
        JSONArray pageHits = new JSONArray();
        for (int i = page * hitsPerPage; i < hits.size() && i < (page + 1) * hitsPerPage; i++) {
            // Hits are the bare records, without the _highlightResult the hosted service adds to
            // each hit by default.
            pageHits.put(hits.get(i));
        }
        JSONObject result = new JSONObject();
        result.put("hits", pageHits);
        result.put("nbHits", hits.size());
        result.put("page", page);
        result.put("nbPages", hitsPerPage == 0 ? 0 : (hits.size() + hitsPerPage - 1) / hitsPerPage);
        result.put("hitsPerPage", hitsPerPage);
        // Fixed at 1 here, where the hosted service reports the time the query took.
        result.put("processingTimeMS", 1);
        result.put("query", q);
        return result;
    }

    /** {typos, exact words} when every query word (the last as a prefix) is in the attributes; else null. */
    private static int[] match(JSONObject json, List<String> attributes, List<String> queryWords) throws JSONException {
        List<String> recordWords = new ArrayList<>();
        for (String attribute : attributes) {
            String name = attribute.replaceAll("^.*\\((.*)\\)$", "$1");
            Object value = json.opt(name);
            if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    recordWords.addAll(words(((JSONArray) value).getString(i)));
                }
            } else if (value != null && value != JSONObject.NULL) {
                recordWords.addAll(words(value.toString()));
            }
        }
        int typos = 0, exact = 0;
        for (int i = 0; i < queryWords.size(); i++) {
            String q = queryWords.get(i);
            boolean prefix = i == queryWords.size() - 1;
            int allowed = q.length() >= 8 ? 2 : q.length() >= 4 ? 1 : 0;
            int best = allowed + 1;
            boolean bestExact = false;
            for (String w : recordWords) {
                int d = w.equals(q) || (prefix && w.startsWith(q)) ? 0 : distance(q, w, allowed);
                if (prefix && d > 0 && w.length() > q.length()) {
                    d = Math.min(d, distance(q, w.substring(0, q.length()), allowed));
                }
                if (d < best || (d == best && w.equals(q))) {
                    best = d;
                    bestExact = w.equals(q);
                }
            }
            if (best > allowed) {
                return null;
            }
            typos += best;
            exact += bestExact ? 1 : 0;
        }
        return new int[]{typos, exact};
    }

    private static boolean passesTags(JSONArray tags, List<List<String>> filters) throws JSONException {
        List<String> have = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            have.add(tags.getString(i));
        }
        for (List<String> orGroup : filters) {
            boolean any = false;
            for (String t : orGroup) {
                // Each tag is matched literally, so a leading minus never negates a tag as it does
                // in the hosted service's tagFilters.
                any |= have.contains(t);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** An online record of a place, with the fields the app reads. */
    static JSONObject toJson(SearchData.Place p) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectID", String.valueOf(p.uniqueId));
        o.put("modelVersion", 1);
        JSONObject geo = new JSONObject();
        geo.put("lat", p.lat);
        geo.put("lng", p.lng);
        o.put("_geoloc", geo);
        o.put("name", p.name);
        JSONArray categoryIds = new JSONArray();
        JSONArray tags = new JSONArray();
        for (SearchData.Category c : SearchData.path(p.categoryId)) {
            if (c.onlineId != null) {
                categoryIds.put(c.onlineId);
                tags.put("c:" + c.onlineId);
            }
        }
        o.put("category_ids", categoryIds);
        o.put("_tags", tags);
        // the localized names (and plurals) of the place's categories, narrowest first, per UI language
        for (int i = 0; i < SearchData.LANGUAGES.length; i++) {
            JSONArray names = new JSONArray();
            for (SearchData.Category c : SearchData.path(p.categoryId)) {
                names.put(c.names[i]);
                if (!c.plurals[i].equals(c.names[i])) {
                    names.put(c.plurals[i]);
                }
            }
            o.put("category_names_" + SearchData.LANGUAGES[i], names);
        }
        o.put("score", p.customScore);
        for (int i = 0; i < SearchData.LANGUAGES.length; i++) {
            String lang = SearchData.LANGUAGES[i];
            putIf(o, "name_" + lang, p.localNames[i]);
            putIf(o, "wiki_title_" + lang, p.wikiTitles[i]);
            putIf(o, "wiki_abstract_" + lang, p.wikiAbstracts[i]);
        }
        if (p.wikiScore > 0) {
            o.put("wiki_score", p.wikiScore);
        }
        putIf(o, "phone", p.phone);
        putIf(o, "url", p.website);
        putIf(o, "address", p.street == null ? null : p.street + (p.housenumber == null ? "" : " " + p.housenumber));
        putIf(o, "zip", p.postcode);
        o.put("city", "Berlin");
        o.put("country_code", "DE");
        JSONArray boundaries = new JSONArray();
        for (SearchData.Boundary b : SearchData.boundaries()) {
            if (b.id == p.boundaryId) {
                for (int level = 0; level < b.names.length; level++) {
                    if (b.names[level] != null) {
                        JSONObject boundary = new JSONObject();
                        boundary.put("boundary_id", b.id * 100 + level);
                        boundary.put("level", level + 1);
                        boundary.put("name", b.names[level]);
                        boundaries.put(boundary);
                    }
                }
            }
        }
        o.put("boundaries", boundaries);
        if (p.bookingUrl != null) {
            o.put("booking_url", p.bookingUrl);
            o.put("booking_price_min", p.hotelPriceMin);
            o.put("booking_price_max", p.hotelPriceMax);
            o.put("booking_rating", p.hotelRating);
            o.put("booking_reviews_number", p.bookingReviewNumber);
            o.put("booking_reviews_score", p.bookingReviewScore);
            o.put("booking_currency", p.hotelCurrency);
        }
        long fieldMap = 0;
        for (Object[] field : FIELD_BITS) {
            if (o.has((String) field[0]) && !(o.get((String) field[0]) instanceof Number && o.getDouble((String) field[0]) == 0)) {
                fieldMap |= 1L << (Integer) field[1];
            }
        }
        o.put("fieldMap", fieldMap);
        return o;
    }

    // ------------------------------------------------------------------ helpers

    private static void putIf(JSONObject o, String key, Object value) throws JSONException {
        if (value != null) {
            o.put(key, value);
        }
    }

    private static List<String> words(String s) {
        List<String> words = new ArrayList<>();
        String d = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
        for (String w : d.split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        return words;
    }

    private static int distance(String a, String b, int max) {
        if (Math.abs(a.length() - b.length()) > max) {
            return max + 1;
        }
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) {
            d[i][0] = i;
        }
        for (int j = 0; j <= b.length(); j++) {
            d[0][j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
        }
        return Math.min(d[a.length()][b.length()], max + 1);
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** A JSON array or a comma-separated list. */
    private static List<String> list(String value) throws JSONException {
        List<String> out = new ArrayList<>();
        if (value.trim().startsWith("[")) {
            JSONArray a = new JSONArray(value);
            for (int i = 0; i < a.length(); i++) {
                out.add(a.getString(i));
            }
        } else {
            for (String v : value.split(",")) {
                if (!v.trim().isEmpty()) {
                    out.add(v.trim());
                }
            }
        }
        return out;
    }

    /** Outer list: all must hold; inner list: one of them. */
    private static List<List<String>> tagFilters(String value) throws JSONException {
        List<List<String>> filters = new ArrayList<>();
        if (value == null || value.trim().isEmpty()) {
            return filters;
        }
        if (!value.trim().startsWith("[")) {
            for (String v : list(value)) {
                filters.add(Collections.singletonList(v));
            }
            return filters;
        }
        JSONArray outer = new JSONArray(value);
        for (int i = 0; i < outer.length(); i++) {
            Object element = outer.get(i);
            if (element instanceof JSONArray) {
                JSONArray inner = (JSONArray) element;
                List<String> group = new ArrayList<>();
                for (int j = 0; j < inner.length(); j++) {
                    group.add(inner.getString(j));
                }
                filters.add(group);
            } else {
                filters.add(Collections.singletonList(String.valueOf(element)));
            }
        }
        return filters;
    }

    private static double[] numbers(String value) {
        String[] parts = value.split(",");
        double[] out = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Double.parseDouble(parts[i].trim());
        }
        return out;
    }

    private static Map<String, String> parseParams(String raw) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(key, value);
        }
        return params;
    }

    private static JSONObject error(String message, int status) {
        JSONObject o = new JSONObject();
        try {
            o.put("message", message);
            o.put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
