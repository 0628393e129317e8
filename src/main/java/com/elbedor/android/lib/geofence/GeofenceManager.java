/*
 * Registers circular fences with Play services geofencing or, where that is unavailable, with
 * LocationManager proximity alerts. It reacts to the crossings that GeofenceTransitionReceiver
 * reports back through onGeofenceTransition. Persistent state lives in PreferenceHelper: the last
 * tracking fence, the JSON list of map ids already entered, and one map id whose hub call failed.
 * addDiscoverGeofences and addLocationTrackingGeofence install the fences. The transition handler
 * re-installs the tracking fence at each exit, so the fence follows the device.
 */
package com.elbedor.android.lib.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.IAmOnLocationRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.GeoPoint;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Geofences of the app, installed from the background start:
 * - "discover" fences around each downloaded map: entering one tells the hub where the user is
 *   (user/iamonlocation), so it can send the discover messages of that place; once per map;
 * - the moving "location tracking" fence around the last position: leaving it records the new
 *   position and moves the fence there.
 * Transitions arrive at GeofenceTransitionReceiver. Play services geofencing is used where the
 * device has Play services; elsewhere the platform's proximity alerts.
 */
public class GeofenceManager {

    private static final String TAG = "GeofenceManager";

    /**
     * Fence ids serve as request ids for Play services and as the extra and data of the proximity
     * intent; onGeofenceTransition tells the two kinds of fence apart by these strings.
     */
    static final String ID_LOCATION_TRACKING = "location_tracking";
    static final String ID_DISCOVER_PREFIX = "discover_";

    static final float LOCATION_TRACKING_RADIUS_METERS = 500f;
    /**
     * 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    static final long LOCATION_TRACKING_EXPIRATION_MS = 24L * 60 * 60 * 1000;
    private static final float DISCOVER_MIN_RADIUS_METERS = 1000f;
    /** Play services allows 100 fences per app; one is the tracking fence. */
    private static final int MAX_DISCOVER_GEOFENCES = 99;

    private static GeofenceManager instance;

    private final Context ctx;
    /**
     * Holds only the ids added in this process; the list is not persisted and starts empty in each
     * new process.
     */
    private final List<String> installedGeofenceIds = new ArrayList<>();

    public static synchronized GeofenceManager getInstance(Context ctx) {
        if (instance == null) {
            // The application Context is kept, so the singleton does not hold on to whatever
            // Activity or receiver Context it was first called with.
            instance = new GeofenceManager(ctx.getApplicationContext());
        }
        return instance;
    }

