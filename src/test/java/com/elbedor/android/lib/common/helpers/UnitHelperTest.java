/*
 * Checks UnitHelper formatting: distances in metres or kilometres, or in feet or miles once the
 * user's metric preference is off, plus currency codes, the dollar symbol, price-level labels and
 * day names for opening hours.
 */
package com.elbedor.android.lib.common.helpers;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.CommonTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UnitHelperTest {

    @Before
    public void setUp() throws Exception {
        CommonTestSupport.resetSingletons();
        // Fixes the default locale so decimal separators and day names are US English on any
        // machine running the test.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void distancesFollowTheUsersUnitSetting() {
        CityMaps2GoApplication app = CityMaps2GoApplication.get();
        // metric is the default
        assertEquals("850 m", UnitHelper.getFormattedDistance(app, 850.2));
        // 2500 m is shown with one decimal as 2.5 km, while 12400 m is shown without one as 12 km.
        assertEquals("2.5 km", UnitHelper.getFormattedDistance(app, 2500));
        assertEquals("12 km", UnitHelper.getFormattedDistance(app, 12400));
        // an unknown distance (Place.getDistance answers -1) shows nothing
        assertEquals("", UnitHelper.getFormattedDistance(app, -1));

        PreferenceHelper.getInstance(app).setIsMetricUnit(false);
        // 100 m is 328.08 ft, rounded to 328; 2500 m is 1.553 mi, shown as 1.6; 40000 m is 24.85
        // mi, shown as 25 without a decimal.
        assertEquals("328 ft", UnitHelper.getFormattedDistance(app, 100));
        assertEquals("1.6 mi", UnitHelper.getFormattedDistance(app, 2500));
        assertEquals("25 mi", UnitHelper.getFormattedDistance(app, 40000));
    }

    @Test
    public void currenciesAndPriceLevels() {
        assertEquals("EUR", UnitHelper.getCurrencyCode(Locale.GERMANY));
        assertEquals("USD", UnitHelper.getCurrencyCode(Locale.ENGLISH));
        assertEquals("$", UnitHelper.getUSDCurrencySymbol());
        // Level 2 of four shows two dollar signs and the other two greyed in a font tag; level 4
        // fills all four, and 5 gives an empty label.
        assertEquals("$$<font color=#EAEAEA>$$</font>", UnitHelper.getPriceLevelLabel(2));
        assertEquals("$$$$", UnitHelper.getPriceLevelLabel(4));
        assertEquals("", UnitHelper.getPriceLevelLabel(5));
        // Days are numbered here from Monday as 1 to Sunday as 7.
        assertEquals("Monday", UnitHelper.formattedOpeningHoursDay(1, 2));
        assertEquals("Sunday", UnitHelper.formattedOpeningHoursDay(7, 2));
    }
}
