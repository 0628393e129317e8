package com.elbedor.android.lib.common.helpers;

import android.util.Pair;

import com.elbedor.android.lib.poi.GeoPoint;

public class GeographyHelper {

	/**
	 * This is 10,000,000 / 90, the meters in one degree of latitude on a spherical approximation.
	 */
	public static final double METERS_PER_DEGREE_LATITUDE = 111111.111111111111111111111111111;
	
	public static final double EQUATORIAL_RADIUS = 6378137.0;	
    /**
     * About 20,037,508 m, half of the equatorial circumference and the Web Mercator x value at 180
     * degrees.
     */
    public static final double HALF_PLANET_PERIMETER = Math.PI * EQUATORIAL_RADIUS;
    public static final double M_180_PI = 180. / Math.PI;
    public static final double M_PI_360 = Math.PI / 360.;
	
	/** WGS84 ellipsoid equatorial radius in meters. */
	public static final double WGS84_ELLIPSOID_A = 6378137.0;
	
	/** WGS84 ellipsoid polar radius in meters. */
    public static final double WGS84_ELLIPSOID_B = 6356752.314245;
    
    /** Flattening of the WGS84 ellipsoid. */
    public static final double WGS84_ELLIPSOID_F = 1 / 298.257223563;
	
    /**
     * Great-circle distance between two points via Vincenty's inverse formula
     * for ellipsoids.
     * 
     * @param from The first <code>GeoPoint</code> point.
     * @param to The second <code>GeoPoint</code> point.
     * 
     * @return distance between the given geo coordinates in m.
     */
    public static double greatCircleDistance(final GeoPoint from, final GeoPoint to) {

    	final double a = WGS84_ELLIPSOID_A;
    	final double b = WGS84_ELLIPSOID_B;
    	final double f = WGS84_ELLIPSOID_F;
    	
    	// U1 and U2 are reduced latitudes on the ellipsoid.
    	final double L = Math.toRadians(to.getLongitude() - from.getLongitude());
    	final double U1 = Math.atan((1 - f) * Math.tan(Math.toRadians(from.getLatitude())));
    	final double U2 = Math.atan((1 - f) * Math.tan(Math.toRadians(to.getLatitude())));
    	
    	final double sinU1 = Math.sin(U1);
    	final double cosU1 = Math.cos(U1);
    	final double sinU2 = Math.sin(U2);
    	final double cosU2 = Math.cos(U2);
    	
    	double lambda = L;
    	double lambdaP;
    	double iterLimit = 100;
    	
    	double cosSqAlpha;
    	double sinSigma;
    	double cos2SigmaM;
    	double cosSigma;
    	double sigma;
    	
    	do {
    		final double sinLambda = Math.sin(lambda);
    		final double cosLambda = Math.cos(lambda);
    		sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda) +
    							 (cosU1*sinU2-sinU1*cosU2*cosLambda)*(cosU1*sinU2-sinU1*cosU2*cosLambda));
    		
    		// Identical points make sinSigma zero, and the division below would then be by zero.
    		if (sinSigma == 0) return 0;  // co-incident points
    		
    		cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
    		sigma = Math.atan2(sinSigma, cosSigma);
    		
    		final double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
    		
    		cosSqAlpha = 1 - sinAlpha * sinAlpha;
    		cos2SigmaM = cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
    		
    		// Both points on the equator make cosSqAlpha zero, so the division gives NaN; zero is
    		// used in its place.
    		if (Double.isNaN(cos2SigmaM)) cos2SigmaM = 0.;  // equatorial line
    		
    		final double C = f / 16 * cosSqAlpha * (4 + (4 - 3 * cosSqAlpha) * f);
    		lambdaP = lambda;
    		
    		lambda = L + (1 - C) * f * sinAlpha *
    					(sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));    		
    	} while (Math.abs(lambda - lambdaP) > 1E-12 && --iterLimit > 0);
    	
    	// Failure to converge, which can happen with nearly antipodal points, also returns 0, so 0
    	// does not prove the points coincide.
    	if (iterLimit == 0) return 0;  // formula failed to converge
    	
    	final double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
    	
    	final double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
    	final double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
    	final double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) - B /6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
    	
    	final double s = b * A * (sigma - deltaSigma);
    	return s;
    }
    /**
	 * Converts WGS84 coordinates to Mercator projection (EPSG:3857)
	 * 
	 * @param lat	latitude between -90 and 90
	 * @param lon	longitude between -180 and 180
	 * @return	The values in the first index are east-west and the second are north-south from null island.
	 */
    public static Pair<Double,Double> latLngToMeters(double lat, double lon)
    {
    	double mx = lon * HALF_PLANET_PERIMETER / 180.;
        // At lat 90 or -90 the tangent makes this infinite, so the poles have no finite y.
        double my = Math.log(Math.tan((90. + lat) * M_PI_360)) * M_180_PI;
        my = my * (HALF_PLANET_PERIMETER / 180.);
        return new Pair<Double, Double>(mx, my);
    }

    /**
	 * moves latitude and longitude (by metersLat and metersLon)
	 */
    public static GeoPoint translate(GeoPoint position, double metersLon, double metersLat)
    {
    	// A meter of longitude covers more degrees as latitude rises; at 60 degrees cos is 0.5, so
    	// 1000 m east is about 0.018 degrees. At the poles this divides by about zero.
    	return new GeoPoint(position.getLatitude() + metersLat/METERS_PER_DEGREE_LATITUDE, 
    			position.getLongitude() + metersLon/(METERS_PER_DEGREE_LATITUDE * Math.cos(Math.toRadians(position.getLatitude()))));
    }
}