    private GeofenceManager(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * One enter-fence per downloaded map with known bounds, around its center, reaching to its
     * corners. Also retries the hub call of a map whose entering could not be told before.
     */
    public void addDiscoverGeofences() {
        final PreferenceHelper ph = PreferenceHelper.getInstance(ctx);
        // Read once before the loop; a map whose hub call failed earlier is retried below when the
        // loop reaches it.
        final Integer delayedMapId = ph.getDelayedGeoFenceMapId();

        int count = 0;
        for (DownloadedMap map : MapManager.getInstance().getRenderableDownloadedMaps()) {
            // The cap counts only fences that were actually added; maps past it get neither a
            // fence nor the retry.
            if (count >= MAX_DISCOVER_GEOFENCES) {
                break;
            }
            if (map == null || map.getCenterLat() == null || map.getCenterLng() == null || map.getNW() == null || map.getSE() == null) {
                continue;
            }
            final GeoPoint center = new GeoPoint(map.getCenterLat(), map.getCenterLng());
            // The radius reaches from the center to the NW corner, with a floor of 1000 m. A map
            // whose corner is 600 m away gets 1000 m; one whose corner is 2,500 m away gets 2,500
            // m.
            final float radius = (float) Math.max(DISCOVER_MIN_RADIUS_METERS, center.distanceToMeters(map.getNW()));
            // NEVER_EXPIRE is -1, which addProximityAlert also reads as no expiration, so discover
            // fences never time out on either path.
            if (addGeofence(ID_DISCOVER_PREFIX + map.getId(), center, radius, Geofence.NEVER_EXPIRE, Geofence.GEOFENCE_TRANSITION_ENTER)) {
                count++;
            }
            // The Integer is unboxed for the comparison. The retry reports the map's center, since
            // no device position is known here, and it does not depend on whether the fence was
            // added.
            if (delayedMapId != null && delayedMapId == map.getId()) {
                tellHubIAmOnLocation(map.getId(), center.getLatitude(), center.getLongitude());
            }
        }
        Logger.i(TAG, count + " discover geofences added");
    }

    /**
     * A fence around the last known position, left on exit. Needs the location permission and a
     * known position; nothing happens without them.
     */
    public void addLocationTrackingGeofence() {
        final LocationEngine engine = LocationEngine.getBackgroundInstance(ctx);
        final Location location = engine != null ? engine.refreshLastLocation(true) : null;
        if (location == null) {
            Logger.i(TAG, "no location, no location tracking geofence");
            return;
        }
        addLocationTrackingGeofence(location);
    }

    private void addLocationTrackingGeofence(Location location) {
        final BackgroundTrackingGeofence fence = new BackgroundTrackingGeofence(
                new GeoPoint(location.getLatitude(), location.getLongitude()),
                LOCATION_TRACKING_RADIUS_METERS, System.currentTimeMillis(), LOCATION_TRACKING_EXPIRATION_MS);
        // Because the request id is the same, Play services replaces the previous tracking fence
        // instead of adding a second one.
        if (addGeofence(ID_LOCATION_TRACKING, fence.getCenter(), fence.getRadius(), fence.getExpirationDuration(), Geofence.GEOFENCE_TRANSITION_EXIT)) {
            // Saved only after a successful add; onGeofenceTransition later reads its time to
            // compute minutes_since_last.
            PreferenceHelper.getInstance(ctx).setLastBackgroundTrackingGeofence(fence);
        }
    }

    /** Ids of the fences handed to the device so far in this process. */
    public synchronized List<String> getInstalledGeofenceIds() {
        // Returns a copy, so callers can neither change the list nor see it change while they
        // iterate.
        return new ArrayList<>(installedGeofenceIds);
    }

    /**
     * A fence was crossed.
     * @param location where the device was, null if unknown
     */
    void onGeofenceTransition(String geofenceId, boolean entering, Location location) {
        Logger.i(TAG, (entering ? "entered " : "left ") + geofenceId);
        if (ID_LOCATION_TRACKING.equals(geofenceId)) {
            // Entering the tracking fence is ignored. Without a position there is nothing to move
            // the fence to, so it stays where it was.
            if (!entering && location != null) {
                final BackgroundTrackingGeofence last = PreferenceHelper.getInstance(ctx).getLastBackgroundTrackingGeofence();
                TrackingManager.getInstance().tagEventWithTarget(TrackingManager.TrackingTarget.HUB_ONLY, "Background_location",
                        "lat", location.getLatitude(),
                        "lng", location.getLongitude(),
                        "accuracy", location.getAccuracy(),
                        "minutes_since_last", last != null ? (System.currentTimeMillis() - last.getTime()) / 60000L : null);
                // Re-centers the fence on the exit position and starts a new 24-hour lifetime.
                addLocationTrackingGeofence(location);
            }
        } else if (geofenceId != null && geofenceId.startsWith(ID_DISCOVER_PREFIX) && entering) {
            final int mapId;
            try {
                // For example, "discover_42" gives 42; a suffix that is not a number is logged and
                // dropped.
                mapId = Integer.parseInt(geofenceId.substring(ID_DISCOVER_PREFIX.length()));
            } catch (NumberFormatException e) {
                Logger.e(TAG, "unknown geofence " + geofenceId);
                return;
            }
            // The tracking event and the hub call happen only on the first entry into each map;
            // markMapBeen turns away later entries.
            if (markMapBeen(mapId)) {
                TrackingManager.getInstance().tagEvent("Geofence_entered", "map_id", mapId);
                if (location != null) {
                    tellHubIAmOnLocation(mapId, location.getLatitude(), location.getLongitude());
                }
            }
        }
    }

    /**
     * @return false when the map was entered before
     */
    private boolean markMapBeen(int mapId) {
        final PreferenceHelper ph = PreferenceHelper.getInstance(ctx);
        JSONArray been;
        try {
            // The stored value is a JSON array string of map ids; null means no map has been
            // entered yet.
            been = ph.getBeenGeofencePlaces() != null ? new JSONArray(ph.getBeenGeofencePlaces()) : new JSONArray();
            for (int i = 0; i < been.length(); i++) {
                // For example, a stored [3,7] with mapId 7 returns false, while mapId 9 stores
                // [3,7,9] and returns true.
                if (been.getInt(i) == mapId) {
                    return false;
                }
            }
        } catch (JSONException e) {
            // Unparsable data is discarded, so the list restarts with only this map, and maps
            // entered earlier may be reported again.
            been = new JSONArray();
        }
        been.put(mapId);
        ph.setBeenGeofencePlaces(been.toString());
        return true;
    }

    /**
     * A failed call is kept (delayed_geofence_map_id) and retried on the next addDiscoverGeofences.
     */
    private void tellHubIAmOnLocation(final int mapId, double lat, double lon) {
        final PreferenceHelper ph = PreferenceHelper.getInstance(ctx);
        ElbedorHub.getInstance().query(new IAmOnLocationRequest(lat, lon, new Response.Listener<EmptyHubResponse>() {
            @Override
            public void onResponse(EmptyHubResponse response) {
                Integer delayed = ph.getDelayedGeoFenceMapId();
                // Cleared only if it still names this map, so a later failure recorded for another
                // map is kept.
                if (delayed != null && delayed == mapId) {
                    ph.setDelayedGeoFenceMapId(null);
                }
                TrackingManager.getInstance().tagEvent("Geofence_message_request", "success_state", "YES");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only one delayed id is stored, so this overwrites any earlier failed map.
                ph.setDelayedGeoFenceMapId(mapId);
                TrackingManager.getInstance().tagEvent("Geofence_message_request", "success_state", "NO");
            }
        }));
    }

    /**
     * @return whether the fence was handed to the device's geofencing
     */
    private boolean addGeofence(String id, GeoPoint center, float radius, long expirationMs, int transitions) {
        try {
            if (isPlayServicesAvailable()) {
                final Geofence geofence = new Geofence.Builder()
                        .setRequestId(id)
                        .setCircularRegion(center.getLatitude(), center.getLongitude(), radius)
                        .setExpirationDuration(expirationMs)
                        .setTransitionTypes(transitions)
                        .build();
                final GeofencingRequest request = new GeofencingRequest.Builder()
                        .setInitialTrigger(0)
                        .addGeofence(geofence)
                        .build();
                // The returned task is not awaited, so a true result below means the request was
                // handed over without throwing, not that Play services accepted it.
                LocationServices.getGeofencingClient(ctx).addGeofences(request, getPlayServicesPendingIntent());
            } else {
                // Without Play services: the platform's proximity alert, one PendingIntent per fence.
                final LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                locationManager.addProximityAlert(center.getLatitude(), center.getLongitude(), radius, expirationMs, getProximityPendingIntent(id));
            }
        } catch (SecurityException e) {
            Logger.w(TAG, "no location permission for geofence " + id);
            return false;
        } catch (RuntimeException e) {
            Logger.e(TAG, "could not add geofence " + id, e);
            return false;
        }
        synchronized (this) {
            // Re-adding the same id, as the tracking fence does, keeps a single entry in the list.
            if (!installedGeofenceIds.contains(id)) {
                installedGeofenceIds.add(id);
            }
        }
        return true;
    }

    private boolean isPlayServicesAvailable() {
        try {
            // Any result other than SUCCESS, or an exception from the check, sends fences to the
            // proximity-alert path.
            return GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private PendingIntent getPlayServicesPendingIntent() {
        final Intent intent = new Intent(ctx, GeofenceTransitionReceiver.class);
        // One PendingIntent serves all Play services fences; the event itself names the request
        // ids that were triggered.
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getProximityPendingIntent(String id) {
        final Intent intent = new Intent(ctx, GeofenceTransitionReceiver.class);
        // the data makes each fence's PendingIntent distinct
        intent.setData(Uri.parse("geofence:" + id));
        intent.putExtra(GeofenceTransitionReceiver.EXTRA_GEOFENCE_ID, id);
        // Without the distinct data, FLAG_UPDATE_CURRENT would rewrite the id extra of one shared
        // PendingIntent, and every alert would report the last id added.
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
