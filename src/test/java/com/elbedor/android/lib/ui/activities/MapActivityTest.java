/*
 * Drives the map screen end to end under Robolectric, with the map, hub and launch-init services
 * prepared before each test. The first test goes from the drawer's browse button, through a
 * returned map choice and a download, to the map appearing as a drawer cell. It then walks the two
 * upsell paths and shows that only a purchase callback unlocks pro. The second test grants
 * location and feeds fixes until nearby maps and the user's pin appear. The third test redeems a
 * known voucher and an unknown one. The private helpers read Robolectric's dialog record and walk
 * the view tree for visible cells.
 */
package com.elbedor.android.lib.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.elbedor.android.host.HubStandIn;
import com.elbedor.android.host.MapsStandIn;
import com.elbedor.android.host.ShadowGLMapView;
import com.elbedor.android.host.StandInServer;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.service.MapManageService;
import com.elbedor.android.lib.ui.UiTestSupport;
import com.elbedor.android.lib.ui.views.MyMapListCell;
import com.elbedor.android.lib.ui.views.NearbyMapListCell;
import com.elbedor.android.maprenderergl.views.GLMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Application taken from Robolectric in setUp. It is used for resources, the storage path,
     * system services and permissions.
     */
    private Application app;
    /**
     * Built fresh in setUp and destroyed in tearDown, so each test has exactly one created
     * service.
     */
    private ServiceController<MapManageService> service;

    @Before
    public void setUp() throws Exception {
        // Runs first so the shared UI test state is in place before the launch init and the map
        // service read it.
        UiTestSupport.setUp();
        // Registers MapsStandIn with a freshly started StandInServer before anything asks for
        // maps.
        MapsStandIn.register(StandInServer.start());
        app = RuntimeEnvironment.getApplication();
        // The device's storage has room for downloads.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000000, 900000, 900000);
        // The future is handed to init and then polled. The tests go on only after isDone() is
        // true, so no activity is built while launch init is still running.
        final ElbedorAppLaunchInit.AppLaunchInitFuture init = new ElbedorAppLaunchInit.AppLaunchInitFuture();
        ElbedorAppLaunchInit.init(init);
        CommonTestSupport.waitWithClock("launch init", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return init.isDone();
            }
        });
        // The system's part: the map service the drawer starts runs.
        service = Robolectric.buildService(MapManageService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Waits until every id given has a renderable downloaded map in MapManager. With no ids, the
     * loop never runs and the condition is true at once.
     */
    private static void waitForRenderable(final int... mapIds) throws Exception {
        CommonTestSupport.waitWithClock("maps installed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int id : mapIds) {
                    // A single missing map makes this poll false, and the wait goes on.
                    if (MapManager.getInstance().getRenderableDownloadedMap(id) == null) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Robolectric records the most recent dialog. Each check reads it again after a click, because
     * a click can replace it.
     */
    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Null-safe. The dialog must exist, must still be showing, and must contain the text somewhere
     * under its window's decor view.
     */
    private static boolean shows(Dialog dialog, String text) {
        return dialog != null && dialog.isShowing() && !UiTestSupport.findTexts(dialog.getWindow().getDecorView(), text).isEmpty();
    }

    /**
     * Collects views of type cls depth-first into found and returns that same list. isShown()
     * leaves out views hidden on their own or through a hidden ancestor. Callers pass a new list
     * each time so that counts from different polls never add up.
     */
    private static <T extends View> List<T> views(View v, Class<T> cls, List<T> found) {
        if (cls.isInstance(v) && v.isShown()) {
            found.add(cls.cast(v));
        }
        // Recurses through every group, including hidden ones. Their descendants still fail
        // isShown(), so nothing under them is added.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), cls, found);
            }
        }
        return found;
    }

    /** The drawer's browse result downloads the chosen map; the upsell offers stay unpaid in the store. */
    @Test
    public void drawerDownloadsTheChosenMapAndUpsellStaysUnpaid() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the drawer
        // buttons exist and can be clicked.
        final MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        final View root = activity.getWindow().getDecorView();
        activity.findViewById(R.id.drawer_btn_browse).performClick();
        // Robolectric only records started activities and does not launch them. This takes the
        // browse intent from that record so the test can answer it.
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(AllMapsActivity.class.getName(), browse.getComponent().getClassName());
        // The result a map chooser would send back: map id 1, load the map, no wiki, and the
        // channel the map was found in.
        Intent chosen = new Intent().putExtra("map_id", 1).putExtra("extra_load_map", true).putExtra("extra_load_wiki", false)
                .putExtra("download_map.discover_channel", "country_list");
        // Delivers the result to the activity's onActivityResult, which starts the download of map
        // 1.
        shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, chosen);
        waitForRenderable(1);
        // Read only after map 1 is renderable, so getDownloadedMap(1) is available here.
        final String name = MapManager.getInstance().getDownloadedMap(1).getNameLocalized();
        CommonTestSupport.waitWithClock("map listed in the drawer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<MyMapListCell> cells = views(root, MyMapListCell.class, new ArrayList<MyMapListCell>());
                // Exactly one visible MyMapListCell, and it carries the localized name. A second
                // cell, or a cell with a different name, keeps the wait going.
                return cells.size() == 1 && !UiTestSupport.findTexts(cells.get(0), name).isEmpty();
            }
        });

        // The soft upsell after the download goes straight to the store, which sells nothing.
        Dialog softUpsell = latestDialog();
        // The soft upsell is a framework AlertDialog, so it is cast to android.app.AlertDialog.
        // The drawer offer below is a support AlertDialog, and the wrong cast would throw
        // ClassCastException.
        assertTrue(shows(softUpsell, app.getString(R.string.soft_upsell_alert_message)));
        ((android.app.AlertDialog) softUpsell).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper tasks the click posted, so the assertion sees their effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppFeatureManager.getInstance().hasProductPro());

        // The drawer's upsell shows its message first; the store (no Play Store here) starts no purchase.
        View upsell = activity.findViewById(R.id.drawer_btn_upsell);
        // The upsell button is expected to be visible while pro is not owned. It is checked again
        // after the declined store flow.
        assertEquals(View.VISIBLE, upsell.getVisibility());
        upsell.performClick();
        Dialog offer = latestDialog();
        assertTrue(shows(offer, app.getString(R.string.buy_plus_banner_text)));
        ((android.support.v7.app.AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pro stays locked, and the button stays visible, after the offer's positive button.
        assertFalse(AppFeatureManager.getInstance().hasProductPro());
        assertEquals(View.VISIBLE, upsell.getVisibility());

        // Only a purchase the store reports unlocks pro, and the drawer drops its upsell.
        ((PurchasesUpdatedListener) ElbedorIAPHandler.getInstance()).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"pro_features\",\"purchaseToken\":\"t1\",\"purchaseState\":0}", "sig")));
        // Depends on ElbedorIAPHandler's instance implementing PurchasesUpdatedListener. The
        // purchase JSON names the product pro_features and gives it a token, with an OK billing
        // result.
        CommonTestSupport.waitWithClock("pro unlocked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppFeatureManager.getInstance().hasProductPro();
            }
        });
        CommonTestSupport.waitWithClock("upsell hidden", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The button is found again on each poll, and the condition needs GONE, not just
                // INVISIBLE.
                return activity.findViewById(R.id.drawer_btn_upsell).getVisibility() == View.GONE;
            }
        });
    }

    /** Allowing the location tells the launch init, and the first fix lists the maps nearby from the hub and shows the user's pin. */
    @Test
    public void locationPermissionAndFixListNearbyMaps() throws Exception {
        // The request codes of every permission-granted local broadcast, in the order they arrive.
        // A broadcast without the extra is recorded as 0.
        final List<Integer> granted = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                granted.add(intent.getIntExtra(RuntimePermissionHelper.EXTRA_REQUEST_CODE, 0));
            }
        }, new IntentFilter(RuntimePermissionHelper.BROADCAST_PERMISSION_GRANTED));
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        final MapActivity activity = controller.get();
        // Building the activity must already have asked for location, with the REQUEST_LOCATION
        // code.
        assertEquals(RuntimePermissionHelper.REQUEST_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Robolectric does not show a permission prompt. The permissions are granted on the
        // application, and the callback is then called by hand with matching grant results.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(RuntimePermissionHelper.REQUEST_LOCATION,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Local broadcasts are handed out on the main looper, so the granted broadcast arrives
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast: a second grant would mean the result was handled twice.
        assertEquals(1, granted.size());
        assertEquals(RuntimePermissionHelper.REQUEST_LOCATION, (int) granted.get(0));
        // the map view asks for a frame in each frame: frames come 16 ms apart, so idling ends
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        GLMapView mapView = (GLMapView) activity.findViewById(R.id.view_map_map);
        // Robolectric never creates a surface, so the view is told its surface exists. Rendering,
        // and the pin, depend on this.
        mapView.surfaceCreated(mapView.getHolder());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The same fix is sent on both GPS and network providers: latitude 48.2082, longitude
        // 16.3738, 10 m accuracy.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(48.2082);
            fix.setLongitude(16.3738);
            fix.setAccuracy(10f);
            // Both the wall-clock time and the elapsed-realtime stamp are set to now.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // The provider is enabled before the fix is simulated for it.
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(fix);
        }
        final View root = activity.getWindow().getDecorView();
        CommonTestSupport.waitWithClock("nearby maps listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !views(root, NearbyMapListCell.class, new ArrayList<NearbyMapListCell>()).isEmpty();
            }
        });
        List<NearbyMapListCell> nearby = views(root, NearbyMapListCell.class, new ArrayList<NearbyMapListCell>());
        // At most three nearby cells, and the first must be map 1, the map the hub lists.
        assertTrue(nearby.size() <= 3);
        assertEquals(1, nearby.get(0).getMapId());
        // The client of the most recently created GL map view. It is taken once, outside the poll.
        final ShadowGLMapView.Client map = ShadowGLMapView.getLatestClient();
        CommonTestSupport.waitWithClock("user's pin", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getUserLocation() != null;
            }
        });
        // Index 0 of the user location is the latitude. It must equal the simulated fix within
        // 1e-6.
        assertEquals(48.2082, map.getUserLocation()[0], 1e-6);
        // detaching the map view ends its render thread
        controller.pause().stop().destroy();
    }

    /** The redeem dialog sends the code to the hub and shows its answer. */
    @Test
    public void redeemSendsTheCodeAndShowsTheAnswer() throws Exception {
        // Adds a voucher with the code gift2go and the answer text "Enjoy your gift". Its last
        // argument is now plus 86,400,000 ms, which is 24 hours ahead.
        HubStandIn.get().addVoucher("gift2go", null, "Enjoy your gift", "promo", null, System.currentTimeMillis() + 86400000L);
        final MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        activity.findViewById(R.id.drawer_btn_redeem).performClick();
        // The redeem dialog is a framework AlertDialog with an EditText whose id is et.
        Dialog redeem = latestDialog();
        ((EditText) redeem.findViewById(R.id.et)).setText("GIFT2GO");
        ((android.app.AlertDialog) redeem).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the click, the latest dialog must be a ProgressDialog that is showing,
        // before any answer arrives.
        assertTrue("progress shown", latestDialog() instanceof ProgressDialog && latestDialog().isShowing());
        CommonTestSupport.waitWithClock("answer shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The hub's answer replaces the progress as the latest dialog and shows the
                // voucher's text.
                return shows(latestDialog(), "Enjoy your gift");
            }
        });

        // An unknown code gets the hub's refusal.
        activity.findViewById(R.id.drawer_btn_redeem).performClick();
        // Clicking the drawer button again creates a new redeem dialog, so the field is empty.
        redeem = latestDialog();
        ((EditText) redeem.findViewById(R.id.et)).setText("nothing");
        ((android.app.AlertDialog) redeem).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CommonTestSupport.waitWithClock("refusal shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The refusal text is read from resources, so the check holds in any locale.
                return shows(latestDialog(), app.getString(R.string.redeem_invalid));
            }
        });
    }
}
