/*
 * Writes and reads one flat big-endian layout through DataOutputStream and DataInputStream: the
 * magic and format ints, three header ints, the entry count, then each entry's fields in
 * declaration order. Strings, string arrays and user data each start with a length, where -1 marks
 * null. A parse turns null attributes back into an empty array, so attributes never come back
 * null. parse also wraps a truncated buffer or a runtime error in IOException, while toBytes
 * rethrows any IOException as IllegalStateException.
 */
package com.elbedor.android.host.algolia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the closed native library "algoliasearch": the file format of its
 * offline indexes (our own, plain): the header "AIDX", then the entries in publishing order, each
 * with its name (the UID), indexing-time score, position, indexed texts, tags and the user data
 * bytes that the Java side's Serializer wrote. All numbers big-endian, strings as UTF-8 with their
 * byte length (-1 for null).
 */
public final class IndexFile {

    private static final int MAGIC = 0x41494458; // "AIDX"
    private static final int FORMAT = 1;

    /** One stored object. */
    public static final class Entry {
        public String name;
        public int defaultOrder;
        public float latitude;
        public float longitude;
        public String[] attributes = new String[0];
        public String[] tags;
        public byte[] userData;
    }

    public int binaryVersion;
    public int classVersion;
    public int suggestNbResults;
    public final List<Entry> entries = new ArrayList<>();

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeInt(FORMAT);
            out.writeInt(binaryVersion);
            out.writeInt(classVersion);
            out.writeInt(suggestNbResults);
            out.writeInt(entries.size());
            for (Entry e : entries) {
                writeString(out, e.name);
                out.writeInt(e.defaultOrder);
                out.writeFloat(e.latitude);
                out.writeFloat(e.longitude);
                writeStrings(out, e.attributes);
                writeStrings(out, e.tags);
                if (e.userData == null) {
                    out.writeInt(-1);
                } else {
                    out.writeInt(e.userData.length);
                    out.write(e.userData);
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @throws IOException when the bytes are not an index of this format */
    public static IndexFile parse(byte[] buffer, int offset, int length) throws IOException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
            if (in.readInt() != MAGIC || in.readInt() != FORMAT) {
                throw new IOException("not an offline search index");
            }
            IndexFile file = new IndexFile();
            file.binaryVersion = in.readInt();
            file.classVersion = in.readInt();
            file.suggestNbResults = in.readInt();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                Entry e = new Entry();
                e.name = readString(in);
                e.defaultOrder = in.readInt();
                e.latitude = in.readFloat();
                e.longitude = in.readFloat();
                e.attributes = readStrings(in);
                if (e.attributes == null) {
                    e.attributes = new String[0];
                }
                e.tags = readStrings(in);
                int len = in.readInt();
                if (len >= 0) {
                    e.userData = new byte[len];
                    in.readFully(e.userData);
                }
                file.entries.add(e);
            }
            return file;
        } catch (RuntimeException | java.io.EOFException e) {
            throw new IOException("corrupt offline search index", e);
        }
    }

    private static void writeStrings(DataOutputStream out, String[] values) throws IOException {
        if (values == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(values.length);
        for (String v : values) {
            writeString(out, v);
        }
    }

    private static String[] readStrings(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        String[] values = new String[n];
        for (int i = 0; i < n; i++) {
            values[i] = readString(in);
        }
        return values;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        byte[] b = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            return null;
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
