/*
 * Contract between stored objects and the index. The index reads text, tags and coordinates for
 * matching and orders objects with compare(). User data round-trips through serialize() and
 * deserialize(), tagged with classVersion().
 */
package com.algolia.search;

import java.io.IOException;
import java.util.List;

/**
 * An object that can be stored in an offline index: its text to index, tags, position and the
 * user data written with serialize() and read back with deserialize(). Implementations need a
 * public no-argument constructor (results are rebuilt with Class.newInstance()).
 */
public interface Indexable {

    /**
     * @return the unique id of the object in its index, never null when it is indexed
     */
    String getUID();

    /**
     * @return the strings to index, the most important first
     */
    List<String> textToIndex();

    /**
     * Whatever is written here is all that deserialize() gets back later.
     */
    void serialize(Serializer writer) throws IOException;

    /**
     * Must read fields in exactly the order serialize() wrote them; branching on classVersion lets
     * a changed layout still read data written under an older version.
     */
    void deserialize(Deserializer reader, int classVersion) throws IOException;

    /**
     * Order used when the index is built: a negative value puts this object first.
     */
    int compare(Indexable other);

    /**
     * @return the version of the serialized layout, handed back to deserialize()
     */
    int classVersion();

    float getLatitude();

    float getLongitude();

    /**
     * @return the tags that filters can require, or null
     */
    List<String> getTags();
}
