package com.elbedor.android.lib.ui.fragments.supertypes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;

import java.util.List;
import java.util.Vector;

/**
 * HowTouse: List settings fragment has a list like view with simple list items and an associated url for every list item. Aviod using heavy view stacks
 * inside the fragment.
 * Implement Fragment showing a ListView with a list of Items using the DetailAdapter. Trigger "createDetails()" to initialize all list items and set
 * an onItemClick Listener that handles the individual Actions related to every list item. This method is called on fragment creation. To refresh the
 * list, call "invalidate()" that triggers "createDetails" again. Maybe change the list items in between and reassign the settings adapter to the
 * ListView finally. Take care!
 * In addition, every Detail has a property url. If not empty or null, tapping on the related list item opens a view with this url via an intent. Its
 * up to you to fill this url property with an useful content.
 * CAUTION: If you use check boxes in the detail list, these callbacks are *only* handled by "handleItemClick()" and not by the regular list item's
 * onClick event. This means, you have to handle the URL yourself!
 */
public abstract class AbstractListSettingsFragment extends ElbedorFragment {

    private ListView list;
    public List<Detail> settings;
    public DetailAdapter adapter;
    private LayoutInflater inflater;

    public AbstractListSettingsFragment() {
        super();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listsettings_fragment, container, false);
        this.inflater = inflater;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is looked up in the whole activity rather than in this fragment's own view, so
        // it needs the layout inflated by onCreateView to be attached already; if it is missing,
        // no adapter or click listener is set and settings stays null.
        list = (ListView) getActivity().findViewById(R.id.listsettings_list);
        if (list == null) {
            Logger.e("AbstractListSettingsFragment.onActivityCreated: list view was not found");
        } else {
            // createDetails() fills this list through addDetail, so it has to exist first; the
            // adapter then holds this same list instance, which invalidate() later clears and
            // refills in place.
            settings = new Vector<>();
            createDetails();
            adapter = new DetailAdapter(settings);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new OnSettingsClickListenter());
        }
    }

    private class OnSettingsClickListenter implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the list view, so position is read against the adapter's current
            // content.
            final Detail detail = (Detail) list.getItemAtPosition(position);
            // The subclass always sees the plain row tap, with null as the checked value, before
            // any url is opened.
            handleItemClick(detail, null);
            // An empty or null url means the tap only reaches handleItemClick.
            if(StringHelper.isNotEmpty(detail.url)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(detail.url));
                startActivity(i);
            }
        }
    }

    /**
     * Clears and rebuilds the items in the same list the adapter holds, then notifies it; calling
     * this before onActivityCreated has built settings and adapter fails on null.
     */
    public void invalidate() {
        /*
         * Kill and recreate all settings
         */
        settings.clear();
        createDetails();
        adapter.notifyDataSetChanged();
    }

    /*
     * Add Detail to the settings list
     */
    public void addDetail(int iconRes, int labelRes) {
        addDetail(iconRes, labelRes, null);
    }

    /**
     * One row of the list: labelRes is used when above 0, otherwise labelStr; iconRes 0 hides the
     * icon; indent is in dp; checked null hides the checkbox.
     */
    public class Detail {

        public Detail(int itemIconRes, int labelRes, String url, String labelStr, int indent, Boolean checked) {
            this.iconRes = itemIconRes;
            this.labelRes = labelRes;
            this.indent = indent;
            this.url = url;     // optional content web url for the settings item
            this.labelStr = labelStr;
            this.checked = checked;
        }
        public int iconRes, labelRes, indent;
        public String url;
        public String labelStr;
        public Boolean checked;
    }

    public void addDetail(int itemIconRes, int labelRes, String url, String labelStr, int indent, Boolean checked) {
        settings.add(new Detail(itemIconRes, labelRes, url, labelStr, indent, checked));
    }

    /*
     * Add Detail to the settings list
     */
    public void addDetail(int itemIconRes, int labelRes, String url) {
        // Plain row with no text label, no indent and no checkbox.
        settings.add(new Detail(itemIconRes, labelRes, url, null, 0, null));
    }

    /**
     * Implement this method and add any possible list item using the "addDetail" method.
     */
    public abstract void createDetails();

    /**
     * Implement this method and call individual actions for every list item onClick.
     *
     * @param detail Detail object
     * @param checked Value of checkbox of list item
     */
    public abstract void handleItemClick(Detail detail, Boolean checked);

    /**
     * Reads straight from the fragment's settings list, so changes to that list show after
     * notifyDataSetChanged().
     */
    private class DetailAdapter extends BaseAdapter {

        private List<Detail> details;
        private Integer originalLabelPaddingLeft, originalLabelPaddingRight, originalLabelPaddingTop, originalLabelPaddingBottom;

        public DetailAdapter(List<Detail> details) {
            this.details = details;
        }

        @Override
        public int getCount() {
            return details.size();
        }

        @Override
        public Object getItem(int position) {
            return details.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so every branch below sets each view property in both cases;
                // leaving one out would carry state over from the row previously shown.
                convertView = inflater.inflate(R.layout.listitem_settings, null);
            }
            Detail detail = details.get(position);

            TextView label = (TextView) convertView.findViewById(R.id.listitem_settings_label);
            if (detail.labelRes > 0) {
                label.setText(getResources().getString(detail.labelRes));
            } else {
                label.setText(detail.labelStr);
            }

            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.listitem_settings_checkbox);
            if(detail.checked == null) {
                checkBox.setVisibility(View.GONE);
            } else {
                // a recycled row still carries the listener of its previous detail
                checkBox.setOnCheckedChangeListener(null);
                // Setting the state while the old listener is detached keeps handleItemClick from
                // firing for a value that only comes from binding.
                checkBox.setChecked(detail.checked);

                ToggleListener toggleListener = new ToggleListener(detail);
                checkBox.setOnCheckedChangeListener(toggleListener);
                checkBox.setVisibility(View.VISIBLE);
            }

            // The label's padding is recorded only from the first row bound, so an indent is
            // always added to the layout padding and never to an already indented recycled row.
            if (originalLabelPaddingLeft == null) {
                originalLabelPaddingLeft = label.getPaddingLeft();
                originalLabelPaddingRight = label.getPaddingRight();
                originalLabelPaddingTop = label.getPaddingTop();
                originalLabelPaddingBottom = label.getPaddingBottom();
            }
            if (detail.indent > 0) {
                // dp converted to pixels; for example indent 16 at a density of 2.0 gives 32 px
                // added to the left padding.
                int pxIndent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, detail.indent,
                        getResources().getDisplayMetrics());
                label.setPadding(originalLabelPaddingLeft + pxIndent, originalLabelPaddingTop, originalLabelPaddingRight, originalLabelPaddingBottom);
            } else {
                label.setPadding(originalLabelPaddingLeft, originalLabelPaddingTop, originalLabelPaddingRight, originalLabelPaddingBottom);
            }
            ImageView view = (ImageView) convertView.findViewById(R.id.listitem_settings_image);
            if (detail.iconRes == 0) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.setImageResource(detail.iconRes);
            }
            return convertView;

        }

    }
    /**
     * Reports checkbox toggles for one detail; these go only to handleItemClick, never through the
     * row click, so its url is not opened.
     */
    private class ToggleListener implements CompoundButton.OnCheckedChangeListener {

        private Detail detail;

        public ToggleListener(Detail detail) {
            this.detail = detail;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            handleItemClick(detail, isChecked);
        }

    }
}
