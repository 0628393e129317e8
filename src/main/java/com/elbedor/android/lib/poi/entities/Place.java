/*
 * Base type for a point of interest that can be drawn as a map pin and passed through an Android
 * Parcel. It keeps only a type, name, coordinates and loading state; most other getters return
 * null, false or 0 here and subclasses override them. Derived values (nearest downloaded map,
 * localized name, abstract and wiki URI, primary category) are computed on first access and cached
 * in fields until one of the reset methods clears them. writeToParcel writes the type code before
 * everything else, while the Parcel constructor starts after it and takes the type as an argument,
 * so whoever builds the object must read that int first. The persistence hooks and editing setters
 * throw here, so only subclasses that override them can be saved or edited.
 */
package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.util.SparseArray;

import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.maps.overlay.PinsLayer;
import com.elbedor.android.lib.poi.BoundaryHierarchy;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.Recommendation;
import com.elbedor.android.lib.poi.entities.offlinealgolia.OfflinePlaceHelper;
import com.elbedor.android.lib.poi.offline.OfflineCategory;
import com.elbedor.android.lib.poi.online.OpeningHours;
import com.elbedor.android.maprenderergl.entities.Overlay;

import java.io.File;
import java.util.Collection;
import java.util.List;

public abstract class Place extends Persistable implements Parcelable {
	/**
	 * The int code, not the Java ordinal, is what gets written to the Parcel, so the code of an
	 * existing constant must not change.
	 */
	enum PlaceLoadingState {
		MINI(0), // this Place is only partially loaded
		FULL(1) // this Place is fully loaded
		;

		/**
		 * Keyed by the explicit code, so reordering constants does not change how stored codes map
		 * back; fromOrdinal returns null for a code with no entry.
		 */
		private static SparseArray<PlaceLoadingState> ordinals = new SparseArray<PlaceLoadingState>(values().length);
		static {
			PlaceLoadingState[] states = values();
			for (PlaceLoadingState s : states) {
				ordinals.put(s.type, s);
			}
		}
		private final int type;

		public static PlaceLoadingState fromOrdinal(int ordinal) {
			return ordinals.get(ordinal);
		}

		PlaceLoadingState(int type) {
			this.type = type;
		}

		public int getType() {
			return this.type;
		}
	}

	/**
	 * Codes are stable ints written as the first value of a parcelled Place; deprecated constants
	 * stay so old stored codes still resolve.
	 */
	public enum Type {
		PUBLIC(0),
		@Deprecated
		ADDON(1),
		@Deprecated
		USERPUBLIC(2),
		PRIVATE(3),
		ADDR(4),
		@Deprecated
		PRIVATERATING(5);

		private static SparseArray<Type> ordinals = new SparseArray<Type>(values().length);

		static {
			Type[] types = values();
			for (Type t : types) {
				ordinals.put(t.type, t);
			}
		}

		/**
		 * Looks up by explicit code; an unknown code such as 6 yields null rather than an
		 * exception.
		 */
		public static Type fromOrdinal(int ordinal) {
			return ordinals.get(ordinal);
		}

		private final int type;

		Type(int type) {
			this.type = type;
		}

		public int getType() {
			return this.type;
		}
	}

	private Type type;
	private String name;
	private GeoPoint geoPoint;
	private PlaceLoadingState loadingState;

	// derived data
	private double distance = -1;
	/**
	 * Cache for getDownloadedMaps; null means not yet fetched.
	 */
	private Collection<DownloadedMap> downloadedMapIds = null;
	/**
	 * Null means either not yet computed or no qualifying map was found, so getMapId repeats its
	 * search on every call until a map qualifies.
	 */
	private Integer mapId = null; // the map which is closest to the place
	/**
	 * Caches for the localized getters and getPrimaryCategory; each is cleared by
	 * resetLazyLoadedFields.
	 */
	private String localizedName = null;
	private String localizedWikiAbstract = null;
	private String localizedWikiUri = null;
	private Category primaryCategory = null;

