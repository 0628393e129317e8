/*
 * Shows selectable tags as rows with an icon, the tag name and a checked or unchecked marker taken
 * from each tag's isSelected. The icon is found by a drawable name built from the tag id, with a
 * default drawable used when no such name exists. The mTags field drives the count and items;
 * setTags swaps it, and hasSelectedTags scans it for any selected tag.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubTag;

import java.util.List;

public class TagSelectionAdapter extends ArrayAdapter<HubTag> {
    private Context mContext;
    private List<HubTag> mTags;

    public TagSelectionAdapter(final Context context, final List<HubTag> tags) {
        // getView inflates tag_item itself, so the resource id given to ArrayAdapter is not used
        // there.
        super(context, -1, tags);
        this.mContext = context;
        setTags(tags);
    }

    private static class ConvertViewTag {
        TextView titleView;
        ImageView mainImageView;
        ImageView checkedStatusImageView;
    }

    public void setTags(final List<HubTag> tags) {
        // No notify call is made here, so a visible list redraws only when something else notifies
        // the adapter.
        mTags = tags;
    }

    public List<HubTag> getTags() {
        return mTags;
    }

    public int getCount() {
        return mTags.size();
    }

    public HubTag getItem(final int position) {
        return mTags.get(position);
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        View mRowView = convertView;
        final HubTag tag = getItem(position);
        if (mRowView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mRowView = mInflater.inflate(R.layout.tag_item, null);
            final ConvertViewTag mConvertViewTag = new ConvertViewTag();
            mConvertViewTag.titleView = (TextView) mRowView.findViewById(R.id.tagTitle);
            mConvertViewTag.mainImageView = (ImageView) mRowView.findViewById(R.id.tagImage);
            mConvertViewTag.checkedStatusImageView = (ImageView) mRowView
                    .findViewById(R.id.tagCheckedStatus);
            mRowView.setTag(mConvertViewTag);
        }

        final ConvertViewTag mConvertViewTag = (ConvertViewTag) mRowView.getTag();
        mConvertViewTag.mainImageView.setImageResource(getImageResourceId(tag));
        mConvertViewTag.titleView.setText(tag.getName());

        // Both branches set an image so a recycled row never keeps the previous tag's marker.
        if (tag.isSelected()) {
            mConvertViewTag.checkedStatusImageView.setImageResource(R.drawable.ic_interest_checked);
        } else {
            mConvertViewTag.checkedStatusImageView.setImageResource(R.drawable.ic_interest_unchecked);
        }
        return mRowView;
    }

    private int getImageResourceId(final HubTag tag) {
        // A tag id of 12 looks up "ic_interest_12". getIdentifier returns 0 when no such drawable
        // exists, which triggers the fallback; if the fallback is also missing, 0 is returned.
        final String imageResourceName = "ic_interest_" + tag.getId();
        int resID = mContext.getResources().getIdentifier(imageResourceName, "drawable",
                mContext.getPackageName());
        if (resID == 0) {
            resID = mContext.getResources().getIdentifier("ic_default_interest", "drawable",
                    mContext.getPackageName());
        }
        return resID;
    }

    /**
     * @return true if at least one tag is selected
     */
    public boolean hasSelectedTags() {
        // Stops at the first selected tag; an empty list returns false.
        for (final HubTag tag : mTags) {
            if (tag.isSelected()) {
                return true;
            }
        }
        return false;
    }
}
