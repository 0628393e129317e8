/*
 * Checks search term normalization: case folded, punctuation dropped, ß expanded to ss, ł and Ł
 * mapped to l, the ligature œ split into oe, empty kept and null passed through. It also checks
 * that getWikiFileName cuts a dotless name to 100 characters.
 */
package com.elbedor.android.lib.common.helpers;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class StringHelperTest {

    @Test
    public void searchTermsAreNormalizedLetterByLetter() {
        assertEquals("strasse1", StringHelper.normalizeSearchTerm("Straße-1"));
        assertEquals("wroclaw", StringHelper.normalizeSearchTerm("Wrocław"));
        assertEquals("lodz", StringHelper.normalizeSearchTerm("Łódź"));
        assertEquals("oeuvre", StringHelper.normalizeSearchTerm("Œuvre"));
        assertEquals("oeuvre", StringHelper.normalizeSearchTerm("œuvre"));
        assertEquals("", StringHelper.normalizeSearchTerm(""));
        assertNull(StringHelper.normalizeSearchTerm(null));
    }

    @Test
    public void aLongNameWithoutADotIsShortened() {
        // A 120-character run of 'a': new char[120] is all '\0', and each is replaced.
        String name = new String(new char[120]).replace('\0', 'a');
        assertEquals(name.substring(0, 100), StringHelper.getWikiFileName(name, false));
    }
}