	// Bitmap constants.
	static final int BIT_HAS_WIKI_ABSTRACT_EN = 0;
	static final int BIT_HAS_WIKI_ABSTRACT_DE = 1;
	static final int BIT_HAS_WIKI_ABSTRACT_FR = 2;
	static final int BIT_HAS_WIKI_ABSTRACT_ES = 3;
	static final int BIT_HAS_WIKI_ABSTRACT_IT = 4;
	static final int BIT_HAS_WIKI_ARTICLE_EN = 5;
	static final int BIT_HAS_WIKI_ARTICLE_DE = 6;
	static final int BIT_HAS_WIKI_ARTICLE_FR = 7;
	static final int BIT_HAS_WIKI_ARTICLE_ES = 8;
	static final int BIT_HAS_WIKI_ARTICLE_IT = 9;
	static final int BIT_HAS_SCORE = 10;
	static final int BIT_HAS_TWITTER = 11;
	static final int BIT_HAS_FACEBOOK = 12;
	static final int BIT_HAS_OPENING_HOURS = 13;
	static final int BIT_HAS_ADDRESS = 14; // meta field, means the place has a street address (but no house numbers)
	static final int BIT_HAS_HOUSENUMBERS = 15; // meta field, means the place has houseNumbers
	static final int BIT_HAS_CITY = 16;
	static final int BIT_HAS_STATE = 17;
	static final int BIT_HAS_ZIP = 18;
	static final int BIT_HAS_COUNTRY_CODE = 19;
	static final int BIT_HAS_PHONE = 20;
	static final int BIT_HAS_URL = 21;
	static final int BIT_HAS_PRICE_LEVEL = 22;
	static final int BIT_HAS_BOOKINGCOM = 23;
	static final int BIT_HAS_GYG = 24;
	static final int BIT_HAS_FEATURE_TAKES_RESERVATION = 25;
	static final int BIT_HAS_FEATURE_TAKES_CREDIT_CARDS = 26;
	static final int BIT_HAS_FEATURE_HAS_OUTDOOR_SEATING = 27;
	static final int BIT_HAS_FEATURE_HAS_PARKING = 28;
	static final int BIT_HAS_FEATURE_HAS_STREET_PARKING = 29;
	static final int BIT_HAS_FEATURE_HAS_VALET_PARKING = 30;
	static final int BIT_HAS_FEATURE_HAS_WIFI = 31;
	/**
	 * Bit indexes run past 31, which is why the field map is held as a long (see getFieldMap).
	 */
	static final int BIT_HAS_FEATURE_HAS_MUSIC = 32;
	static final int BIT_HAS_FEATURE_HAS_COATCHECK = 33;
	static final int BIT_HAS_FEATURE_HAS_RESTROOM = 34;
	static final int BIT_HAS_FEATURE_IS_WHEELCHAIR_ACCESSIBLE = 35;
	static final int BIT_HAS_PHRASES = 36;
	static final int BIT_HAS_WIKI_SCORE = 37;
	static final int BIT_HAS_FEATURE_HAS_EXTRA_WIFI_INFO = 38;

	/**
	 * Reads fields in the same order writeToParcel writes them after the leading type int, which
	 * the caller must already have consumed and passes in as type.
	 */
	protected Place(Parcel source, Type type) {
		super(source);
		this.type = type;
		this.name = ParcelHelper.readStringFromParcel(source);
		double lat = source.readDouble();
		double lng = source.readDouble();
		this.geoPoint = new GeoPoint(lat, lng);
		// Yields null if the stored code is unknown, which would make a later writeToParcel fail
		// on getType.
		this.loadingState = PlaceLoadingState.fromOrdinal(source.readInt());
		// Restores the cached map id so getMapId on the copy can reuse it instead of searching
		// again.
		this.mapId = ParcelHelper.readIntFromParcel(source);
	}

