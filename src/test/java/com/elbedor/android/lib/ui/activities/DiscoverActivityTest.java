/*
 * Exercises DiscoverActivity's feed, a story retry, and the resend of first messages, against the
 * hub that UiTestSupport starts. Messages are parsed with the same Gson setup as the sync (the
 * gson-fire post-processor and @Expose-only fields) and stored through HubMessage.persist before
 * the activity is built. The tests then poll until the screen shows them. card() scrolls a
 * position into view so its view holder exists, and position() finds the first card of a message
 * type, so cards are clicked by type rather than by a fixed index.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.elbedor.android.host.HubStandIn;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.UiTestSupport;
import com.elbedor.android.lib.ui.adapters.DiscoverAdapter;
import com.elbedor.android.lib.ui.fragments.DiscoverListFragment;
import com.elbedor.android.lib.ui.fragments.TagSelectorFragment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import io.gsonfire.GsonFireBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoverActivityTest {

    @Before
    public void setUp() throws Exception {
        UiTestSupport.setUp();
    }

    /** The feed lists the hub's messages (now seen); the interest card opens the interest story, a web card the web screen, the ad slot the upsell. */
    @Test
    public void listsTheFeedAndOpensItsCards() throws Exception {
        // messages as the hub sync stores them
        Gson gson = new GsonFireBuilder().registerPostProcessor(HubMessage.class, new HubMessage.GsonPostProcessor())
                .createGsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // The test later finds these cards by MessageType, not by their order here.
        String[] json = {
                "{\"messageId\":11,\"type\":3,\"title_en\":\"Your interests\"}",
                "{\"messageId\":12,\"type\":8,\"title_en\":\"Museums\",\"url\":\"http://res.example/museums.html\"}",
                "{\"messageId\":13,\"type\":8,\"title_en\":\"Markets\",\"url\":\"http://res.example/markets.html\"}"};
        for (String message : json) {
            // Each message is stored with the current time.
            gson.fromJson(message, HubMessage.class).persist(RuntimeEnvironment.getApplication().getContentResolver(), new Date());
        }
        final DiscoverActivity activity = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_discover_message_list);
        // the visible messages and the ad slot
        final int cards = HubMessage.queryVisible(activity.getContentResolver()).size() + 1;
        CommonTestSupport.waitWithClock("the feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Needs the adapter set, the full card count, and at least one laid-out card
                // before clicking.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == cards && list.getChildCount() > 0;
            }
        });
        // Showing the feed marks its messages as seen, so none stay unseen.
        assertEquals(0, HubMessage.queryNumberOfUnseenMessages(activity.getContentResolver()));

        DiscoverAdapter adapter = (DiscoverAdapter) list.getAdapter();
        card(list, position(adapter, HubMessage.MessageType.InterestSelection)).findViewById(R.id.cv_discover_special_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(ScreenViews.CONTAINER_ID) instanceof TagSelectorFragment);

        // Back pops the tag selector and brings a new list fragment, so the RecyclerView is looked
        // up again and waited for instead of reusing list.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(ScreenViews.CONTAINER_ID) instanceof DiscoverListFragment);
        final RecyclerView feed = (RecyclerView) activity.findViewById(R.id.rv_discover_message_list);
        CommonTestSupport.waitWithClock("the feed again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feed.getAdapter() != null && feed.getAdapter().getItemCount() == cards && feed.getChildCount() > 0;
            }
        });
        adapter = (DiscoverAdapter) feed.getAdapter();
        int web = position(adapter, HubMessage.MessageType.Web);
        card(feed, web).findViewById(R.id.discover_item).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The web screen must receive exactly the message's URL.
        assertEquals(adapter.getMessage(web).getUrl(), page.getStringExtra("web_view_url"));

        card(feed, position(adapter, HubMessage.MessageType.NativeAd)).findViewById(R.id.rl_iap).performClick();
        // The latest dialog is the one the ad slot's click opened.
        android.app.Dialog upsell = ShadowDialog.getLatestDialog();
        assertTrue(upsell.isShowing());
        assertFalse(UiTestSupport.findTexts(upsell.getWindow().getDecorView(), activity.getString(R.string.buy_plus_banner_text)).isEmpty());
    }

    /** A story whose load failed shows the retry panel; a retry that loads it, its place already stored, shows its list. */
    @Test
    public void retriedStoryShowsItsPlaces() throws Exception {
        // The place is stored locally first, so after the retry the story's list can show it.
        Place bridge = UiTestSupport.hubPlace(701, "Old bridge", 48.2, 16.37, "elb_cafes");
        bridge.persist(RuntimeEnvironment.getApplication().getContentResolver());
        JsonObject story = new JsonObject();
        story.addProperty("messageId", 21);
        story.addProperty("type", 1);
        story.addProperty("title_en", "Bridges");
        JsonArray uniqueIds = new JsonArray();
        // The story lists place 701, the id of the place stored above.
        uniqueIds.add(701L);
        story.add("uniqueIds", uniqueIds);
        new GsonFireBuilder().registerPostProcessor(HubMessage.class, new HubMessage.GsonPostProcessor())
                .createGsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson(story, HubMessage.class).persist(RuntimeEnvironment.getApplication().getContentResolver(), new Date());
        final DiscoverActivity activity = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        // The story is opened through the click handler directly, at position 0.
        activity.onDiscoverItemClick(HubMessage.query(activity.getContentResolver(), 21), 0);
        // the hub does not know the story yet
        CommonTestSupport.waitFor("the retry panel", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View panel = activity.findViewById(R.id.rl_no_internet);
                return panel != null && panel.getVisibility() == View.VISIBLE;
            }
        });

        // Only now does the hub hold the story for this user, so the retry below can load it.
        HubStandIn.get().sendMessage(ElbedorHub.getInstance().peekUserId(), story);
        activity.findViewById(R.id.tv_retry).performClick();
        final ListView list = (ListView) activity.findViewById(R.id.poi_story_list);
        CommonTestSupport.waitFor("the story's places", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One row: the single place 701 that the story lists.
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.rl_no_internet).getVisibility());
    }

    /** A first-messages request that a killed process left in flight is sent again: the welcome message comes in. */
    @Test
    public void asksAgainForFirstMessagesLeftInFlight() throws Exception {
        // 1: the request is in flight, as a process killed meanwhile leaves the state
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).setFirstMessagesState(1);
        final DiscoverActivity activity = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        CommonTestSupport.waitFor("the welcome message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A row counts only when its message id matches and its usermessages.deleted
                // column isn't "1".
                return !HubMessage.query(activity.getContentResolver(), "messages._id=? AND usermessages.deleted<>?",
                        new String[]{String.valueOf(HubStandIn.WELCOME_MESSAGE_ID), "1"}, null).isEmpty();
            }
        });
    }

    /** The card at that position, scrolled into view. */
    private static android.view.View card(RecyclerView list, int position) {
        // After scrolling, the looper runs for 50 ms so layout happens;
        // findViewHolderForAdapterPosition returns null for a position that isn't laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the first card of the type and throws AssertionError when the feed has none.
     */
    private static int position(DiscoverAdapter adapter, HubMessage.MessageType type) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getMessage(i).getType() == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " card");
    }

}
