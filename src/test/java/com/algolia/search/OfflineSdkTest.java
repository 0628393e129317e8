/*
 * Exercises the offline search SDK end to end on Robolectric. setUp writes a four-entry index file
 * into a temporary folder and closes it, and each test reopens that file to search, edit,
 * highlight or feed an adapter. The listener field is shared by all indexes and records
 * asynchronous answers, counting down a latch that the async test waits on. Two tests use no
 * index: one checks the tokenizer's splitting rules and the other the serializer's round trip.
 */
package com.algolia.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.algolia.unicode.Token;
import com.algolia.unicode.Tokenizer;
import com.algolia.widget.AlgoliaSearchAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The offline search SDK's own jobs, through the native library's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSdkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds asyncSearch answers in arrival order; batches below holds one list per batchSearch, in
     * query order.
     */
    private final List<SearchResult<IndexableString>> results = new ArrayList<>();
    private final List<List<SearchResult<IndexableString>>> batches = new ArrayList<>();
    /**
     * Not final, because a counted-down latch stays open, so a test that waits twice swaps in a
     * new latch between the waits.
     */
    private CountDownLatch answered = new CountDownLatch(1);

    private final IndexListener<IndexableString> listener = new IndexListener<IndexableString>() {
        @Override
        public void searchResult(Index<IndexableString> index, SearchResult<IndexableString> result, SearchQuery query) {
            results.add(result);
            answered.countDown();
        }

        @Override
        public void batchSearchResults(Index<IndexableString> index, List<SearchResult<IndexableString>> r, List<SearchQuery> q) {
            batches.add(r);
            answered.countDown();
        }

        // Left empty because the tests publish with the synchronous publishChanges and check its
        // return value instead.
        @Override
        public void publishChangesResult(Index<IndexableString> index, String fileName, boolean success) {
        }
    };

    /**
     * The absolute path of the index built in setUp. TemporaryFolder deletes it after each test,
     * so every test starts from the same four entries.
     */
    private String file;

    @Before
    public void setUp() throws Exception {
        Index.initLibrary("test-licence");
        file = new java.io.File(tmp.getRoot(), "words.idx").getAbsolutePath();
        Index<IndexableString> index = new Index<>(listener, file, IndexableString.class);
        // Here an entry's UID is its text, so the tests look up "Bern" by that string.
        for (String s : new String[]{"Berlin Cathedral", "Berliner Dom", "Bern", "Barcelona"}) {
            index.setEntry(new IndexableString(s));
        }
        assertTrue(index.publishChanges());
        // Stopped so that the tests open the published file with fresh Index objects rather than
        // this one.
        index.stop();
    }

    /**
     * Returns hit texts in rank order, so a list assertion checks both which hits appear and how
     * they rank.
     */
    private static List<String> values(SearchResult<IndexableString> r) {
        List<String> out = new ArrayList<>();
        for (Hit<IndexableString> h : r.hits) {
            out.add(h.userData.value);
        }
        return out;
    }

    @Test
    public void buildsOpensAndSearchesOwnIndex() throws Exception {
        Index<IndexableString> index = new Index<>(listener, file, IndexableString.class);
        assertEquals(4, index.getNbPublishedEntries());
        assertEquals("Bern", index.getEntryByUID("Bern").value);
        assertNull(index.getEntryByUID("Paris"));
        // prefixes, all words must match, typos by word length; a hit with a typo ranks after exact ones
        SearchResult<IndexableString> berl = index.search(new SearchQuery("berl"));
        // "berl" is a prefix of Berlin and Berliner. Bern matches with one substitution (l to n),
        // so it comes third with distance 1, and Barcelona is not a hit.
        assertEquals(Arrays.asList("Berlin Cathedral", "Berliner Dom", "Bern"), values(berl));
        assertEquals(1, berl.hits.get(2).distance);
        // Only Berliner Dom has both a word starting with berl and the word dom.
        assertEquals(Arrays.asList("Berliner Dom"), values(index.search(new SearchQuery("berl dom"))));
        SearchResult<IndexableString> typo = index.search(new SearchQuery("barcelonna"));
        assertEquals(Arrays.asList("Barcelona"), values(typo));
        assertEquals(1, typo.hits.get(0).distance);
        // "brn" is one edit from Bern, but a three-letter word is allowed no typo, so there are no
        // hits.
        assertEquals(0, index.search(new SearchQuery("brn")).hits.size());
        // exact word first, then paging: page 1 of one hit per page holds the second hit
        SearchQuery exact = new SearchQuery("bern").setPagination(0, 1);
        // With one hit per page, page 0 holds only the top hit, Bern, which is the one exact match
        // for "bern".
        assertEquals(Arrays.asList("Bern"), values(index.search(exact)));
        assertEquals(Arrays.asList("Berlin Cathedral"), values(index.search(new SearchQuery("berl").setPagination(0, 1))));
        assertEquals(Arrays.asList("Berliner Dom"), values(index.search(new SearchQuery("berl").setPagination(1, 1))));
        // writable: remove one and publish again
        index.removeEntryByUID("Bern");
        assertTrue(index.publishChanges());
        assertEquals(3, index.getNbPublishedEntries());
        index.stop();
    }

    @Test
    public void failedPublishKeepsTheEdits() throws Exception {
        // The parent folder is never created, so the index file cannot be written.
        String unwritable = new java.io.File(tmp.getRoot(), "missing/words.idx").getAbsolutePath();
        Index<IndexableString> index = new Index<>(listener, unwritable, IndexableString.class);
        index.setEntry(new IndexableString("Bern"));
        assertFalse(index.publishChanges());
        // A failed publish leaves the edit pending, and it is still readable as an unpublished
        // entry.
        assertTrue(index.hasChanges());
        assertEquals("Bern", index.getUnpublishedEntryByUID("Bern").value);
    }

    @Test
    public void asyncAndBatchSearchAnswerTheListener() throws Exception {
        Index<IndexableString> index = new Index<>(listener, file, IndexableString.class);
        // The answer arrives only through the listener, and the 10 s wait bounds the test if it
        // never comes.
        index.asyncSearch(new SearchQuery("barc"));
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("Barcelona"), values(results.get(0)));
        answered = new CountDownLatch(1);
        // Both queries are answered in a single listener call, with results in query order: dom
        // first, then cathedral.
        index.batchSearch(Arrays.asList(new SearchQuery("dom"), new SearchQuery("cathedral")));
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("Berliner Dom"), values(batches.get(0).get(0)));
        assertEquals(Arrays.asList("Berlin Cathedral"), values(batches.get(0).get(1)));
        index.stop();
    }

    @Test
    public void highlightsTheMatches() throws Exception {
        Index<IndexableString> index = new Index<>(listener, file, IndexableString.class);
        Hit<IndexableString> hit = index.search(new SearchQuery("berl dom")).hits.get(0);
        // Every query word matches in the text, and berl, although only a prefix, marks the whole
        // word Berliner, so the level is FULL_MATCH.
        HighlightResult full = index.highlight("Berliner Dom", hit);
        assertEquals("<em>Berliner</em> <em>Dom</em>", full.highlightedText);
        assertEquals(HighlightResult.Level.FULL_MATCH, full.textMatchedLevel);
        // Only dom matches this text, which gives PARTIAL_MATCH, and the snippet is cut to 3 words
        // around the match.
        HighlightResult partial = index.computeHighlightedSnippet("the old Dom of a town", hit, 3);
        assertEquals(HighlightResult.Level.PARTIAL_MATCH, partial.textMatchedLevel);
        assertEquals("old <em>Dom</em> of", partial.highlightedText);
        index.stop();
    }

    @Test
    public void tokenizerSplitsOnNonAlphanumerics() throws Exception {
        Tokenizer tokenizer = new Tokenizer();
        // Leading blanks and the trailing period are removed, and each run of separators, such as
        // "--" or ", ", becomes one space.
        assertEquals("Café au lait", tokenizer.normalizeSep("  Café--au, lait."));
        assertEquals(Arrays.asList("Foo", "Bar2"), tokenizer.tokenizeNoSep("Foo_Bar2!"));
        List<Token> tokens = tokenizer.tokenize("a, b");
        // tokenize keeps separator runs as tokens, giving "a", ", " and "b".
        assertEquals(3, tokens.size());
        assertEquals(", ", tokens.get(1).content);
        assertTrue(tokens.get(1).isSeparator);
    }

    @Test
    public void adapterFeedsAListView() throws Exception {
        Index<IndexableString> index = new Index<>(listener, file, IndexableString.class);
        // fillView receives the text1 widget listed here and writes the hit's text into it.
        AlgoliaSearchAdapter<IndexableString> adapter = new AlgoliaSearchAdapter<IndexableString>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, new int[]{android.R.id.text1}) {
            @Override
            public void fillView(Index<IndexableString> idx, Hit<IndexableString> hit, int widgetId, View widget) {
                ((TextView) widget).setText(hit.userData.value);
            }
        };
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(adapter);
        adapter.publishNewResult(index, index.search(new SearchQuery("berl")));
        // The three berl hits become three rows, and row 1 is the second hit.
        assertEquals(3, list.getCount());
        TextView row = (TextView) adapter.getView(1, null, list);
        assertEquals("Berliner Dom", row.getText().toString());
        index.stop();
    }

    @Test
    public void serializedValuesReadBackUnchanged() throws Exception {
        // The writer and reader are built with the same 7, and values must be read back in the
        // order they were written.
        Serializer s = UTHelper.buildSerializer(7);
        s.writeInteger(-300);
        s.writeLong(1234567890123L);
        // A null string, a non-ASCII string and an empty string are written in turn, and each
        // reads back as itself, with null kept distinct from empty.
        s.writeString(null);
        s.writeString("Ünïcødé");
        s.writeString("");
        s.writeFloat(3.25f);
        s.writeDouble(-2.5e-7);
        s.writeLatitudeLongitude(52.516275, -13.377704);
        s.writeBuffer(new byte[]{1, 2, 3});
        s.writeUnsignedInteger(300);
        Deserializer d = UTHelper.buildDeserializer(s, 7);
        assertEquals(-300, d.readInteger());
        assertEquals(1234567890123L, d.readLong());
        assertNull(d.readString());
        assertEquals("Ünïcødé", d.readString());
        assertEquals("", d.readString());
        // A delta of 0 means floats and doubles come back bit for bit, unlike latitude and
        // longitude, which are compared within 1e-6.
        assertEquals(3.25f, d.readFloat(), 0);
        assertEquals(-2.5e-7, d.readDouble(), 0);
        Deserializer.LatitudeLongitude ll = d.readLatitudeLongitude();
        assertEquals(52.516275, ll.latitude, 1e-6);
        assertEquals(-13.377704, ll.longitude, 1e-6);
        assertEquals(3, d.readBuffer().length);
        assertEquals(300, d.readUnsignedInteger());
    }
}
