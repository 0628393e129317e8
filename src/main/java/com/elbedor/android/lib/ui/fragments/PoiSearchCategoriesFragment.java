/*
 * Shows the top-level categories from OnlineCategorySingleton as a list of icon-and-name rows
 * inside a PoiSearchActivity, which must be the host because the click and scroll handlers cast
 * getActivity() to that type. onCreateView fetches the categories, keeps them in poiCategories and
 * gives the same list to CategoryAdapter, so a clicked position indexes both the same way. A click
 * tags a tracking event and asks the activity to search for that category, and any scroll state
 * change asks the activity to close the keyboard.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.ui.activities.PoiSearchActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.List;

public class PoiSearchCategoriesFragment extends ElbedorFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Assigned in onCreateView; onItemClick reads it by position, so clicks only resolve once the
	 * view has been created.
	 */
	private List<Category> poiCategories;

	public PoiSearchCategoriesFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.v("PoiSearchCategoriesFragment.onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Logger.v("PoiSearchCategoriesFragment.onCreateView");
		View v = inflater.inflate( R.layout.fragment_poi_search_result_list, container, false);
		ListView lv = (ListView) v.findViewById(R.id.list);
		RelativeLayout mRlEmpty = (RelativeLayout) v.findViewById(R.id.empty);
		// When the category list has no entries, the ListView hides itself and shows the empty
		// layout instead.
		lv.setEmptyView(mRlEmpty);
		poiCategories = OnlineCategorySingleton.getInstance().getDisplayedTopLevelCategories();
		CategoryAdapter adapter = new CategoryAdapter(
				this.getActivity(), R.layout.listitem_poi_category, R.id.poi_category_tv,
				poiCategories);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
        lv.setOnScrollListener(this);
		return v;
	}

	/**
	 * The tracking event is tagged first and the search started second. The position indexes
	 * poiCategories directly because the adapter shows that same list in order, e.g. tapping the
	 * third row uses poiCategories.get(2) for both.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TrackingManager.getInstance().tagEvent("In_map_search_shortcut", "map_id",
							((PoiSearchActivity) getActivity()).getMapId(),	"shortcut_type", "top_category_cell", "search_term",
					poiCategories.get(position).getLocalizedName());
		((PoiSearchActivity) getActivity()).searchForCategory(poiCategories
				.get(position));
	}

	/**
	 * Binds each Category to a listitem_poi_category row, reading count, items and row content
	 * from the list it was built with.
	 */
	private class CategoryAdapter extends ArrayAdapter<Category> {
		private List<Category> items;

		CategoryAdapter(Context context, int resource, int textViewResourceId,
						List<Category> newItems) {
			super(context, resource, textViewResourceId, newItems);
			this.items = newItems;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Category getItem(int position) {
			return items.get(position);
		}

		/**
		 * Every row reports id 0, so the id passed to onItemClick carries no meaning; use the
		 * position instead.
		 */
		@Override
		@SuppressWarnings("Lint")
		public long getItemId(int position) {
			return 0;
		}

		@Override
		@NonNull
		public View getView(int position, View v, @NonNull ViewGroup parent) {
			View row;
			ViewHolder holder;
			LayoutInflater mInflater = LayoutInflater.from(this.getContext());
			// A null convertView means no row can be reused, so a new one is inflated and its
			// views are cached in a ViewHolder stored as the row's tag; otherwise the recycled
			// row's holder is read back, so findViewById is not called on every bind.
			if (v == null) {
				row = mInflater.inflate(R.layout.listitem_poi_category, parent, false);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) row.findViewById(R.id.poi_category_tv);
				holder.ivIcon = (ImageView) row.findViewById(R.id.poi_category_iv);
				row.setTag(holder);
			} else {
				row = v;
				holder = (ViewHolder) v.getTag();
			}

			Category c = items.get(position);
			holder.tvTitle.setText(c.getLocalizedName());
			holder.ivIcon.setImageResource(c.getCategoryIconDrawableResourceId());
			return row;
		}

		private class ViewHolder {
			private TextView tvTitle;
			private ImageView ivIcon;
		}
	}

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        //just close the keyboard which might be open (i in this case is the following params: int scrollState)
        if (getActivity() != null) {
            ((PoiSearchActivity) getActivity()).closeKeyboard();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        //required by OnScrollListener, nothing to do while scrolling
    }


}
