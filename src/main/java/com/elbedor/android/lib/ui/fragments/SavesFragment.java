/*
 * Shows the user's saved places in a list with a footer linking to saves worldwide; the list is
 * filled from the hosting SavesActivity and updated through set. Swiping a row away unsaves that
 * place locally, removes it from the adapter, asks the activity to refresh and shows an undo bar;
 * onUndo marks the last removed place saved again. Tapping a row opens the place screen. On return
 * with request code 222, the place is reloaded from the local database and dropped from the list
 * if it is no longer saved. The activity finishes when the list becomes empty.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.libs.undobar.UndoBar;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.SavesActivity;
import com.elbedor.android.lib.ui.adapters.SavesListAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.listeners.SwipeDismissListViewTouchListener;

import java.util.ArrayList;

public class SavesFragment extends ElbedorFragment implements
        UndoBar.Listener,
        AdapterView.OnItemClickListener,View.OnTouchListener {

	private static final String TAG = "SavesFragment";

    private ListView listView;
	/**
	 * Only the most recent dismissal is kept, so undo restores just that place. It is cleared
	 * after an undo.
	 */
	private Place lastDeletedSave = null;
    private SavesListAdapter mAdapter;

    private View footer;
    private TextView tvFooterTitle;

    private Context mContext;

    /**
     * Remembered between onItemClick and onActivityResult so the returned-from place can be
     * reloaded.
     */
    Place selectedObject;

    public static SavesFragment newInstance() {
        return new SavesFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_saves,
                                  null);

        listView = (ListView) v.findViewById(R.id.fragment_saves_lv_observable);

        final SavesActivity activity = getSavesActivity();
        // With no host activity there is nothing to read the saves from, so no view is returned.
        if (activity == null) {
	    	return null;
	    }

        View headerTitle = LayoutInflater.from(activity).inflate(R.layout.view_saves_list_header_title, null);
        TextView tvHeaderTitle = (TextView) headerTitle.findViewById(R.id.view_saves_list_head_tv_summary);
        tvHeaderTitle.setText("");
        tvHeaderTitle.setTextSize(1);

        View mPlaceholderView = new View(activity);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 200);
        mPlaceholderView.setLayoutParams(lp);

        // init worldwide footer view
        footer = LayoutInflater.from(activity).inflate(R.layout.view_btn_saves_worldwide, null);
        // onTouch always returns true, so touches that reach the footer background are consumed.
        footer.setOnTouchListener(this);

        tvFooterTitle = (TextView)footer.findViewById(R.id.view_btn_saves_worldwide_title);
        // Starts with a count of 0 until set supplies the global count.
        tvFooterTitle.setText(getResources().getQuantityString(R.plurals.saved_places_worldwide,0,0));
        tvFooterTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSavesActivity().startSavesWorldwideActivity();
			}
		});

        // Added before setAdapter and marked not selectable, so footer taps do not reach
        // onItemClick.
        listView.addFooterView(footer, null, false);

        // The adapter starts without data; the following set call fills it from the activity.
        mAdapter = new SavesListAdapter(activity, null);
        listView.setAdapter(mAdapter);

        // Set up the data
	    set(activity.getSaves(), activity.getGlobalSavesCount(), activity.shouldShowWorldwideFooter());

		// register touch listener for delete swipe
		SwipeDismissListViewTouchListener touchListener =
				new SwipeDismissListViewTouchListener(
						listView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
					@Override
					public boolean canDismiss(int position) {
						// Every row can be swiped away.
						return true;
					}

					@Override
					public void onDismiss(ListView listView, int[] reverseSortedPositions) {
						// Positions arrive highest first, so removing one does not shift the index
						// of those still to come. The header count is subtracted to turn a list
						// position into an adapter index.
						for (int position : reverseSortedPositions) {
							onItemDismissed(position - listView.getHeaderViewsCount());
						}
					}
				});

		listView.setOnTouchListener(touchListener);

        headerTitle.setOnTouchListener(this);

        listView.setOnScrollListener(touchListener.makeScrollListener());
        listView.setOnItemClickListener(this);
        
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

	/**
	 * The null checks let this run before the view exists; in that case it changes nothing. The
	 * footer is visible only when showWorldwideFooter is true and saves is not empty. For example,
	 * with the flag true and no saves, the footer is hidden but its title is still set to the
	 * global count. With the flag false, the title is left unchanged.
	 */
	public void set(ArrayList<Place> saves, int globalSavesCount, boolean showWorldwideFooter) {
        if (mAdapter != null) {
            mAdapter.updateSaves(saves);
        }

        if (footer != null) {
            if (!showWorldwideFooter) {
                footer.setVisibility(View.GONE);
            } else {
                if (saves.size() > 0) {
                    footer.setVisibility(View.VISIBLE);
                } else {
                    footer.setVisibility(View.GONE);
                }

                if (tvFooterTitle != null) {
                    tvFooterTitle.setText(getResources().getQuantityString(R.plurals.saved_places_worldwide,globalSavesCount,globalSavesCount));
                }
            }
        }
	}

    private SavesActivity getSavesActivity() {
        return (SavesActivity) getActivity();
    }

    public void onItemDismissed(int position) {

		Logger.d(TAG, "onItemDismissed");
		Activity activity = getActivity();
		if (activity != null) {
			// Read before removal, because it is needed for the undo message and for a later undo.
			Place item = mAdapter.getItem(position);
			// The bar stays for 5000 ms and reports back to this fragment's onUndo and onHide. No
			// undo token is used, since the place is kept in lastDeletedSave.
			new UndoBar.Builder(activity)
					.setMessage(getString(R.string.drawer_toast_undo_deleted, item.getLocalizedName()))
					.setListener(SavesFragment.this)
					.setUndoToken(null)
					.setDuration(5000)
					.show();
			mAdapter.remove(position);
			lastDeletedSave = item;
			lastDeletedSave.setSaved(false);
			lastDeletedSave.persist(activity.getContentResolver()); // without a date

			final SavesActivity savesActivity = getSavesActivity();
			if (savesActivity != null) {
				// The activity is asked to reload its data so its counts match the unsaved place.
				savesActivity.refreshData(true);
			}
		}
	}

	@Override
	public void onHide(Object token) {

	}

	@Override
	public void onUndo(final Object token) {
		Logger.d(TAG, "onUndo");
		// The isAdded check keeps getActivity from being used after the fragment is detached.
		// Clearing the field afterwards makes a second undo do nothing.
		if (lastDeletedSave != null && isAdded()) {
			lastDeletedSave.setSaved(true);
            lastDeletedSave.persist(getActivity().getContentResolver());
			lastDeletedSave = null;
			final SavesActivity savesActivity = getSavesActivity();
			if (savesActivity != null) {
				savesActivity.refreshData(true);
			}
		}
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Converts the list position into an adapter index by removing any header rows.
        int pos = position - listView.getHeaderViewsCount();
        selectedObject = mAdapter.getItem(pos);

        FrameworkHelper.startViewPoiActivity(getSavesActivity(), selectedObject, "saved places");
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 222 are handled.
        if (requestCode == 222) {
            if (selectedObject != null) {

                // The place screen may have changed the saved flag, so the state is reloaded from
                // the local database before deciding to remove the row.
                selectedObject.loadFromLocalDb(mContext.getContentResolver());
                if (!selectedObject.isSaved()) {
                    mAdapter.remove(selectedObject);
                }
                // An empty list ends the host activity, which must be a SavesActivity.
                if (mAdapter.getCount() == 0) {
                    ((SavesActivity) mContext).finish();
                }

            }
        }

    }

}
