/*
 * Builds a table of contents for a wiki page from its HTML and returns the chosen headline's
 * anchor. onAttach reads the HTML and page URI from the host intent, and onCreate parses the
 * headlines with a regex into TocHeadline objects. createDetails turns each headline into an
 * indented TocDetail list entry, and a click puts that entry's anchor into the result intent and
 * finishes the activity. Empty HTML or no matches shows an error dialog and leaves the list empty.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.ui.fragments.supertypes.AbstractListSettingsFragment;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewTocFragment extends AbstractListSettingsFragment {

    public static final String EXTRA_HTML = "html";
    public static final String EXTRA_WIKIENTRY_URI = "wikientry_uri";

    private List<TocHeadline> tocs;
    private String paramHtml, paramWikiUri;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read at attach time because onCreate, which runs next, parses paramHtml.
        paramHtml = ((Activity) context).getIntent().getStringExtra(EXTRA_HTML);
        paramWikiUri = ((Activity) context).getIntent().getStringExtra(EXTRA_WIKIENTRY_URI);
    }

    @Override
    public void createDetails() {
        // generate entries for list
        Iterator<TocHeadline> iterator = tocs.iterator();
        while (iterator.hasNext()) {
            TocHeadline headline = iterator.next();
            // Indent grows by 15 per level: headline "2.1" has level 2 and indent 30. The
            // headline's fragment goes into the anchor, and the detail's url stays null.
            TocDetail detail = new TocDetail(0, 0, null, headline.getTitle(), headline.getLevel() * 15, headline.getUrl());
            this.settings.add(detail);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // generate the toc
        generateToc(paramHtml);
    }

    /**
     * Parses the table of contents headlines out of the given html.
     */
    private void generateToc(String html) {
        // Recreated on every parse so that an empty or failed parse still leaves createDetails an
        // empty list to iterate.
        this.tocs = new Vector<TocHeadline>();
        if (StringHelper.isEmpty(html)) {
            Logger.e("ViewTocFragment.generateToc", "html was empty or null, wikiUrl:" + this.paramWikiUri);
            NotificationHelper.showDialog(getActivity(), R.string.error_no_toc);
        } else {
            // Each match captures the link href, the dotted section number from the tocnumber
            // span, and the title text up to the closing span. DOTALL lets a match cross line
            // breaks, and the lazy quantifiers keep each match to one headline.
            Pattern pat = Pattern.compile("<a href=\"(.*?)\".*?class=\"tocnumber\">([\\d\\.]+).*?class=\"toctext\">(.*?)</span", Pattern.DOTALL);
            if (pat == null) {
                Logger.e("ViewTocFragment.generateToc", "pattern null, wikiUrl:" + this.paramWikiUri);
                NotificationHelper.showDialog(getActivity(), R.string.error_no_toc);
            } else {
                Matcher matcher = pat.matcher(html);
                TocHeadline headline;
                while (matcher.find()) {
                    // Groups are passed in the order level, title, url to match TocHeadline's
                    // constructor.
                    headline = new TocHeadline(matcher.group(2), matcher.group(3), matcher.group(1));
                    this.tocs.add(headline);
                }
                if (this.tocs.size() == 0) {
                    Logger.e("ViewTocFragment.generateToc", "empty toc:" + this.paramWikiUri);
                    NotificationHelper.showDialog(getActivity(), R.string.error_no_toc);
                } else {
                    Logger.d("ViewWikiFragment.TocProcessor.process", "processed " + this.tocs.size() + " headlines");
                }
            }
        }
    }

    /**
     * DETAIL *****************************************************************************************************
     */

    public class TocDetail extends Detail {

        private String anchor;

        /**
         * This constructor leaves anchor null, so getAnchor returns null for details built with
         * it.
         */
        public TocDetail(int iconRes, int labelRes, String url, String labelStr, int indent) {
            super(iconRes, labelRes, url, labelStr, indent, null);
        }

        public TocDetail(int iconRes, int labelRes, String url, String labelStr, int indent, String anchor) {
            super(iconRes, labelRes, url, labelStr, indent, null);
            this.anchor = anchor;
        }

        public String getAnchor() {
            return this.anchor;
        }
    }

    /**
     * Returns the anchor of the clicked headline to the calling activity and finishes it.
     */
    @Override
    public void handleItemClick(Detail d, Boolean highlighted) {
        // Every entry made in createDetails is a TocDetail, so the cast holds for those entries;
        // the anchor is returned under the key "anchor" with RESULT_OK.
        TocDetail detail = (TocDetail) d;
        Intent data = new Intent();
        Bundle b = new Bundle();
        String anchor = detail.getAnchor();
        b.putString("anchor", anchor);
        data.putExtras(b);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    /**
     * TOCHEADLINE MODEL **********************************************************************************************
     */

    public class TocHeadline {
        private int level;
        private String title;
        private String url;

        public TocHeadline(String level, String title, String url) {
            // Level is the number of dots plus one: "3" is level 1 and "3.2.1" is level 3.
            this.level = StringHelper.countMatches(level, ".") + 1;
            this.title = title;
            Logger.v("TocHeadline", "level:" + level + ", title:" + title + ", url:" + url);
            if (StringHelper.isNotEmpty(url)) {
                // Decodes an escaped "#" and keeps only the text after the first "#", so
                // "Page%23History" becomes "History". Without a "#" the whole string is kept, and
                // a url that StringHelper reports as empty becomes "".
                String s = url.replace("%23", "#");
                if (s.contains("#")) {
                    this.url = s.substring(s.indexOf("#") + 1);
                } else {
                    Logger.e("TocHeadline", "invalid url in headline, no dash");
                    this.url = s;
                }
            } else {
                Logger.e("TocHeadline", "invalid url in headline, empty");
                this.url = "";
            }
        }

        public int getLevel() {
            return this.level;
        }

        public String getTitle() {
            return this.title;
        }

        public String getUrl() {
            return this.url;
        }
    }
}
