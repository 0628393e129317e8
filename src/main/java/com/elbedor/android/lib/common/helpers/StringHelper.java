/*
 * Static helpers for hashing, search text, wiki file names, list joining and splitting, size
 * formatting, HTML image links and stream reading. The search-replace map is filled once by the
 * static block and then only read by normalizeSearchTerm. The two number formatters are created on
 * their first call and reused after that. convertHtmlSource runs each image filename through
 * decodeWebViewUrl and then getWikiFileName. getWikiFileName in turn uses normalizeString and, for
 * over-long results, getCutOffFilenameByLength.
 */
package com.elbedor.android.lib.common.helpers;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringHelper {

  /**
   * One character, so trim's result has exactly the requested length.
   */
  public static final String ELLIPSIS = "\u2026";

  /**
   * Keys are single-character strings; a value of "" deletes that character in
   * normalizeSearchTerm.
   */
  private static final HashMap<String, String> CONF_MAP_SEARCHREPLACE = new HashMap<String, String>();
  /**
   * Names longer than this are shortened to one character less than it, so 100 characters.
   */
  private static final int MAX_WIKI_FILE_LENGTH = 101;
  private static final String UTF8 = "UTF-8";

  /**
   * Indexed by a 4-bit value from 0 to 15 to get its hex digit.
   */
  private static final char[] hexArray = "0123456789abcdef".toCharArray();
  private static NumberFormat mBnumberFormat = null;
  private static DecimalFormat numberOneDecimal = null;
  /**
   * Matches each character that is not an ASCII letter, digit, underscore, hyphen, dot or slash;
   * normalizeString deletes every match.
   */
  public static String REGEX_WIKI_REPLACEURL = "[^a-zA-Z0-9_\\-\\./]";
  public static Pattern REGEX_WIKI_REPLACEURL_PATTERN = Pattern.compile(REGEX_WIKI_REPLACEURL);

  /**
   * Converts sha-1 hash to readable string.
   *
   * @param bytes The hash bytes
   *
   * @return Lowercase hex representation of the bytes
   */
  public static String bytesToHex(byte[] bytes) {
    // Each byte yields two characters, so a 20-byte SHA-1 digest gives 40 characters.
    char[] hexChars = new char[bytes.length * 2];
    int v;
    for (int j = 0; j < bytes.length; j++) {
      // Masking turns the signed byte into 0..255, so -1 becomes 255 and prints as "ff" rather
      // than indexing with a negative number.
      v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * Generate SHA-1 hash of param being send
   *
   * @param input Input string to be hashed
   *
   * @return sha1 hashed string of param
   */
  public static String sha1(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    // Hashing the UTF-8 bytes makes the result independent of the device's default charset.
    byte[] inputBytes = input.getBytes(UTF8);
    md.update(inputBytes, 0, inputBytes.length);
    byte[] sha1hash = md.digest();
    return bytesToHex(sha1hash);
  }

  /**
   * Scans windows exactly needle.length() characters long and deletes each window the collator
   * calls equal to needle, so collator-equal text of a different length is never found.
   */
  public static String removeAllUsingCollator(String hayStack, String needle, Collator collator) {
    if (hayStack == null || needle == null || hayStack.isEmpty() || needle.isEmpty()) {
      return hayStack;
    }
    int needleLength = needle.length();
    if (hayStack.length() < needleLength) {
      return hayStack;
    }

    int offset = 0;
    while (hayStack.length() - offset >= needleLength) {
      if (collator.equals(hayStack.substring(offset, offset + needleLength), needle)) {
        // The offset stays put after a deletion, so only text from the offset onward is rechecked:
        // "aabb" minus "ab" deletes at offset 1, leaving "ab" with a single character after offset
        // 1, and returns "ab".
        hayStack = hayStack.substring(0, offset) + hayStack.substring(offset + needleLength);
      }
      else {
        offset++;
      }
    }
    return hayStack;
  }

  static {
    // Punctuation and spaces map to "" and are dropped; umlauts and ligatures expand to two
    // letters, so "ä" becomes "ae".
    CONF_MAP_SEARCHREPLACE.put(" ", "");
    CONF_MAP_SEARCHREPLACE.put("-", "");
    CONF_MAP_SEARCHREPLACE.put("/", "");
    CONF_MAP_SEARCHREPLACE.put(".", "");
    CONF_MAP_SEARCHREPLACE.put("(", "");
    CONF_MAP_SEARCHREPLACE.put(")", "");
    CONF_MAP_SEARCHREPLACE.put("'", "");

    CONF_MAP_SEARCHREPLACE.put("á", "a");
    CONF_MAP_SEARCHREPLACE.put("Á", "a");
    CONF_MAP_SEARCHREPLACE.put("à", "a");
    CONF_MAP_SEARCHREPLACE.put("À", "a");
    CONF_MAP_SEARCHREPLACE.put("â", "a");
    CONF_MAP_SEARCHREPLACE.put("Â", "a");
    CONF_MAP_SEARCHREPLACE.put("ä", "ae");
    CONF_MAP_SEARCHREPLACE.put("Ä", "ae");
    CONF_MAP_SEARCHREPLACE.put("\u0103", "a");
    CONF_MAP_SEARCHREPLACE.put("\u0102", "a");
    CONF_MAP_SEARCHREPLACE.put("ã", "a");
    CONF_MAP_SEARCHREPLACE.put("Ã", "a");
    CONF_MAP_SEARCHREPLACE.put("ã", "a");
    CONF_MAP_SEARCHREPLACE.put("Ã", "a");
    CONF_MAP_SEARCHREPLACE.put("å", "a");
    CONF_MAP_SEARCHREPLACE.put("Å", "a");
    CONF_MAP_SEARCHREPLACE.put("Å", "a");
    CONF_MAP_SEARCHREPLACE.put("å", "a");
    CONF_MAP_SEARCHREPLACE.put("ą", "a");
    CONF_MAP_SEARCHREPLACE.put("Ą", "a");
    CONF_MAP_SEARCHREPLACE.put("æ", "ae");
    CONF_MAP_SEARCHREPLACE.put("Æ", "ae");
    CONF_MAP_SEARCHREPLACE.put("ć", "c");
    CONF_MAP_SEARCHREPLACE.put("Ć", "c");
    CONF_MAP_SEARCHREPLACE.put("č", "c");
    CONF_MAP_SEARCHREPLACE.put("Č", "c");
    CONF_MAP_SEARCHREPLACE.put("ç", "c");
    CONF_MAP_SEARCHREPLACE.put("Ç", "c");
    CONF_MAP_SEARCHREPLACE.put("ď", "d");
    CONF_MAP_SEARCHREPLACE.put("Ď", "d");
    CONF_MAP_SEARCHREPLACE.put("Ð", "d");
    CONF_MAP_SEARCHREPLACE.put("é", "e");
    CONF_MAP_SEARCHREPLACE.put("É", "e");
    CONF_MAP_SEARCHREPLACE.put("è", "e");
    CONF_MAP_SEARCHREPLACE.put("È", "e");
    CONF_MAP_SEARCHREPLACE.put("ê", "e");
    CONF_MAP_SEARCHREPLACE.put("Ê", "e");
    CONF_MAP_SEARCHREPLACE.put("ë", "e");
    CONF_MAP_SEARCHREPLACE.put("Ë", "e");
    CONF_MAP_SEARCHREPLACE.put("ě", "e");
    CONF_MAP_SEARCHREPLACE.put("Ě", "e");
    CONF_MAP_SEARCHREPLACE.put("ę", "e");
    CONF_MAP_SEARCHREPLACE.put("Ę", "e");
    CONF_MAP_SEARCHREPLACE.put("ğ", "g");
    CONF_MAP_SEARCHREPLACE.put("Ğ", "g");
    CONF_MAP_SEARCHREPLACE.put("I", "i");
    CONF_MAP_SEARCHREPLACE.put("ı", "i");
    CONF_MAP_SEARCHREPLACE.put("í", "i");
    CONF_MAP_SEARCHREPLACE.put("Í", "i");
    CONF_MAP_SEARCHREPLACE.put("ì", "i");
    CONF_MAP_SEARCHREPLACE.put("Ì", "i");
    CONF_MAP_SEARCHREPLACE.put("\u0130", "i");
    CONF_MAP_SEARCHREPLACE.put("î", "i");
    CONF_MAP_SEARCHREPLACE.put("Î", "i");
    CONF_MAP_SEARCHREPLACE.put("ï", "i");
    CONF_MAP_SEARCHREPLACE.put("Ï", "i");
    CONF_MAP_SEARCHREPLACE.put("ł", "l");
    CONF_MAP_SEARCHREPLACE.put("Ł", "l");
    CONF_MAP_SEARCHREPLACE.put("ń", "n");
    CONF_MAP_SEARCHREPLACE.put("Ń", "n");
    CONF_MAP_SEARCHREPLACE.put("ň", "n");
    CONF_MAP_SEARCHREPLACE.put("Ň", "n");
    CONF_MAP_SEARCHREPLACE.put("ñ", "n");
    CONF_MAP_SEARCHREPLACE.put("Ñ", "n");
    CONF_MAP_SEARCHREPLACE.put("ó", "o");
    CONF_MAP_SEARCHREPLACE.put("Ó", "o");
    CONF_MAP_SEARCHREPLACE.put("ò", "o");
    CONF_MAP_SEARCHREPLACE.put("Ò", "o");
    CONF_MAP_SEARCHREPLACE.put("ô", "o");
    CONF_MAP_SEARCHREPLACE.put("Ô", "o");
    CONF_MAP_SEARCHREPLACE.put("ö", "oe");
    CONF_MAP_SEARCHREPLACE.put("Ö", "oe");
    CONF_MAP_SEARCHREPLACE.put("õ", "o");
    CONF_MAP_SEARCHREPLACE.put("Õ", "o");
    CONF_MAP_SEARCHREPLACE.put("ø", "o");
    CONF_MAP_SEARCHREPLACE.put("Ø", "o");
    CONF_MAP_SEARCHREPLACE.put("œ", "oe");
    CONF_MAP_SEARCHREPLACE.put("Œ", "oe");
    CONF_MAP_SEARCHREPLACE.put("ř", "r");
    CONF_MAP_SEARCHREPLACE.put("Ř", "r");
    CONF_MAP_SEARCHREPLACE.put("ś", "s");
    CONF_MAP_SEARCHREPLACE.put("Ś", "s");
    CONF_MAP_SEARCHREPLACE.put("š", "s");
    CONF_MAP_SEARCHREPLACE.put("Š", "s");
    CONF_MAP_SEARCHREPLACE.put("ş", "s");
    CONF_MAP_SEARCHREPLACE.put("Ş", "s");
    CONF_MAP_SEARCHREPLACE.put("ß", "ss");
    CONF_MAP_SEARCHREPLACE.put("ť", "t");
    CONF_MAP_SEARCHREPLACE.put("Ť", "t");
    CONF_MAP_SEARCHREPLACE.put("Ť", "t");
    CONF_MAP_SEARCHREPLACE.put("ţ", "t");
    CONF_MAP_SEARCHREPLACE.put("Ţ", "t");
    CONF_MAP_SEARCHREPLACE.put("ú", "u");
    CONF_MAP_SEARCHREPLACE.put("Ú", "u");
    CONF_MAP_SEARCHREPLACE.put("ù", "u");
    CONF_MAP_SEARCHREPLACE.put("Ù", "u");
    CONF_MAP_SEARCHREPLACE.put("û", "u");
    CONF_MAP_SEARCHREPLACE.put("Û", "u");
    CONF_MAP_SEARCHREPLACE.put("ü", "ue");
    CONF_MAP_SEARCHREPLACE.put("Ü", "ue");
    CONF_MAP_SEARCHREPLACE.put("ů", "u");
    CONF_MAP_SEARCHREPLACE.put("Ů", "u");
    CONF_MAP_SEARCHREPLACE.put("ý", "y");
    CONF_MAP_SEARCHREPLACE.put("Ý", "y");
    CONF_MAP_SEARCHREPLACE.put("ÿ", "y");
    CONF_MAP_SEARCHREPLACE.put("Ÿ", "y");
    CONF_MAP_SEARCHREPLACE.put("ź", "z");
    CONF_MAP_SEARCHREPLACE.put("Ź", "z");
    CONF_MAP_SEARCHREPLACE.put("ż", "z");
    CONF_MAP_SEARCHREPLACE.put("Ż", "z");
    CONF_MAP_SEARCHREPLACE.put("ž", "z");
    CONF_MAP_SEARCHREPLACE.put("Ž", "z");
  }

  /**
   * Unmapped characters are lowercased, so "Müller-Straße" becomes "muellerstrasse"; null or empty
   * input comes back unchanged.
   */
  public static String normalizeSearchTerm(String search) {
    String norm = search;
    if (norm == null || norm.length() == 0) {
      return norm;
    }
    norm = "";
    for (int i = 0; i < search.length(); i++) {
      String oldChar = search.substring(i, i + 1);
      String newChar = CONF_MAP_SEARCHREPLACE.get(oldChar);
      if (newChar != null) {
        norm = norm.concat(newChar);
      }
      else {
        norm = norm.concat(oldChar.toLowerCase());
      }
    }
    return norm;
  }

  public static boolean isNotEmpty(CharSequence str) {
    return !isEmpty(str);
  }

  public static boolean isAllowedWebUrl(String str) {
    // Only checks for non-null and more than four characters, so "abcde" passes.
    return str != null && str.length() > 4;
  }

  public static boolean isEmpty(CharSequence str) {
    // Whitespace-only text is not empty; because String.equals needs a String, an empty
    // StringBuilder also counts as not empty.
    return str == null || "".equals(str);
  }

  public static String normalizeString(String old) {
    // Spaces turn into underscores before the strip step, so word breaks survive: "Main Page
    // (old)" becomes "Main_Page_old".
    return old.replaceAll(" ", "_").replaceAll( REGEX_WIKI_REPLACEURL, "");
  }

  public static String getWikiFileName(String wikiName, boolean appendHtmlExtension) {
    String fileName = normalizeString(wikiName);
    // normalizeString keeps dots, so a name already ending in ".html" is not given a second
    // extension.
    if (appendHtmlExtension && !fileName.endsWith(".html")) {
      fileName = fileName.concat(".html");
    }
    if (fileName.length() > MAX_WIKI_FILE_LENGTH) {
      fileName = getCutOffFilenameByLength(fileName);
    }
    return fileName;
  }

  public static String getTitleFromFilename(String filename) {
    String s = filename.replaceAll("_", " ");
    // Reverses the underscore step of normalizeString and drops a trailing ".html" (5 characters);
    // characters that normalizeString removed cannot be restored.
    return s.endsWith(".html") ? s.substring(0, s.length() - 5) : s;
  }

  /**
   * Keeps everything from the last dot and cuts the part before it so the total is 100 characters:
   * for 120 characters ending ".html", lastPointPos is 115 and cutoffPos is 95, giving 95 + 5
   * characters. Without a dot, the first 100 characters are kept.
   */
  private static String getCutOffFilenameByLength(String origFileName) {
    int lastPointPos = origFileName.lastIndexOf(".");
    if (lastPointPos < 0) {
      lastPointPos = origFileName.length();
    }
    int lastPointLen = origFileName.length() - lastPointPos;
    int cutoffPos = MAX_WIKI_FILE_LENGTH - lastPointLen - 1;

    return origFileName.substring(0, cutoffPos) + origFileName.substring(lastPointPos);
  }


  /**
   * Trims string to specified length.
   *
   * @param text String to trim
   * @param length Length string will be trimmed to
   *
   * @return Trimmed version of String
   */
  public static String trim(String text, int length) {
    if (isNotEmpty(text) && text.length() > length) {
      // Keeps length-1 characters and adds the one-character ellipsis: "Hello world" with length 6
      // gives "Hello…".
      return text.substring(0, length - 1) + ELLIPSIS;
    }
    return text;
  }

  public static String implode(List<?> list, String glue) {
    if(list == null || list.isEmpty()){
      // Returns null rather than "" for a null or empty list.
      return null;
    }
    
    String out = "";
    int i = 0;
    for (Object object : list) {
        i++;
        // Calls toString on each element, so a null element throws NullPointerException; the
        // counter adds glue after every element but the last, so [1, 2, 3] with ", " gives "1, 2,
        // 3".
        out = out.concat(object.toString());
        if (i < list.size()) {
            out = out.concat(glue);
        }
    }
    return out;
  }
  
  /**
   * Joins String[] array using "glue" in between elements.
   *
   * @param list The Array of String elements which has to be join
   * @param glue String to be put in between elements
   *
   * @return Joined string
   */
  public static String implode(String[] list, String glue) {
    if (list == null || list.length == 0) {
      return null;
    }
    String out = "";
    for (int i = 0; i < list.length; i++) {
      // String concatenation turns a null element into the text "null" here, unlike the List
      // overload.
      out = out + list[i];
      if (i < list.length - 1) {
        out = out + glue;
      }
    }
    return out;
  }

  /**
   * Split String using separator/delimiter string specified.
   *
   * @param serializedString String to split
   * @param separatorRegex Separator regular expression
   *
   * @return List of Split strings
   */
  public static List<String> split(String serializedString, String separatorRegex) {
    if (serializedString == null) {
      return null;
    }
    List<String> list = new ArrayList<String>();
    // String.split drops trailing empty strings, so "a,b,," split on "," gives [a, b].
    for (String item : serializedString.split(separatorRegex)) {
      list.add(item);
    }
    return list;
  }

  /**
   * Formats a size in bytes as a KB/MB string.
   *
   * @param b Size in bytes
   *
   * @return String containing KB/MB of the size
   */
  public static String formatFileSize(long b) {
    String s;
    if (b == 0) {
      // A size of zero is shown as unknown rather than as 0.
      s = "? MB";
    }
    else {
      // Uses the default locale's separators; at most one fractional digit is shown, and trailing
      // zeros are dropped.
      if (mBnumberFormat == null) {
        mBnumberFormat = NumberFormat.getNumberInstance();
        mBnumberFormat.setMaximumFractionDigits(1);
        mBnumberFormat.setMinimumFractionDigits(0);
      }
      String unit;
      double floatingSize;
      // 52428 bytes is 51.2 KB, while 52429 bytes is 0.0500002 MB and prints as "0.1 MB"; 1048576
      // bytes prints as "1 MB". Negative sizes also take the KB branch.
      if (b < 52429) {
        unit = "KB";
        floatingSize = b / 1024.0;
      }
      else {
        unit = "MB";
        floatingSize = b / 1048576.0;
      }
      s = mBnumberFormat.format(floatingSize) + " " + unit;
    }
    return s;
  }

  /**
   * Formats a double to one decimal place.
   *
   * @param b The double number
   *
   * @return The Textual representation
   */
  public static String formatToOneDecimalPlace(double b) {
    if (numberOneDecimal == null) {
      // The optional integer digit means 0.5 prints as ".5", while 12.34 prints as "12.3".
      numberOneDecimal = new DecimalFormat("#.0");
    }
    return numberOneDecimal.format(b);
  }

  /**
   * Replaces the file names in img tag urls with their wiki file names.
   *
   * @param source The html source
   *
   * @return The converted html
   *
   * @throws UnsupportedEncodingException
   */
  public static StringBuffer convertHtmlSource(String source) throws UnsupportedEncodingException {
    // Group 1 is the tag up to the opening quote of src, group 2 is the URL (lazy, so it ends at
    // the next quote) and group 3 is that quote.
    Pattern srcpattern = Pattern.compile("(<img[^>]+src=\")(.*?)(\")");
    // The greedy first group takes everything up to the last slash, so only the final path segment
    // is renamed; a src with no slash is left as it is.
    Pattern pathpattern = Pattern.compile("(.*)/([^/]+)$");
    Matcher matcher = srcpattern.matcher(source);
    StringBuffer output = new StringBuffer(source.length());
    while (matcher.find()) {

      String path = matcher.group(2);
      Matcher pathmatcher = pathpattern.matcher(path);
      String replacement;
      if (pathmatcher.find()) {
        String pathprefix = pathmatcher.group(1);
        String filename = pathmatcher.group(2);
        String decodedFilename;
        try {
          decodedFilename = decodeWebViewUrl(filename);
        }
        catch (IllegalArgumentException e) {
          decodedFilename = filename;
        }
        // Passing false keeps the image's own extension: "images/My%20Pic.png" decodes to "My
        // Pic.png" and becomes "images/My_Pic.png".
        String parsedFilename = StringHelper.getWikiFileName(decodedFilename, false);

        Logger.d("StringHelper.convertHtmlSource", "filename:" + filename + ",decoded:" + decodedFilename + ",new:" + parsedFilename);
        replacement = pathprefix + "/" + parsedFilename;
      }
      else {
        replacement = path;
      }

      // "$1" and "$3" restore the matched tag text and closing quote, so only the URL inside src
      // changes.
      matcher.appendReplacement(output, "$1" + replacement + "$3");
    }
    matcher.appendTail(output);
    return output;
  }

  public static String decodeWebViewUrl(String url) {
    String s = "";
    try {
      // Escaping "+" first keeps a literal plus instead of letting URLDecoder turn it into a
      // space: "a+b%20c" decodes to "a+b c". If UTF-8 is unsupported, the method returns "" rather
      // than the input.
      s = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      GoogleAnalyticsTracking.exception(e, false);
      Logger.e("StringHelper.decodeWebViewUrl", e);
    }
    return s;
  }

  public static String getStringFromInputStream(InputStream is) {

    BufferedReader br = null;
    StringBuilder sb = new StringBuilder();

    String line;
    try {

      // Reads with the platform default charset.
      br = new BufferedReader(new InputStreamReader(is));
      while ((line = br.readLine()) != null) {
        // readLine strips line terminators and no separator is added back, so "a\nb" yields "ab".
        sb.append(line);
      }

    }
    catch (IOException e) {
      // On a read error, the text read up to that point is returned.
      Logger.d("StringHelper.getStringFromInputStream", e);
    }
    finally {
      if (br != null) {
        try {
          // Closing the reader also closes the wrapped InputStreamReader and the caller's stream.
          br.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return sb.toString();

  }

  public static int countMatches(String str, String sub) {
    // An empty needle returns 0 rather than reaching the division by its zero length.
    if (sub.isEmpty()) {
      return 0;
    }
    // Counts non-overlapping occurrences by the length removed: "aaaa" with "aa" gives (4 - 0) / 2
    // = 2.
    return (str.length() - str.replace(sub, "").length()) / sub.length();
  }
}