	/**
	 * Derived caches all start unset, so map id, localized text and category are computed on first
	 * access.
	 */
	protected Place(String name, double lat, double lng, Type type, PlaceLoadingState loadingState) {
		super(null);
		this.type = type;
		this.name = name;
		this.geoPoint = new GeoPoint(lat, lng);
		this.loadingState = loadingState;
	}

	public void loadFromAlgoliaAsync() {
		//this method just exists to be overridden by sub-classes as needed
	}

	public void loadFromAlgoliaAsync(boolean offlineOnly) {
		//this method just exists to be overridden by sub-classes as needed
	}

	/**
	 * The base returns false to report that nothing was loaded; subclasses with a data source
	 * override these loaders.
	 */
	public boolean loadFromAlgolia() {
		//this method just exists to be overridden by sub-classes as needed
		return false;
	}

	public boolean loadFromAlgolia(boolean offlineOnly) {
		//this method just exists to be overridden by sub-classes as needed
		return false;
	}

	public boolean loadFromLocalDb(ContentResolver contentResolver) {
		//this method just exists to be overridden by sub-classes as needed
		return false;
	}

	/**
	 * Saved places are keyed by their database id and drawn with their primary category's overlay
	 * type; unsaved ones use the unique id and a generic POI pin. Each call takes a fresh label
	 * from PinsLayer.
	 */
	public Overlay toOverlay(int mapId) {
		Overlay overlay = new Overlay();
		if (isSaved()) { // handle a saved place
			overlay.setId(getId());
			overlay.setType(getPrimaryCategory().getOverlayType());
		} else {
			overlay.setId(getUniqueId());
			overlay.setType(Overlay.Type.POIPIN);
		}
		overlay.setMapID(mapId);
		overlay.setLabel(PinsLayer.getNewLabel());
		overlay.setName(getName());
		overlay.setLat(getLat());
		overlay.setLng(getLng());
		return overlay;
	}

	/**
	 * @return true if this Place can be persisted
	 */
	public boolean isPersistable() {
		// The base also makes every persistence hook below throw, so a subclass returning true
		// here must override those too.
		return false;
	}

	/**
	 * @return true if this Place can be edited
	 */
	public boolean isEditable() {
		return false;
	}

	/**
	 * The base is neither public nor private; subclasses decide.
	 */
	public boolean isPublic() {
		return false;
	}

	public boolean isPrivate() {
		return false;
	}

	/*
	API: Setters and Getters for Editables that need to be overridden for editable places (like DocPlaceVO)
	 */
	//Needs to be overridden
	public void setSaved(boolean saved) {
		// Reached only when a subclass that does not support saving is treated as editable;
		// supporting subclasses override it.
		throw new RuntimeException("This Place cannot be saved. How on earth did you get here?!");
	}


	//Needs to be overridden
	public void setUserNote(String userNote) {
		throw new RuntimeException("This Place cannot have a userNote. How on earth did you get here?!");
	}

	//Needs to be overridden
	public void setName(String name) {
		throw new RuntimeException("This Place cannot be edited. How on earth did you get here?!");
	}

	/*
	END API: Setters and Getters for Editables that need to be overridden for editable places (like DocPlaceVO)
	 */

	/*
	API: Persistence-related methods that need to be overridden by editable places (like DocPlaceVO)
	 */

	@Override
	protected void setItemContentUri(Uri itemContentUri) {
		// All persistence hooks throw in the base, so passing a plain Place to persistence code
		// fails at the first hook it calls.
		throw new RuntimeException("This Place cannot be persisted. How on earth did you get here?!");
	}

	@Override
	protected Uri getItemContentUri() {
		throw new RuntimeException("This Place cannot be persisted. How on earth did you get here?!");
	}

	@NonNull
	@Override
	protected Uri getContentUri() {
		throw new RuntimeException("This Place cannot be persisted. How on earth did you get here?!");
	}

	@Override
	protected ContentValues toContentValues() {
		throw new RuntimeException("This Place cannot be persisted. How on earth did you get here?!");
	}

	@NonNull
	@Override
	protected DeletionMode getDeletionMode() {
		throw new RuntimeException("This Place cannot be persisted. How on earth did you get here?!");
	}

