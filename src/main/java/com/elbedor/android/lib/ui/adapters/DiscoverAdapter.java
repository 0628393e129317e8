/*
 * Feeds a RecyclerView with hub messages and picks a row layout and view holder for each message
 * type: tutorial, special (interest selection and feedback), native ad, and general cards. When
 * ads are enabled, the constructor creates one FacebookNativeAdsView, and setMessages inserts a
 * placeholder HubNativeAdMessage at a small index that deleteMessage keeps stable.
 * onBindViewHolder stores each row's position as the tag of its clickable views, and the holders
 * read it back to report clicks to OnDiscoverClickListener. fetchViews fills general cards and
 * loads their background images asynchronously.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubNativeAdMessage;
import com.elbedor.android.lib.ui.views.FacebookNativeAdsView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<HubMessage> messages;
    private OnDiscoverClickListener onDiscoverClickListener;
    /**
     * Maps tag ids to display names; fetchViews uses it for the location line when a message has
     * no location description.
     */
    private HashMap<Long, String> tags;
    /**
     * Null when ads are disabled. Whether it is null decides if setMessages inserts a placeholder
     * and if deleteMessage moves it.
     */
    private FacebookNativeAdsView adView;
    /**
     * Index of the ad placeholder in messages; it has meaning only while adView is non-null.
     */
    private int facebookAdListIndex = 1;

    public DiscoverAdapter(Context context, List<HubMessage> messages, HashMap<Long, String> tags,
                           OnDiscoverClickListener onDiscoverClickListener, boolean showFacebookAds) {
        super();
        mContext = context;
        this.tags = tags;
        this.onDiscoverClickListener = onDiscoverClickListener;

        if (showFacebookAds) {
            adView = new FacebookNativeAdsView(mContext);
            adView.addNativeAd();
        }

        // Called after adView is created, so the first list also gets its placeholder.
        setMessages(messages);
    }

    /**
     * Picks the ad slot: 2 for lists with more than two messages, 1 for one or two messages, and 0
     * for an empty list. Examples: 5 messages give 2, 2 messages give 1, none give 0, so the
     * result is always a valid insert position.
     */
    private int getFacebookAdListIndex(List<HubMessage> messages) {
        int value;

        if (messages.size() > 2) {
            value = 2;
        } else {
            value = Math.min(messages.size(), 1);
        }

        return value;
    }

    public FacebookNativeAdsView getAdView() {
        return adView;
    }

    public void setMessages(List<HubMessage> messages) {
        // add 'faked' discover messages that serve as place holder for the native facebook ads:
        if(adView != null){
            facebookAdListIndex = getFacebookAdListIndex(messages);
            adView.setDiscoverAdListIndex(facebookAdListIndex);

            // Inserts into the caller's list object itself, which this adapter then keeps, so both
            // sides share later changes.
            messages.add(facebookAdListIndex, new HubNativeAdMessage());
        }

        this.messages = messages;
    }

    public HubMessage getMessage(int position) {
        return messages.get(position);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // the message type serves as view type
        return messages.get(position).getType().getToken();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = null;

        // Maps the view type back to the message type. Each case inflates its own layout, and
        // types without a case get the general discover_item card.
        HubMessage.MessageType type = HubMessage.MessageType.fromToken(viewType);
        if (type != null) {
            switch (type) {
                case Tutorial:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.discover_tutorial_item, null);
                    return new ViewHolderTutorial(view, onDiscoverClickListener);

                case InterestSelection:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.discover_special_item, null);
                    return new ViewHolderSpecial(view, onDiscoverClickListener);

                case Feedback:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.discover_special_item, null);
                    return new ViewHolderSpecial(view, onDiscoverClickListener);

                case NativeAd:
                    // The ad row wraps the single ad view created in the constructor instead of
                    // inflating a layout.
                    return new ViewHolderAd((adView != null)?adView:view, onDiscoverClickListener);

                default:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.discover_item, null);
                    break;
            }
        }

        return new ViewHolderGeneral(view, onDiscoverClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The type is derived again from the message at this position, so each cast matches the
        // holder created for that same view type.
        HubMessage.MessageType type = HubMessage.MessageType.fromToken(getItemViewType(position));
        if (type != null) {
            switch (type) {
                case Tutorial:
                    ViewHolderTutorial viewHolderTutorial = (ViewHolderTutorial) holder;
                    // The position stored as the tag is what the holder's click handler passes to
                    // the listener.
                    viewHolderTutorial.cvTutorialItem.setTag(position);
                    return;

                case InterestSelection:
                case Feedback:
                    ViewHolderSpecial viewHolderSpecialFeedback = (ViewHolderSpecial) holder;
                    viewHolderSpecialFeedback.cvSpecialItem.setTag(position);
                    return;

                case NativeAd:
                    ViewHolderAd viewHolderAd = (ViewHolderAd) holder;
                    viewHolderAd.rlIap.setTag(position);
                    return;

                case MultiPoi:
                case SinglePoi:
                case Monetization:
                case Web:
                    // Place, monetization and web messages share the general card; both the card
                    // body and the delete button carry the position.
                    ViewHolderGeneral viewHolderGeneral = (ViewHolderGeneral) holder;
                    fetchViews(viewHolderGeneral, position);
                    viewHolderGeneral.content.setTag(position);
                    viewHolderGeneral.btnDelete.setTag(position);
                    return;

                default:
                    break;
            }
        }
    }

    private void fetchViews(ViewHolderGeneral holder, int position) {
        // Each visibility below is set on both branches, so a recycled card does not keep the
        // state of the message bound to it before.
        HubMessage message = messages.get(position);

        if (message.getUserMessage().isOpened()) {
            holder.tvUnreadMessage.setVisibility(View.GONE);
        } else {
            holder.tvUnreadMessage.setVisibility(View.VISIBLE);
        }

        String messageTitle = message.getTitle();
        if (messageTitle != null) {
            // Trims, collapses runs of spaces and turns newlines into spaces; for example " Old
            // town\ntour " becomes "Old town tour".
            holder.title.setText(messageTitle.trim().replaceAll(" +", " ").replaceAll("\n", " "));
        }
        // Set first so the card shows the placeholder until a background image is available, or
        // for good if the message has none.
        holder.discover_image.setImageResource(R.drawable.mapcat_header_placeholder);

        // use tag if no location is set:
        String locationText = message.getLocationDescription();
        if (StringHelper.isEmpty(locationText)) {
            List<Long> tagIds = message.getTagIds();
            if (tagIds != null) {
                // Tags are checked in list order, and the first one with a name in the tags map
                // wins; if none match, the empty or null description is kept.
                for (Long tagId : tagIds) {
                    // use the first tag that has a known name:
                    String tagName = tags.get(tagId);
                    if (tagName != null) {
                        locationText = tagName;
                        break;
                    }
                }
            }
        }

        holder.location.setText(locationText);

        String badge = message.getBadge();
        holder.tag_text.setText(badge);
        if (StringHelper.isEmpty(badge)) {
            holder.tag_text.setVisibility(View.GONE);
        } else {
            holder.tag_text.setVisibility(View.VISIBLE);
        }

        try {
            // Shows only the host part of the URL, without scheme or path; a value that URL cannot
            // parse is shown unchanged.
            holder.weblink.setText(new URL(message.getUrl()).getHost());   //strip protocol
        } catch (MalformedURLException e) {
            holder.weblink.setText(message.getUrl());
        }

        ViewGroup.LayoutParams params = holder.content.getLayoutParams();
        // Fixed card height of 16 + 216 + 16 = 248 dp, converted to pixels for the screen density.
        params.height = FrameworkHelper.dpToPx(16 + 216 + 16, mContext);

        holder.title.setVisibility(View.VISIBLE);
        holder.location.setVisibility(View.VISIBLE);

        // MultiPoi and SinglePoi fall through to Monetization, so all three hide the web link and
        // show the actions; only Web messages show the link.
        switch (message.getType()) {
            case MultiPoi:
                holder.weblink.setVisibility(View.GONE);
            case SinglePoi:
                holder.weblink.setVisibility(View.GONE);
            case Monetization:
                holder.weblink.setVisibility(View.GONE);
                holder.actions.setVisibility(View.VISIBLE);
                break;
            case Web:
                holder.weblink.setVisibility(View.VISIBLE);
                holder.actions.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

        String bgImageUrl = message.getBgImageUrl();
        if (bgImageUrl != null) {
            // The returned bitmap may be null until it is fetched; the placeholder then stays
            // until the listener triggers a rebind.
            holder.discover_image.setImageBitmap(loadImage(bgImageUrl));
        }
    }

    private Bitmap loadImage(String url) {
        // Returns whatever bitmap the container holds now, possibly null. A later, non-immediate
        // response with a bitmap calls notifyDataSetChanged, so rows are bound again and this
        // lookup repeats. Immediate responses are skipped because the caller already received that
        // bitmap as the return value.
        return ElbedorImageLoader.getInstance().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null && !isImmediate ) {
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("SavesListAdapter.loadImage", "Image error");
            }

        }).getBitmap();
    }

    public void deleteMessage(int itemPosition) {
        // The message is marked deleted and written through the content resolver before it leaves
        // the list.
        HubMessage message = messages.get(itemPosition);
        message.setDeleted(true);
        ContentResolver contentResolver = mContext.getContentResolver();
        message.persist(contentResolver);
        if(adView != null) {
            // if ad is before deleted item,
            if (itemPosition < facebookAdListIndex) {
                // swap ad and next item:
                int indexOfItemToBeSwapped = facebookAdListIndex + 1;
                if(indexOfItemToBeSwapped < messages.size()){
                    HubMessage swapItem = messages.get(indexOfItemToBeSwapped);
                    messages.set(indexOfItemToBeSwapped, messages.get(facebookAdListIndex));
                    messages.set(facebookAdListIndex, swapItem);
                }
            }
        }
        messages.remove(message);
        // A full refresh rebinds every row, which rewrites the position tags that the holders
        // report on click.
        notifyDataSetChanged();

        Logger.d("DISCOVER_LOCALYTICS", "LOCALYTICS_EVENT_NAME_DISCOVER_MESSAGE_DELETED");
        // get destination type and tag of message and append to localytics
        Logger.v("DISCOVER_LOCALYTICS", "dest tag: " + message.getTagIds() + ", msg id: " + message.getId() + ", msg name: " + message.getTitle_en() + ", msg type: " + message.getType());

        // The list_position sent is the position the row had before removal.
        TrackingManager.getInstance().tagEvent("Discover_message_deleted",
                "destination_tag", message.getFirstDesinationTagId(mContext.getContentResolver()),
                "message_id", message.getId(),
                "message_name", message.getTitle_en(),
                "message_type", message.getType(),
                "list_position", itemPosition);
    }

    /**
     * Tutorial card; the whole card is clickable and reports its tagged position as an item click.
     */
    public static class ViewHolderTutorial extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView cvTutorialItem;
        OnDiscoverClickListener mListener;

        public ViewHolderTutorial(View view, OnDiscoverClickListener onDiscoverClickListener) {
            super(view);
            mListener = onDiscoverClickListener;

            cvTutorialItem = (CardView) view.findViewById(R.id.cv_discover_tutorial_item);
            cvTutorialItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mListener.onItemClick((Integer) v.getTag());
        }
    }

    /**
     * Serves both interest selection and feedback messages, which share one layout; the card
     * reports its tagged position as an item click.
     */
    public static class ViewHolderSpecial extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView cvSpecialItem;
        TextView tvTitle;
        TextView subTitle;
        OnDiscoverClickListener mListener;

        public ViewHolderSpecial(View view, OnDiscoverClickListener onDiscoverClickListener) {
            super(view);
            mListener = onDiscoverClickListener;
            cvSpecialItem = (CardView) view.findViewById(R.id.cv_discover_special_item);
            tvTitle = (TextView) view.findViewById(R.id.tv_discover_special_title);
            subTitle = (TextView) view.findViewById(R.id.tv_discover_special_subtitle);

            cvSpecialItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mListener.onItemClick((Integer) v.getTag());
        }
    }

    /**
     * Wraps the shared ad view; clicks on its rl_iap layout report the tagged position as an item
     * click.
     */
    public static class ViewHolderAd extends RecyclerView.ViewHolder implements View.OnClickListener {

        RelativeLayout rlIap;
        OnDiscoverClickListener mListener;

        public ViewHolderAd(View view, OnDiscoverClickListener onDiscoverClickListener) {
            super(view);

            if (view == null) return;

            mListener = onDiscoverClickListener;
            rlIap = (RelativeLayout) view.findViewById(R.id.rl_iap);
            rlIap.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mListener.onItemClick((Integer) v.getTag());
        }
    }

    /**
     * General card: a tap on the card body reports an item click, and a tap on the delete button
     * reports a delete click, both with the position tag set in onBindViewHolder.
     */
    public static class ViewHolderGeneral extends RecyclerView.ViewHolder implements View.OnClickListener {

        RelativeLayout content;
        LinearLayout actions;
        ImageButton btnDelete;
        TextView title;
        TextView location;
        TextView weblink;
        TextView tag_text;
        TextView tvUnreadMessage;
        ImageView discover_image;
        OnDiscoverClickListener mListener;

        public ViewHolderGeneral(View view, OnDiscoverClickListener onDiscoverClickListener) {
            super(view);

            mListener = onDiscoverClickListener;
            content = (RelativeLayout) view.findViewById(R.id.discover_item);
            actions = (LinearLayout) view.findViewById(R.id.discover_actions);
            title = (TextView) view.findViewById(R.id.discover_title);
            location = (TextView) view.findViewById(R.id.discover_location);
            weblink = (TextView) view.findViewById(R.id.discover_weblink);
            tag_text = (TextView) view.findViewById(R.id.discover_tag_text);
            tvUnreadMessage = (TextView) view.findViewById(R.id.discover_new_text);
            discover_image = (ImageView) view.findViewById(R.id.discover_image);
            btnDelete = (ImageButton) view.findViewById(R.id.btn_delete);

            content.setOnClickListener(this);
            btnDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.discover_item) {
                mListener.onItemClick((Integer) v.getTag());
            } else if (v.getId() == R.id.btn_delete) {
                mListener.onDeleteClick((Integer) v.getTag());
            }
        }
    }

    /**
     * Positions include the ad placeholder when ads are shown; getMessage returns the entry at
     * such a position.
     */
    public interface OnDiscoverClickListener {

        void onItemClick(int position);

        void onDeleteClick(int position);
    }
}
