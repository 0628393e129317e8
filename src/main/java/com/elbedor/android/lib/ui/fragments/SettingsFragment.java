/*
 * Builds the main settings screen: header texts with the app name, version and map renderer
 * version, then SettingsItemView rows whose set depends on the app type, plus two debug rows
 * outside release builds. Switch rows are loaded from PreferenceHelper in onResume and written
 * back in onPause, so a toggle in onClick changes only the view until the fragment pauses. The
 * distance-unit dialog saves its choice at once. onClick dispatches by view identity, and logo
 * taps count toward a hidden sync trigger. triggerSync asks the hub for a sync, toasts when it
 * starts and finishes, and shows the hub user id.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.sync.SyncObserver;
import com.elbedor.android.lib.ui.activities.SettingsCommunityActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.SettingsItemView;
import com.elbedor.android.maprenderergl.MapRendererGL;

public class SettingsFragment extends ElbedorFragment implements View.OnClickListener, View.OnLongClickListener {
    private SettingsItemView community;
    private SettingsItemView rate;
    private SettingsItemView userTracking;
    private SettingsItemView downloadWikiWithMap;
    private SettingsItemView distanceUnits;
    private SettingsItemView copyright;
    private SettingsItemView termsAndConditions;
    private SettingsItemView privacyStatements;
    /**
     * These two are created only outside release builds and otherwise stay null. The == checks in
     * onClick then never match them.
     */
    private SettingsItemView invalidateAccessToken;
    private SettingsItemView triggerSync;
    private ImageView logo;

    /**
     * Count of quick consecutive logo taps and the time of the last one, used by the tap-detection
     * branch in onClick.
     */
    private int logoClickCount = 0;
    private long lastLogoClick = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Logger.v("SettingsFragment.onCreateView()", "");

        final Context ctx = getActivity();
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_settings, null);

        ((TextView)view.findViewById(R.id.settings_tv_app_name)).setText(ElbedorRuntimeHelper.getAppName());
        ((TextView)view.findViewById(R.id.settings_tv_app_version)).setText(
                getString(R.string.settings_version, getString(R.string.version), ElbedorBuildConfig.getVersionName(), ElbedorBuildConfig.getVersionCode()));
        ((TextView)view.findViewById(R.id.settings_tv_map_render_version)).setText(
                getString(R.string.two_strings_separated_by_colon, getString(R.string.map_renderer), MapRendererGL.getInstance(getActivity()).getVersionName()));


        // Every row is created whatever the build. downloadWikiWithMap is still read and written
        // in onResume and onPause even when the guide-app branch leaves it off the screen.
        community = new SettingsItemView(ctx, this, R.drawable.ic_social, R.string.elbedor_community);
        rate = new SettingsItemView(ctx, this, R.drawable.ic_rate, R.string.settings_rate);
        userTracking = new SettingsItemView(ctx, this, R.drawable.ic_quality, R.string.user_tracking);
        downloadWikiWithMap = new SettingsItemView(ctx, this, R.drawable.ic_download_map_with_wiki, R.string.settings_download_wiki_with_map);
        distanceUnits = new SettingsItemView(ctx, this, R.drawable.ic_distance, R.string.distance_units);
        copyright = new SettingsItemView(ctx, this, R.drawable.ic_copyright, R.string.copyright);
        termsAndConditions = new SettingsItemView(ctx, this, R.drawable.ic_terms, R.string.terms_and_conditions);
        privacyStatements = new SettingsItemView(ctx, this, R.drawable.ic_privacy, R.string.privacy_statements);
        logo = (ImageView)view.findViewById(R.id.settings_iv_ulmonlogo);
        logo.setOnClickListener(this);
        logo.setOnLongClickListener(this);

        final LinearLayout llItems = (LinearLayout)view.findViewById(R.id.settings_ll_items);
        // Both branches add rows in the same order. The guide app only leaves out the
        // download-wiki-with-map row.
        if (ElbedorBuildConfig.isGuideApp()) {
            llItems.addView(community);
            llItems.addView(rate);

            llItems.addView(userTracking);
            llItems.addView(distanceUnits);
            llItems.addView(copyright);
            llItems.addView(termsAndConditions);
            llItems.addView(privacyStatements);
        } else {
            llItems.addView(community);
            llItems.addView(rate);

            llItems.addView(userTracking);
            llItems.addView(downloadWikiWithMap);

            llItems.addView(distanceUnits);
            llItems.addView(copyright);
            llItems.addView(termsAndConditions);
            llItems.addView(privacyStatements);
        }

        // Any build type other than exactly "release" gets the debug rows.
        if (!"release".equals(ElbedorBuildConfig.getBuildType())) {
            invalidateAccessToken = new SettingsItemView(ctx, this, 0, R.string.settings_debug_invalidate_access_token);
            triggerSync = new SettingsItemView(ctx, this, 0, R.string.settings_debug_trigger_sync);
            llItems.addView(invalidateAccessToken);
            llItems.addView(triggerSync);
        }

    	return view;
    }
    

    
    @Override
    public void onResume() {
        // Runs on every resume, so the rows always show the stored values, which onPause has
        // already saved.
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(getActivity());
        userTracking.setSwitch(preferenceHelper.isUserTrackingEnabled());
        downloadWikiWithMap.setSwitch(preferenceHelper.isDownloadWikAlongWithMapEnabled());
        distanceUnits.setSubTitle(preferenceHelper.isMetricUnit() ? R.string.unit_metric : R.string.unit_imperial);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(getActivity());
        // Persists the switch states. Toggles made in onClick reach preferences only here.
        preferenceHelper.setUserTracking(userTracking.isChecked());
        preferenceHelper.setDownloadWikAlongWithMapEnabled(downloadWikiWithMap.isChecked());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    }

    private void showSelectUnitDialog() {
    	final CharSequence[] items = {getString(R.string.unit_metric), getString(R.string.unit_imperial)};
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(R.string.distance_units);

    	final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(getActivity());
        // The row checked at the start is 1 for imperial and 0 for metric. Its listener is null,
        // so the choice is read only when OK is pressed.
        builder.setSingleChoiceItems(items, !preferenceHelper.isMetricUnit() ? 1 : 0, null)
           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	    // Position 0 means metric and anything else means imperial. Cancel leaves both
            	    // the subtitle and the preference unchanged.
            	    int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
               		if (selectedPosition == 0) {
                        distanceUnits.setSubTitle(R.string.unit_metric);
               		} else {
                        distanceUnits.setSubTitle(R.string.unit_imperial);
               		}
               		// Saved right away, unlike the switch rows, which wait for onPause.
               		preferenceHelper.setIsMetricUnit((selectedPosition == 0));
               }
           })
           .setNegativeButton(R.string.cancel, null);
    	builder.create().show();
    }
    
    @Override
    public void onClick(View v) {
    	final Activity act = getActivity();
    	if (act != null) {
    		// Both languages are looked up on every click, but only the three web-page rows use
    		// them.
    		final Language bundledHTMLLanguage = DeviceHelper.getBundledHTMLLanguageConstant();
    		final Language currentUILanguage = DeviceHelper.getCurrentUILanguageConstant();


    		if (community == v) {
                act.startActivity(new Intent(act, SettingsCommunityActivity.class));
            } else if (rate == v) {
                TrackingManager trackingManager = TrackingManager.getInstance();
                trackingManager.tagScreen("Rate button clicked");
                trackingManager.tagEvent("rate_button_clicked");

                DeviceHelper.openStoreForReview(act);
            } else if (userTracking == v) {
    			userTracking.setSwitch(!userTracking.isChecked());
            } else if (downloadWikiWithMap == v) {
    			downloadWikiWithMap.setSwitch(!downloadWikiWithMap.isChecked());
    		} else if (distanceUnits == v) {
    			showSelectUnitDialog();
    		} else if (copyright == v) {
    			FrameworkHelper.startWebViewActivity(act, act.getString(R.string.copyright), "file:///android_asset/lib/help/" + bundledHTMLLanguage.getLang() + "/copyright.html", true);
    		} else if (termsAndConditions == v) {
    			FrameworkHelper.startWebViewActivity(act, act.getString(R.string.terms_and_conditions), "http://res.example/termsandconditions/" + currentUILanguage.getLang() + "/android.html", true);
    		} else if (privacyStatements == v) {
    			FrameworkHelper.startWebViewActivity(act, act.getString(R.string.privacy_statements), "http://res.example/privacypolicy/" + currentUILanguage.getLang() + "/android.html", true);
    		} else if (invalidateAccessToken == v) {
    		    ElbedorHub.getInstance().invalidateAccessToken();
            } else if (triggerSync == v) {
                triggerSync(act);
    		} else if (logo == v) {
                // five quick taps on the logo trigger a sync
                long now = System.currentTimeMillis();
                // A gap of more than 300 ms restarts the count. For example, taps at 0, 200, 400,
                // 600 and 800 ms reach 5 and sync, but a pause of 400 ms after the third tap drops
                // the count back to 1.
                if (now - lastLogoClick > 300) {
                    logoClickCount = 0;
                }
                logoClickCount++;
                // Resetting both values after the fifth tap makes the sixth tap start a new
                // series.
                if (logoClickCount == 5) {
                    triggerSync(act);
                    logoClickCount = 0;
                    lastLogoClick = 0;
                } else {
                    lastLogoClick = now;
                }
            }

    	}
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == logo && !"release".equals(ElbedorBuildConfig.getBuildType())) {
            // Deliberate crash through Crashlytics on a long press of the logo, outside release builds.
            com.crashlytics.android.Crashlytics.getInstance().crash();
        }
        // Returning false leaves the press unconsumed, so a normal click can still fire when the
        // finger lifts and count as a logo tap.
        return false;
    }

    private void triggerSync(final Activity act) {
        // The toasts are posted with runOnUiThread so they show on the UI thread whichever thread
        // calls back. They are skipped once the activity is finishing.
        ElbedorHub.getInstance().requestSync(new SyncObserver.Callback() {
            @Override
            public void onSyncPending() {

            }

            @Override
            public void onSyncStarted() {
                if (!act.isFinishing()) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act, "Sync Started", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onSyncFinished() {
                if (!act.isFinishing()) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act, "Sync Finished", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        // This dialog opens right after the request, without waiting for the sync to start or
        // finish.
        new AlertDialog.Builder(getActivity()).setMessage("Hub ID: " + ElbedorHub.getInstance().peekUserId()).setPositiveButton(R.string.ok, null).create().show();
    }
}
