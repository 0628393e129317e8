/*
 * Drives MapActivity under Robolectric with a shadowed GL map view and renderer. openMap installs
 * map 4, sets up the activity, hands the map view its surface, waits until the renderer knows the
 * map, and then opens it by intent. The tests go on from there: search pins and keeping the camera
 * across pause and resume, the top places menu item, and a new surface after the view is removed
 * and added back. tearDown takes the activity down so that the render thread of the map view ends.
 */
package com.elbedor.android.lib.maps;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.elbedor.android.host.AppStart;
import com.elbedor.android.host.ShadowGLMapView;
import com.elbedor.android.host.ShadowMapRendererGL;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.maps.overlay.MapAnnotation;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.TopPoiActivity;
import com.elbedor.android.maprenderergl.MapRendererGL;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.Overlay;
import com.elbedor.android.maprenderergl.entities.VisibleMapAreaBBox;
import com.elbedor.android.maprenderergl.views.GLMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A test that does not call openMap leaves the controller null.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private Application app;
    private ActivityController<MapActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The maps singletons are reset first, so that the glue set below is built against this
        // test's Application.
        MapsTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // The map view asks for the next frame in each frame; without a delay, idling the main
        // looper would never end.
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        // As the launch does: the glue hears when the renderer starts.
        MapRendererGL.setListener(MapRendererGlue.getInstance(app));
    }

    @After
    public void tearDown() {
        // The controller is only set by openMap.
        if (controller != null) {
            // Detaching the view ends its render thread.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void showsADownloadedMapWithSearchPinsAndKeepsTheCamera() throws Exception {
        final ShadowGLMapView.Client client = openMap();
        final MapActivity activity = controller.get();
        final GLMapView mapView = (GLMapView) activity.findViewById(R.id.view_map_map);
        // Search results arrive as pins.
        ArrayList<MapAnnotation> results = new ArrayList<>();
        results.add(new MapAnnotation(1001L, 52.50, 13.30, 1, "West"));
        results.add(new MapAnnotation(1002L, 52.54, 13.50, 1, "East"));
        // newIntent hands the intent to the activity that is already running, the same way a
        // result or notification would reach it.
        controller.newIntent(MapActivity.getShowPoiPinsIntent(app, 4, results));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once both results are shown as POIPIN overlays.
                return overlays(client, Overlay.Type.POIPIN) == 2;
            }
        });

        // Leaving keeps the camera in the map and the view's settings; coming back restores it.
        final CamProperties before = mapView.getCam();
        controller.pause();
        // On pause the camera latitude is written to downloaded map 4.
        assertEquals(before.getLat(), MapManager.getInstance().getDownloadedMap(4).getLastLat(), 1e-6);
        SharedPreferences prefs = app.getSharedPreferences("GLMapView", 0);
        // The view's preferences hold the longitude as a float, so the tolerance here is wider
        // than for the double kept in the map.
        assertEquals(before.getLon(), prefs.getFloat("lng", 0), 1e-4);
        controller.resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After resume the client must show the same latitude again and be centred on map
                // 4.
                return Math.abs(client.getCam().getLat() - before.getLat()) < 1e-4 && client.getCenterMapId() == 4;
            }
        });
    }

    /** With a map shown, the menu offers the top places of the shown area. */
    @Test
    public void menuOpensTheTopPlacesOfTheShownArea() throws Exception {
        openMap();
        MapActivity activity = controller.get();
        // The camera is read before the menu is used, so it is the position that is expected in
        // the extras.
        CamProperties cam = ((GLMapView) activity.findViewById(R.id.view_map_map)).getCam();
        // the location permission request started first
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        final Menu menu = AppStart.find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
        activity.invalidateOptionsMenu();
        // the toolbar builds its menu on a later frame
        CommonTestSupport.waitWithClock("the menu", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menu.size() > 0;
            }
        });
        // Triggers the visible item whose title is the top places string.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && app.getString(R.string.top_places).contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        Intent top = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopPoiActivity.class.getName(), top.getComponent().getClassName());
        // The default of 0 means that a missing extra fails the test.
        assertEquals(4, top.getIntExtra(TopPoiActivity.EXTRA_MAP_ID, 0));
        GeoPoint center = top.getParcelableExtra(TopPoiActivity.EXTRA_VISIBLE_MAP_CENTER);
        assertEquals(cam.getLat(), center.getLatitude(), 1e-6);
        VisibleMapAreaBBox area = top.getParcelableExtra(TopPoiActivity.EXTRA_VISIBLE_MAP_AABB);
        // The camera latitude must lie strictly inside the box, whichever of its two corners is
        // the lower one.
        assertTrue(Math.min(area.getP1Lat(), area.getP2Lat()) < cam.getLat() && cam.getLat() < Math.max(area.getP1Lat(), area.getP2Lat()));
    }

    /** The map view taken out of its window and put back draws on the new surface it is given. */
    @Test
    public void mapViewPutBackInItsWindowTakesItsNewSurface() throws Exception {
        ShadowGLMapView.Client first = openMap();
        final GLMapView mapView = (GLMapView) controller.get().findViewById(R.id.view_map_map);
        // The window attaches its views on its first frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup parent = (ViewGroup) mapView.getParent();
        int index = parent.indexOfChild(mapView);
        parent.removeView(mapView);
        mapView.surfaceDestroyed(mapView.getHolder());
        // The view goes back at its old index, so the layout is the same as before.
        parent.addView(mapView, index);
        // The system hands the view a new surface; the call returns once a map client serves it.
        Thread surface = new Thread(new Runnable() {
            @Override
            public void run() {
                mapView.surfaceCreated(mapView.getHolder());
            }
        });
        surface.setDaemon(true);
        surface.start();
        surface.join(10000);
        assertFalse("the new surface is still waiting for the map", surface.isAlive());
        // A new client shows that the new surface was taken up by a new client and not by the
        // first one.
        assertNotSame(first, ShadowGLMapView.getLatestClient());
    }

    /** Berlin installed, the map screen up with its surface, then opened on Berlin (as the download notice does). */
    private ShadowGLMapView.Client openMap() throws Exception {
        // Map 4 is installed before the activity exists, so the activity finds it when it starts.
        final DownloadedMap berlin = MapsTestSupport.installMap(4);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        final GLMapView mapView = (GLMapView) activity.findViewById(R.id.view_map_map);
        // The system hands the view its surface.
        mapView.surfaceCreated(mapView.getHolder());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The renderer has to know map 4 before the show-map intent is sent.
                return ShadowMapRendererGL.getMapIds().contains(4);
            }
        });

        // The download-complete notification opens the map.
        controller.newIntent(MapActivity.getShowMapIntent(app, 4));
        // The client is read after the intent, so the wait below watches the client that serves
        // the view at that point.
        final ShadowGLMapView.Client client = ShadowGLMapView.getLatestClient();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return client.getCenterMapId() == 4;
            }
        });
        CamProperties cam = mapView.getCam();
        // Opening a map puts the camera on its stored centre.
        assertEquals(berlin.getCenterLat(), cam.getLat(), 1e-6);
        assertEquals(berlin.getCenterLng(), cam.getLon(), 1e-6);
        return client;
    }

    /**
     * Counts the client's overlays of one type.
     */
    private static int overlays(ShadowGLMapView.Client client, Overlay.Type type) {
        int n = 0;
        for (Overlay o : client.getOverlays()) {
            if (o.getType() == type) {
                n++;
            }
        }
        return n;
    }

    /**
     * Builds an ACTION_UP event at the point p[0], p[1], with the down time and the event time
     * both set to now and no modifier keys.
     */
    private static MotionEvent event(double[] p) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, (float) p[0], (float) p[1], 0);
    }

    /**
     * All waits in this class go through CommonTestSupport.waitFor with one label.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        CommonTestSupport.waitFor("the map screen", condition);
    }
}
