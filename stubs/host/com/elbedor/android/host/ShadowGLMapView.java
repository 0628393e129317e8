package com.elbedor.android.host;

import android.view.Surface;
import android.view.View;

import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.GeoPoint;
import com.elbedor.android.maprenderergl.entities.Overlay;
import com.elbedor.android.maprenderergl.entities.TouchableItem;
import com.elbedor.android.maprenderergl.entities.VisibleMapAreaBBox;
import com.elbedor.android.maprenderergl.views.GLMapView;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the native map renderer library "MapRendererGL" (the per-view natives of GLMapView) under
 * Robolectric. It draws nothing: per native client it keeps the camera, the overlays, the user location and
 * heading; it turns screen points into positions and back (Web Mercator, 256 px tiles, north up), applies
 * gestures and taps to the camera, runs the onFinish callbacks and reports the map in the centre through the
 * client callback, as the native side would. Tests read the state back through the static getters.
 */
@Implements(GLMapView.class)
public class ShadowGLMapView extends ShadowSurfaceView {

    private static final String CLIENT_CALLBACK = "com.elbedor.android.maprenderergl.views.GLMapView$ClientCallback";
    private static final int DEFAULT_WIDTH = 480;
    private static final int DEFAULT_HEIGHT = 800;
    private static final double MAX_ZOOM = 20;
    private static final double MAX_ZOOM_FOR_RECTANGLE = 18;
    private static final int TOUCH_RADIUS_PX = 24;
    private static final long FRAME_MILLIS = 16;

    /** What the native side keeps per map view. */
    public static final class Client {
        public final int id;
        final Object callback;
        double lat, lng, zoom, azimuth, elevation;
        List<Overlay> overlays = new ArrayList<>();
        List<Overlay> pendingOverlays = new ArrayList<>();
        double[] userLocation; // lat, lng, radius
        Float userHeading;
        int centerMapId;
        int frames;
        // gesture state
        double startZoom, startAzimuth;
        int lastPanX, lastPanY;
        boolean elevationPan;

        Client(int id, Object callback) {
            this.id = id;
            this.callback = callback;
            this.lat = 48.2084324;
            this.lng = 16.3732847;
            this.zoom = 14;
            this.elevation = Math.PI / 2;
        }

        public synchronized CamProperties getCam() {
            return new CamProperties(lat, lng, (float) zoom, (float) azimuth, (float) elevation);
        }

        public synchronized List<Overlay> getOverlays() {
            return Collections.unmodifiableList(new ArrayList<>(overlays));
        }

        public synchronized double[] getUserLocation() {
            return userLocation;
        }

        public synchronized Float getUserHeading() {
            return userHeading;
        }

        public synchronized int getCenterMapId() {
            return centerMapId;
        }

        public synchronized int getFrames() {
            return frames;
        }

        int[] size() {
            View view = view();
            if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                return new int[]{view.getWidth(), view.getHeight()};
            }
            return new int[]{DEFAULT_WIDTH, DEFAULT_HEIGHT};
        }

        View view() {
            try {
                // The callback is an inner class of the view; the native side knows only the callback.
                Field outer = callback.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                return (View) outer.get(callback);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }

        /** World pixel of the camera centre at the current zoom. */
        double[] centerPx() {
            return new double[]{lngToX(lng, zoom), latToY(lat, zoom)};
        }

        GeoPoint toLatLng(int x, int y) {
            int[] s = size();
            double[] c = centerPx();
            return new GeoPoint(yToLat(c[1] + y - s[1] / 2.0, zoom), xToLng(c[0] + x - s[0] / 2.0, zoom));
        }

        /** Screen position (x, y) of a point for the current camera. */
        public synchronized double[] toScreen(double pLat, double pLng) {
            int[] s = size();
            double[] c = centerPx();
            return new double[]{lngToX(pLng, zoom) - c[0] + s[0] / 2.0, latToY(pLat, zoom) - c[1] + s[1] / 2.0};
        }

        void moveCenterByPx(double dx, double dy) {
            double[] c = centerPx();
            lat = yToLat(c[1] + dy, zoom);
            lng = xToLng(c[0] + dx, zoom);
        }
    }

