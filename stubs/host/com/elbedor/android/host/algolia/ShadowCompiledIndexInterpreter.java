package com.elbedor.android.host.algolia;

import com.algolia.internal.CompiledIndexInterpreter;
import com.algolia.internal.InterpreterHighlightResult;
import com.algolia.internal.InterpreterHit;
import com.algolia.internal.InterpreterSearchResult;
import com.algolia.search.Deserializer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.channels.FileChannel;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the index reader of the closed native library "algoliasearch" (the natives of
 * com.algolia.internal.CompiledIndexInterpreter) under Robolectric: it reads the index format of
 * {@link IndexFile} and searches it for real - all query words must match (prefix on all words or
 * on the last one as set, typos by word length), AND tags and OR tag groups, around a point and/or
 * inside a box, ranking, paging, suggest, lookup by UID, highlighting and stop.
 * The two ints of search* are taken in the order SyncIndexSearcher passes them: hits per page,
 * then page.
 */
@Implements(CompiledIndexInterpreter.class)
public class ShadowCompiledIndexInterpreter {

    private static final int NO_GEO = 0, AROUND = 1, BOX = 2, BOTH = 3;

    private IndexFile index;
    private List<Record> records;
    private Map<String, Integer> byUid;
    private volatile boolean stopped;
    private int nbHits = 10;
    private boolean limitSearchQuery = true;
    private int minCharsFor1Typo = 4;
    private int minCharsFor2Typos = 8;
    private String highlightPrefix = "<b>";
    private String highlightSuffix = "</b>";
    private boolean searchPrefixAll = false;
    private boolean searchPrefixLast = true;
    private boolean suggestPrefixAll = false;
    private boolean suggestPrefixLast = true;
    private int[] rankingOrder;

    /** An entry with its words prepared for matching. */
    private static final class Record {
        IndexFile.Entry entry;
        int ordinal;
        List<String> words = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        Set<String> tags = new HashSet<>();
    }

    /** How one query word matched a record. */
    private static final class WordMatch {
        int typos;
        boolean exact;
        int position;
    }

    // ---------------------------------------------------------------- loading

    @Implementation
    protected void initWithFile(String path, int nbInstantResult, String developerToken, String applicationId) throws IOException {
        if (path == null) {
            throw new IOException("no index file");
        }
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        load(bytes, 0, bytes.length, nbInstantResult);
    }

