/*
 * Builds a point-of-interest detail screen inside a PoiDetailActivity, which supplies the place,
 * the cover image URL and where the user came from. onCreateView inflates the layout, binds the
 * views in init and installs the toolbar as the action bar. It then fills the header, cover,
 * information, opening-hours and features sections from the place, in that order. Each section is
 * appended with PoiInformationView rows and made visible only once it has at least one row. The
 * show-on-map link opens MapActivity focused on the place; the availability button tags a tracking
 * event and opens a booking page in the browser.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;
import com.elbedor.android.lib.poi.online.OpeningHours;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.PoiInformationView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Views and the place are kept as fields so the section builders and click handlers can share them
 * after onCreateView fills them; each of those builders needs place to be set first.
 */
public class PoiDetailFragment extends ElbedorFragment implements View.OnClickListener, AppBarLayout.OnOffsetChangedListener {

    /**
     * Caps how many opening-hour entries getFormattedTime joins for one day, and is also passed to
     * the day-name formatter.
     */
    private static final int MAX_SHOW_UP_OPENING_HOURS = 2; // max 2 "time slots" per day
    /**
     * Size of the per-day slot list in setOpeningHours; day numbers from the data are expected in
     * 1..NUMBER_OF_DAYS.
     */
    private static final int NUMBER_OF_DAYS = 7;

    // views
    View rootView;

    /**
     * All views are bound by init from rootView, so none is usable before onCreateView has run.
     */
    ImageView ivCover;
    TextView tvName;
    TextView tvCategory;
    TextView tvLocation;
    TextView tvShowOnMap;
    Button tvCheckAvailability;
    LinearLayout llInformation;
    LinearLayout llHours;
    LinearLayout llFeatures;
    LinearLayout llHoursView;
    LinearLayout llFeaturesView;
    ImageView ivFoursquareLogo;
    AppBarLayout appBarLayout;
    Toolbar toolbar;

    // Context
    Context mContext;

    // Content
    Place place;

    public PoiDetailFragment() {
    }

    /**
     * No arguments are stored; the fragment reads everything it shows from its host
     * PoiDetailActivity.
     */
    public static Fragment newInstance() {
        return new PoiDetailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the fragment receive options-menu callbacks alongside the toolbar it installs as
        // the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_poi_detail, null);

        // init views
        init();
        ((PoiDetailActivity) mContext).setSupportActionBar(toolbar);
        ((PoiDetailActivity) mContext).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must be fetched before the booking, logo, header and section code that follows, all of
        // which dereference place; the host is expected to return a non-null Place.
        place = ((PoiDetailActivity) mContext).getPlace();

        // set the availability checker
        if(place.hasBooking() && !UserPropertyManager.getInstance().has("HIDE_BOOKING_COM")) {
            // The button becomes visible only here, when the place has booking data and the
            // HIDE_BOOKING_COM user property is absent; otherwise it keeps its layout visibility.
            tvCheckAvailability.setVisibility(View.VISIBLE);
        }
        // set the foursquare logo
        if (place.checkDataSourceMap(OnlineAlgoliaPlace.BIT_SOURCE_FOURSQUARE)) {
            // Shown when the place's data-source bit map includes the Foursquare bit.
            ivFoursquareLogo.setVisibility(View.VISIBLE);
        }
        // name
        tvName.setText(place.getLocalizedName());
        // category
        tvCategory.setText(place.getPrimaryCategory().getLocalizedName());
        // location
        tvLocation.setText(place.getLocationDescription());
        // if the place doesn't belong to a downloaded map
        // you will not be able to focus it on the map
        Collection<DownloadedMap> mapIds = place.getDownloadedMaps();
        // Null and empty collections both hide the link, so onClick can only start the map for a
        // place that belongs to a downloaded map.
        if (mapIds == null || mapIds.size() == 0) {
            tvShowOnMap.setVisibility(View.GONE);
        }
        // image
        setImage();
        // information
        setInfo();
        // opening hours
        setOpeningHours();
        // features
        setFeatures();
        // Every section is filled synchronously before returning, except the cover, which may
        // arrive later from the image loader.
        return rootView;
    }