    private static final Map<Integer, Client> clients = new LinkedHashMap<>();
    private static int lastClientId = 0;

    @Resetter
    public static synchronized void resetClients() {
        clients.clear();
    }

    // ---- projection (Web Mercator, 256 px per tile at zoom 0) ----

    static double worldSize(double zoom) {
        return 256 * Math.pow(2, zoom);
    }

    static double lngToX(double lng, double zoom) {
        return (lng + 180) / 360 * worldSize(zoom);
    }

    static double xToLng(double x, double zoom) {
        return x / worldSize(zoom) * 360 - 180;
    }

    static double latToY(double lat, double zoom) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * worldSize(zoom);
    }

    static double yToLat(double y, double zoom) {
        double n = Math.PI - 2 * Math.PI * y / worldSize(zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    static double clampZoom(double zoom) {
        return Math.max(0, Math.min(MAX_ZOOM, zoom));
    }

    // ---- state access ----

    private static synchronized Client client(int id) {
        return clients.get(id);
    }

    /** The client of the most recently created native view, or null. */
    public static synchronized Client getLatestClient() {
        Client latest = null;
        for (Client c : clients.values()) {
            latest = c;
        }
        return latest;
    }

    public static synchronized List<Client> getClients() {
        return new ArrayList<>(clients.values());
    }

    /** Called when the renderer's maps change: the map under each camera may have changed. */
    static void mapsChanged() {
        for (Client c : getClients()) {
            camChanged(c);
        }
    }

    private static void camChanged(Client c) {
        int newId;
        int oldId;
        synchronized (c) {
            newId = ShadowMapRendererGL.mapIdAt(c.lat, c.lng);
            oldId = c.centerMapId;
            c.centerMapId = newId;
        }
        if (newId != oldId) {
            try {
                Method notify = c.callback.getClass().getDeclaredMethod("notifyMapChange", int.class, int.class);
                notify.setAccessible(true);
                notify.invoke(c.callback, newId, oldId);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void finish(Runnable onFinish) {
        if (onFinish != null) {
            onFinish.run();
        }
    }

    // ---- natives ----

    @Implementation
    protected static int nativeInitClient(int oldId, Surface surface, @ClassName(CLIENT_CALLBACK) Object clientCallback) {
        Client c;
        synchronized (ShadowGLMapView.class) {
            c = new Client(++lastClientId, clientCallback);
            clients.put(c.id, c);
        }
        camChanged(c);
        return c.id;
    }

    @Implementation
    protected static void nativeReleaseClient(int id) {
        synchronized (ShadowGLMapView.class) {
            clients.remove(id);
        }
    }

    @Implementation
    protected static void nativeVsyncCallback(int id) {
    }

    @Implementation
    protected static void nativeDrawFrame(int id) {
        Client c = client(id);
        if (c != null) {
            synchronized (c) {
                c.frames++;
            }
        }
        // A real frame waits for the display; without this the render loop would spin.
        try {
            Thread.sleep(FRAME_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected static void nativeResize(int id) {
    }

    @Implementation
    protected static void nativeSetCam(int id, double lat, double lng) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            c.lat = lat;
            c.lng = lng;
        }
        camChanged(c);
    }

    @Implementation
    protected static void nativeSetCam(int id, double lat, double lng, float zoom) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            c.lat = lat;
            c.lng = lng;
            c.zoom = clampZoom(zoom);
        }
        camChanged(c);
    }

    @Implementation
    protected static void nativeSetCam(int id, double lat, double lng, float zoom, float azimuth, float elevation) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            c.lat = lat;
            c.lng = lng;
            c.zoom = clampZoom(zoom);
            c.azimuth = azimuth;
            c.elevation = elevation;
        }
        camChanged(c);
    }

    @Implementation
    protected static void nativeSetCam(int id, float zoom) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            c.zoom = clampZoom(zoom);
        }
    }

    @Implementation
    protected static void nativeAnimateCam(int id, double lat, double lng, float zoom, float azimuth, float elevation, Runnable onFinish) {
        nativeSetCam(id, lat, lng, zoom, azimuth, elevation);
        finish(onFinish);
    }

    @Implementation
    protected static void nativeAnimateCam(int id, double lat, double lng, float zoom, Runnable onFinish) {
        nativeSetCam(id, lat, lng, zoom);
        finish(onFinish);
    }

    @Implementation
    protected static void nativeAnimateCamPose(int id, float azimuth, float elevation, Runnable onFinish) {
        Client c = client(id);
        if (c != null) {
            synchronized (c) {
                c.azimuth = azimuth;
                c.elevation = elevation;
            }
        }
        finish(onFinish);
    }

    @Implementation
    protected static CamProperties nativeGetCam(int id) {
        Client c = client(id);
        return c != null ? c.getCam() : null;
    }

    @Implementation
    protected static TouchableItem nativeTouch(int id, int x, int y) {
        Client c = client(id);
        if (c == null) {
            return new TouchableItem();
        }
        Overlay best = null;
        double bestDistance = TOUCH_RADIUS_PX;
        synchronized (c) {
            for (Overlay o : c.overlays) {
                double[] p = c.toScreen(o.getLat(), o.getLng());
                double d = Math.hypot(p[0] - x, p[1] - y);
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = o;
                }
            }
        }
        return best != null ? new TouchableItem(best.getMapID(), best.getLabel()) : new TouchableItem();
    }

    @Implementation
    protected static void nativeStartRotate(int id, int x, int y, float angle) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            c.startAzimuth = c.azimuth;
        }
    }

    @Implementation
    protected static void nativeRotate(int id, int x, int y, float angle) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            c.azimuth = c.startAzimuth + Math.toRadians(angle);
        }
    }

    @Implementation
    protected static void nativeEndRotate(int id, int x, int y, float angle) {
        nativeRotate(id, x, y, angle);
    }

    @Implementation
    protected static void nativeStartPinch(int id, int x, int y, float scale) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            c.startZoom = c.zoom;
        }
    }

    @Implementation
    protected static void nativePinch(int id, int x, int y, float scale) {
        Client c = client(id);
        if (c == null || scale <= 0) return;
        synchronized (c) {
            c.zoom = clampZoom(c.startZoom + Math.log(scale) / Math.log(2));
        }
        camChanged(c);
    }

    @Implementation
    protected static void nativeEndPinch(int id, int x, int y, float scale) {
        nativePinch(id, x, y, scale);
    }

    @Implementation
    protected static void nativeStartCamElevationPan(int id, int x, int y) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            c.elevationPan = true;
            c.lastPanX = x;
            c.lastPanY = y;
        }
    }

    @Implementation
    protected static void nativeStartPan(int id, int x, int y) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            c.lastPanX = x;
            c.lastPanY = y;
        }
    }

    @Implementation
    protected static void nativePan(int id, int x, int y) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            if (c.elevationPan) {
                c.elevation = Math.max(Math.PI / 6, Math.min(Math.PI / 2, c.elevation + (y - c.lastPanY) * 0.005));
            } else {
                // The point under the finger follows the finger.
                c.moveCenterByPx(c.lastPanX - x, c.lastPanY - y);
            }
            c.lastPanX = x;
            c.lastPanY = y;
        }
        camChanged(c);
    }

    @Implementation
    protected static void nativeEndPan(int id, int x, int y) {
        nativePan(id, x, y);
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            c.elevationPan = false;
        }
    }

    @Implementation
    protected static void nativeTap(int id, int x, int y, int numTaps, int numFingers, Runnable onFinish) {
        Client c = client(id);
        if (c != null) {
            synchronized (c) {
                int[] s = c.size();
                if (numFingers >= 2) {
                    c.zoom = clampZoom(c.zoom - 1);
                } else if (numTaps == 2) {
                    // Zooms in on the tapped point: it keeps its place on the screen.
                    double dx = x - s[0] / 2.0;
                    double dy = y - s[1] / 2.0;
                    c.moveCenterByPx(dx / 2, dy / 2);
                    double[] center = c.centerPx();
                    double newZoom = clampZoom(c.zoom + 1);
                    double factor = Math.pow(2, newZoom - c.zoom);
                    c.lat = yToLat(center[1] * factor, newZoom);
                    c.lng = xToLng(center[0] * factor, newZoom);
                    c.zoom = newZoom;
                }
            }
            camChanged(c);
        }
        finish(onFinish);
    }

    @Implementation
    protected static GeoPoint nativeGetLatLng(int id, int x, int y) {
        Client c = client(id);
        if (c == null) return null;
        synchronized (c) {
            return c.toLatLng(x, y);
        }
    }

    @Implementation
    protected static VisibleMapAreaBBox nativeGetVisibleMapAreaBBox(int id) {
        Client c = client(id);
        if (c == null) return null;
        synchronized (c) {
            int[] s = c.size();
            GeoPoint p1 = c.toLatLng(0, 0);
            GeoPoint p2 = c.toLatLng(s[0], s[1]);
            return new VisibleMapAreaBBox(p1.getLat(), p1.getLon(), p2.getLat(), p2.getLon(), c.lat, c.lng);
        }
    }

    @Implementation
    protected static void nativeUpdateOverlays(int id, Overlay[] overlays, boolean isLastBatch) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            Collections.addAll(c.pendingOverlays, overlays);
            if (isLastBatch) {
                c.overlays = c.pendingOverlays;
                c.pendingOverlays = new ArrayList<>();
            }
        }
    }

    @Implementation
    protected static void nativeSetUserLocation(int id, double lat, double lng, double radius) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            c.userLocation = new double[]{lat, lng, radius};
        }
    }

    @Implementation
    protected static void nativeSetUserHeading(int id, float heading) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            c.userHeading = heading;
        }
    }

    @Implementation
    protected static void nativeClearUserLocation(int id) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            c.userLocation = null;
        }
    }

    @Implementation
    protected static void nativeClearUserHeading(int id) {
        Client c = client(id);
        if (c == null) return;
        synchronized (c) {
            c.userHeading = null;
        }
    }

    @Implementation
    protected static int nativeGetCenterMapID(int id) {
        Client c = client(id);
        if (c == null) return 0;
        synchronized (c) {
            return ShadowMapRendererGL.mapIdAt(c.lat, c.lng);
        }
    }

    @Implementation
    protected static double nativeGetCurrentAccuracy(int id) {
        Client c = client(id);
        if (c == null) return -1;
        synchronized (c) {
            return metersPerPixel(c.lat, c.zoom);
        }
    }

    @Implementation
    protected static double nativeGetCurrentAccuracy(int id, float zoom) {
        Client c = client(id);
        if (c == null) return -1;
        synchronized (c) {
            return metersPerPixel(c.lat, zoom);
        }
    }

    @Implementation
    protected static CamProperties nativeGetCamPropertiesForRectangle(int id, double minLat, double maxLat, double minLng, double maxLng) {
        Client c = client(id);
        if (c == null) return null;
        synchronized (c) {
            int[] s = c.size();
            double x1 = lngToX(minLng, 0), x2 = lngToX(maxLng, 0);
            double y1 = latToY(maxLat, 0), y2 = latToY(minLat, 0);
            double zoom = MAX_ZOOM_FOR_RECTANGLE;
            if (x2 - x1 > 0) {
                zoom = Math.min(zoom, Math.log(s[0] / (x2 - x1)) / Math.log(2));
            }
            if (y2 - y1 > 0) {
                zoom = Math.min(zoom, Math.log(s[1] / (y2 - y1)) / Math.log(2));
            }
            zoom = clampZoom(zoom);
            return new CamProperties(yToLat((y1 + y2) / 2, 0), (minLng + maxLng) / 2, (float) zoom, 0f, (float) (Math.PI / 2));
        }
    }

    static double metersPerPixel(double lat, double zoom) {
        return 156543.03392 * Math.cos(Math.toRadians(lat)) / Math.pow(2, zoom);
    }
}