	/*
	END API: Persistence-related methods that need to be overridden by editable places (like DocPlaceVO)
	 */

	protected void resetLazyLoadedFields() {
		// Clears only the language-dependent caches and category so the next getter recomputes
		// them from current data and UI language; map id and downloaded maps have their own
		// resets.
		localizedName = null;
		localizedWikiAbstract = null;
		localizedWikiUri = null;
		primaryCategory = null;
	}

	public Type getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/**
	 * Does not clear localizedName, so a cached localized name stays until resetLazyLoadedFields
	 * is called.
	 */
	void internalSetName(String name) {
		this.name = name;
	}

	public double getLat() {
		return geoPoint.getLatitude();
	}

	/**
	 * Does not clear downloadedMapIds or mapId, which were derived from the old point; call
	 * resetPossibleMapIds and resetMapId after moving a place.
	 */
	void internalSetLocation(double lat, double lng) {
		this.geoPoint = new GeoPoint(lat, lng);
	}

	public double getLng() {
		return geoPoint.getLongitude();
	}

	PlaceLoadingState getLoadingState() {
		return loadingState;
	}

	void internalSetLoadingState(PlaceLoadingState loadingState) {
		this.loadingState = loadingState;
	}

	/**
	 * Picks the downloaded map whose center is nearest to the place. Example: maps A at 2 km and B
	 * at 5 km; if A comes first it becomes best at 2000 m and B fails the distance test. If the
	 * place has unique id 42 and is not in A's data, A is passed over and B wins. Returns 0 when
	 * no map qualifies.
	 */
	public final int getMapId() {
		if (mapId == null) {
			Collection<DownloadedMap> maps = getDownloadedMaps();
			// Starting at Double.MAX_VALUE lets the first non-null map always pass the distance
			// test.
			double minDist = Double.MAX_VALUE;
			DownloadedMap best = null;
			for (DownloadedMap map : maps) {
				if (map != null) {
					double dist = getDistance(new GeoPoint(map.getCenterLat(), map.getCenterLng()));
					if (dist < minDist) {
						// places without a unique id qualify; others only if they exist in this map's offline data
						if ((getUniqueId() <= 0) || OfflinePlaceHelper.PlaceExistsInMap(map.getId(), getUniqueId())) {
							best = map;
							minDist = dist;
						}
					}
				}
			}

			mapId = best != null ? best.getId() : null;
		}
		// Callers get 0, never null, when no map was found.
		return mapId != null ? mapId : 0;
	}

	public final void resetMapId() {
		this.mapId = null;
	}

	/**
	 * Fetched once using the point at that moment and cached until resetPossibleMapIds.
	 */
	public final Collection<DownloadedMap> getDownloadedMaps() {
		if (downloadedMapIds == null) {
			downloadedMapIds = MapManager.getInstance().getRenderableDownloadedMapsAt(geoPoint);
		}
		return downloadedMapIds;
	}

	public final void resetPossibleMapIds() {
		this.downloadedMapIds = null;
	}

	/**
	 * Sets the cache directly and bypasses the nearest-map search.
	 */
	final void internalSetDownloadedMapId(int mapId) {
		this.mapId = mapId;
	}

	/**
	 * Falls back from the UI-language name to the base name and then to that language's wiki
	 * title. Example: UI "de", getNameDe() null and name empty, so the German wiki title is used.
	 * A language not in the switch leaves both null, so only getName applies. A null result is not
	 * effectively cached and is recomputed on each call.
	 */
	public final String getLocalizedName() {
		if (localizedName == null) {
			String wikiTitle = null;
			switch (DeviceHelper.getCurrentUILanguageConstant().getUiLang()) {
				case "en":
					localizedName = getNameEn();
					wikiTitle = getWikiTitleEn();
					break;
				case "de":
					localizedName = getNameDe();
					wikiTitle = getWikiTitleDe();
					break;
				case "fr":
					localizedName = getNameFr();
					wikiTitle = getWikiTitleFr();
					break;
				case "es":
					localizedName = getNameEs();
					wikiTitle = getWikiTitleEs();
					break;
				case "it":
					localizedName = getNameIt();
					wikiTitle = getWikiTitleIt();
			}
			if (StringHelper.isEmpty(localizedName)) {
				localizedName = getName();
			}
			if (StringHelper.isEmpty(localizedName)) {
				localizedName = wikiTitle;
			}
		}
		return localizedName;
	}

