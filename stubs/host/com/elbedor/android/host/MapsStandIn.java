package com.elbedor.android.host;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the map download servers (hosts download2.maps.example and downloadwiki.maps.example): serves,
 * for each map of the bundled catalogue (assets/databases/AvailableMaps.sqlite, same ids and zip names), its
 * map zip (&lt;prefix&gt;.ulmbin for the renderer, &lt;prefix&gt;.ulmdb with MAP_CONFIG version 40, centre and
 * bounds and the users' recommendations of the map's places, &lt;prefix&gt;.idx and &lt;prefix&gt;.bidx) and its wiki
 * zips (HTML articles with images and sections, listed in a table of contents in the encyclopedia's markup),
 * built once into real files in a temporary directory and sent with their Content-Length; anything else is 404.
 */
public final class MapsStandIn {

    public static final String MAP_HOST = "download2.maps.example";
    public static final String WIKI_HOST = "downloadwiki.maps.example";

    /** A map of the catalogue: id, zip name, centre and bounds, wiki article titles per language. */
    static final class MapData {
        final int id;
        final String zip;
        final double centerLat, centerLng, minLat, maxLat, minLng, maxLng;
        final String[] articlesEn;
        final String[] articlesDe;

        MapData(int id, String zip, double centerLat, double centerLng, double minLat, double maxLat, double minLng, double maxLng,
                String[] articlesEn, String[] articlesDe) {
            this.id = id;
            this.zip = zip;
            this.centerLat = centerLat;
            this.centerLng = centerLng;
            this.minLat = minLat;
            this.maxLat = maxLat;
            this.minLng = minLng;
            this.maxLng = maxLng;
            this.articlesEn = articlesEn;
            this.articlesDe = articlesDe;
        }

        String prefix() {
            return zip.substring(0, zip.indexOf('.'));
        }
    }

    private static final String[] NONE = new String[0];
    /** An article's sections per language: title and level (1, or 2 below the one before). */
    private static final String[][] SECTIONS_EN = {{"History", "1"}, {"Architecture", "1"}, {"Interior", "2"}, {"Visiting", "1"}};
    private static final String[][] SECTIONS_DE = {{"Geschichte", "1"}, {"Architektur", "1"}, {"Innenraum", "2"}, {"Besuch", "1"}};

    static final MapData[] MAPS = {
            new MapData(1, "vienna.zip", 48.2084, 16.3731, 48.10, 48.33, 16.18, 16.58,
                    new String[]{"Stephansdom", "Schoenbrunn_Palace", "Prater"}, new String[]{"Stephansdom", "Schloss_Schoenbrunn", "Prater"}),
            new MapData(2, "salzburg.zip", 47.8095, 13.0550, 47.75, 47.87, 12.98, 13.13,
                    new String[]{"Hohensalzburg_Fortress", "Mirabell_Palace"}, NONE),
            new MapData(3, "tyrol.zip", 47.2537, 11.6000, 46.65, 47.74, 10.10, 12.97, NONE, NONE),
            new MapData(4, "berlin.zip", 52.5200, 13.4050, 52.33, 52.68, 13.08, 13.77,
                    new String[]{"Brandenburg_Gate", "Reichstag_building"}, new String[]{"Brandenburger_Tor", "Reichstagsgebaeude"}),
            new MapData(5, "munich.zip", 48.1374, 11.5755, 48.06, 48.25, 11.36, 11.72, NONE, NONE),
            new MapData(6, "sanfrancisco.zip", 37.7749, -122.4194, 37.70, 37.83, -122.52, -122.35,
                    new String[]{"Golden_Gate_Bridge", "Alcatraz_Island"}, NONE),
            new MapData(7, "losangeles.zip", 34.0522, -118.2437, 33.70, 34.34, -118.67, -118.15, NONE, NONE),
            new MapData(8, "newyorkcity.zip", 40.7128, -74.0060, 40.49, 40.92, -74.26, -73.70,
                    new String[]{"Central_Park", "Empire_State_Building"}, NONE),
            new MapData(9, "tokyo.zip", 35.6762, 139.6503, 35.50, 35.90, 139.55, 139.95, NONE, NONE),
            new MapData(10, "istanbul.zip", 41.0082, 28.9784, 40.80, 41.25, 28.60, 29.40, NONE, NONE),
    };

    private static File mapsDir;
    private static File wikiDir;
    private static volatile CountDownLatch hold;

    private MapsStandIn() {
    }

    /** Builds the files (once) and serves them on the server for both hosts. */
    public static synchronized void register(StandInServer server) {
        if (mapsDir == null || !mapsDir.isDirectory()) {
            try {
                File root = Files.createTempDirectory("maps-standin").toFile();
                mapsDir = new File(root, "v5_android");
                wikiDir = new File(root, "wiki");
                if (!mapsDir.mkdirs() || !wikiDir.mkdirs()) {
                    throw new IOException("Could not create " + root);
                }
                for (MapData m : MAPS) {
                    writeMapZip(m, new File(mapsDir, m.zip));
                    writeWikiZip(m, "en", m.articlesEn);
                    writeWikiZip(m, "de", m.articlesDe);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        server.handle(MAP_HOST, new FileHandler("/" + MAP_HOST + "/v5_android/", mapsDir));
        server.handle(WIKI_HOST, new FileHandler("/" + WIKI_HOST + "/", wikiDir));
    }

    /** The file served for a map zip name (e.g. "vienna.zip"); a test may delete it to make a download fail. */
    public static synchronized File mapZip(String zipName) {
        return new File(mapsDir, zipName);
    }

    /** The file served for a map's wiki zip of one language. */
    public static synchronized File wikiZip(int mapId, String lang) {
        return new File(wikiDir, "wikipedia_" + mapId + "_" + lang + ".zip");
    }

    /**
     * Until the latch opens, each download stops after its first half (a slow network); null lets them
     * run through.
     */
    public static void holdDownloads(CountDownLatch release) {
        hold = release;
    }

    private static void writeMapZip(MapData m, File zipFile) throws IOException {
        File work = Files.createTempDirectory("map-" + m.id).toFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            put(zos, m.prefix() + ".ulmbin", ("ULMBIN stand-in map " + m.id + "\n").getBytes(StandardCharsets.UTF_8));
            File ulmdb = new File(work, m.prefix() + ".ulmdb");
            writeUlmdb(m, ulmdb);
            put(zos, ulmdb.getName(), Files.readAllBytes(ulmdb.toPath()));
            put(zos, m.prefix() + ".idx", MapIndexes.placeIndex(m, work));
            put(zos, m.prefix() + ".bidx", MapIndexes.boundaryIndex(m, work));
        } finally {
            deleteRecursively(work);
        }
    }

    private static void writeUlmdb(MapData m, File file) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL("CREATE TABLE MAP_CONFIG (VERSION INTEGER, STYLESHEET_NAME TEXT, STYLESHEET_CREATED_AT INTEGER, "
                    + "CENTER_LATITUDE REAL, CENTER_LONGITUDE REAL, CORD1_LATITUDE REAL, CORD1_LONGITUDE REAL, "
                    + "CORD2_LATITUDE REAL, CORD2_LONGITUDE REAL)");
            db.execSQL("INSERT INTO MAP_CONFIG VALUES (?,?,?,?,?,?,?,?,?)", new Object[]{40, "original", 1500000000L,
                    m.centerLat, m.centerLng, m.maxLat, m.minLng, m.minLat, m.maxLng});
            MapIndexes.recommendations(m, db);
        } finally {
            db.close();
        }
    }

    private static void writeWikiZip(MapData m, String lang, String[] articles) throws IOException {
        if (articles.length == 0) {
            return;
        }
        String dir = "wikipedia_" + m.id + "_" + lang + "/";
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(wikiDir, "wikipedia_" + m.id + "_" + lang + ".zip")))) {
            for (int i = 0; i < articles.length; i++) {
                String title = articles[i];
                String image = title.toLowerCase() + ".png";
                String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title.replace('_', ' ')
                        + "</title><link rel=\"stylesheet\" href=\"../article.css\"></head><body>\n<h1>" + title.replace('_', ' ')
                        + "</h1>\n<img src=\"images/" + image + "\" alt=\"\">\n<p>" + title.replace('_', ' ')
                        + " is one of the sights of this map (article " + (i + 1) + " of " + articles.length + ", " + lang + ").</p>\n"
                        + sections(title.replace('_', ' '), "de".equals(lang) ? SECTIONS_DE : SECTIONS_EN) + "</body></html>\n";
                put(zos, dir + title + ".html", html.getBytes(StandardCharsets.UTF_8));
                put(zos, dir + "images/" + image, png(i));
            }
        }
    }

    /**
     * The table of contents (a div with id "toc": per section a link to its anchor with its number and text,
     * nested lists for the levels below) and the sections themselves, headings carrying the anchors.
     */
    private static String sections(String title, String[][] sections) {
        StringBuilder toc = new StringBuilder("<div id=\"toc\" class=\"toc\">\n<ul>\n");
        StringBuilder body = new StringBuilder();
        int top = 0;
        int sub = 0;
        for (int s = 0; s < sections.length; s++) {
            String name = sections[s][0];
            String anchor = name.replace(' ', '_');
            boolean nested = "2".equals(sections[s][1]);
            String number = nested ? top + "." + (++sub) : String.valueOf(++top);
            if (!nested) {
                sub = 0;
            }
            boolean firstNested = nested && "1".equals(sections[s - 1][1]);
            toc.append(firstNested ? "<ul>\n" : "").append("<li class=\"toclevel-").append(sections[s][1]).append("\"><a href=\"#").append(anchor)
                    .append("\"><span class=\"tocnumber\">").append(number).append("</span> <span class=\"toctext\">").append(name)
                    .append("</span></a>");
            boolean nextNested = s + 1 < sections.length && "2".equals(sections[s + 1][1]);
            toc.append(nextNested ? "\n" : "</li>\n").append(nested && !nextNested ? "</ul>\n</li>\n" : "");
            String tag = nested ? "h3" : "h2";
            body.append('<').append(tag).append("><span class=\"mw-headline\" id=\"").append(anchor).append("\">").append(name)
                    .append("</span></").append(tag).append(">\n<p>").append(name).append(": ").append(title).append(".</p>\n");
        }
        return toc.append("</ul>\n</div>\n").append(body).toString();
    }

    private static byte[] png(int seed) throws IOException {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40 * seed % 256, 120, 200));
        g.fillRect(0, 0, 8, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zos, String name, byte[] content) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(content);
        zos.closeEntry();
    }

    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursively(c);
            }
        }
        f.delete();
    }

    /** Serves the files of one directory below a path prefix. */
    private static final class FileHandler implements HttpHandler {
        private final String prefix;
        private final File dir;

        FileHandler(String prefix, File dir) {
            this.prefix = prefix;
            this.dir = dir;
        }

        @Override
        public void handle(final HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            String name = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
            File f = new File(dir, name);
            if (name.isEmpty() || name.contains("/") || name.contains("..") || !f.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            final byte[] content = Files.readAllBytes(f.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, content.length);
            final CountDownLatch release = hold;
            if (release == null) {
                send(exchange, content, 0, content.length);
                exchange.close();
                return;
            }
            // A held download: the first half now, the rest once released, on its own thread so
            // the server keeps answering other requests.
            final int half = content.length / 2;
            if (!send(exchange, content, 0, half)) {
                exchange.close();
                return;
            }
            Thread rest = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        release.await(30, TimeUnit.SECONDS);
                        send(exchange, content, half, content.length - half);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } finally {
                        exchange.close();
                    }
                }
            }, "MapsStandIn held download");
            rest.setDaemon(true);
            rest.start();
        }

        private static boolean send(HttpExchange exchange, byte[] content, int offset, int length) {
            try {
                OutputStream out = exchange.getResponseBody();
                out.write(content, offset, length);
                out.flush();
                return true;
            } catch (IOException clientGone) {
                // The app stops reading after the size probe or on cancel.
                return false;
            }
        }
    }
}
