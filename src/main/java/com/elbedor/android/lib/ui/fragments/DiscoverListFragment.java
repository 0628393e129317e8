/*
 * Shows the visible hub messages in a list and rebuilds that list whenever the messages or
 * user-messages content changes. Each rebuild marks every unseen message as seen, saves that, and
 * sends one tracking event for it. When one or no messages are visible, the rebuild asks the
 * server to schedule first messages, and a saved state keeps the request from being sent twice.
 * The context arrives in onAttach, which also requires the host to implement
 * OnDiscoverItemClickListener, and onCreateView depends on it. Item clicks mark the message opened
 * and pass it on to the host.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.entities.HubUserMessage;
import com.elbedor.android.lib.hub.requests.ScheduleFirstMessagesRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.adapters.DiscoverAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.FacebookNativeAdsView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DiscoverListFragment extends ElbedorFragment implements DiscoverAdapter.OnDiscoverClickListener {

    /**
     * Persisted states of the first-messages request. NO means not requested or failed, TRY means
     * in flight, GET means the server answered. NO, or a TRY left by an earlier process, lets a
     * new request start.
     */
    private static final int FIRST_MESSAGE_NO = 0;
    private static final int FIRST_MESSAGE_TRY = 1;
    private static final int FIRST_MESSAGE_GET = 2;

    /** True while a first-messages request started by this process is pending. */
    private static boolean sFirstMessagesPending = false;

    /**
     * Set in onAttach and null before that; initDiscoverList, initTagList and showAdView then
     * return empty or false results instead of querying.
     */
    private Context ctx;

    private DiscoverAdapter mDiscoverListAdapter;
    private ViewGroup mRootView;

    /**
     * A single observer serves both content URIs; it is registered in onCreateView and
     * unregistered in onDestroyView.
     */
    private ContentObserver messagesContentObserver;

    /**
     * Assigned by casting the host context in onAttach, so it is non-null once the fragment is
     * attached.
     */
    OnDiscoverItemClickListener onDiscoverItemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The Handler is created on the thread running onCreateView, so onChange callbacks are
        // posted back to that thread.
        if(ctx != null) {
            messagesContentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    // Uses the same lock as the view setup in onCreateView, so a content change
                    // cannot replace messages while the adapter is being built.
                    synchronized (DiscoverListFragment.this) {
                        if (mDiscoverListAdapter != null) {
                            // Rebuilding is not a plain reload: initDiscoverList also stamps and
                            // tracks newly unseen messages and may fire the first-messages
                            // request.
                            mDiscoverListAdapter.setMessages(initDiscoverList());
                            mDiscoverListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            };

            // Passing true also reports changes to URIs below the given one, such as single
            // message rows.
            ctx.getContentResolver().registerContentObserver(HubContract.Messages.getContentUri(), true, messagesContentObserver);
            ctx.getContentResolver().registerContentObserver(HubContract.UserMessages.getContentUri(), true, messagesContentObserver);
        }

        synchronized (this) {
            // Inflated with no parent, so the root's XML layout params are not resolved against
            // the container; the cast requires the layout's root to be a RelativeLayout.
            mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_discover, null);

            Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.discover_toolbar);
            ((DiscoverActivity) ctx).setSupportActionBar(toolbar);
            ((DiscoverActivity) ctx).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((DiscoverActivity) ctx).getSupportActionBar().setTitle(getResources().getString(R.string.discover_title));

            // The adapter receives the message list, a destination tag id-to-name map, this
            // fragment as click listener and the ad flag.
            mDiscoverListAdapter = new DiscoverAdapter(ctx, initDiscoverList(), initTagList(), this, showAdView());

            RecyclerView mDiscoverList = (RecyclerView) mRootView.findViewById(R.id.rv_discover_message_list);
            mDiscoverList.setLayoutManager(new LinearLayoutManager(ctx));
            mDiscoverList.setAdapter(mDiscoverListAdapter);

            return mRootView;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the requirement, rather than later on the first click.
            this.onDiscoverItemClickListener =(OnDiscoverItemClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDiscoverItemClickListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // let's insert the padding
        ViewCompat.requestApplyInsets(mRootView);
    }

    /**
     * True only when attached, when either an IAP store or an upsell application id is configured,
     * and when the feature manager does not report no-ads.
     */
    private boolean showAdView() {
        return ctx != null &&
                (ElbedorBuildConfig.getIapStore() != null
                        || ElbedorBuildConfig.getUpsellApplicationId() != null)
                && !AppFeatureManager.getInstance().hasNoAds();
    }

    private void fetchFirstMessages() {
        Logger.v("fetchFirstMessages", "first message fetching state: " + PreferenceHelper.getInstance(ctx).getFirstMessagesState());
        // State NO, or a TRY whose request did not survive its process, fires a request. Setting
        // TRY first stops repeated list rebuilds from sending duplicates while one is pending.
        int state = PreferenceHelper.getInstance(ctx).getFirstMessagesState();
        if(state == FIRST_MESSAGE_NO || (state == FIRST_MESSAGE_TRY && !sFirstMessagesPending)) {
            // The flag is static, so it survives fragment recreation within one process, while the
            // saved state survives process restarts.
            sFirstMessagesPending = true;
            PreferenceHelper.getInstance(ctx).setFirstMessagesState(FIRST_MESSAGE_TRY);
            Logger.v("fetchFirstMessages", "request fired: " + PreferenceHelper.getInstance(ctx).getFirstMessagesState());
            ElbedorHub.getInstance().query(new ScheduleFirstMessagesRequest(new Response.Listener<EmptyHubResponse>() {

                @Override
                public void onResponse(EmptyHubResponse response) {
                    Logger.v("fetchFirstMessages", "response");
                    sFirstMessagesPending = false;
                    // A sync is requested before the state is saved as GET, and GET stops any
                    // later rebuild from sending the request again.
                    ElbedorHub.getInstance().requestSync();
                    PreferenceHelper.getInstance(ctx).setFirstMessagesState(FIRST_MESSAGE_GET);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    sFirstMessagesPending = false;
                    // Resetting to NO lets the next rebuild that finds one or no messages retry
                    // the request.
                    PreferenceHelper.getInstance(ctx).setFirstMessagesState(FIRST_MESSAGE_NO);
                    Logger.v("fetchFirstMessages", error.toString());
                }
            }));
        }
    }

    /**
     * Returns a fresh list of visible messages, or an empty list when not attached.
     */
    private List<HubMessage> initDiscoverList() {
        List<HubMessage> messages;
        if(ctx == null) {
            messages = new ArrayList<>();
        } else {
            ContentResolver cr = ctx.getContentResolver();

            messages = new ArrayList<>(HubMessage.queryVisible(cr));

            Logger.v("fetchFirstMessages", "Discover message number: " + messages.size());

            // For example, 0 or 1 visible messages fire fetchFirstMessages, while 2 or more skip
            // it.
            if (messages.size() <=1) {
                fetchFirstMessages();
            }

            //update message seen
            long now = System.currentTimeMillis();
            for(HubMessage msg : messages) {
                // Only unseen messages are stamped, saved and tracked, so the saved seen state
                // keeps each message from firing the event more than once.
                if(!msg.getUserMessage().isSeen()) {
                    msg.getUserMessage().setSeenOn(new Date(now));
                    msg.getUserMessage().persist(cr);
                    String trigger = "";
                    Integer triggerId = msg.getUserMessage().getTriggerId();
                    // A null trigger id leaves the trigger as the empty string; ids 1, 2 and 4 map
                    // to named triggers, and any other id, such as 3, becomes
                    // "unspecified_trigger".
                    if (triggerId != null) {
                        switch (triggerId) {
                            case 2:
                                trigger = "i_am_on_map";
                                break;
                            case 4:
                                trigger = "default_message";
                                break;
                            case 1:
                                trigger = "normal";
                                break;
                            default:
                                trigger = "unspecified_trigger";
                                break;

                        }
                    }

                    // The event arguments follow the tracker's alternating key, value order.
                    TrackingManager.getInstance().tagEvent("Discover_message_received",
                            "destination_tag", msg.getFirstDesinationTagId(ctx.getContentResolver()),
                            "delivery_trigger", trigger,
                            "message_id", msg.getId(),
                            "message_name", msg.getTitle_en(),
                            "message_type", msg.getType());
                }
            }
        }

        return messages;
    }

    /**
     * Maps destination tag ids to names; if ids repeat, the last tag read wins.
     */
    private HashMap<Long, String> initTagList(){
        HashMap<Long, String> map ;

        if(ctx == null){
            map = new HashMap<>();
        } else {
            map = new HashMap<>();
            Collection<HubTag> tags = HubTag.query(ctx.getContentResolver(), HubTag.TagType.Destination, null);
            for(HubTag tag : tags) {
                map.put(tag.getId(), tag.getName());
            }
        }

        return map;
    }

    @Override
    public void onDestroyView() {
        Logger.d(DiscoverListFragment.class.getSimpleName(), "onDestroyView()");

        // The native ad is released before the base view teardown runs.
        FacebookNativeAdsView adView = mDiscoverListAdapter.getAdView();
        if(adView != null) {
            adView.removeNativeAd();
        }

        super.onDestroyView();

        if(ctx != null) {
            // Unregisters only under the same ctx check that guarded registration.
            ctx.getContentResolver().unregisterContentObserver(messagesContentObserver);
        }
    }

    @Override
    public void onItemClick(int position) {
        // A null message, as the adapter may return, makes the click do nothing.
        HubMessage message = mDiscoverListAdapter.getMessage(position);
        if(message!=null) {
            HubUserMessage userMessage = message.getUserMessage();
            // The opened time is set only on the first open; the refresh lets the adapter redraw
            // the row's opened state.
            if(!userMessage.isOpened()) {
                userMessage.setOpenedOn(new Date());
                userMessage.persist(getActivity().getContentResolver());
                mDiscoverListAdapter.notifyDataSetChanged();
            }
            // The host is notified on every click, whether or not the message was already opened.
            onDiscoverItemClickListener.onDiscoverItemClick(message, position);
        }
    }

    @Override
    public void onDeleteClick(int position) {
        // Deletion is left entirely to the adapter.
        mDiscoverListAdapter.deleteMessage(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Adds nothing beyond the superclass handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Must be implemented by the hosting context, as enforced in onAttach.
     */
    public interface OnDiscoverItemClickListener{
        void onDiscoverItemClick(HubMessage hubMessage, int position);
    }

}