	/**
	 * No fallback here: unsupported UI languages or missing abstracts give null, which is
	 * recomputed on each call.
	 */
	public final String getLocalizedWikiAbstract() {
		if (localizedWikiAbstract == null) {
			switch (DeviceHelper.getCurrentUILanguageConstant().getUiLang()) {
				case "en":
					localizedWikiAbstract = getWikiAbstractEn();
					break;
				case "de":
					localizedWikiAbstract = getWikiAbstractDe();
					break;
				case "fr":
					localizedWikiAbstract = getWikiAbstractFr();
					break;
				case "es":
					localizedWikiAbstract = getWikiAbstractEs();
					break;
				case "it":
					localizedWikiAbstract = getWikiAbstractIt();
					break;
			}
		}
		return localizedWikiAbstract;
	}

	/**
	 * True only when a localized wiki URI exists, the place's map is a renderable download with a
	 * localized wiki directory, and the file at that URI exists on disk; the file check runs on
	 * every call.
	 */
	public final boolean hasLocalizedWikiArticle() {
		boolean hasArticle = false;
		if (hasLocalizedWiki()) {
			final DownloadedMap dlMap = MapManager.getInstance().getRenderableDownloadedMap(getMapId());
			if (dlMap != null) {
				final String uri = getLocalizedWikiUri();
				final File wikidir = dlMap.getWikiDirLocalized();
				if (wikidir != null && uri != null) {
					hasArticle = new File(wikidir, uri).exists();
				}
			}
		}
		return hasArticle;
	}

	/**
	 * Reports only that a URI is known, not that the article file is downloaded; use
	 * hasLocalizedWikiArticle for that.
	 */
	public boolean hasLocalizedWiki() {
		return getLocalizedWikiUri() != null;
	}

	/**
	 * Same language switch as the abstract; the URI is resolved against the map's localized wiki
	 * directory in hasLocalizedWikiArticle.
	 */
	public String getLocalizedWikiUri() {
		if (localizedWikiUri == null) {
			switch (DeviceHelper.getCurrentUILanguageConstant().getUiLang()) {
				case "en":
					localizedWikiUri = getWikiUriEn();
					break;
				case "de":
					localizedWikiUri = getWikiUriDe();
					break;
				case "fr":
					localizedWikiUri = getWikiUriFr();
					break;
				case "es":
					localizedWikiUri = getWikiUriEs();
					break;
				case "it":
					localizedWikiUri = getWikiUriIt();
					break;
			}
		}
		return localizedWikiUri;
	}

	@NonNull
	public final Category getPrimaryCategory() {
		if (primaryCategory == null) {
			List<Category> categories = getCategories();
			if (categories != null && !categories.isEmpty()) {
				primaryCategory = categories.get(0);
			} else {
				primaryCategory = OfflineCategorySingleton.getInstance().getCategory(OfflineCategory.OFFLINE_CATEGORY_USER_PIN); // fallback category
			}
		}
		return primaryCategory;
	}

	public String getDisplayableAddress() {
		return null;
	}

	/**
	 * Returns the value stored by setDistance, or -1 if none was stored.
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * -1 marks a missing origin, since real distances in meters are never negative.
	 */
	public double getDistance(GeoPoint fromPoint) {
		return fromPoint == null ? -1 : geoPoint.distanceToMeters(fromPoint);
	}

