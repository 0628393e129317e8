/*
 * Holds one boundary record decoded from the offline Algolia index. deserialize fills an id, read
 * as an unsigned integer, and then twelve strings in a fixed order, and the getters return them
 * unchanged. compare ranks boundaries by id with the highest first, and treats any other Indexable
 * as equal.
 */
package com.elbedor.android.lib.poi.entities.offlinealgolia;

import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;

import java.io.IOException;
import java.util.List;

/**
 * Boundary Indexable class
 */
public class BoundaryIndexable implements Indexable {

    /**
     * Read with readUnsignedInteger but kept in a Java int, and it is the only key compare uses.
     */
    private int boundary_id;
    /**
     * This field and the eleven string fields after it are filled from the stream in declaration
     * order, with one readString each.
     */
    private String boundary_1;
    private String boundary_2;
    private String boundary_3;
    private String boundary_4;
    private String boundary_5;
    private String boundary_6;
    private String boundary_7;
    private String boundary_8;
    private String boundary_9;
    private String boundary_10;
    private String boundary_11;
    private String boundary_empty;



    public BoundaryIndexable() {
    }

    @Override
    public int classVersion() {
        return 0;
    }

    @Override
    public void serialize(Serializer arg0) throws IOException {
    }

    /**
     * The int argument is not consulted, so every stream is read with this one layout.
     */
    @Override
    public void deserialize(Deserializer deserializer , int arg1) throws IOException {
        // The reads must follow the order in which the data was written; moving or adding one
        // shifts every later field onto the wrong bytes.
        boundary_id = deserializer.readUnsignedInteger();
        boundary_1 = deserializer.readString();
        boundary_2 = deserializer.readString();
        boundary_3 = deserializer.readString();
        boundary_4 = deserializer.readString();
        boundary_5 = deserializer.readString();
        boundary_6 = deserializer.readString();
        boundary_7 = deserializer.readString();
        boundary_8 = deserializer.readString();
        boundary_9 = deserializer.readString();
        boundary_10 = deserializer.readString();
        boundary_11 = deserializer.readString();
        boundary_empty = deserializer.readString();
    }

    public int getBoundary_id() {
        return boundary_id;
    }

    public String getBoundary_1() {
        return boundary_1;
    }

    public String getBoundary_2() {
        return boundary_2;
    }

    public String getBoundary_3() {
        return boundary_3;
    }

    public String getBoundary_4() {
        return boundary_4;
    }

    public String getBoundary_5() {
        return boundary_5;
    }

    public String getBoundary_6() {
        return boundary_6;
    }

    public String getBoundary_7() {
        return boundary_7;
    }

    public String getBoundary_8() {
        return boundary_8;
    }

    public String getBoundary_9() {
        return boundary_9;
    }

    public String getBoundary_10() {
        return boundary_10;
    }

    public String getBoundary_11() {
        return boundary_11;
    }

    /**
     * Sorts by id, highest first: with ids 7 and 3, 7.compare(3) returns -1 and 3.compare(7)
     * returns 1, so 7 sorts ahead; equal ids return 0.
     */
    @Override
    public int compare(Indexable compareToThis) {
        if (compareToThis instanceof BoundaryIndexable) {
            BoundaryIndexable comparePlace = (BoundaryIndexable) compareToThis;
            if (this.boundary_id > comparePlace.boundary_id) {
                return -1;
            } else if (this.boundary_id < comparePlace.boundary_id) {
                return 1;
            } else {
                return 0;
            }
        } else {
            // Any argument that is not a BoundaryIndexable, null included, compares as equal
            // instead of throwing.
            return 0;
        }
    }

    @Override
    public String getUID() {
        return null;
    }

    @Override
    public float getLongitude() {
        return 0;
    }

    @Override
    public float getLatitude() {
        return 0;
    }

    @Override
    public List<String> textToIndex() {
        return null;
    }

    @Override
    public List<String> getTags() {
        return null;
    }

    public String getBoundary_empty() {
        return boundary_empty;
    }
}
