/*
 * Checks the distance on the ellipsoid with two known cases and a zero distance, and the shift of
 * a point by metre offsets.
 */
package com.elbedor.android.lib.common.helpers;

import com.elbedor.android.lib.poi.GeoPoint;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GeographyHelperTest {

    @Test
    public void vincentyDistanceOnTheEllipsoid() {
        // the textbook case: Flinders Peak to Buninyong, 54 972.271 m
        GeoPoint flindersPeak = new GeoPoint(-37.951033417, 144.424867889);
        GeoPoint buninyong = new GeoPoint(-37.652821139, 143.926495528);
        assertEquals(54972.271, GeographyHelper.greatCircleDistance(flindersPeak, buninyong), 0.01);
        // both on the equator: a quarter of the equator
        assertEquals(10018754.17, GeographyHelper.greatCircleDistance(new GeoPoint(0, 0), new GeoPoint(0, 90)), 0.01);
        assertEquals(0.0, GeographyHelper.greatCircleDistance(buninyong, buninyong), 0.0);
    }

    @Test
    public void translateMovesByMetres() {
        GeoPoint moved = GeographyHelper.translate(new GeoPoint(60, 10), 1000, 1000);
        // At latitude 60 a degree of longitude is half as long as a degree of latitude (cos 60 =
        // 0.5), so the same 1000 m moves the longitude twice as far: 0.018 against 0.009.
        assertEquals(60.009, moved.getLatitude(), 1e-9);
        assertEquals(10.018, moved.getLongitude(), 1e-9);
    }
}