	public double getDistance(Location fromLocation) {
		return fromLocation == null ? -1 : getDistance(new GeoPoint(fromLocation));
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * A null point stores -1.
	 */
	public void setDistance(GeoPoint fromPoint) {
		this.distance = getDistance(fromPoint);
	}

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	/*
	API: getters that are overridden in more specialized classes
	 */

	public String getUserNote() {
		return null;
	}

	/**
	 * Used by toOverlay as the overlay id for saved places.
	 */
	public Long getId() {
		return null;
	}

	public Long getHubId() {
		return null;
	}

	public Integer getModelVersion() {
		return null;
	}

	/**
	 * @return true if this Place is saved.
	 */
	public boolean isSaved() {
		return false;
	}

	public Long getPrivateAuthorId() {
		return null;
	}

	/**
	 * 0 means no field bits are set; subclasses supply the real bitmap.
	 */
	public long getFieldMap() {
		return 0;
	}

	public boolean hasField(int bit) {
		return false;
	}

	/**
	 * getMapId treats a value of 0 or less as having no unique id, so every downloaded map
	 * qualifies for such places.
	 */
	public long getUniqueId() {
		return 0;
	}

	/**
	 * Null here makes getPrimaryCategory use its fallback category.
	 */
	public List<Category> getCategories() {
		return null;
	}

	/**
	 * Consulted by getLocalizedName; null makes it fall back to getName.
	 */
	public String getNameEn() {
		return null;
	}

	public String getNameDe() {
		return null;
	}

	public String getNameFr() {
		return null;
	}

	public String getNameEs() {
		return null;
	}

	public String getNameIt() {
		return null;
	}

	public String getCuisine() {
		return null;
	}

	public String getDenomination() {
		return null;
	}

	public String getOperator() {
		return null;
	}

	public String getPhone() {
		return null;
	}

	public String getWebsite() {
		return null;
	}

	public String getOpeningHours() {
		return null;
	}

	/**
	 * Return the street name from the address object.
	 *
	 * @return Street name, or <code>null</code> if not available.
	 */
	public String getStreet() {
		return null;
	}

	public String getZip() {
		return null;
	}

	public String getHouseNumber() {
		return null;
	}

	public List<Pair<String, GeoPoint>> getHouseNumbers() {
		return null;
	}

	public int getBoundaryId() {
		return 0;
	}

	public BoundaryHierarchy getBoundaryHierarchy() {
		return null;
	}

	public float getScore() {
		return 0;
	}

	public String getGeneralScoreLabel(Context ctx) {
		return null;
	}

	/**
	 * Last fallback of getLocalizedName for the matching UI language.
	 */
	public String getWikiTitleEn() {
		return null;
	}

	public String getWikiTitleDe() {
		return null;
	}

	public String getWikiTitleFr() {
		return null;
	}

	public String getWikiTitleEs() {
		return null;
	}

	public String getWikiTitleIt() {
		return null;
	}

	public String getWikiAbstractEn() {
		return null;
	}

	public String getWikiAbstractDe() {
		return null;
	}

	public String getWikiAbstractFr() {
		return null;
	}

	public String getWikiAbstractEs() {
		return null;
	}

	public String getWikiAbstractIt() {
		return null;
	}

	public String getWikiUriEn() {
		return null;
	}

	public String getWikiUriDe() {
		return null;
	}

	public String getWikiUriFr() {
		return null;
	}

	public String getWikiUriEs() {
		return null;
	}

	public String getWikiUriIt() {
		return null;
	}

	public Float getWikiScore() {
		return null;
	}

	public String getLocationDescription() {
		return null;
	}

	public String getLocationDescriptionEn() {
		return null;
	}

	public String getLocationDescriptionDe() {
		return null;
	}

	public String getLocationDescriptionFr() {
		return null;
	}

	public String getLocationDescriptionEs() {
		return null;
	}

	public String getLocationDescriptionIt() {
		return null;
	}

	public String getLocalizedLocationDescription() {
		return null;
	}

	public String getLocationDescriptionGlobal() {
		return null;
	}

	public String getLocationDescriptionGlobalEn() {
		return null;
	}

	public String getLocationDescriptionGlobalDe() {
		return null;
	}

	public String getLocationDescriptionGlobalFr() {
		return null;
	}

	public String getLocationDescriptionGlobalEs() {
		return null;
	}

	public String getLocationDescriptionGlobalIt() {
		return null;
	}

	public String getLocalizedLocationDescriptionGlobal() {
		return null;
	}

	public boolean hasBooking() {
		return false;
	}

	public Long getBookingId() {
		return null;
	}

	public Float getBookingPriceMin() {
		return null;
	}

	public Float getBookingPriceMax() {
		return null;
	}

	public String getBookingPriceLabel(Context ctx) {
		return null;
	}

	public Float getBookingRating() {
		return null;
	}

	public String getBookingUrl() {
		return null;
	}

	public String getBookingImage() {
		return null;
	}

	public String getBookingCurrency() {
		return null;
	}

	public Integer getBookingReviewsNumber() {
		return null;
	}

	public String getBookingReviewsNumberLabel(Context ctx) {
		return null;
	}

	public Float getBookingReviewsScore() {
		return null;
	}

	/**
	 * Check if a bitmap flag/feature is present in this Place
	 *
	 * @param bit the bitmap entry to check
	 * @return true if the feature is present
	 */
	public boolean checkFieldMap(int bit){
		// The base reports no flag for any bit.
		return false;
	}

	/**
	 * Check if a data source or property has been set in this Place.
	 *
	 * @param dataSourceFlag the given data source bit to check
	 * @return true if the place has been set by the given data source or has the indicated property
	 */

	public boolean checkDataSourceMap(int dataSourceFlag) {
		return false;
	}

	public String getBookingReviewsScoreLabel(Context ctx) {
		return null;
	}

	public List<Recommendation> getRecommendations() {
		return null;
	}

	public OpeningHours getComplexOpeningHours() {
		return null;
	}

	public String getAddress() {
		return null;
	}

	public String getCity() {
		return null;
	}

	public String getState() {
		return null;
	}

	public String getCountryCode() {
		return null;
	}

	public Integer getPriceLevel() {
		return null;
	}

	public String getTwitter() {
		return null;
	}

	public String getFacebook() {
		return null;
	}

	public List<String> getOnlineCategoryIds() {
		return null;
	}

	public List<String> getGygIds() {
		return null;
	}

	public Boolean getTakesReservations() {
		return null;
	}

	public Boolean getTakesCreditCards() {
		return null;
	}

	public Boolean getHasOutdoorSeating() {
		return null;
	}

	public Boolean getHasParking() {
		return null;
	}

	public Boolean getHasStreetParking() {
		return null;
	}

	public Boolean getHasValetParking() {
		return null;
	}

	public Boolean getHasWifi() {
		return null;
	}

	public Boolean getHasMusic() {
		return null;
	}

	public Boolean getHasCoatcheck() {
		return null;
	}

	public Boolean getHasRestroom() {
		return null;
	}

	public Boolean getIsWheelchairAccessible() {
		return null;
	}

	public Integer getExtraWifiInfo() {
		return null;
	}

	public List<String> getPhrases() {
		return null;
	}
	/*
	END API: getters that are overridden in more specialized classes
	 */

	@Override
	public int describeContents() {
		// No file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Type goes first so a reader can learn it before calling the constructor, which takes it
		// as an argument.
		dest.writeInt(this.type.getType());
		// Persistable state sits between the type and the name, matching super(source) in the
		// Parcel constructor.
		super.writeToParcel(dest);
		ParcelHelper.writeStringToParcel(dest, name);
		dest.writeDouble(geoPoint.getLatitude());
		dest.writeDouble(geoPoint.getLongitude());
		// loadingState must be non-null here or getType throws.
		dest.writeInt(loadingState.getType());
		// Distance, downloaded maps and localized caches are not written and are recomputed after
		// unparcelling.
		ParcelHelper.writeIntToParcel(dest, mapId);
	}
}
