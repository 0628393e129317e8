/*
 * Reads the read-only catalogue of available maps through its content provider and through
 * MapManager. It covers the browse path from continent to maps, name search including a change of
 * locale, and the provider's answers to writes and unknown URIs. The default locale is saved
 * before each test and restored after it, because the search test changes it.
 */
package com.elbedor.android.lib.maps;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elbedor.android.lib.maps.AvailableMapsContract.AvailableMaps;
import com.elbedor.android.lib.maps.AvailableMapsContract.Categories;
import com.elbedor.android.lib.maps.AvailableMapsContract.Continents;
import com.elbedor.android.lib.maps.AvailableMapsContract.Countries;
import com.elbedor.android.lib.maps.AvailableMapsContract.States;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.Continent;
import com.elbedor.android.lib.maps.model.Country;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AvailableMapsProviderTest {

    /**
     * Resolver of the current Application, set in setUp because each test gets a new Application.
     */
    private ContentResolver cr;
    /**
     * Default locale at the start of the test, restored in tearDown.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        // Reset first, so that MapManager is built against this test's Application.
        MapsTestSupport.resetSingletons();
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** The browse path of the map list screens: continent, country, state or category, maps. */
    @Test
    public void browsesTheCatalogueDownToMaps() {
        // The continents come in the provider's default sort order, not in alphabetical order.
        assertEquals(Arrays.asList("Europe", "North America", "Asia"),
                names(Continents.getContentUri(), Continents.Projection.projection, Continents.getDefaultSortOrder(), Continents.Projection.NAME_LOCALIZED));
        // A country listed under a second continent appears there too.
        assertEquals(Arrays.asList("Japan", "Turkey"),
                names(Continents.buildCountriesUri(3), Countries.Projection.projection, Countries.getDefaultSortOrder(), Countries.Projection.NAME_LOCALIZED));
        // A country with states goes to the states; one with two categories to the categories,
        // one with a single category straight to its maps.
        assertEquals(Arrays.asList("California", "New York"),
                names(Continents.buildCountriesStatesUri(2, 3), States.Projection.projection, States.getDefaultSortOrder(), States.Projection.NAME_LOCALIZED));
        // The URI arguments are continent id and then country id; country 1 in continent 1 has no
        // states.
        assertEquals(0, count(Continents.buildCountriesStatesUri(1, 1), "states._id"));
        assertEquals(2, count(Continents.buildCountriesCategoriesUri(1, 1), "categories._id"));
        assertEquals(1, count(Continents.buildCountriesCategoriesUri(1, 2), "categories._id"));
        // The third argument is the category id: category 1 of country 1 holds two maps, and
        // category 2 holds one.
        assertEquals(Arrays.asList("Salzburg", "Vienna"), mapNames(Continents.buildCountriesCategoriesAvailableMapsUri(1, 1, 1)));
        assertEquals(Arrays.asList("Tyrol"), mapNames(Continents.buildCountriesCategoriesAvailableMapsUri(1, 1, 2)));
        assertEquals(Arrays.asList("Los Angeles", "San Francisco"), mapNames(Continents.buildCountriesStatesAvailableMapsUri(2, 3, 1)));
        // Country 2 has a single category, so its maps are listed directly under the country.
        assertEquals(Arrays.asList("Berlin", "Munich"), mapNames(Continents.buildCountriesAvailableMapsUri(1, 2)));
    }

    /** The name search of the map list: localized, English and the searchable (normalized) names. */
    @Test
    public void searchesMapsByName() {
        // The match ignores case and finds a partial name.
        assertEquals(Arrays.asList("Vienna"), mapNames(AvailableMaps.buildSearchUri("vIENN")));
        // Spaces are dropped on both sides: found through the searchable name.
        assertEquals(Arrays.asList("New York City"), mapNames(AvailableMaps.buildSearchUri("New York")));
        // No match gives an empty list, not a failure.
        assertEquals(new ArrayList<String>(), mapNames(AvailableMaps.buildSearchUri("Atlantis")));
        // German UI: the umlaut is normalized and found in the German searchable name.
        Locale.setDefault(Locale.GERMANY);
        // With the German locale, the umlaut in the query is normalized and matched against the
        // German searchable name.
        assertEquals(Arrays.asList("Munich"), mapNames(AvailableMaps.buildSearchUri("München")));
    }

    @Test
    public void mapManagerAnswersTheCatalogueQueries() {
        MapManager mm = MapManager.getInstance();
        List<Continent> continents = mm.getContinents();
        assertEquals(3, continents.size());
        List<String> countries = new ArrayList<>();
        for (Country c : mm.getCountriesForContinent(continents.get(0).getId())) {
            countries.add(c.getIsoCode());
        }
        // The ISO codes of the first continent's countries, in the order MapManager returns them.
        assertEquals(Arrays.asList("AT", "DE", "TR"), countries);
        assertEquals(2, mm.getStatesForCountry(3).size());
        assertEquals(2, mm.getCategoriesForCountry(1).size());
        // The ids come in MapManager's order, which here is not ascending.
        assertEquals(Arrays.asList(7, 6), ids(mm.getAvailableMapsForStateAndCategory(1, 1)));
        assertEquals(Arrays.asList(8), ids(mm.getAvailableMapsForState(2)));
        assertEquals(Arrays.asList(4, 5), ids(mm.getAvailableMapsForCountry(2)));
        AvailableMap berlin = mm.getAvailableMap(4);
        assertEquals("berlin.zip", berlin.getDownloadZipFilename());
        assertEquals("Turkey", mm.getCountriesForAvailableMap(10).get(0).getNameEn());
        assertEquals("California", mm.getStatesForAvailableMap(6).get(0).getNameEn());
        // A map with no state gives an empty list rather than null.
        assertEquals(0, mm.getStatesForAvailableMap(1).size());
        assertEquals("Regions", mm.getCategoriesForAvailableMap(3).get(0).getNameEn());
        // An unknown map id gives null rather than throwing.
        assertNull(mm.getAvailableMap(999));
    }

    @Test
    public void isReadOnlyAndRejectsUnknownUris() {
        // Writes are refused: insert returns null and delete returns 0, and the row is still there
        // afterwards.
        assertNull(cr.insert(AvailableMaps.getContentUri(), new ContentValues()));
        assertEquals(0, cr.delete(AvailableMaps.buildUri(1), null, null));
        assertEquals(1, count(AvailableMaps.buildUri(1), "maps._id"));
        try {
            // An extra path segment that the provider does not know makes the query throw
            // UnsupportedOperationException.
            cr.query(AvailableMaps.getContentUri().buildUpon().appendPath("nothing").build(), null, null, null, null);
            fail("unknown uri answered");
        } catch (UnsupportedOperationException expected) {
            // the provider names no such list
        }
        // A country's categories URI reports the categories content type.
        assertEquals(Categories.getContentType(), cr.getType(Countries.buildCategoriesUri(1)));
    }

    /**
     * Collects one string column, chosen by its index in the projection, in the given sort order;
     * the try-with-resources closes the cursor.
     */
    private List<String> names(Uri uri, String[] projection, String sortOrder, int column) {
        List<String> result = new ArrayList<>();
        try (Cursor c = cr.query(uri, projection, null, null, sortOrder)) {
            while (c.moveToNext()) {
                result.add(c.getString(column));
            }
        }
        return result;
    }

    /**
     * Builds an AvailableMap from each row in the default map order and keeps its English name.
     */
    private List<String> mapNames(Uri uri) {
        List<String> result = new ArrayList<>();
        try (Cursor c = cr.query(uri, AvailableMaps.Projection.projection, null, null, AvailableMaps.getDefaultSortOrder())) {
            while (c.moveToNext()) {
                result.add(new AvailableMap(c).getNameEn());
            }
        }
        return result;
    }

    /**
     * Counts rows with a one-column projection, so the query reads no more than needed.
     */
    private int count(Uri uri, String column) {
        try (Cursor c = cr.query(uri, new String[]{column}, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Keeps the ids in list order.
     */
    private static List<Integer> ids(List<AvailableMap> maps) {
        List<Integer> result = new ArrayList<>();
        for (AvailableMap m : maps) {
            result.add(m.getId());
        }
        return result;
    }
}
