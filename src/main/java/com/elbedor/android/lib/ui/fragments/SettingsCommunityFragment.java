/*
 * Builds a community settings screen of four SettingsItemView rows in a linear layout, with this
 * fragment as the click listener for each. onClick matches the clicked view by identity and opens
 * a social page, an email to subscribe to the newsletter, or a support intent. Each of these is
 * launched through DeviceHelper.startImplicitIntent, and nothing is stored.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.SettingsItemView;

public class SettingsCommunityFragment extends ElbedorFragment implements View.OnClickListener {
    /**
     * Assigned in onCreateView. onClick compares against these exact instances with ==, so only
     * these rows trigger actions.
     */
    SettingsItemView facebook;
    SettingsItemView twitter;
    SettingsItemView newsletter;
    SettingsItemView support;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.v("SettingsCommunityFragment.onCreateView()", "");

        final Context ctx = getActivity();
        final View view = LayoutInflater.from(ctx).inflate(R.layout.fragment_settings_community, null);

        facebook = new SettingsItemView(ctx, this, R.drawable.socialfacebookicon, R.string.likeonfacebook, 0, null);
        twitter = new SettingsItemView(ctx, this, R.drawable.socialtwittericon, R.string.followontwitter, 0, null);
        newsletter = new SettingsItemView(ctx, this, R.drawable.socialnewslettericon, R.string.subscribe_to_newsletter, 0, null);
        support = new SettingsItemView(ctx, this, R.drawable.socialemailicon, R.string.contact_elbedor_support, 0, null);

        final LinearLayout llItems = (LinearLayout)view.findViewById(R.id.settings_ll_items);
        // The order of addView calls is the order the rows appear on screen.
        llItems.addView(facebook);
        llItems.addView(twitter);
        llItems.addView(newsletter);
        llItems.addView(support);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void onNewsletterClicked() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        // EXTRA_EMAIL expects an array of recipient addresses, even for a single one.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "subscribe@newsletter.example" });
        // The subject and body come from localized string resources, so they follow the UI
        // language.
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.subscribe));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.please_subscribe_newsletter));
        DeviceHelper.startImplicitIntent(getActivity(), emailIntent);
    }

    private void onSupportClicked() {
        Activity activity = getActivity();
        DeviceHelper.startImplicitIntent(activity, DeviceHelper.getSupportIntent(activity, null, null));
    }

    @Override
    public void onClick(View v) {
        final Activity act = getActivity();
    	// If the fragment is no longer attached, getActivity returns null and the click is
    	// ignored.
    	if (act != null) {
            if (facebook == v) {
                DeviceHelper.startImplicitIntent(act, new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/facebook-page")));
            } else if (twitter == v) {
                DeviceHelper.startImplicitIntent(act, new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/twitter-profile")));
            } else if (newsletter == v) {
                onNewsletterClicked();
            }
            else if (support == v) {
                onSupportClicked();
            }
        }
    }
}
