/*
 * Feeds search hits into an Android list widget. publishNewResult replaces the held results and
 * index and triggers a refresh; each row is inflated from one layout, and the subclass's fillView
 * fills every widget id in the to array for that row's hit. The filter never queries anything and
 * only reports what was last published.
 */
package com.algolia.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.algolia.search.Hit;
import com.algolia.search.Index;
import com.algolia.search.Indexable;
import com.algolia.search.SearchResult;

abstract public class AlgoliaSearchAdapter<T extends Indexable> extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;
    private int[] to;
    private int resource;
    private SearchResult<T> data;
    private Index<T> index;
    private NoOpFilter filter;

    public AlgoliaSearchAdapter(Context ctx, int layout, int[] to) {
        this.resource = layout;
        this.inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.filter = new NoOpFilter();
        this.data = null;
        this.to = to;
    }

    /**
     * Must run on the thread that owns the attached view, since it notifies observers directly.
     */
    public void publishNewResult(Index<T> idx, SearchResult<T> results) {
        this.data = results;
        this.index = idx;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.hits.size();
    }

    /**
     * Position must be below getCount, and results must have been published.
     */
    public Hit<T> getHit(int position) {
        return this.data.hits.get(position);
    }

    /**
     * Returns no item; callers read rows through getHit instead.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as is; a new one is inflated against the parent for layout
        // params but not attached.
        if (view == null) {
            try {
                view = this.inflater.inflate(this.resource, viewGroup, false);
            } catch (ClassCastException e) {
                Log.e("Algolia", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "Algolia requires the resource ID to be a TextView", e);
            }
        }

        int count = to.length;
        // Checking i against the hit count stops a stale position from reading past the current
        // results.
        for (int j = 0; j < count && i < data.hits.size(); j++) {
            Hit<T> h = data.hits.get(i);
            View v = view.findViewById(to[j]);
            fillView(this.index, h, to[j], v);
        }

        return view;
    }

    public abstract void fillView(Index<T> idx, Hit<T> hit, int widgetId, View widget);

    // Reports the current results unchanged.
    private class NoOpFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence c) {
            // With nothing published yet, the count is zero and the values are null.
            FilterResults res = new FilterResults();
            res.values = data;
            if (data != null) {
                res.count = data.hits.size();
            } else {
                res.count = 0;
            }
            return res;
        }

        @Override
        protected void publishResults(CharSequence c, FilterResults results) {
            // The computed results are ignored; the adapter just refreshes from its current data.
            notifyDataSetChanged();
        }

    }

    @Override
    public Filter getFilter() {
        return this.filter;
    }
}