    /**
     * Inits all of the views
     */
    private void init() {
        // Each lookup assumes fragment_poi_detail contains the id; a missing id gives null, and
        // the listener calls at the end would then throw.
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ivCover = (ImageView) rootView.findViewById(R.id.iv_poi_cover);
        tvName = (TextView) rootView.findViewById(R.id.tv_poi_name);
        tvCategory = (TextView) rootView.findViewById(R.id.tv_poi_category);
        tvLocation = (TextView) rootView.findViewById(R.id.tv_poi_location);
        tvShowOnMap = (TextView) rootView.findViewById(R.id.tv_show_on_map);
        tvCheckAvailability = (Button) rootView.findViewById(R.id.btn_check_availability);
        llInformation = (LinearLayout) rootView.findViewById(R.id.ll_poi_information_view);
        llHoursView = (LinearLayout) rootView.findViewById(R.id.ll_poi_hours_view);
        llHours = (LinearLayout) rootView.findViewById(R.id.ll_poi_opening_hours);
        llFeaturesView = (LinearLayout) rootView.findViewById(R.id.ll_poi_features_view);
        llFeatures = (LinearLayout) rootView.findViewById(R.id.ll_poi_features);
        ivFoursquareLogo = (ImageView) rootView.findViewById(R.id.iv_poi_foursquare_logo);
        // set on click listeners
        tvShowOnMap.setOnClickListener(this);
        // Both click targets share onClick, which tells them apart by view id.
        tvCheckAvailability.setOnClickListener(this);
        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for all later work; onCreateView casts it to PoiDetailActivity, so this fragment
        // can only be hosted by that activity.
        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Gets the dynamic cover
     */
    private void setImage() {
        // A null or empty URL leaves the cover as laid out.
        String url = ((PoiDetailActivity) mContext).getImage();
        if (StringHelper.isNotEmpty(url)) {
            // set the initial image, then the async image once loaded
            ImageLoader.ImageContainer container = ElbedorImageLoader.getInstance().get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley can call back with a null bitmap, for example the immediate callback
                    // before a download finishes, so only a real bitmap replaces the cover.
                    if (response.getBitmap() != null) {
                        ivCover.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.e("PoiImagePagerAdapter.instantiateItem", error);
                }
            });
            // Shows whatever the container already holds: a cached bitmap, or null while the
            // download runs, in which case the listener sets the cover later.
            ivCover.setImageBitmap(container.getBitmap());
        }
    }

    /**
     * Shows basic information: address, booking price, number of stars, price and wifi, phone, website and social links
     */
    private void setInfo() {
        // A zero field map skips the whole information section, which then is never made visible.
        // Rows are appended in the order of the checks below, and that is their on-screen order.
        if (place.getFieldMap() != 0) {
            String address = place.getDisplayableAddress();
            if (StringHelper.isNotEmpty(address)) {
                PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A,
                        PoiInformationView.Mode.ADDRESS);
                infoView.setDataA(address);
                llInformation.addView(infoView);
            }
            // The booking price label comes already formatted for the context; an empty result
            // adds no row.
            String hotelPrice = place.getBookingPriceLabel(mContext);
            if (StringHelper.isNotEmpty(hotelPrice)) {
                PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A,
                        PoiInformationView.Mode.BOOKING_PRICE);
                infoView.setDataA(hotelPrice);
                llInformation.addView(infoView);
            }
            Float stars = place.getBookingRating();
            // Only positive ratings get a row. The rating is truncated, not rounded: 4.5 becomes
            // "4-" followed by the stars string. That resource text becomes part of the format
            // pattern, so a percent sign in it would be read as a specifier.
            if (stars != null && stars > 0) {
                String starsLabel = String.format("%d-" + getString(R.string.poi_booking_stars), stars.intValue());
                PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A,
                        PoiInformationView.Mode.BOOKING_STARS);
                infoView.setDataA(starsLabel);
                llInformation.addView(infoView);
            }
            Integer price = place.getPriceLevel();
            Integer extraWifiInfo =  place.getExtraWifiInfo();
            // One combined row covers price and wifi and is added if either is known; the unknown
            // side is an empty label. For example, a null price with wifi info gives an empty
            // price label beside the wifi text.
            if ((price != null && price > 0) || extraWifiInfo != null) {
                String priceLabel = "";
                if (price != null && price > 0) {
                    String currency = UnitHelper.getCurrencySymbol(
                            UnitHelper.getCurrencyCode(Locale.getDefault()));
                    // fall back to the USD symbol for multi-character symbols
                    if (currency.length() > 1) {
                        currency = UnitHelper.getUSDCurrencySymbol();
                    }

                    // Levels 1 to 4 always render four symbols: the first price-many are plain and
                    // the rest are wrapped in a grey font tag. With a euro symbol, level 2 gives
                    // two plain symbols and two grey ones. Any other level leaves the label empty.
                    switch (price) {
                        case 4:
                            priceLabel = currency + currency + currency + currency;
                            break;
                        case 3:
                            priceLabel = currency + currency + currency + "<font color=#EAEAEA>" + currency + "</font>";
                            break;
                        case 2:
                            priceLabel = currency + currency + "<font color=#EAEAEA>" + currency + currency + "</font>";
                            break;
                        case 1:
                            priceLabel = currency + "<font color=#EAEAEA>" + currency + currency + currency + "</font>";
                            break;
                    }
                }
                String wifiLabel = "";
                if(extraWifiInfo != null) {
                    // Any non-null value other than the not-available constant counts as wifi
                    // available.
                    if(extraWifiInfo == OnlineAlgoliaPlace.WIFI_AVAILABILITY_NOT_AVAILABLE) {
                        wifiLabel = getString(R.string.poi_no_wifi_available);
                    } else {
                        wifiLabel = getString(R.string.poi_wifi_available);
                    }
                }
                PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_B,
                        PoiInformationView.Mode.PRICE_AND_WIFI);
                infoView.setDataB(priceLabel, wifiLabel, true);
                llInformation.addView(infoView);
            }
            String phone = place.getPhone();
            if (StringHelper.isNotEmpty(phone)) {
                PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A,
                        PoiInformationView.Mode.PHONE);
                // The raw number is formatted with the place's country code before display.
                infoView.setDataA(UnitHelper.formattedPhoneNumber(phone, place.getCountryCode()));
                llInformation.addView(infoView);
            }
            String website = place.getWebsite();
            // Unlike the other fields, the website must pass isAllowedWebUrl rather than merely be
            // non-empty.
            if (StringHelper.isAllowedWebUrl(website)) {
                PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A,
                        PoiInformationView.Mode.WEBSITE);
                infoView.setDataA(website);
                llInformation.addView(infoView);
            }
            String facebook = place.getFacebook();
            if (StringHelper.isNotEmpty(facebook)) {
                PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A,
                        PoiInformationView.Mode.FACEBOOK);
                infoView.setDataA(facebook);
                llInformation.addView(infoView);
            }
            String twitter = place.getTwitter();
            if (StringHelper.isNotEmpty(twitter)) {
                PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A,
                        PoiInformationView.Mode.TWITTER);
                infoView.setDataA(twitter);
                llInformation.addView(infoView);
            }
            // hide the divider of the first field and show the section
            if (llInformation.getChildCount() > 0) {
                // Every row carries its own divider with id view_line; hiding it on the first row
                // avoids a line above the section's first entry. Each added row must contain that
                // id, or this call throws.
                llInformation.getChildAt(0).findViewById(R.id.view_line).setVisibility(View.GONE);
                llInformation.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the complex opening hours if available
     */
    private void setOpeningHours() {
        if (place.getComplexOpeningHours() != null) {
            if (place.getComplexOpeningHours().getDays() != null) {
                OpeningHours openingHours = place.getComplexOpeningHours();
                // Seven slots are indexed by day number minus one, so day 1 sits at index 0; any
                // slot left null is shown as closed.
                List<OpeningHours.DayOfWeek> days = new ArrayList<>();
                // one slot for each day
                for (int i = 0; i < NUMBER_OF_DAYS; i++) {
                    days.add(null);
                }
                // add the actual days to the correct place
                for (OpeningHours.DayOfWeek day : openingHours.getDays()) {
                    // Expects getDay in 1..7; any other value makes set throw. With duplicate day
                    // numbers the last entry wins. Example: data for days 1 and 3 fills indices 0
                    // and 2 and leaves the other five rows closed.
                    days.set(day.getDay() - 1, day);
                }
                // Whenever the days list exists, exactly seven rows are added, even if every day
                // is closed.
                for (int i = 0; i < days.size(); i++) {
                    PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_C);
                    String timeLabel;
                    OpeningHours.DayOfWeek day = days.get(i);
                    if(day != null) {
                        // A day that is present but whose first entry has a comment, or that has
                        // no entries, gets an empty time label rather than the closed text.
                        timeLabel = getFormattedTime(day.getOpen());
                    } else {
                        // closed
                        timeLabel = getString(R.string.poi_closed);
                    }
                    infoView.setDataC(UnitHelper.formattedOpeningHoursDay(i + 1, MAX_SHOW_UP_OPENING_HOURS), timeLabel);
                    llHours.addView(infoView);
                }
            }
            // This check is also reached when getDays is null; then no rows exist and the hours
            // section is not made visible.
            if(llHours.getChildCount() > 0) {
                llHours.getChildAt(0).findViewById(R.id.view_line).setVisibility(View.GONE);
                rootView.findViewById(R.id.view_line_hours).setVisibility(View.VISIBLE);
                llHoursView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Setup the different features that can be found under a poi
     */
    private void setFeatures() {
        // these come in the order they're presented in the ui:
        if(place.getTakesReservations() != null) {
            // Each feature is tri-state: null adds no row, and true or false shows yes or no.
            PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_C);
            infoView.setDataC(mContext.getString(R.string.takes_reservations),
                    place.getTakesReservations() ? mContext.getString(R.string.yes) : mContext.getString(R.string.no));
            llFeatures.addView(infoView);
        }
        if(place.getTakesCreditCards() != null) {
            PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_C);
            infoView.setDataC(mContext.getString(R.string.takes_credit_cards),
                    place.getTakesCreditCards() ? mContext.getString(R.string.yes) : mContext.getString(R.string.no));
            llFeatures.addView(infoView);
        }
        if(place.getHasOutdoorSeating() != null) {
            PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_C);
            infoView.setDataC(mContext.getString(R.string.has_outdoor_seating),
                    place.getHasOutdoorSeating() ? mContext.getString(R.string.yes) : mContext.getString(R.string.no));
            llFeatures.addView(infoView);
        }
        if(place.getHasParking() != null) {
            PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_C);
            infoView.setDataC(mContext.getString(R.string.has_parking),
                    place.getHasParking() ? mContext.getString(R.string.yes) : mContext.getString(R.string.no));
            llFeatures.addView(infoView);
        }
        if(place.getHasStreetParking() != null) {
            PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_C);
            infoView.setDataC(mContext.getString(R.string.has_street_parking),
                    place.getHasStreetParking() ? mContext.getString(R.string.yes) : mContext.getString(R.string.no));
            llFeatures.addView(infoView);
        }
        if(place.getHasValetParking() != null) {
            PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_C);
            infoView.setDataC(mContext.getString(R.string.has_valet_parking),
                    place.getHasValetParking() ? mContext.getString(R.string.yes) : mContext.getString(R.string.no));
            llFeatures.addView(infoView);
        }
        if(place.getHasWifi() != null) {
            PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_C);
            infoView.setDataC(mContext.getString(R.string.has_wifi),
                    place.getHasWifi() ? mContext.getString(R.string.yes) : mContext.getString(R.string.no));
            llFeatures.addView(infoView);
        }
        if(place.getHasMusic() != null) {
            PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_C);
            infoView.setDataC(mContext.getString(R.string.has_music),
                    place.getHasMusic() ? mContext.getString(R.string.yes) : mContext.getString(R.string.no));
            llFeatures.addView(infoView);
        }
        if(place.getHasCoatcheck() != null) {
            PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_C);
            infoView.setDataC(mContext.getString(R.string.has_coat_check),
                    place.getHasCoatcheck() ? mContext.getString(R.string.yes) : mContext.getString(R.string.no));
            llFeatures.addView(infoView);
        }
        if(place.getHasRestroom() != null) {
            PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_C);
            infoView.setDataC(mContext.getString(R.string.has_restroom),
                    place.getHasRestroom() ? mContext.getString(R.string.yes) : mContext.getString(R.string.no));
            llFeatures.addView(infoView);
        }
        if(place.getIsWheelchairAccessible() != null) {
            PoiInformationView infoView = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_C);
            infoView.setDataC(mContext.getString(R.string.is_wheelchair_accessible),
                    place.getIsWheelchairAccessible() ? mContext.getString(R.string.yes) : mContext.getString(R.string.no));
            llFeatures.addView(infoView);
        }

        // add the divider and show the view if required
        if(llFeatures.getChildCount() > 0) {
            // Same first-row divider rule as the other sections; the separate features divider and
            // the section are shown only when at least one feature row exists.
            llFeatures.getChildAt(0).findViewById(R.id.view_line).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_line_features).setVisibility(View.VISIBLE);
            llFeaturesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Books the hotel - sends the tracking for this action
     */
    private void onBookNowClicked() {
        // The click is guarded again here, although the button is only made visible for places
        // with booking data.
        if(place.hasBooking()) {
            // Booking attributes are merged first, so any key also returned by the generic place
            // attributes ends up with the generic value.
            Map<String, Object> attrs = new HashMap<>();
            attrs.putAll(TrackingHelper.getBookingWebAttrs(place,
                    ((PoiDetailActivity) mContext).getCameFrom(),
                    "banner_POI_detail_screen"));
            attrs.putAll(TrackingHelper.getGenericPlaceAttrs(mContext, place));
            // The event is tagged before the browser is launched, so it is recorded even if the
            // launch fails.
            TrackingManager.getInstance().tagEvent("Hotel_booking_web", attrs);

            String tablet = "Android_Phone";
            // The URL is the booking domain, then "hotel/" and the place's booking path, followed
            // by a fixed query whose label is Android_Phone.
            String url = PoiFragment.getBookingDomain(mContext) + "hotel/" + place.getBookingUrl() +
                    "?aid=YOUR_AFFILIATE_ID&label=" + tablet;
            Logger.d("PoiDetailFragment.book.onClick", "opening url:" + url);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Throws ActivityNotFoundException if no installed app can handle the URL.
            startActivity(browserIntent);
        } else {
            Logger.e("PoiDetailFragment.book.onClick", "url was null:" + place);
        }
    }

    /**
     * Gets the day of a week
     * @param day ie 1, 2, 3, 4, 5, 6, 7
     * @return String of the day, ie Monday
     */
    private String getStringOfDay(int day) {
        Calendar calendar = Calendar.getInstance();
        switch (day) {
            case 1:
                day = 2;
                break;
            case 2:
                day = 3;
                break;
            case 3:
                day = 4;
                break;
            case 4:
                day = 5;
                break;
            case 5:
                day = 6;
                break;
            case 6:
                day = 7;
                break;
            case 7:
                day = 1;
                break;
        }
        calendar.set(Calendar.DAY_OF_WEEK, day);
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
                Locale.getDefault());
    }

    /**
     * Joins at most MAX_SHOW_UP_OPENING_HOURS entries for one day. Two normal entries give "from —
     * to", a newline, then the second "from — to". A 24-hour entry appends its fixed text with no
     * newline before it.
     */
    private String getFormattedTime(List<OpeningHours.OpeningHoursPerDay> hours) {
        StringBuilder hourLabel = new StringBuilder();
        for(int i = 0; i < hours.size() && i != MAX_SHOW_UP_OPENING_HOURS; i++) {
            // stop at the first entry that has a comment
            if(StringHelper.isNotEmpty(hours.get(i).getComment())) {
                // Entries already appended are kept; if the very first entry has a comment, the
                // result is the empty string.
                break;
            }
            if(hours.get(i).isTwentyFourHours()) {
                hourLabel.append(getString(R.string.open_twenty_four_hours));
            } else {
                // add line breaks between opening hours (ie 12 - 23 \n 13 - 20)
                if(i > 0) {
                    hourLabel.append("\n");
                }
                hourLabel.append(String.format(hours.get(i).getReadableHourFrom()));
                hourLabel.append(" — ");
                hourLabel.append(String.format(hours.get(i).getReadableHourTo()));
            }
        }
        return hourLabel.toString();
    }

    @Override
    public void onClick(View view) {
        // The map link starts MapActivity focused on the current place; the availability button
        // goes through onBookNowClicked.
        if(view.getId() == R.id.tv_show_on_map) {
            startActivity(MapActivity.getFocusPoiIntent(mContext, place));
        } else if(view.getId() == R.id.btn_check_availability) {
            onBookNowClicked();
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
    }
}