    @Implementation
    protected void initWithFD(FileDescriptor fd, long offset, long length, int nbInstantResult, String developerToken, String applicationId) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate((int) length);
        while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) > 0) {
            // reads the asset's region only
        }
        load(buffer.array(), 0, buffer.position(), nbInstantResult);
    }

    @Implementation
    protected void init(byte[] ref, int offset, int buffSize, int nbInstantResult, String developerToken, String applicationId) throws IOException {
        load(ref, offset, buffSize, nbInstantResult);
    }

    private void load(byte[] bytes, int offset, int length, int nbInstantResult) throws IOException {
        index = IndexFile.parse(bytes, offset, length);
        nbHits = index.suggestNbResults > 0 ? index.suggestNbResults : nbInstantResult;
        records = new ArrayList<>(index.entries.size());
        byUid = new HashMap<>();
        for (int i = 0; i < index.entries.size(); i++) {
            IndexFile.Entry e = index.entries.get(i);
            Record r = new Record();
            r.entry = e;
            r.ordinal = i;
            for (int a = 0; a < e.attributes.length; a++) {
                if (e.attributes[a] == null) {
                    continue;
                }
                List<String> words = Text.words(e.attributes[a]);
                for (int w = 0; w < words.size(); w++) {
                    r.words.add(Text.normalize(words.get(w)));
                    r.positions.add(a * 1000 + w);
                }
            }
            if (e.tags != null) {
                Collections.addAll(r.tags, e.tags);
            }
            records.add(r);
            if (e.name != null && !byUid.containsKey(e.name)) {
                byUid.put(e.name, i);
            }
        }
    }

    @Implementation
    protected void deinit() {
        index = null;
        records = null;
        byUid = null;
    }

    // ---------------------------------------------------------------- entries

    @Implementation
    protected int nativeGetBinaryVersion() {
        return index.binaryVersion;
    }

    @Implementation
    protected int getClassVersion() {
        return index.classVersion;
    }

    @Implementation
    protected int nbEntries() {
        return records.size();
    }

    @Implementation
    protected Deserializer getIthEntry(int i) {
        return i < 0 || i >= records.size() ? null : userData(records.get(i).entry);
    }

    @Implementation
    protected String getIthEntryName(int i) {
        return i < 0 || i >= records.size() ? null : records.get(i).entry.name;
    }

    @Implementation
    protected Deserializer getEntryByUID(String uid) {
        Integer i = byUid.get(uid);
        return i == null ? null : userData(records.get(i).entry);
    }

    @Implementation
    protected String getEntryNameByUID(String uid) {
        Integer i = byUid.get(uid);
        return i == null ? null : records.get(i).entry.name;
    }

    private Deserializer userData(IndexFile.Entry e) {
        if (e.userData == null) {
            return null;
        }
        try {
            Constructor<Deserializer> c = Deserializer.class.getDeclaredConstructor(byte[].class, int.class, int.class, int.class);
            c.setAccessible(true);
            return c.newInstance(e.userData, 0, e.userData.length, index.binaryVersion);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ---------------------------------------------------------------- settings

    @Implementation
    protected void setLimitSearchQuery(boolean limitSearchQuery) {
        this.limitSearchQuery = limitSearchQuery;
    }

    @Implementation
    protected void setNbHits(int nbHits) {
        this.nbHits = nbHits;
    }

    @Implementation
    protected void setMinWordSizeForApprox(int word1, int word2) {
        minCharsFor1Typo = word1;
        minCharsFor2Typos = word2;
    }

    @Implementation
    protected void setHighlightPrefixSuffix(String prefix, String suffix) {
        highlightPrefix = prefix;
        highlightSuffix = suffix;
    }

    @Implementation
    protected void searchEnablePrefixOnAllWords(boolean prefix) {
        searchPrefixAll = prefix;
    }

    @Implementation
    protected void searchEnablePrefixOnLastWord(boolean prefix) {
        searchPrefixLast = prefix;
    }

    @Implementation
    protected void suggestEnablePrefixOnAllWords(boolean prefix) {
        suggestPrefixAll = prefix;
    }

    @Implementation
    protected void suggestEnablePrefixOnLastWord(boolean prefix) {
        suggestPrefixLast = prefix;
    }

    @Implementation
    protected void setRankingOrder(int[] rankingInfo) {
        rankingOrder = rankingInfo == null ? null : rankingInfo.clone();
    }

    @Implementation
    protected void stop() {
        stopped = true;
    }

    // ---------------------------------------------------------------- search and suggest

    @Implementation
    protected InterpreterSearchResult search(String query, int hitsPerPage, int page, String[] tags, int[] orTagsField, String[] orTags) {
        return page(query, NO_GEO, 0, 0, 0, 0, 0, 0, 0, hitsPerPage, page, tags, orTagsField, orTags);
    }

    @Implementation
    protected InterpreterSearchResult searchAround(String query, float lat, float lng, int radius, int hitsPerPage, int page,
                                                   String[] tags, int[] orTagsField, String[] orTags) {
        return page(query, AROUND, lat, lng, radius, 0, 0, 0, 0, hitsPerPage, page, tags, orTagsField, orTags);
    }

    @Implementation
    protected InterpreterSearchResult searchBoundingBox(String query, float p1Lat, float p1Lng, float p2Lat, float p2Lng,
                                                        int hitsPerPage, int page, String[] tags, int[] orTagsField, String[] orTags) {
        return page(query, BOX, 0, 0, 0, p1Lat, p1Lng, p2Lat, p2Lng, hitsPerPage, page, tags, orTagsField, orTags);
    }

    @Implementation
    protected InterpreterSearchResult searchBoth(String query, float lat, float lng, int radius, int hitsPerPage, int page,
                                                 String[] tags, int[] orTagsField, String[] orTags,
                                                 float p1Lat, float p1Lng, float p2Lat, float p2Lng) {
        return page(query, BOTH, lat, lng, radius, p1Lat, p1Lng, p2Lat, p2Lng, hitsPerPage, page, tags, orTagsField, orTags);
    }

    @Implementation
    protected InterpreterHit[] suggest(String query, String[] tags, int[] orTagsField, String[] orTags) {
        return top(query, NO_GEO, 0, 0, 0, 0, 0, 0, 0, tags, orTagsField, orTags);
    }

    @Implementation
    protected InterpreterHit[] suggestAround(String query, float lat, float lng, int radius, String[] tags, int[] orTagsField, String[] orTags) {
        return top(query, AROUND, lat, lng, radius, 0, 0, 0, 0, tags, orTagsField, orTags);
    }

    @Implementation
    protected InterpreterHit[] suggestBoundingBox(String query, float p1Lat, float p1Lng, float p2Lat, float p2Lng,
                                                  String[] tags, int[] orTagsField, String[] orTags) {
        return top(query, BOX, 0, 0, 0, p1Lat, p1Lng, p2Lat, p2Lng, tags, orTagsField, orTags);
    }

    @Implementation
    protected InterpreterHit[] suggestBoth(String query, float lat, float lng, int radius, String[] tags, int[] orTagsField, String[] orTags,
                                           float p1Lat, float p1Lng, float p2Lat, float p2Lng) {
        return top(query, BOTH, lat, lng, radius, p1Lat, p1Lng, p2Lat, p2Lng, tags, orTagsField, orTags);
    }

    private InterpreterSearchResult page(String query, int geo, float lat, float lng, int radius,
                                         float p1Lat, float p1Lng, float p2Lat, float p2Lng,
                                         int hitsPerPage, int page, String[] tags, int[] orTagsField, String[] orTags) {
        List<InterpreterHit> ranked = rank(query, searchPrefixAll, searchPrefixLast, geo, lat, lng, radius,
                p1Lat, p1Lng, p2Lat, p2Lng, tags, orTagsField, orTags);
        if (limitSearchQuery && ranked.size() > nbHits) {
            ranked = ranked.subList(0, Math.max(0, nbHits));
        }
        int from = Math.max(0, page) * Math.max(0, hitsPerPage);
        int to = Math.min(ranked.size(), from + Math.max(0, hitsPerPage));
        InterpreterSearchResult result = new InterpreterSearchResult();
        result.hits = from >= to ? new InterpreterHit[0] : ranked.subList(from, to).toArray(new InterpreterHit[0]);
        return result;
    }

    private InterpreterHit[] top(String query, int geo, float lat, float lng, int radius,
                                 float p1Lat, float p1Lng, float p2Lat, float p2Lng,
                                 String[] tags, int[] orTagsField, String[] orTags) {
        List<InterpreterHit> ranked = rank(query, suggestPrefixAll, suggestPrefixLast, geo, lat, lng, radius,
                p1Lat, p1Lng, p2Lat, p2Lng, tags, orTagsField, orTags);
        return ranked.subList(0, Math.min(ranked.size(), Math.max(0, nbHits))).toArray(new InterpreterHit[0]);
    }

    private List<InterpreterHit> rank(String query, boolean prefixAll, boolean prefixLast, int geo,
                                      float lat, float lng, int radius,
                                      float p1Lat, float p1Lng, float p2Lat, float p2Lng,
                                      String[] tags, int[] orTagsField, String[] orTags) {
        stopped = false;
        List<String> typed = Text.words(query);
        List<String> queryWords = new ArrayList<>(typed.size());
        for (String w : typed) {
            queryWords.add(Text.normalize(w));
        }
        Map<Integer, List<String>> orGroups = new HashMap<>();
        if (orTags != null && orTagsField != null) {
            for (int k = 0; k < orTags.length && k < orTagsField.length; k++) {
                List<String> group = orGroups.get(orTagsField[k]);
                if (group == null) {
                    group = new ArrayList<>();
                    orGroups.put(orTagsField[k], group);
                }
                group.add(orTags[k]);
            }
        }
        final List<InterpreterHit> hits = new ArrayList<>();
        final Map<InterpreterHit, Integer> ordinals = new HashMap<>();
        for (Record r : records) {
            if (stopped) {
                return new ArrayList<>();
            }
            if (!passesTags(r, tags, orGroups)) {
                continue;
            }
            int geoDistance = 0;
            if (geo == AROUND || geo == BOTH) {
                geoDistance = (int) Math.round(meters(lat, lng, r.entry.latitude, r.entry.longitude));
                if (geoDistance > radius) {
                    continue;
                }
            }
            if ((geo == BOX || geo == BOTH) && !inside(r.entry, p1Lat, p1Lng, p2Lat, p2Lng)) {
                continue;
            }
            InterpreterHit hit = match(r, typed, queryWords, prefixAll, prefixLast);
            if (hit == null) {
                continue;
            }
            hit.geoDistance = geoDistance;
            hits.add(hit);
            ordinals.put(hit, r.ordinal);
        }
        final int[] order = rankingOrder != null ? rankingOrder
                : (geo == AROUND || geo == BOTH) ? new int[]{0, 5, 3, 2, 6, 7, 4} : new int[]{0, 3, 2, 6, 7, 4};
        Collections.sort(hits, new Comparator<InterpreterHit>() {
            @Override
            public int compare(InterpreterHit a, InterpreterHit b) {
                for (int code : order) {
                    int c = criterion(code, a, b);
                    if (c != 0) {
                        return c;
                    }
                }
                return ordinals.get(a) - ordinals.get(b);
            }
        });
        return hits;
    }

    /** Ranking codes as SyncIndexSearcher.setRankingOrder gives them; 7 = more exact words first. */
    private static int criterion(int code, InterpreterHit a, InterpreterHit b) {
        switch (code) {
            case 0: return Integer.compare(a.distance, b.distance);
            case 1: return Integer.compare(b.firstApproxPosition, a.firstApproxPosition);
            case 2: return Integer.compare(a.firstMatchedWord / 1000, b.firstMatchedWord / 1000);
            case 3: return Integer.compare(a.proximityDistance, b.proximityDistance);
            case 4: return Integer.compare(b.score, a.score);
            case 5: return Integer.compare(a.geoDistance, b.geoDistance);
            case 6: return Integer.compare(a.firstMatchedWord % 1000, b.firstMatchedWord % 1000);
            case 7: return Integer.compare(b.nbExactWords, a.nbExactWords);
            default: return 0;
        }
    }

    private static boolean passesTags(Record r, String[] tags, Map<Integer, List<String>> orGroups) {
        if (tags != null) {
            for (String t : tags) {
                if (t != null && !r.tags.contains(t)) {
                    return false;
                }
            }
        }
        for (List<String> group : orGroups.values()) {
            boolean any = false;
            for (String t : group) {
                any |= r.tags.contains(t);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static boolean inside(IndexFile.Entry e, float p1Lat, float p1Lng, float p2Lat, float p2Lng) {
        return e.latitude >= Math.min(p1Lat, p2Lat) && e.latitude <= Math.max(p1Lat, p2Lat)
                && e.longitude >= Math.min(p1Lng, p2Lng) && e.longitude <= Math.max(p1Lng, p2Lng);
    }

    /** Haversine distance on a sphere of the earth's mean radius. */
    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** All query words must match; null when one does not. An empty query matches everything. */
    private InterpreterHit match(Record r, List<String> typed, List<String> queryWords, boolean prefixAll, boolean prefixLast) {
        List<String> words = new ArrayList<>();
        List<String> prefixes = new ArrayList<>();
        int[] sequence = new int[queryWords.size()];
        int typos = 0, exact = 0, firstTypo = queryWords.size(), firstWord = Integer.MAX_VALUE, proximity = 0;
        int previous = -1;
        for (int q = 0; q < queryWords.size(); q++) {
            boolean prefix = prefixAll || (prefixLast && q == queryWords.size() - 1);
            WordMatch m = bestMatch(r, queryWords.get(q), prefix);
            if (m == null) {
                return null;
            }
            (prefix ? prefixes : words).add(typed.get(q));
            sequence[q] = m.position;
            typos += m.typos;
            if (m.exact) {
                exact++;
            }
            if (m.typos > 0 && q < firstTypo) {
                firstTypo = q;
            }
            firstWord = Math.min(firstWord, m.position);
            if (previous >= 0) {
                boolean sameAttribute = previous / 1000 == m.position / 1000;
                proximity += sameAttribute ? Math.min(8, Math.abs(m.position - previous)) : 8;
            }
            previous = m.position;
        }
        InterpreterHit hit = new InterpreterHit();
        hit.score = r.entry.defaultOrder;
        hit.distance = typos;
        hit.firstApproxPosition = firstTypo;
        hit.userData = userData(r.entry);
        hit.matchedWords = words.toArray(new String[0]);
        hit.matchedPrefixes = prefixes.toArray(new String[0]);
        hit.proximityDistance = proximity;
        hit.firstMatchedWord = firstWord == Integer.MAX_VALUE ? 0 : firstWord;
        hit.matchedWordSequence = sequence;
        hit.nbExactWords = exact;
        hit.content = r.entry.name;
        return hit;
    }

    private WordMatch bestMatch(Record r, String q, boolean prefix) {
        int allowed = q.length() >= minCharsFor2Typos ? 2 : q.length() >= minCharsFor1Typo ? 1 : 0;
        WordMatch best = null;
        for (int i = 0; i < r.words.size(); i++) {
            String w = r.words.get(i);
            int typos;
            boolean exact = w.equals(q);
            if (exact || (prefix && w.startsWith(q))) {
                typos = 0;
            } else {
                typos = Text.distance(q, w, allowed);
                if (prefix && w.length() > q.length()) {
                    typos = Math.min(typos, Text.distance(q, w.substring(0, q.length()), allowed));
                }
                if (typos > allowed) {
                    continue;
                }
            }
            if (best == null || typos < best.typos || (typos == best.typos && exact && !best.exact)) {
                best = new WordMatch();
                best.typos = typos;
                best.exact = exact;
                best.position = r.positions.get(i);
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- highlighting

    @Implementation
    protected InterpreterHighlightResult highlight(String text, String[] matchedPrefixes, String[] matchedWords, int[] matchedWordSequence) {
        return highlightWindow(text, matchedPrefixes, matchedWords, -1);
    }

    @Implementation
    protected InterpreterHighlightResult computeHighlightedSnippet(String text, String[] matchedPrefixes, String[] matchedWords,
                                                                   int nbWords, int[] matchedWordSequence) {
        return highlightWindow(text, matchedPrefixes, matchedWords, nbWords);
    }

    /** Wraps matching words; with nbWords >= 0 keeps only nbWords words starting near the first match. */
    private InterpreterHighlightResult highlightWindow(String text, String[] prefixes, String[] words, int nbWords) {
        List<String> normPrefixes = normalizeAll(prefixes);
        List<String> normWords = normalizeAll(words);
        Set<String> found = new HashSet<>();
        List<int[]> spans = new ArrayList<>(); // start, end, matched(0/1)
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            boolean alnum = i < text.length() && Text.isAlphaNum(text.charAt(i));
            if (alnum && start < 0) {
                start = i;
            } else if (!alnum && start >= 0) {
                String w = Text.normalize(text.substring(start, i));
                boolean hit = false;
                for (String p : normPrefixes) {
                    if (w.startsWith(p)) {
                        found.add("p" + p);
                        hit = true;
                    }
                }
                for (String q : normWords) {
                    if (w.equals(q)) {
                        found.add("w" + q);
                        hit = true;
                    }
                }
                spans.add(new int[]{start, i, hit ? 1 : 0});
                start = -1;
            }
        }
        int first = 0, last = spans.size();
        if (nbWords >= 0) {
            int firstMatch = 0;
            for (int s = 0; s < spans.size(); s++) {
                if (spans.get(s)[2] == 1) {
                    firstMatch = s;
                    break;
                }
            }
            first = Math.max(0, Math.min(firstMatch - nbWords / 2, spans.size() - nbWords));
            last = Math.min(spans.size(), first + nbWords);
        }
        StringBuilder b = new StringBuilder();
        int from = nbWords >= 0 && first < spans.size() ? spans.get(first)[0] : 0;
        int to = nbWords >= 0 && last > 0 && last <= spans.size() ? spans.get(last - 1)[1] : text.length();
        int cursor = from;
        for (int s = first; s < last; s++) {
            int[] span = spans.get(s);
            b.append(text, cursor, span[0]);
            if (span[2] == 1) {
                b.append(highlightPrefix).append(text, span[0], span[1]).append(highlightSuffix);
            } else {
                b.append(text, span[0], span[1]);
            }
            cursor = span[1];
        }
        if (cursor < to) {
            b.append(text, cursor, to);
        }
        InterpreterHighlightResult result = new InterpreterHighlightResult();
        result.highlightedText = b.toString();
        result.queryWordsMatched = found.size();
        return result;
    }

    private static List<String> normalizeAll(String[] values) {
        List<String> out = new ArrayList<>();
        if (values != null) {
            for (String v : values) {
                if (v != null) {
                    out.add(Text.normalize(v));
                }
            }
        }
        return out;
    }
}
