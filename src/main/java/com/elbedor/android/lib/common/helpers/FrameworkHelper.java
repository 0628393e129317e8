/*
 * Static helpers for an Android app that launch its activities with extras, convert dp to pixels,
 * promote a menu item to the action bar, and run an in-app rating survey. The survey is a chain of
 * dialogs. The public askRatingQuestions runs step 0, and each button click re-enters the private
 * overload with the next step number. Every step shares one SharedPreferences editor, one
 * timestamp and one answers array. Step 4 applies the editor and acts on the collected answers.
 * The launch helpers each build an explicit Intent to one activity and start it, some for a result
 * with request codes 222 or 1.
 */
package com.elbedor.android.lib.common.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.hub.entities.HubTip;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.GygWebActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiAccommodationsActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.activities.PoiPopularPhotosActivity;
import com.elbedor.android.lib.ui.activities.PoiUserTipsActivity;
import com.elbedor.android.lib.ui.activities.ViewTocActivity;
import com.elbedor.android.lib.ui.activities.ViewWikiActivity;
import com.elbedor.android.lib.ui.activities.WebViewActivity;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

public class FrameworkHelper {

	/** Make a menu item show as action if there is room, looking it up in the given menu. */
	public static void showAsMenuAction(int itemid, Menu menu)
	{
		// The id must belong to this menu, because findItem returns null for an unknown id.
		MenuItem item = menu.findItem(itemid);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	public static void askRatingQuestions(MapActivity activity)
	{
		// Step 0 creates its own editor, timestamp and answers array, so nulls are passed here.
		askRatingQuestions(activity,0, null, null, null);
	}

	/**
	 * Steps are 0 (gate and first question), 1 and 2 (second question, two wordings), 3 (feedback
	 * question) and 4 (save and act). Answers are stored as 1 for yes, 2 for maybe, -1 for no and
	 * 0 for never answered. Steps 1 to 4 need a non-null editor and answers, and steps 1 to 3 also
	 * need now.
	 */
	private static void askRatingQuestions(final MapActivity activity, int q, final SharedPreferences.Editor editor, final Date now, final int[] answers) {
		// answers: index 0 = q1, 1 = q2, 2 = q3
		switch (q) {			
		case 0:{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			final SharedPreferences.Editor my_editor = prefs.edit();
			final Date my_now = new Date(System.currentTimeMillis());
			boolean isGuideApp = ElbedorBuildConfig.isGuideApp();
			// The 1000L makes the product a long. For a non-guide app the offset is 5 * 86,400,000
			// = 432,000,000 ms, so the first launch must be more than five days old.
			Date initialDaysAgo = new Date(my_now.getTime() - (isGuideApp ? 3 : 5) * 1000L * 60 * 60 * 24);
			// This is the cool-down before a "maybe" answer may be asked again: 7 days, or 3 on
			// guide apps.
			Date betweenDaysAgo = new Date(my_now.getTime() - (isGuideApp ? 3 : 7) * 1000L * 60 * 60 * 24);			
			PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(activity);
			int appstarts = preferenceHelper.getNumAppstarts();
			Date firstStart = new Date(preferenceHelper.getFirstAppstart());
			final int[] my_answers = new int[3];
			// All three conditions must hold. Otherwise no dialog appears and nothing is written,
			// because the editor is only applied in step 4.
			if(
					firstStart.before(initialDaysAgo) // initial days have passed
					&&
					appstarts >= (isGuideApp ? 3 : 10)  // at least 10 appstarts or 3 on guideapps.
					&&
					DeviceHelper.isOnline(activity)
			) {

				my_answers[0] = prefs.getInt("rating_q1_last_answer", 0);
				boolean q1 = false;
				// The first question is due if it was never answered, or if it was answered
				// "maybe" before the cool-down cutoff. A missing timestamp defaults to now, which
				// counts as recent and blocks a re-ask.
				if (my_answers[0] == 0 || (my_answers[0] == 2 &&  new Date(prefs.getLong("rating_q1_last_asked", my_now.getTime())).before(betweenDaysAgo)))
					q1 = true;
				my_answers[1] = prefs.getInt("rating_q2_last_answer", 0);
				boolean q2 = false;
				// The second question is only due after a "yes" to the first, and then only if it
				// was unanswered or was answered "maybe" before the cutoff.
				if (my_answers[0] == 1 && (my_answers[1] == 0 || (my_answers[1] == 2 &&  new Date(prefs.getLong("rating_q2_last_asked", my_now.getTime())).before(betweenDaysAgo))))
					q2 = true;
				// The first question takes priority. For example, stored answers q1=1 and q2=0
				// skip it and go to step 2, which uses the rating_q2b wording instead of
				// rating_q2a.
				if (q1) {
					// These writes persist only when step 4 applies the editor, so a dialog closed
					// without pressing a button saves nothing.
					my_editor.putLong("rating_q1_last_asked", my_now.getTime());	

					int version = ElbedorBuildConfig.getVersionCode();
					my_editor.putInt("rating_q1_version", version);
					String app_name = ElbedorRuntimeHelper.getAppName();
					new AlertDialog.Builder(activity).
					setMessage(activity.getString(R.string.rating_q1, app_name)).
					setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							my_answers[0] = 1;
							my_editor.putInt("rating_q1_last_answer", my_answers[0]);
							// A "yes" asks the second question at once with the rating_q2a
							// wording.
							askRatingQuestions(activity, 1, my_editor, my_now, my_answers);
						}
					}).
					setNeutralButton(R.string.rating_q1_maybe, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							my_answers[0] = 2;
							my_editor.putInt("rating_q1_last_answer", my_answers[0]);
							// A "maybe" ends the chain. Step 4 never reads now, so null is passed.
							askRatingQuestions(activity, 4, my_editor, null, my_answers);
						}
					}).
					setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							my_answers[0] = -1;
							my_editor.putInt("rating_q1_last_answer", my_answers[0]);
							// A "no" leads to the feedback question in step 3.
							askRatingQuestions(activity, 3, my_editor, my_now, my_answers);
						}
					}).
					create()
					.show();
				} else if (q2) {
					askRatingQuestions(activity, 2, my_editor, my_now, my_answers);
				}
			}
		}
		break;
		// Step 1 follows a fresh "yes" in this session. Step 2 is reached directly when the first
		// question was already answered "yes" earlier.
		case 1: case 2: {
			editor.putLong("rating_q2_last_asked", now.getTime());
			String app_name = ElbedorRuntimeHelper.getAppName();
			new AlertDialog.Builder(activity).
			setMessage( activity.getString(q == 1 ? R.string.rating_q2a : R.string.rating_q2b, app_name)).
			setPositiveButton(R.string.rating_q2_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					answers[1] = 1;	
					editor.putInt("rating_q2_last_answer", answers[1]);
					askRatingQuestions(activity, 4, editor, null, answers);
				}
			}).
			setNegativeButton(R.string.rating_q2_maybe, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					answers[1] = 2;
					editor.putInt("rating_q2_last_answer", answers[1]);
					askRatingQuestions(activity, 4, editor, null, answers);
				}
			}).
			create()
			.show();
		}
		break;
		case 3:{			
			// This step is only reached after a "no" to the first question. Both of its buttons
			// continue to step 4.
			editor.putLong("rating_q3_last_asked", now.getTime());
			new AlertDialog.Builder(activity).
			setMessage(R.string.rating_q3).
			setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					answers[2] = 1;
					editor.putInt("rating_q3_last_answer", answers[2]);
					askRatingQuestions(activity, 4, editor, null, answers);				                
				}
			}).
			setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					answers[2] = -1;
					editor.putInt("rating_q3_last_answer", answers[2]);
					askRatingQuestions(activity, 4, editor, null, answers);	
				}
			}).
			create()
			.show();				
		}
		break;	
		case 4:{
			// Every put made during this chain is written here, in one asynchronous apply.
			editor.apply();
			// Only two outcomes trigger an action. A "no" to the first question plus a "yes" to
			// feedback opens a support email. "Yes" to both of the first two questions opens the
			// store review. For example, answers {1, 2, 0} do nothing.
			if (answers[0] == -1) {
				if (answers[2] == 1) {
					Intent emailIntent = DeviceHelper.getSupportIntent(activity, activity.getString(R.string.rating_feedback_email_subject), activity.getString(R.string.rating_feedback_email_body));
					DeviceHelper.startImplicitIntent(activity, emailIntent);
				}
			} else if (answers[0] == 1 && answers[1] == 1) {
				DeviceHelper.openStoreForReview(activity);
			}
		}
		break;
		}
	}

	/** Start a view poi activity. */
	public static void startViewPoiActivity(Activity act, Place mo, String came_from){
		startViewPoiActivity(act, mo, came_from, null);
	}

	/** Start a view poi activity.
	 * @param numRecommendationHops should be the number of hops if you know it, null if not.
	 * */
	public static void startViewPoiActivity(Activity act, Place mo, String came_from, Integer numRecommendationHops){
		Logger.v("FrameworkHelper.startViewPoiActivity: " + mo.toString());
		Intent intent = new Intent(act, PoiActivity.class);
		intent.putExtra("EXTRA_FOCUS_POI_POI", mo);
		intent.putExtra("EXTRA_CAME_FROM", came_from);
		// The hop count is only added when known, so the receiving activity sees no extra rather
		// than a default value.
		if(numRecommendationHops != null)
			intent.putExtra("EXTRA_NUM_POI_RECOMMENDATION_HOPS", numRecommendationHops.intValue());
		// Request code 222 lets the caller's onActivityResult recognise this result.
		act.startActivityForResult(intent, 222);
	}

	public static void startPoiDetailActivity(Activity activity, Place mo, String cameFrom, String imageUrl) {
		Logger.v("FrameworkHelper.startPoiDetailActivity");
		Intent intent = new Intent(activity, PoiDetailActivity.class);
		intent.putExtra("EXTRA_FOCUS_POI_POI", mo);
		intent.putExtra("EXTRA_CAME_FROM", cameFrom);
		intent.putExtra("EXTRA_POI_IMAGE", imageUrl);
		activity.startActivity(intent);
	}
	public static void startPoiPopularPhotosDetailActivity(Activity activity, ArrayList<ImageObject> images) {
		Logger.v("FrameworkHelper.startPoiPopularPhotosDetailActivity");
		Intent intent = new Intent(activity, PoiPopularPhotosActivity.class);
		intent.putExtra("EXTRA_POPULAR_PHOTOS", images);
		activity.startActivity(intent);
	}
	public static void startPoiTipsDetailActivity(Activity activity, ArrayList<HubTip> tips, HashMap<String, Object> trackingAttrs) {
		Logger.v("FrameworkHelper.startPoiTipsDetailActivity");
		Intent intent = new Intent(activity, PoiUserTipsActivity.class);
		intent.putExtra("EXTRA_POI_TIPS", tips);
		intent.putExtra("tips_tracking_attrs", trackingAttrs);
		activity.startActivity(intent);
	}
	public static void startPoiAccommodationsDetailActivity(Activity activity, ArrayList<Place> pois) {
		Logger.v("FrameworkHelper.startPoiAccommodationsDetailActivity");
		Intent intent = new Intent(activity, PoiAccommodationsActivity.class);
		intent.putExtra("extra_accommodations_nearby", pois);
		// Request code 1 identifies this result in the caller's onActivityResult.
		activity.startActivityForResult(intent, 1);
	}



	/* Builds the intent for showing the table of contents */
	public static Intent getViewTocIntent(Activity activity, String htmlToc, String uri) {
		// The intent is only built and returned. The caller has to start it.
		Logger.v("FrameworkHelper.getViewTocIntent");
		Intent intent = new Intent(activity, ViewTocActivity.class);
		intent.putExtra("html", htmlToc);
		intent.putExtra("wikientry_uri", uri);
		return intent;
	}


	/**
	 * Starts a webview for displaying the complete wiki
	 */
	public static void startViewWikiActivity(Activity activity, Place mapObj) {
		Logger.v("FrameworkHelper.startViewWikiActivity: " +" mapObj: "+mapObj);
		Intent intent = new Intent(activity, ViewWikiActivity.class);
		intent.putExtra("EXTRA_FOCUS_POI_POI", mapObj);
		activity.startActivity(intent);
	}   



	/**
	 * Starts a webview to show the given url.
	 * 
	 * @param ctx
	 * @param title
	 *            Optional title to show in the action bar. If null, is ignored.
	 * @param url
	 *            Url to show.
	 * 
	 */
	public static void startWebViewActivity(Context ctx, String title, String url) {
		startWebViewActivity(ctx, title, url, false);
	}
	public static void startWebViewActivity(Context ctx, String title, String url, boolean supportZoom) {
		Logger.v("FrameworkHelper.startWebViewActivity:  title: " + title + " url: " + url);
		Intent intent = new Intent(ctx, WebViewActivity.class);
		// A null title or url leaves the extra absent instead of storing a null.
		if (title != null)
			intent.putExtra("actionbar_title", title);
		if (url != null)
			intent.putExtra("web_view_url", url);
		// The zoom flag is always set. The three-argument overload passes false.
		intent.putExtra("extra_webview_support_zoom", supportZoom);
		ctx.startActivity(intent);
	}      



	/**
	 * Starts a GYG webview for the given campaign
	 */
	public static void startGYGActivity(Activity activity, int mapId, String fromView, String affiliateUrl, String campaign) {
		Intent intent = new Intent(activity, GygWebActivity.class);
		intent.putExtra("EXTRA_MAP_ID", mapId);
		intent.putExtra("EXTRA_INTERACTION", fromView);
		intent.putExtra("EXTRA_GYG_URL", affiliateUrl);
		intent.putExtra("EXTRA_GYG_CAMPAIGN", campaign);
		activity.startActivity(intent);
	}

	/** Convert dp to px. */
	public static int dpToPx(int dp, Context ctx) {
		DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // The scale uses xdpi, the physical horizontal density, divided by DENSITY_DEFAULT (160),
        // and the result is rounded. For example, xdpi 320 and dp 10 give 10 * 2.0 = 20 px.
        return Math.round(dp * (displayMetrics.xdpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}
}
