package com.algolia.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Example of how to create an indexable object
 * Here a simple string the original string is also known
 * as a key so that it is associated the query result()
 */
public class IndexableString extends AbstractIndexable {
  public String value;

  /**
   * No-argument constructor needed to create instances when reading results back.
   */
  public IndexableString() {
    value = null;
  }

  public IndexableString(String str) {
    value = str;
  }
  
  @Override
  public String getUID() {
    return value;
  }

  @Override
  public List<String> textToIndex() {
    List<String> res = new ArrayList<String>(1);
    res.add(value);
    return res;
  }

  @Override
  public void serialize(Serializer writer) throws IOException {
    writer.writeString(value);
  }

  @Override
  public void deserialize(Deserializer reader, int classVersion) throws IOException {
    value = reader.readString();
  }
}
