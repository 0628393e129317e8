/*
 * Exercises ElbedorHub and the app's hub requests and tasks against HubStandIn, which
 * HubTestSupport.startHub sets up anew before each test. Blocking calls such as getAccessToken and
 * Future.get run through HostSync.offMain, so the main looper can keep delivering Volley answers.
 * Image loads, voucher redemption, login and logout answer through listeners instead, and are
 * polled while the main looper is idled. The tests cover token and device set-up, token renewal on
 * 403 and the retry policy, POI and map lookups with image loading, voucher rules, and e-mail
 * login and logout.
 */
package com.elbedor.android.lib.hub;

import android.app.Application;
import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.host.HostSync;
import com.elbedor.android.host.HubStandIn;
import com.elbedor.android.lib.common.helpers.PromotionHelper;
import com.elbedor.android.lib.common.redeem.DialogRedeemResponse;
import com.elbedor.android.lib.common.redeem.RedeemResponse;
import com.elbedor.android.lib.common.redeem.RedeemResponseReceiver;
import com.elbedor.android.lib.common.redeem.RedeemResult;
import com.elbedor.android.lib.hub.entities.HubNearbyMap;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.hub.requests.MapsNearbyRequest;
import com.elbedor.android.lib.hub.requests.PoiDataRequest;
import com.elbedor.android.lib.hub.requests.PoiExtraRequest;
import com.elbedor.android.lib.hub.requests.PoisSimilarRequest;
import com.elbedor.android.lib.hub.requests.Return403Request;
import com.elbedor.android.lib.hub.requests.SigninRequest;
import com.elbedor.android.lib.hub.requests.SyncUserProfileRequest;
import com.elbedor.android.lib.hub.requests.image.PopularImageRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.hub.responses.MapsNearbyResponse;
import com.elbedor.android.lib.hub.responses.PoiDataResponse;
import com.elbedor.android.lib.hub.responses.PoiExtraResponse;
import com.elbedor.android.lib.hub.responses.PoisSimilarResponse;
import com.elbedor.android.lib.hub.responses.UserProfileResponse;
import com.elbedor.android.lib.hub.responses.image.PopularImageResponse;
import com.elbedor.android.lib.hub.tasks.HubTask;
import com.elbedor.android.lib.hub.tasks.LoginTask;
import com.elbedor.android.lib.hub.tasks.LogoutTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The hub client against the hub stand-in, called as the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class ElbedorHubTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HubStandIn server;
    private ElbedorHub hub;

    @Before
    public void setUp() throws Exception {
        server = HubTestSupport.startHub();
        hub = ElbedorHub.getInstance();
    }

    /**
     * getAccessToken can block on hub requests whose answers come through the main looper, so it
     * runs off the main thread.
     */
    private String accessToken() throws Exception {
        return HostSync.offMain(new Callable<String>() {
            @Override
            public String call() {
                return hub.getAccessToken();
            }
        });
    }

    private static <T> T await(final Future<T> future) throws Exception {
        return HostSync.offMain(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return future.get();
            }
        });
    }

    /**
     * The RequestFuture is both listener and error listener of the request. It either yields the
     * response or throws an ExecutionException that wraps the VolleyError.
     */
    private <T> T query(Request<T> request, RequestFuture<T> future) throws Exception {
        hub.query(request);
        return await(future);
    }

    /**
     * meta is a JSON string holding extra fields such as a phone number or website, or null when
     * there are none.
     */
    private static JsonObject poi(long uniqueId, String name, double lat, double lon, int category, String meta) {
        JsonObject poi = new JsonObject();
        poi.addProperty("uniqueId", uniqueId);
        poi.addProperty("name", name);
        poi.addProperty("latitude", lat);
        poi.addProperty("longitude", lon);
        poi.addProperty("categoryId", category);
        poi.addProperty("meta", meta);
        return poi;
    }

    @Test
    public void firstStartGetsTokensAndAUserAndRegistersTheDevice() throws Exception {
        // The first call creates a user and its tokens. The repeated call below must return the
        // same token without creating another one.
        String token = accessToken();
        assertNotNull(token);
        long userId = hub.peekUserId();
        assertTrue(userId > 0);
        assertEquals(token, accessToken());

        String deviceToken = HostSync.offMain(new Callable<String>() {
            @Override
            public String call() {
                return hub.getDeviceToken();
            }
        });
        // The device token was registered with the server under the same user id the hub now
        // holds.
        assertEquals(userId, server.device(deviceToken).get("userId").getAsLong());
        assertNotNull(HostSync.offMain(new Callable<String>() {
            @Override
            public String call() {
                return hub.getAppInstallationToken();
            }
        }));
    }

    @Test
    public void anInvalidTokenIsRenewedOnceAndA403AfterThatFails() throws Exception {
        String token = accessToken();
        long userId = hub.peekUserId();
        // From here the server rejects this user's current tokens, so the next request has to
        // renew its token.
        server.expireAccessTokens(userId);

        RequestFuture<UserProfileResponse> profile = RequestFuture.newFuture();
        // The profile request succeeds after the renewal: the token has changed, but the user id
        // is the same.
        assertEquals(Long.valueOf(userId), query(new SyncUserProfileRequest(profile, profile), profile).getUser().getHubId());
        assertNotEquals(token, accessToken());
        assertEquals(userId, hub.peekUserId());

        RequestFuture<EmptyHubResponse> always403 = RequestFuture.newFuture();
        try {
            // Return403Request is always refused. The 403 that follows the single renewal is
            // handed to the future instead of being retried.
            query(new Return403Request(always403, always403), always403);
            fail("403 twice must fail");
        } catch (ExecutionException e) {
            assertEquals(403, ((VolleyError) e.getCause()).networkResponse.statusCode);
        }
    }

    @Test
    public void retryPolicyRenewsTheTokenOnceOn403AndDoublesTheTimeoutOnceOtherwise() throws Exception {
        String token = accessToken();
        // The listeners are null because the request is never sent; only its retry policy is
        // driven directly.
        Request<EmptyHubResponse> request = new Return403Request(null, null);
        VolleyError forbidden = new VolleyError(new NetworkResponse(403, new byte[0], false, 0, Collections.<com.android.volley.Header>emptyList()));
        // The first 403 renews the access token, after which the current timeout reads 60000.
        request.getRetryPolicy().retry(forbidden);
        assertNotEquals(token, accessToken());
        assertEquals(60000, request.getRetryPolicy().getCurrentTimeout());
        try {
            request.getRetryPolicy().retry(forbidden);
            fail("second 403");
        } catch (VolleyError expected) {
            // The very error instance that was passed in is rethrown, so the identity check holds.
            assertTrue(expected == forbidden);
        }
        request.getRetryPolicy().retry(new TimeoutError());
        assertEquals(120000, request.getRetryPolicy().getCurrentTimeout());
        // After one renewal and one timeout, the retry count is 1 and the timeout has doubled from
        // 60000 to 120000. The next timeout is thrown.
        assertEquals(1, request.getRetryPolicy().getCurrentRetryCount());
        try {
            request.getRetryPolicy().retry(new TimeoutError());
            fail("second timeout");
        } catch (TimeoutError expected) {
            // no attempts left
        }
    }

    @Test
    public void poiTipsSimilarPoisDataNearbyMapsAndImagesLoad() throws Exception {
        // Two POIs share category 14 and one has category 10; only the first POI gets a tip and an
        // image.
        server.putPoi(poi(900001, "Cafe Sperl", 48.198, 16.361, 14, "{\"PHONE\":\"+43 1 5864158\"}"));
        server.putPoi(poi(900002, "Cafe Central", 48.210, 16.366, 14, "{\"WEBSITE\":\"http://cafe.example\"}"));
        server.putPoi(poi(900003, "Albertina", 48.204, 16.368, 10, null));
        server.addTip(900001, "Try the apple strudel", "en", "Bob");
        server.addPoiImage(900001, 800, 600, 0x3366cc);

        RequestFuture<PoiExtraResponse> extra = RequestFuture.newFuture();
        assertEquals("Try the apple strudel", query(new PoiExtraRequest(900001, extra, extra), extra).getTips().get(0).getText());

        RequestFuture<PoisSimilarResponse> similar = RequestFuture.newFuture();
        // Only the other category 14 POI comes back as similar to the first one.
        java.util.List<HubPlace> similarPois = query(new PoisSimilarRequest(900001, similar, similar), similar).getPois();
        assertEquals(1, similarPois.size());
        assertEquals("Cafe Central", similarPois.get(0).getName());

        RequestFuture<PoiDataResponse> data = RequestFuture.newFuture();
        // The unknown id 424242 yields nothing, so a single POI returns, with its phone number
        // read from meta.
        ArrayList<HubPlace> pois = query(new PoiDataRequest(new ArrayList<>(Arrays.asList(900001L, 424242L)), data, data), data).getPois();
        assertEquals(1, pois.size());
        assertEquals("+43 1 5864158", pois.get(0).getPhone());

        RequestFuture<MapsNearbyResponse> nearby = RequestFuture.newFuture();
        HubNearbyMap nearest = null;
        // Keeps the nearby map with the smallest distance, which must be map 1.
        for (HubNearbyMap map : query(new MapsNearbyRequest(48.2, 16.37, nearby, nearby), nearby).getNearbyMaps()) {
            if (nearest == null || map.getDistance() < nearest.getDistance()) {
                nearest = map;
            }
        }
        assertEquals(1, nearest.getMapId());

        RequestFuture<PopularImageResponse> popular = RequestFuture.newFuture();
        ImageObject image = query(new PopularImageRequest(900001, popular, popular), popular).getImages().get(0);
        // The stored image is 800 by 600, but the large version loads 640 wide. The cover
        // thumbnail of the same POI loads 120 high.
        assertEquals(640, loadBitmap(image.getLargeImage(), -1).getWidth());
        assertEquals(120, loadBitmap(null, 900001).getHeight());
    }

    /**
     * Loads by URL when one is given, or otherwise the THUMB cover of POI coverOf. It polls for up
     * to 30 s and returns null if neither an answer nor an error arrives.
     */
    private Bitmap loadBitmap(String url, long coverOf) {
        final Bitmap[] result = new Bitmap[1];
        final VolleyError[] error = new VolleyError[1];
        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader can call this first with a null bitmap while the load is
                // still pending. The loop therefore keeps waiting until a bitmap or an error is
                // present.
                result[0] = response.getBitmap();
            }

            @Override
            public void onErrorResponse(VolleyError e) {
                error[0] = e;
            }
        };
        if (url != null) {
            ElbedorImageLoader.getInstance().get(url, listener);
        } else {
            ElbedorImageLoader.getInstance().getCoverImage(coverOf, ElbedorImageLoader.Size.THUMB, true, listener);
        }
        long end = System.currentTimeMillis() + 30000;
        while (result[0] == null && error[0] == null && System.currentTimeMillis() < end) {
            // the image loader hands out its answers in batches, 100 ms apart
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.yield();
        }
        assertNull(error[0]);
        return result[0];
    }

    /**
     * Redeems through PromotionHelper and polls the main looper for up to 30 s; it returns null if
     * no response arrives in that time.
     */
    private RedeemResponse redeem(String code) {
        final RedeemResponse[] answer = new RedeemResponse[1];
        PromotionHelper.redeemCode(app, new RedeemResponseReceiver() {
            @Override
            public void onRedeemResponseReceived(RedeemResponse response) {
                answer[0] = response;
            }
        }, code);
        long end = System.currentTimeMillis() + 30000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        return answer[0];
    }

    @Test
    public void aVoucherIsRefusedUnlessTheServerKnowsItAndOnlyOnce() throws Exception {
        // A code the server does not know is refused as invalid.
        assertEquals(RedeemResult.REDEEM_INVALID, redeem("SUMMER").getResult());

        server.addVoucher("summer", null, "Enjoy all maps for a month", "promo", "PRO_MONTH", 0);
        // The voucher is stored as lower-case summer, yet " SUMMER " with spaces and capitals is
        // accepted.
        RedeemResponse accepted = redeem(" SUMMER ");
        assertEquals(RedeemResult.REDEEM_OK, accepted.getResult());
        assertEquals("Enjoy all maps for a month", ((DialogRedeemResponse) accepted).getMessage());
        // The second use of an accepted code is refused as a reuse.
        assertEquals(RedeemResult.REDEEM_INVALID_REUSE, redeem("summer").getResult());

        server.addVoucher("winter", "http://promo.example/winter", null, "promo", null, 1);
        // The winter voucher was added with a final argument of 1 instead of 0, and it is refused
        // as expired.
        assertEquals(RedeemResult.REDEEM_INVALID_EXPIRED, redeem("winter").getResult());
    }

    @Test
    public void logInWithEmailThenLogOut() throws Exception {
        // Returns the hub id of the new user, which the login must end up holding.
        long ann = server.addEmailUser("ann@example.org", "5f4dcc3b", "Ann");
        final Boolean[] loggedIn = new Boolean[1];
        new LoginTask(app, new SigninRequest.EmailCredentials("ann@example.org", "5f4dcc3b"), new LoginTask.LoginListener() {
            @Override
            public void onLoginCompleted(boolean success) {
                loggedIn[0] = success;
            }

            @Override
            public void onLoginFailed(VolleyError e) {
            }

            @Override
            public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreLoginSyncFailed(T callback) {
                // Aborts if the sync before login fails, so the listener is not left waiting on a
                // retry.
                callback.doAbort();
            }
        }, null).execute();
        waitFor(loggedIn);
        assertTrue(loggedIn[0]);
        assertEquals(ann, hub.peekUserId());
        // Waits up to 60 s for background work after login, so that the stored own profile carries
        // the user's name.
        HostSync.awaitIdle(60000);
        assertEquals("Ann", HubUser.getSelf(app.getContentResolver()).getName());

        final Boolean[] loggedOut = new Boolean[1];
        new LogoutTask(app, new LogoutTask.LogoutListener() {
            @Override
            public void onLogoutCompleted(boolean success) {
                loggedOut[0] = success;
            }

            @Override
            public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreLogoutSyncFailed(T callback) {
                callback.doAbort();
            }

            @Override
            public <T extends HubTask.Continueable & HubTask.Abortable> void onLogoutAboutToStart(T callback) {
                // Lets the logout go ahead when asked before it starts.
                callback.doContinue();
            }
        }, null).execute();
        waitFor(loggedOut);
        assertTrue(loggedOut[0]);
        // After logout the hub holds another user id, which is not zero.
        assertNotEquals(ann, hub.peekUserId());
        assertFalse(hub.peekUserId() == 0);
    }

    /**
     * Polls the main looper for up to 60000 ms until the first slot is filled, and fails if it is
     * still null.
     */
    private static void waitFor(Object[] holder) {
        long end = System.currentTimeMillis() + 60000;
        while (holder[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        assertNotNull(holder[0]);
    }
}
