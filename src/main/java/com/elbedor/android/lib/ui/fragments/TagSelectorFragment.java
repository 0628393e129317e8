/*
 * Shows the user's interest tags in a list, lets each tap toggle and persist a tag, and drives a
 * bottom button that switches between a skip state and a finish state. onCreateView loads the
 * tags, records which ones start selected and wires up the list. A content observer reloads the
 * list whenever the tags or user tags change. Taps and button clicks go to the
 * OnTagSelectedListener, and onDestroyView compares the final selection with the start snapshot to
 * send one tracking event. The observer and view creation both touch the adapter and button while
 * holding the fragment's monitor, so a reload cannot interleave with building the view.
 */
package com.elbedor.android.lib.ui.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.elbedor.android.lib.ui.adapters.TagSelectionAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverStoryFragment;
import com.elbedor.android.lib.ui.interfaces.OnTagSelectedListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagSelectorFragment extends DiscoverStoryFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener {

    public static final String ONBOARDING_FLAG = "ONBOARDING_FLAG";

    public static final String EXTRA_HIDE_BUTTON = "EXTRA_HIDE_BUTTON";

    public static final String EXTRA_CAME_FROM = "CAME_FROM";

    public static final int SOURCE_STORY = 0;

    /**
     * Length in milliseconds of each half of the icon flip, so a full hide-then-show flip takes
     * 200 ms.
     */
    private static final int FLIP_DURATION = 100;

    public TagSelectorFragment() {
    }

    /**
     * mSource is passed to each toggle in onItemClick; with the no-argument constructor it stays
     * null until setSource is called.
     */
    public TagSelectorFragment(OnTagSelectedListener listener, HubUserTag.UserTagUpdateSource source) {
        this.mListener = listener;
        this.mSource = source;
    }

    public void setSource(HubUserTag.UserTagUpdateSource source) {
        this.mSource = source;
    }

    /**
     * Set in onAttach and used for the content resolver, the resources and the host activity's
     * intent.
     */
    private Context mContext;
    private OnTagSelectedListener mListener;
    private Button mTagButton;
    private TagSelectionAdapter mTagListAdapter = null;
    private ContentObserver tagsContentObserver;
    private HubUserTag.UserTagUpdateSource mSource;
    /**
     * Ids of the tags that were selected when the view was built; fireTracking compares the final
     * selection against this set.
     */
    private Set<Long> selectedTagIdsAtStart;
    /**
     * onClick reports this as finished_type; updateTagButton sets it to "regular" when any tag is
     * selected and back to "skip" when none is.
     */
    private String finishedType = "skip";
    /**
     * Read from the host intent's EXTRA_HIDE_BUTTON; when true the button is gone, and clicks and
     * reloads skip updateTagButton.
     */
    private boolean mIsTagButtonHidden;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The observer's Handler is bound to the looper of the thread running onCreateView, so
        // onChange is delivered on that thread.
        if (mContext != null) {
            tagsContentObserver = new ContentObserver(new Handler()) {
                public void onChange(boolean selfChange) {
                    synchronized (TagSelectorFragment.this) {
                        if (mTagListAdapter != null) {
                            mTagListAdapter.setTags(initTagList());
                            mTagListAdapter.notifyDataSetChanged();
                            // Resetting the tag to -1 (unknown state) makes the next
                            // updateTagButton treat the button as being in neither state, so it
                            // redoes the text and the colour animation.
                            mTagButton.setTag(-1);
                            if (!mIsTagButtonHidden) {
                                updateTagButton();
                            }
                        }
                    }
                }
            };

            // With notifyForDescendants set to true, a change to any row under the tags or
            // user-tags URI triggers a reload; onDestroyView unregisters this same observer.
            mContext.getContentResolver().registerContentObserver(HubContract.Tags.getContentUri(), true, tagsContentObserver);
            mContext.getContentResolver().registerContentObserver(HubContract.UserTags.getContentUri(), true, tagsContentObserver);
        }

        synchronized (this) {
            ViewGroup mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_tag_selector, container, false);
            mIsTagButtonHidden = ((Activity) mContext).getIntent().getBooleanExtra(EXTRA_HIDE_BUTTON, false);

            mTagButton = (Button) mRootView.findViewById(R.id.tagButton);
            // -1 marks the button state as unknown so the first updateTagButton always sets the
            // text and colours; 1 means finish and 0 means skip.
            mTagButton.setTag(-1);
            mTagButton.setOnClickListener(this);

            List<HubTag> tags = initTagList();
            // Snapshot example: if tags 3 and 7 are selected now, the set becomes {3, 7}.
            selectedTagIdsAtStart = new HashSet<Long>();
            for (HubTag tag : tags) {
                if (tag.isSelected()) {
                    selectedTagIdsAtStart.add(tag.getId());
                }
            }
            mTagListAdapter = new TagSelectionAdapter(mContext, tags);
            ListView mTagSelectionList = (ListView) mRootView.findViewById(R.id.tagSelectionList);
            View listHeader = inflater.inflate(R.layout.tag_header, mTagSelectionList, false);
            // The header cannot be selected, but it shifts adapter positions by one, which
            // onItemClick corrects.
            mTagSelectionList.addHeaderView(listHeader, null, false);
            mTagSelectionList.setAdapter(mTagListAdapter);
            mTagSelectionList.setOnItemClickListener(this);
            mTagSelectionList.setOnScrollListener(this);

            // Even when the button is hidden, this runs once so that finishedType matches the
            // initial selection.
            updateTagButton();

            if (mIsTagButtonHidden) {
                mTagButton.setVisibility(View.GONE);
            } else {
                updateTagButton();
            }
            return mRootView;
        }
    }

    /**
     * Counts tags selected now but not at the start (added), tags selected at the start but not
     * now (removed), and all tags selected now. Example: start {3, 7} and now {7, 9} give added 1,
     * removed 1, total 2. An event is sent only if something changed; came_from comes from the
     * host intent and defaults to "tutorial".
     */
    private void fireTracking() {
        if (mTagListAdapter != null && selectedTagIdsAtStart != null) {
            List<HubTag> tags = mTagListAdapter.getTags();

            if (tags != null) {
                int added = 0;
                int removed = 0;
                int nowSelected = 0;

                for (HubTag tag : tags) {
                    if (tag.isSelected()) {
                        nowSelected++;
                        if (!selectedTagIdsAtStart.contains(tag.getId())) {
                            added++;
                        }
                    } else if (selectedTagIdsAtStart.contains(tag.getId())) {
                        removed++;
                    }
                }

                if (added > 0 || removed > 0) {
                    String came_from = ((Activity) mContext).getIntent().getStringExtra(EXTRA_CAME_FROM);
                    if (came_from == null) {
                        came_from = "tutorial";
                    }

                    TrackingManager.getInstance().tagEvent(
                            "Interest_screen_interaction",
                            "added", added,
                            "removed", removed,
                            "total", nowSelected,
                            "came_from", came_from);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onDestroyView() {
        // The anonymous observer holds a reference to this fragment and its button, so it is
        // unregistered here; fireTracking then reads the adapter's final tags before the view is
        // torn down.
        if (mContext != null) {
            mContext.getContentResolver().unregisterContentObserver(tagsContentObserver);
        }
        fireTracking();
        super.onDestroyView();
    }

    public void setOnTagSelectedListener(OnTagSelectedListener listener) {
        this.mListener = listener;
    }

    /**
     * @return The tags list from the content resolver.
     */
    private List<HubTag> initTagList() {
        // Copies the interest tags into a new ArrayList for the adapter. The sort clause orders by
        // "is null" first, so tags with an order_index come before tags without one, and then
        // sorts by order_index.
        return new ArrayList<HubTag>(HubTag.query(mContext.getContentResolver(), HubTag.TagType.Interest, "tags.order_index is null,tags.order_index"));
    }

    /**
     * Toggles the clicked tag, persists it and flips its checked icon.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Because we have a header that is also clickable, the position is off by one.
        final HubTag tag = mTagListAdapter.getItem(position - 1);

        // A null tag is neither toggled nor reported to the listener, though its icon still flips.
        if (tag != null) {
            tag.toggleSelected(mSource);
            tag.persist(mContext.getContentResolver());
        }

        if (!mIsTagButtonHidden) {
            updateTagButton();
        }

        final ImageView checkedStatusImage = (ImageView) view.findViewById(R.id.tagCheckedStatus);

        // Scales X from 0 to 1 around the horizontal centre while Y stays at 1; fillAfter keeps
        // the final scale after the animation ends.
        ScaleAnimation animationShow = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animationShow.setDuration(FLIP_DURATION);
        animationShow.setFillAfter(true);

        // The flip first shrinks the icon to zero width. When that ends, the drawable is swapped
        // to match the tag's new state and animationShow grows the icon back.
        ScaleAnimation animationHide = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animationHide.setDuration(FLIP_DURATION);
        animationHide.setFillAfter(true);
        animationHide.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (tag != null && tag.isSelected()) {
                    checkedStatusImage.setImageResource(R.drawable.ic_interest_checked);
                } else {
                    checkedStatusImage.setImageResource(R.drawable.ic_interest_unchecked);
                }

                checkedStatusImage.startAnimation(animationShow);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        checkedStatusImage.startAnimation(animationHide);

        // The listener is called after the toggle and the persist, so it sees the tag's new
        // selected state.
        if (mListener != null && tag != null) {
            mListener.tagSelected(tag);
        }
    }

    // scrolling is not needed
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Ends tag selection through the listener and logs whether the user finished with selections
     * ("regular") or skipped.
     */
    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.tagSelectionFinished();
        }

        TrackingManager.getInstance().tagEvent("Tutorial_finished", "finished_type", finishedType);
    }


    /**
     * Animates the button only when its state changes. With selected tags and a tag other than 1,
     * it becomes the finish button: background goes from the skip colour to the button colour, and
     * text goes from the button colour to white. With no selected tags and a tag other than 0, it
     * becomes the skip button with the reverse colours. Example: tag -1 with two tags selected
     * sets tag 1, text tag_button and finishedType "regular". Returns without change when the
     * fragment has no activity.
     */
    private void updateTagButton() {
        Integer colorButtonFrom = 0;
        Integer colorButtonTo = 0;
        Integer colorTextFrom = 0;
        Integer colorTextTo = 0;
        boolean doAnimation = false;
        Activity context = getActivity();
        if (context != null) {
            // The tag must hold an Integer here; onCreateView and the observer set one before any
            // call.
            int buttonStatus = (int) mTagButton.getTag();
            if (mTagListAdapter.hasSelectedTags()) {
                if (buttonStatus != 1) {
                    mTagButton.setText(mContext.getResources().getString(R.string.tag_button));
                    mTagButton.setTag(1);
                    colorButtonFrom = ContextCompat.getColor(context, R.color.tag_button_skip_color);
                    colorButtonTo = ContextCompat.getColor(context, R.color.tag_button_color);

                    colorTextFrom = ContextCompat.getColor(context, R.color.tag_button_color);
                    colorTextTo = ContextCompat.getColor(context, android.R.color.white);
                    doAnimation = true;
                    finishedType = "regular";
                }
            } else {
                if (buttonStatus != 0) {
                    mTagButton.setText(mContext.getResources().getString(R.string.tag_button_skip));
                    mTagButton.setTag(0);

                    colorButtonFrom = ContextCompat.getColor(context, R.color.tag_button_color);
                    colorButtonTo = ContextCompat.getColor(context, R.color.tag_button_skip_color);

                    colorTextFrom = ContextCompat.getColor(context, android.R.color.white);
                    colorTextTo = ContextCompat.getColor(context, R.color.tag_button_color);
                    doAnimation = true;
                    finishedType = "skip";
                }
            }

            if (doAnimation) {
                // ArgbEvaluator blends each colour channel separately, so the background moves
                // smoothly between the two colours; the background and text animators start
                // together.
                ValueAnimator colorButtonAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorButtonFrom, colorButtonTo);
                colorButtonAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        mTagButton.setBackgroundColor((Integer) animator.getAnimatedValue());
                    }
                });

                ValueAnimator colorTextAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorTextFrom, colorTextTo);
                colorTextAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        mTagButton.setTextColor((Integer) animator.getAnimatedValue());
                    }
                });

                colorButtonAnimation.start();
                colorTextAnimation.start();
            }
        }
    }
}
