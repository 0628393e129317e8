/*
 * Holds one category record from the offline index: deserialize reads a tag id and a name as
 * strings, then a parent id and an icon id as signed integers, and the getters return them.
 * compare reports every pair as equal, so it imposes no order.
 */
package com.elbedor.android.lib.poi.entities.offlinealgolia;

import com.algolia.search.AbstractIndexable;
import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;

import java.io.IOException;
import java.util.List;

/**
 * Category Indexable class
 */
public class CategoryIndexable extends AbstractIndexable {

    private String tagID;
    private String categoryName;
    private int parentID;
    private int iconID;

    public CategoryIndexable(){

    }

    @Override
    public int classVersion() {
        return 0;
    }

    @Override
    public void serialize(Serializer arg0) throws IOException {
    }

    @Override
    public void deserialize(Deserializer deserializer, int arg1) throws IOException {
        // The four reads must stay in this order; parentID and iconID use readInteger, not the
        // unsigned read used for ids elsewhere in this package.
        tagID = deserializer.readString();
        categoryName = deserializer.readString();
        parentID = deserializer.readInteger();
        iconID = deserializer.readInteger();
    }

    public String getTagID() {
        return tagID;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getParentID() {
        return parentID;
    }

    public int getIconID() {
        return iconID;
    }

    /**
     * Returns 0 for any argument, null included.
     */
    @Override
    public int compare(Indexable other) {
        return 0;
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
}
