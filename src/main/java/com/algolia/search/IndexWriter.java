/*
 * Collects Indexable objects, sorts them and feeds each one to an IndexCompiler, which produces
 * either an index file or a byte array. The constructor reads the user class version from a fresh
 * instance, picks the output format from the IndexVersion and sizes a shared Serializer to the
 * compiler's binary version. addEntry() only records objects. Serialization, text and tag
 * extraction and scoring all happen in compileToFile() or compile(), which walk the sorted entries
 * and give earlier entries higher scores.
 */
package com.algolia.search;

import com.algolia.internal.IndexCompiler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is used to write a set of Indexable object into an index file
 */
class IndexWriter<T extends Indexable> {
  /**
   * 
   * Initializer *
   */
  public IndexWriter(boolean enableCompactIV, Class<T> clazz, String license,
      String packageName, IndexVersion indexVersion) {
    /** We get the version from the empty object **/
    int classVersion = 0;
    // With a null class the version stays 0. Otherwise the class needs a public no-argument
    // constructor, and any failure, including one thrown by classVersion(), is rethrown unchecked.
    if (clazz != null) {
      try {
        T userData = clazz.newInstance();
        classVersion = userData.classVersion();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    this.compiler = new IndexCompiler(enableCompactIV, classVersion, license,
        packageName);
    // Maps each IndexVersion constant to the compiler's format number, from 0 for 1_0 up to 4 for
    // 2_2; any other constant skips the call.
    switch (indexVersion) {
    case ALGOLIA_SEARCH_1_0:
      this.compiler.saveForOldVersions(0);
      break;
    case ALGOLIA_SEARCH_1_1:
      this.compiler.saveForOldVersions(1);
      break;
    case ALGOLIA_SEARCH_2_0:
      this.compiler.saveForOldVersions(2);
      break;
    case ALGOLIA_SEARCH_2_1:
      this.compiler.saveForOldVersions(3);
      break;
    case ALGOLIA_SEARCH_2_2:
      this.compiler.saveForOldVersions(4);
      break;
    }
    // Created after the switch so getBinaryVersion() sees the format selected above.
    this.writer = new Serializer(this.compiler.getBinaryVersion());
    this.entries = new ArrayList<IndexWriter<T>.IndexEntry>();
  }
  
  /**
   * 
   * Add an index entry to the index writer *
   */
  public void addEntry(T userData) {
    // getUID() is checked now so a null UID fails at insertion rather than at compile time;
    // duplicate UIDs are not checked here.
    String uid = userData.getUID();
    
    if (uid == null)
      throw new RuntimeException("getUID() method cannot return null");
    
    this.entries.add(new IndexEntry(userData));
  }

  /***
   * Compile the set of added objects into a index file at the given path *
   * @return the result of the atomic compilation to the file
   */
  public boolean compileToFile(String filename) {
    try {
      // Order comes from IndexEntry.compareTo: first the user compare(), then the first indexed
      // string.
      Collections.sort(this.entries);

      // Scores count down from size-1. With three entries, the first sorted entry gets 2, the next
      // 1 and the last 0.
      int score = this.entries.size() - 1;
      for (IndexEntry e : this.entries) {
        byte[] encodedUserData = null;
        if (e.userData != null) {
          // The shared Serializer is reset before each entry so each encoded array holds only that
          // entry's data.
          this.writer.reset();
          e.userData.serialize(this.writer);
          encodedUserData = this.writer.getResult();
        }
        List<String> strs = e.userData.textToIndex();
        String[] textToIndex;
        int size;
        
        // Null strings are dropped in two passes, count then copy: ["a", null, "b"] gives size 2
        // and the array {"a", "b"}. A null or empty list gives an empty array.
        if ((strs == null) || (strs.size() == 0)) {
          textToIndex = new String[0];
        } else {
          size = 0;
          for (int i = 0; i < strs.size(); ++i) {
            if (strs.get(i) != null)
              ++size; 
          }
          int cnt = 0;
          textToIndex = new String[size];
          for (int i = 0; i < strs.size(); ++i) {
            if (strs.get(i) != null) {
              textToIndex[cnt++] = strs.get(i);
            }
          }
        }
        
        // Unlike the text, a null tag list stays null rather than becoming an empty array; null
        // tags inside the list are dropped in the same way.
        String[] tags = null;
        List<String> origTags = e.userData.getTags();
        if (origTags != null) {
          size = 0;
          for (int i  =0; i < origTags.size(); ++i) {
            if (origTags.get(i) != null)
              ++size;
          }
          tags = new String[size];
          int cnt = 0;
          for (int i = 0; i < origTags.size(); ++i) {
            if (origTags.get(i) != null)
              tags[cnt++] = origTags.get(i);
          }
        }
        
        this.compiler.addEntry(textToIndex, e.userData.getUID(),
            score, 
            encodedUserData,
            e.userData.getLatitude(),
            e.userData.getLongitude(),
            tags);
        --score;
      }
      // Returns the result of the compiler's atomic write; an IOException is rethrown unchecked.
      return this.compiler.compileToFileAtomically(filename);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Compile the index to a byte[]
   * **/
  public byte[] compile() {
    try {
      // Same steps as compileToFile, ending with an in-memory compile instead of a file write.
      Collections.sort(this.entries);

      int score = this.entries.size() - 1;
      for (IndexEntry e : this.entries) {
        byte[] encodedUserData = null;
        if (e.userData != null) {
          this.writer.reset();
          e.userData.serialize(this.writer);
          encodedUserData = this.writer.getResult();
        }

        List<String> strs = e.userData.textToIndex();
        String[] textToIndex;
        if ((strs == null) || (strs.size() == 0)) {
          textToIndex = new String[0];
        } else {
          // As in compileToFile, null strings are removed before indexing.
          int size = 0;
          for (int i = 0; i < strs.size(); ++i) {
            if (strs.get(i) != null)
              ++size;
          }
          int cnt = 0;
          textToIndex = new String[size];
          for (int i = 0; i < strs.size(); ++i) {
            if (strs.get(i) != null)
              textToIndex[cnt++] = strs.get(i);
          }
        }
        
        String[] tags = null;
        List<String> origTags = e.userData.getTags();
        if (origTags != null) {
          int size = 0;
          for (int i  =0; i < origTags.size(); ++i) {
            if (origTags.get(i) != null)
              ++size;
          }
          tags = new String[size];
          int cnt = 0;
          for (int i = 0; i < origTags.size(); ++i) {
            if (origTags.get(i) != null)
              tags[cnt++] = origTags.get(i);
          }
        }
        
        this.compiler.addEntry(textToIndex, e.userData.getUID(),
            score, 
            encodedUserData,
            e.userData.getLatitude(),
            e.userData.getLongitude(),
            tags);
        
        --score;
      }
     
      return this.compiler.compile();
      
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** Set the maximum number of suggestions returned by suggest method **/
  public void setSuggestNbResults(int nbResults) {
    this.compiler.setSuggestNbResults(nbResults);
  }

  /**
   * Reused buffer that encodes each entry's user data in turn.
   */
  Serializer writer;

  /**
   * 
   * An index entry to serialize *
   */
  private class IndexEntry implements Comparable<IndexEntry> {
    public T userData;
    /**
     * Captured once in addEntry; later changes to the object's text do not change the sort order.
     */
    public String firstStringToIndex;

    public IndexEntry(T userData) {
      this.userData = userData;
      List<String> textToIndex = userData.textToIndex();
      if ((textToIndex == null) || (textToIndex.size() == 0)) {
        this.firstStringToIndex = null;
      } else {
        this.firstStringToIndex = textToIndex.get(0);
      }
    }

    /** Compare entry such that objects with first string to index to null are at the end of the array **/
    @Override
    public int compareTo(IndexEntry other) {
      // Ties on the user compare() fall back to the first indexed string. Entries that have one
      // sort before those that do not, two without one are equal, and two strings compare
      // lexicographically, so "apple" comes before "banana".
      int cmp = this.userData.compare(other.userData);
      if (cmp == 0) {
        if (this.firstStringToIndex != null
            && other.firstStringToIndex == null) {
          return -1;
        }
        if (this.firstStringToIndex == null
            && other.firstStringToIndex != null) {
          return 1;
        }
        if (this.firstStringToIndex == null
            && other.firstStringToIndex == null) {
          return 0;
        }
        return this.firstStringToIndex.compareTo(other.firstStringToIndex);
      }
      return cmp;
    }
  }
  
  private IndexCompiler compiler;

  private List<IndexEntry> entries;
  
}
