package com.algolia.search;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elbedor.android.host.algolia.IndexFile;
import com.elbedor.android.host.algolia.SearchData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * Tool of the offline search stand-in: writes the indexes the app opens, in the format the native
 * library's stand-in reads ({@link IndexFile}, the same the IndexCompiler stand-in writes), with
 * each entry's user data laid out as PlaceIndexable, BoundaryIndexable and CategoryIndexable read
 * it (their serialize() is empty, the files come from outside). Also writes the category
 * databases the category singletons open. Data: {@link SearchData}.
 * <ul>
 * <li>writePlaceIndex / writeBoundaryIndex: a map's &lt;prefix&gt;.idx and &lt;prefix&gt;.bidx
 * (plain Java, usable by a download stand-in);</li>
 * <li>writeAssets(assetsDir): lib/&lt;lang&gt;/category_names.idx and
 * databases/category_names_&lt;lang&gt;.sqlite, databases/elbedor_online_categories.sqlite (the
 * databases need Android's SQLite, i.e. a Robolectric run).</li>
 * </ul>
 */
public final class SearchFixtures {

    /** The binary version written; from 4 on, strings may be null. */
    static final int BINARY_VERSION = 7;

    private SearchFixtures() {
    }

    public static void writePlaceIndex(File file, List<SearchData.Place> places) throws IOException {
        IndexFile index = newIndex();
        int order = places.size();
        for (SearchData.Place p : places) {
            IndexFile.Entry e = new IndexFile.Entry();
            e.name = String.valueOf(p.uniqueId);
            e.defaultOrder = --order;
            e.latitude = (float) p.lat;
            e.longitude = (float) p.lng;
            Set<String> texts = new LinkedHashSet<>();
            texts.add(p.name);
            for (String n : p.localNames) {
                if (n != null) {
                    texts.add(n);
                }
            }
            if (p.street != null) {
                texts.add(p.street);
            }
            if (p.cuisine != null) {
                texts.add(p.cuisine);
            }
            e.attributes = texts.toArray(new String[0]);
            List<String> tags = new ArrayList<>();
            for (SearchData.Category c : SearchData.path(p.categoryId)) {
                tags.add(String.valueOf(c.id));
            }
            boolean wiki = false;
            for (String t : p.wikiTitles) {
                if (t != null) {
                    tags.add(t);
                    wiki = true;
                }
            }
            if (wiki) {
                tags.add("20100");
            }
            e.tags = tags.toArray(new String[0]);
            e.userData = placeRecord(p);
            index.entries.add(e);
        }
        write(file, index);
    }

    public static void writeBoundaryIndex(File file, List<SearchData.Boundary> boundaries) throws IOException {
        IndexFile index = newIndex();
        int order = boundaries.size();
        for (SearchData.Boundary b : boundaries) {
            IndexFile.Entry e = new IndexFile.Entry();
            e.name = String.valueOf(b.id);
            e.defaultOrder = --order;
            List<String> texts = new ArrayList<>();
            for (String n : b.names) {
                if (n != null) {
                    texts.add(n);
                }
            }
            e.attributes = texts.toArray(new String[0]);
            Serializer s = new Serializer(BINARY_VERSION);
            s.writeUnsignedInteger(b.id);
            for (String n : b.names) {
                s.writeString(n);
            }
            s.writeString(null);
            e.userData = s.getResult();
            index.entries.add(e);
        }
        write(file, index);
    }

    /** The category index of one UI language (index into SearchData.LANGUAGES). */
    public static void writeCategoryIndex(File file, int lang) throws IOException {
        IndexFile index = newIndex();
        int order = SearchData.categories().size();
        for (SearchData.Category c : SearchData.categories()) {
            IndexFile.Entry e = new IndexFile.Entry();
            e.name = String.valueOf(c.id);
            e.defaultOrder = --order;
            e.attributes = new String[]{c.names[lang], c.plurals[lang]};
            Serializer s = new Serializer(BINARY_VERSION);
            s.writeString(String.valueOf(c.id));
            s.writeString(c.names[lang]);
            s.writeInteger(c.parentId);
            s.writeInteger(c.id);
            e.userData = s.getResult();
            index.entries.add(e);
        }
        write(file, index);
    }

    /** Writes every shipped search asset below assetsDir (needs Android's SQLite). */
    public static void writeAssets(File assetsDir) throws IOException {
        File databases = new File(assetsDir, "databases");
        databases.mkdirs();
        for (int lang = 0; lang < SearchData.LANGUAGES.length; lang++) {
            File dir = new File(new File(assetsDir, "lib"), SearchData.LANGUAGES[lang]);
            dir.mkdirs();
            writeCategoryIndex(new File(dir, "category_names.idx"), lang);
            writeOfflineCategoryDatabase(new File(databases, "category_names_" + SearchData.LANGUAGES[lang] + ".sqlite"), lang);
        }
        writeOnlineCategoryDatabase(new File(databases, "elbedor_online_categories.sqlite"));
    }

    /** Table ulm_obj_type: one row per category with its level-1 and level-2 ancestors. */
    static void writeOfflineCategoryDatabase(File file, int lang) {
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL("CREATE TABLE ulm_obj_type (obj_type_id INTEGER, sort_order INTEGER, do_not_show_in_list INTEGER,"
                    + " cat1_id INTEGER, cat1_sort_order INTEGER, cat1 TEXT, cat1_plural TEXT, cat1_do_not_show_in_list INTEGER,"
                    + " cat1_red INTEGER, cat1_green INTEGER, cat1_blue INTEGER, cat1_alpha INTEGER,"
                    + " cat2_id INTEGER, cat2_sort_order INTEGER, cat2 TEXT, cat2_plural TEXT, cat2_do_not_show_in_list INTEGER,"
                    + " cat3 TEXT, cat3_plural TEXT)");
            for (SearchData.Category c : SearchData.categories()) {
                List<SearchData.Category> path = SearchData.path(c.id);
                SearchData.Category cat1 = path.get(path.size() - 1);
                SearchData.Category cat2 = path.size() > 1 ? path.get(path.size() - 2) : null;
                ContentValues v = new ContentValues();
                v.put("obj_type_id", c.id);
                v.put("sort_order", c.sortOrder);
                v.put("do_not_show_in_list", c.hidden ? 1 : 0);
                v.put("cat1_id", cat1.id);
                v.put("cat1_sort_order", cat1.sortOrder);
                v.put("cat1", cat1.names[lang]);
                v.put("cat1_plural", cat1.plurals[lang]);
                v.put("cat1_do_not_show_in_list", cat1.hidden ? 1 : 0);
                v.put("cat1_red", 40 + 20 * (cat1.id % 10));
                v.put("cat1_green", 120);
                v.put("cat1_blue", 200 - 15 * (cat1.id % 10));
                v.put("cat1_alpha", 255);
                if (cat2 != null) {
                    v.put("cat2_id", cat2.id);
                    v.put("cat2_sort_order", cat2.sortOrder);
                    v.put("cat2", cat2.names[lang]);
                    v.put("cat2_plural", cat2.plurals[lang]);
                    v.put("cat2_do_not_show_in_list", cat2.hidden ? 1 : 0);
                }
                v.put("cat3", c.names[lang]);
                v.put("cat3_plural", c.plurals[lang]);
                db.insertOrThrow("ulm_obj_type", null, v);
            }
            db.setVersion(2);
        } finally {
            db.close();
        }
    }

    /** Table ulm_category_tree: the online twins of the categories, parents first. */
    static void writeOnlineCategoryDatabase(File file) {
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL("CREATE TABLE ulm_category_tree (category_id TEXT PRIMARY KEY, category_level INTEGER,"
                    + " name_en TEXT, name_de TEXT, name_fr TEXT, name_es TEXT, name_it TEXT,"
                    + " name_en_plural TEXT, name_de_plural TEXT, name_fr_plural TEXT, name_es_plural TEXT, name_it_plural TEXT,"
                    + " old_category_id INTEGER, sort_order INTEGER, parent_category_id TEXT)");
            for (SearchData.Category c : SearchData.categories()) {
                if (c.onlineId == null) {
                    continue;
                }
                SearchData.Category parent = SearchData.category(c.parentId);
                ContentValues v = new ContentValues();
                v.put("category_id", c.onlineId);
                v.put("category_level", c.level);
                for (int lang = 0; lang < SearchData.LANGUAGES.length; lang++) {
                    v.put("name_" + SearchData.LANGUAGES[lang], c.names[lang]);
                    v.put("name_" + SearchData.LANGUAGES[lang] + "_plural", c.plurals[lang]);
                }
                v.put("old_category_id", c.id);
                if (!c.hidden) {
                    v.put("sort_order", c.sortOrder);
                }
                v.put("parent_category_id", parent == null ? null : parent.onlineId);
                db.insertOrThrow("ulm_category_tree", null, v);
            }
            db.setVersion(3);
        } finally {
            db.close();
        }
    }

    /** The user data of a place, in the order PlaceIndexable.deserialize reads it. */
    static byte[] placeRecord(SearchData.Place p) throws IOException {
        Serializer s = new Serializer(BINARY_VERSION);
        s.writeLong(p.uniqueId);
        s.writeString(p.name);
        s.writeByte((byte) 0);
        for (String n : p.localNames) {
            s.writeString(n);
        }
        s.writeLatitudeLongitude(p.lat, p.lng);
        s.writeUnsignedInteger(p.categoryId);
        s.writeString(p.cuisine);
        s.writeString(null); // denomination
        s.writeString(null); // operator
        s.writeString(p.phone);
        s.writeString(p.website);
        s.writeString(null); // opening hours
        s.writeString(p.street);
        s.writeString(p.postcode);
        s.writeString(p.housenumber);
        s.writeUnsignedInteger(p.boundaryId);
        for (String t : p.wikiTitles) {
            s.writeString(t);
        }
        for (String a : p.wikiAbstracts) {
            s.writeString(a);
        }
        s.writeUnsignedInteger(Math.round(p.wikiScore * 100));
        s.writeUnsignedInteger(Math.round(p.customScore * 100));
        s.writeUnsignedInteger(Math.round(p.hotelPriceMin * 100));
        s.writeUnsignedInteger(Math.round(p.hotelPriceMax * 100));
        s.writeUnsignedInteger(Math.round(p.hotelRating * 100));
        s.writeString(p.bookingUrl);
        s.writeString(null); // hotel cover image
        s.writeString(p.hotelCurrency);
        s.writeUnsignedInteger(p.bookingReviewNumber);
        s.writeUnsignedInteger(Math.round(p.bookingReviewScore * 100));
        s.writeUnsignedInteger(p.metroStation ? 1 : 0);
        s.writeBuffer(p.addresses == null ? null : gzip(p.addresses));
        return s.getResult();
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static IndexFile newIndex() {
        IndexFile index = new IndexFile();
        index.binaryVersion = BINARY_VERSION;
        index.classVersion = 0;
        return index;
    }

    private static void write(File file, IndexFile index) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(index.toBytes());
        }
    }
}
