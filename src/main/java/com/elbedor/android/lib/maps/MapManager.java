/*
 * Keeps a lazily created singleton cache of downloaded maps, keyed by id and loaded from a content
 * provider on first access. It also remembers each map's last seen status, so it can send local
 * broadcasts when a map joins or leaves the installed, renderable or UI-displayable sets. Every
 * read or rebuild of the two cache maps happens while holding downloadedMapsLock.
 * createOrUpdateDownloadedMap, installFromAssets and waiting deletions refuse to run on the main
 * thread. The remaining methods are read-only catalog queries that turn cursor rows into model
 * objects and always close the cursor.
 */
package com.elbedor.android.lib.maps;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.maps.AvailableMapsContract.AvailableMaps;
import com.elbedor.android.lib.maps.AvailableMapsContract.Categories;
import com.elbedor.android.lib.maps.AvailableMapsContract.Continents;
import com.elbedor.android.lib.maps.AvailableMapsContract.Countries;
import com.elbedor.android.lib.maps.AvailableMapsContract.States;
import com.elbedor.android.lib.maps.DownloadedMapsContract.DownloadedMaps;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.Category;
import com.elbedor.android.lib.maps.model.Continent;
import com.elbedor.android.lib.maps.model.Country;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.maps.model.DownloadedMap.Status;
import com.elbedor.android.lib.maps.model.State;
import com.elbedor.android.lib.poi.GeoPoint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class MapManager {
	
	/**
	 * Local broadcast actions sent by updateStatusCache, each only when a map's membership in the
	 * matching status set flips.
	 */
	public static final String BROADCAST_INSTALLED_MAPS_CHANGED = "installedMapsChanged";
	public static final String BROADCAST_RENDERABLE_MAPS_CHANGED = "renderableMapsChanged";
	public static final String BROADCAST_UIDISPLAYABLE_MAPS_CHANGED = "uiDisplayableMapsChanged";
	/**
	 * Name of the optional bundled archive that installFromAssets unzips into the maps directory.
	 */
	private static final String ASSETS_MAP_FILE_NAME = "map.zip";
	
	/**
	 * Guards both cache maps; Java monitors are reentrant, so nested calls such as
	 * loadDownloadedMaps -> addDownloadedMap can take it again.
	 */
	private final Object downloadedMapsLock = new Object();
	/**
	 * Null means "not loaded yet"; every accessor except the broadcast receiver path loads on
	 * seeing null.
	 */
	private Map<Integer, DownloadedMap> downloadedMapsById;
	/**
	 * Last status pushed through updateStatusCache per map id; a missing entry counts as not
	 * installed, not renderable and not UI-displayable.
	 */
	private Map<Integer, Status> downloadedMapsStatusCache;
	
	/**
	 * Cached only after a write test succeeds, so a failed check is retried on the next call.
	 */
	private File downloadedMapsDirectory;
	private File downloadedWikiDirectory;
	
	private Context ctx;
	private ContentResolver cr;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Returns the "maps" folder under the app's external files directory, or null when external
	 * storage is unavailable, a plain file blocking the name cannot be deleted, mkdirs fails, or
	 * the canary test fails. Creating and then deleting ".canary" proves the folder is writable.
	 * If a stale ".canary" already exists, createNewFile returns false, so nothing is cached and
	 * null is returned.
	 */
	@Nullable
	public File getDownloadedMapsDirectory() {
		if(downloadedMapsDirectory == null) {
			File d = ctx.getExternalFilesDir(null);
			if(d == null) {
				return null;
			}
			d = new File(d, "maps");
			if(d.exists() && d.isFile() && !d.delete()) {
				return null;
			}
			if(!d.exists() && !d.mkdirs()) {
				return null;
			}
			File dummy = new File(d, ".canary");
			try {
				if(dummy.createNewFile() && dummy.delete()) {
					downloadedMapsDirectory = d;
				}
			} catch (IOException e) {
			}
			
		}
		return downloadedMapsDirectory;
	}
	
	/**
	 * Same checks and caching as getDownloadedMapsDirectory, but for the "wiki" folder.
	 */
	@Nullable
	public File getDownloadedWikiDirectory() {
		if(downloadedWikiDirectory == null) {
			File d = ctx.getExternalFilesDir(null);
			if(d == null) {
				return null;
			}
			d = new File(d, "wiki");
			if(d.exists() && d.isFile() && !d.delete()) {
				return null;
			}
			if(!d.exists() && !d.mkdirs()) {
				return null;
			}
			File dummy = new File(d, ".canary");
			try {
				if(dummy.createNewFile() && dummy.delete()) {
					downloadedWikiDirectory = d;
				}
			} catch (IOException e) {
			}
			
		}
		return downloadedWikiDirectory;
	}
	
	/**
	 * Must run with downloadedMapsLock held; every caller does so. Both maps are replaced first,
	 * so the addDownloadedMap calls below see a non-null cache and do not reload recursively. Rows
	 * found waiting for download, downloading or unzipping become DOWNLOAD_FAILED. Rows waiting
	 * for deletion have their files removed and become NOT_INSTALLED. These changed rows are
	 * persisted at the end.
	 */
	private void loadDownloadedMaps() {
		synchronized(downloadedMapsLock) {
			downloadedMapsById = new HashMap<Integer, DownloadedMap>();
			downloadedMapsStatusCache = new HashMap<Integer, Status>();
		}
		List<DownloadedMap> loadedMaps = new ArrayList<DownloadedMap>();
		List<DownloadedMap> dirtyMaps = new ArrayList<DownloadedMap>();
		DownloadedMap m;
		Cursor c = null;
		try {
			c = cr.query(DownloadedMaps.getContentUri(), DownloadedMaps.Projection.projection, null, null, DownloadedMaps.getDefaultSortOrder());
			if(c != null) {
				while(c.moveToNext()) {
					m = new DownloadedMap(c);
					switch(m.getStatus()) {
					case WAITING_FOR_DOWNLOAD:
					case DOWNLOADING:
					case UNZIPPING:
						m.setStatus(Status.DOWNLOAD_FAILED);
						dirtyMaps.add(m);
						break;
					case WAITING_FOR_DELETION:
						m.setStatus(Status.NOT_INSTALLED);
						m.deleteFiles(true);
						dirtyMaps.add(m);
						break;
						
					default:
						break;
					}
					
					// Every row goes into the cache, whether or not its status was changed above.
					loadedMaps.add(m);
				}
			}else{
				// With a null cursor the cache stays empty but non-null, so later calls treat it
				// as loaded and do not query again.
				Crashlytics.log(Log.ERROR, "MapManager.loadDownloadedMaps", "Could not load downloaded maps, Cursor is null!");
				Logger.e("MapManager.loadDownloadedMaps", "Could not load downloaded maps, Cursor is null!");
			}
		}finally {
			if(c != null) {
				c.close();
			}
		}
		for(DownloadedMap m0 : loadedMaps) {
			// Also seeds the status cache. Because the old status is null, each loaded map that is
			// installed, renderable or displayable fires the matching broadcast.
			addDownloadedMap(m0);
			// maps older than version 40 are removed
			if(m0.getStatus() == Status.DOWNLOADED_UPTODATE && m0.getVersion() < 40) {
				// Up-to-date maps below version 40 lose their files and are persisted at once with
				// the broadcast manager. The dirty maps below are persisted without one.
				m0.setStatus(Status.NOT_RENDERABLE_REMOVED);
				m0.deleteFiles(true);
				m0.persist(cr, localBroadcastManager);
			}
		}
		// A map cannot be in both lists: dirty maps were moved off DOWNLOADED_UPTODATE above.
		for(DownloadedMap m0 : dirtyMaps) {
			m0.persist(cr, null);
		}
	}
	
	/**
	 * Loads the cache if needed; returns null for an unknown id.
	 */
	public DownloadedMap getDownloadedMap(int id) {
		return getDownloadedMap(id, true);
	}
	
	/**
	 * Null both for an unknown id and for a known map whose status is not renderable.
	 */
	public DownloadedMap getRenderableDownloadedMap(int id) {
		DownloadedMap m = getDownloadedMap(id, true);
		if(m != null && !m.getStatus().isRenderable()) {
			m = null;
		}
		return m;
	}
	
	/**
	 * With loadIfNotYetLoaded false, an unloaded cache yields null without touching the content
	 * provider.
	 */
	private DownloadedMap getDownloadedMap(int id, boolean loadIfNotYetLoaded) {
		synchronized (downloadedMapsLock) {
			if(downloadedMapsById == null) {
				if(loadIfNotYetLoaded) {
					loadDownloadedMaps();
				}else{
					return null;
				}
			}
			return downloadedMapsById.get(id);
		}
	}
	
	/**
	 * Builds a new sorted set under the lock using DownloadedMap's natural ordering; entries that
	 * compare as equal collapse into one. A null filter accepts nothing and returns an empty set.
	 */
	public Collection<DownloadedMap> getDownloadedMaps(DownloadedMapFilter downloadedMapFilter) {
		SortedSet<DownloadedMap> result = new TreeSet<DownloadedMap>();
		synchronized (downloadedMapsLock) {
			if(downloadedMapsById == null) {
				loadDownloadedMaps();
			}
			for(DownloadedMap m : downloadedMapsById.values()) {
				if(downloadedMapFilter != null && downloadedMapFilter.accept(m)) {
					result.add(m);
				}
			}
			return result;
		}
	}
	
	public List<DownloadedMap> getRenderableDownloadedMaps() {
		return new ArrayList<DownloadedMap>(getDownloadedMaps(new DownloadedMapFilter() {

			@Override
			public boolean accept(DownloadedMap m) {
				return m.getStatus().isRenderable();
			}
		}));
	}
	
	public List<DownloadedMap> getInstalledDownloadedMaps() {
		return new ArrayList<DownloadedMap>(getDownloadedMaps(new DownloadedMapFilter() {

			@Override
			public boolean accept(DownloadedMap m) {
				return m.getStatus().isInstalled();
			}
		}));
	}
	
	public Collection<DownloadedMap> getUIDisplayableDownloadedMaps() {
		return getDownloadedMaps(new DownloadedMapFilter() {

			@Override
			public boolean accept(DownloadedMap m) {
				return m.getStatus().isUIDisplayable();
			}
		});
	}
	
	/**
	 * Among UI-displayable maps that cover the point, picks the one whose center is nearest by
	 * distanceToMeters. For example, centers 2 km and 5 km away pick the 2 km map. On equal
	 * distances the first map in sort order wins; if no map covers the point, the result is null.
	 */
	public DownloadedMap getUIDisplayableDownloadedMapClosestTo(@NonNull final GeoPoint latLng) {
		Collection<DownloadedMap> containingMaps = getDownloadedMaps(new DownloadedMapFilter() {

			@Override
			public boolean accept(DownloadedMap m) {
				return m.getStatus().isUIDisplayable() && m.covers(latLng);
			}
		});
		
		// Starting at Double.MAX_VALUE lets the first finite distance replace it.
		double minDistance = Double.MAX_VALUE;
		DownloadedMap closestMap = null;
		for(DownloadedMap containingMap : containingMaps) {
			if(containingMap != null) {
				double distance = latLng.distanceToMeters(new GeoPoint(containingMap.getCenterLat(), containingMap.getCenterLng()));
				if (distance < minDistance) {
					minDistance = distance;
					closestMap = containingMap;
				}
			}			
		}
		return closestMap;
	}
	
	public Collection<DownloadedMap> getRenderableDownloadedMapsAt(@NonNull final GeoPoint latLng) {
		return getDownloadedMaps(new DownloadedMapFilter() {

			@Override
			public boolean accept(DownloadedMap m) {
				return m.getStatus().isRenderable() && m.covers(latLng);
			}
		});
	}
	
	/**
	 * Each check negates both sides, so it is true exactly when membership changed. For example,
	 * old null (false) and new installed (true) compare as true != false, so a broadcast is sent.
	 * Two installed statuses give false != false, so nothing is sent.
	 */
	private void updateStatusCache(DownloadedMap m) {
		synchronized (downloadedMapsLock) {
			Status oldStatus = downloadedMapsStatusCache.get(m.getId());
			downloadedMapsStatusCache.put(m.getId(), m.getStatus());
			
			//BROADCAST_INSTALLED_MAPS_CHANGED
			if(!(oldStatus != null && oldStatus.isInstalled()) != !m.getStatus().isInstalled()) {
				Intent imc = new Intent(BROADCAST_INSTALLED_MAPS_CHANGED);
				localBroadcastManager.sendBroadcast(imc);
			}
			
			//BROADCAST_RENDERABLE_MAPS_CHANGED
			if(!(oldStatus != null && oldStatus.isRenderable()) != !m.getStatus().isRenderable()) {
				Intent rmc = new Intent(BROADCAST_RENDERABLE_MAPS_CHANGED);
				localBroadcastManager.sendBroadcast(rmc);
			}
			
			//BROADCAST_UIDISPLAYABLE_MAPS_CHANGED
			if(!(oldStatus != null && oldStatus.isUIDisplayable()) != !m.getStatus().isUIDisplayable()) {
				Intent umc = new Intent(BROADCAST_UIDISPLAYABLE_MAPS_CHANGED);
				localBroadcastManager.sendBroadcast(umc);
				// Re-enters the lock it already holds to count the current displayable maps for
				// the crash-report key.
				Crashlytics.setInt("MAPS_DOWNLOADED", getUIDisplayableDownloadedMaps().size());
			}
		}
	}
	
	/**
	 * Throws on the main thread. Creates a map when none is given and copies fields from
	 * availableMap when present. For a renderable target status it opens the ulmdb read-only and
	 * reads it into the map. A missing file gives UNEXPECTEDLY_MISSING; an unsupported or
	 * unreadable db gives NOT_RENDERABLE_REMOVED; both delete the files. The map is neither cached
	 * nor persisted here.
	 */
	@NonNull
	public DownloadedMap createOrUpdateDownloadedMap(DownloadedMap downloadedMap, AvailableMap availableMap, @NonNull Status status) {
		if(Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("addDownloadedMapToRenderer must not be called on the main thread");
		}
		
		if(downloadedMap == null) {
			downloadedMap = new DownloadedMap();
		}
		if(availableMap != null) {
			downloadedMap.update(availableMap);
		}
		if(status.isRenderable()) {
			// let's make really sure we have the files
			File file = downloadedMap.getUlmdbFile();
			SQLiteDatabase db = null;
			try {
				if(file == null) {
					// Thrown on purpose so a missing file takes the same branch as any other
					// NullPointerException raised in this block.
					throw new NullPointerException("ulmdbFile is null");
				}
				db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
				if(!downloadedMap.update(db)) {
					throw new SQLException("Could not read the ulmdb");
				}
			} catch (NullPointerException e) {
				Logger.e("MapManager.addAndUpdateDownloadedMap", "Came across map with missing files: " + downloadedMap.getId(), e);
				status = Status.UNEXPECTEDLY_MISSING;
				downloadedMap.deleteWiki(true);
				downloadedMap.deleteMap(false);
			} catch (MapVersionUnsupportedException | SQLException e) {
				Logger.e("MapManager.addAndUpdateDownloadedMap", "Came across an unsupported map: " + downloadedMap.getId(), e);
				status = Status.NOT_RENDERABLE_REMOVED;
				if(db != null) {
					// Closed before the files are deleted, then nulled so the finally block does
					// not close it again.
					db.close();
					db = null;
				}
				downloadedMap.deleteWiki(true);
				downloadedMap.deleteMap(false);
			} finally{
				if(db != null) {
					db.close();
				}
			}
		}
		downloadedMap.setStatus(status);
		return downloadedMap;
	}
	
	/**
	 * Rejects maps that fail isSaneForPersistence and replaces any entry with the same id.
	 * updateStatusCache takes the lock itself, so it runs after the first block.
	 */
	public void addDownloadedMap(@NonNull DownloadedMap m) {
		if(!m.isSaneForPersistence()) {
			throw new IllegalArgumentException("Cannot add a map that is not sane!");
		}
		synchronized (downloadedMapsLock) {
			if(downloadedMapsById == null) {
				loadDownloadedMaps();
			}
			downloadedMapsById.put(m.getId(), m);
		}
		updateStatusCache(m);
	}
	
	/**
	 * Default full removal: status NOT_INSTALLED, map, localized wiki and wiki all deleted,
	 * without waiting, so the main thread is allowed.
	 */
	public void deleteDownloadedMap(@NonNull DownloadedMap m) {
		deleteDownloadedMap(m, null, true, true, true, false);
	}
	
	/**
	 * The main-thread check applies only when wait is true. The map is taken off the renderer
	 * before its status changes or files go; each chosen delete gets !wait. A null status means
	 * NOT_INSTALLED. The result is persisted, but this method never edits downloadedMapsById
	 * directly.
	 */
	public void deleteDownloadedMap(@NonNull DownloadedMap m, Status status, boolean maps, boolean localizedWiki, boolean wiki, boolean wait) {
		if(wait && Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("addDownloadedMapToRenderer must not be called on the main thread");
		}
		MapRendererGlue.getInstance(ctx).removeMapFromRenderer(m);
		m.setStatus(status != null ? status : Status.NOT_INSTALLED);
		if(maps) {
			m.deleteMap(!wait);
		}
		if(localizedWiki) {
			m.deleteWikiLocalized(!wait);
		}
		if(wiki) {
			m.deleteWiki(!wait);
		}			
		m.persist(cr, localBroadcastManager);
	}
	
	public boolean installFromAssets(Context ctx, int mapId) {
		if(Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("addDownloadedMapToRenderer must not be called on the main thread");
		}
		PreferenceHelper prefs = PreferenceHelper.getInstance(ctx);
		DownloadedMap guideMap = MapManager.getInstance().getRenderableDownloadedMap(mapId);
		int appVersionCode = ElbedorBuildConfig.getVersionCode();
		boolean assetFileExists = FileHelper.assetFileExists(ASSETS_MAP_FILE_NAME, ctx);
		
		boolean success = false;
		// && binds tighter than ||. Installs when there is no renderable map with this id, or when
		// the asset archive exists and the version code is newer than the last recorded one. For
		// example, versionCode 120 with 115 recorded reinstalls; with 120 recorded it skips and
		// reports success.
		if(guideMap == null || assetFileExists && appVersionCode > prefs.getLastGuideMapUpdateAppVersion()) {
			File downloadDir = MapManager.getInstance().getDownloadedMapsDirectory();
			if(downloadDir != null) {
				AvailableMap availableMap = MapManager.getInstance().getAvailableMap(mapId);
				if(availableMap != null) {
					if(guideMap != null) {
						// Only the old map files are removed, synchronously (wait true), before
						// the archive is unpacked over the directory; both wikis are kept.
						MapManager.getInstance().deleteDownloadedMap(guideMap, null, true, false, false, true);
					}
					try {
						if(assetFileExists) {
							InputStream is = ctx.getAssets().open(ASSETS_MAP_FILE_NAME);
							FileHelper.unzip(is, downloadDir);
							// createOrUpdateDownloadedMap may downgrade the requested status if
							// the unpacked ulmdb cannot be opened or read.
							guideMap = MapManager.getInstance().createOrUpdateDownloadedMap(guideMap, availableMap, DownloadedMap.Status.DOWNLOADED_UPTODATE);
						} else {
							// Without an archive the record is still created, marked
							// UNEXPECTEDLY_MISSING.
							guideMap = MapManager.getInstance().createOrUpdateDownloadedMap(guideMap, availableMap, DownloadedMap.Status.UNEXPECTEDLY_MISSING);
						}
						if(guideMap.isSaneForPersistence()) {
							MapManager.getInstance().addDownloadedMap(guideMap);
							guideMap.persist(cr, localBroadcastManager);
							success = true;
							// The version is recorded only on success, so any failure leads to
							// another attempt on the next call.
							prefs.setLastGuideMapUpdateAppVersion(appVersionCode);
							TrackingManager.getInstance().tagEvent("Map_download_attempt", "success_status", "success_finish",
									"action_type", "map_extract_from_assets", "map_id", mapId, "map_discover_channel", "guide_asset_extract", "with_articles", "no");
						}else{
							Logger.e("MapManager.installFromAssets", "map not sane");
						}
					} catch (IOException e) {
						Logger.e("MapManager.installFromAssets", "unzipping failed", e);
					}
				}else{
					Logger.e("MapManager.installFromAssets", "no available map");
				}
			}else{
				Logger.e("MapManager.installFromAssets", "no map download directory");
			}
		}else{
			Logger.i("MapManager.installFromAssets", "no update needed");
			success = true; //no update needed
		}
		// Every non-success path (no directory, no available map, insane map, IOException) is
		// tracked once here.
		if(!success) {
			TrackingManager.getInstance().tagEvent("Map_download_attempt", "success_status", "failure",
					"action_type", "map_extract_from_assets", "map_id", mapId, "map_discover_channel", "guide_asset_extract", "with_articles", "no");
		}
		return success;
	}
	
	/**
	 * Counts cached maps whose isWikiEverIntended is true, loading the cache first if needed.
	 */
	public int getNumberOfWikisEverIntended() {
		int n = 0;
		synchronized (downloadedMapsLock) {
			if(downloadedMapsById == null) {
				loadDownloadedMaps();
			}
			for(DownloadedMap m : downloadedMapsById.values()) {
				if(m.isWikiEverIntended()) {
					n++;
				}
			}
		}
		return n;
	}
	
	/**
	 * Pattern shared by the catalog queries below: query a provider URI in that type's default
	 * sort order, presize the list from getCount, build one model per row, and return an empty
	 * list for a null cursor. The finally block closes the cursor on every path.
	 */
	public List<Continent> getContinents() {
		Cursor c = null;
		try {
			c =	cr.query(Continents.getContentUri(), Continents.Projection.projection, null, null, Continents.getDefaultSortOrder());
			if(c != null) {
				List<Continent> result = new ArrayList<Continent>(c.getCount());
				while(c.moveToNext()) {
					result.add(new Continent(c));
				}
				return result;
			}else{
				return new ArrayList<Continent>();
			}
		}finally {
			if(c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * The countries URI is built under Continents, keyed by the continent id.
	 */
	public List<Country> getCountriesForContinent(int continentId) {
		Cursor c = null;
		try {
			c =	cr.query(Continents.buildCountriesUri(continentId), Countries.Projection.projection, null, null, Countries.getDefaultSortOrder());
			if(c != null) {
				List<Country> result = new ArrayList<Country>(c.getCount());
				while(c.moveToNext()) {
					result.add(new Country(c));
				}
				return result;
			}else{
				return new ArrayList<Country>();
			}
		}finally {
			if(c != null) {
				c.close();
			}
		}
	}
	
	public List<Category> getCategoriesForCountry(int countryId) {
		Cursor c = null;
		try {
			c =	cr.query(Countries.buildCategoriesUri(countryId), Categories.Projection.projection, null, null, Categories.getDefaultSortOrder());
			if(c != null) {
				List<Category> result = new ArrayList<Category>(c.getCount());
				while(c.moveToNext()) {
					result.add(new Category(c));
				}
				return result;
			}else{
				return new ArrayList<Category>();
			}
		}finally {
			if(c != null) {
				c.close();
			}
		}
	}
	
	public List<State> getStatesForCountry(int countryId) {
		Cursor c = null;
		try {
			c =	cr.query(Countries.buildStatesUri(countryId), States.Projection.projection, null, null, States.getDefaultSortOrder());
			if(c != null) {
				List<State> result = new ArrayList<State>(c.getCount());
				while(c.moveToNext()) {
					result.add(new State(c));
				}
				return result;
			}else{
				return new ArrayList<State>();
			}
		}finally {
			if(c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Narrows by both country and category through one nested URI.
	 */
	public List<AvailableMap> getAvailableMapsForCountryAndCategory(int countryId, int categoryId) {
		Cursor c = null;
		try {
			c =	cr.query(Countries.buildCategoriesAvailableMapsUri(countryId, categoryId), AvailableMaps.Projection.projection, null, null, AvailableMaps.getDefaultSortOrder());
			if(c != null) {
				List<AvailableMap> result = new ArrayList<AvailableMap>(c.getCount());
				while(c.moveToNext()) {
					result.add(new AvailableMap(c));
				}
				return result;
			}else{
				return new ArrayList<AvailableMap>();
			}
		}finally {
			if(c != null) {
				c.close();
			}
		}
	}
	
	public List<AvailableMap> getAvailableMapsForCountry(int countryId) {
		Cursor c = null;
		try {
			c =	cr.query(Countries.buildAvailableMapsUri(countryId), AvailableMaps.Projection.projection, null, null, AvailableMaps.getDefaultSortOrder());
			if(c != null) {
				List<AvailableMap> result = new ArrayList<AvailableMap>(c.getCount());
				while(c.moveToNext()) {
					result.add(new AvailableMap(c));
				}
				return result;
			}else{
				return new ArrayList<AvailableMap>();
			}
		}finally {
			if(c != null) {
				c.close();
			}
		}
	}
	
	public List<Category> getCategoriesForState(int stateId) {
		Cursor c = null;
		try {
			c =	cr.query(States.buildCategoriesUri(stateId), Categories.Projection.projection, null, null, Categories.getDefaultSortOrder());
			if(c != null) {
				List<Category> result = new ArrayList<Category>(c.getCount());
				while(c.moveToNext()) {
					result.add(new Category(c));
				}
				return result;
			}else{
				return new ArrayList<Category>();
			}
		}finally {
			if(c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * State-level counterpart of getAvailableMapsForCountryAndCategory.
	 */
	public List<AvailableMap> getAvailableMapsForStateAndCategory(int stateId, int categoryId) {
		Cursor c = null;
		try {
			c =	cr.query(States.buildCategoriesAvailableMapsUri(stateId, categoryId), AvailableMaps.Projection.projection, null, null, AvailableMaps.getDefaultSortOrder());
			if(c != null) {
				List<AvailableMap> result = new ArrayList<AvailableMap>(c.getCount());
				while(c.moveToNext()) {
					result.add(new AvailableMap(c));
				}
				return result;
			}else{
				return new ArrayList<AvailableMap>();
			}
		}finally {
			if(c != null) {
				c.close();
			}
		}
	}
	
	public List<AvailableMap> getAvailableMapsForState(int stateId) {
		Cursor c = null;
		try {
			c =	cr.query(States.buildAvailableMapsUri(stateId), AvailableMaps.Projection.projection, null, null, AvailableMaps.getDefaultSortOrder());
			if(c != null) {
				List<AvailableMap> result = new ArrayList<AvailableMap>(c.getCount());
				while(c.moveToNext()) {
					result.add(new AvailableMap(c));
				}
				return result;
			}else{
				return new ArrayList<AvailableMap>();
			}
		}finally {
			if(c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Returns null for a null cursor or when no row matches; if several rows match, only the first
	 * is used.
	 */
	public AvailableMap getAvailableMap(int id) {
		Cursor c = null;
		try {
			c =	cr.query(AvailableMaps.buildUri(id), AvailableMaps.Projection.projection, null, null, AvailableMaps.getDefaultSortOrder());
			if(c == null || !c.moveToFirst()) {
				return null;
			}
			return new AvailableMap(c);
		}finally {
			if(c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Reverse lookups from one available map to its countries, states and categories follow.
	 */
	public List<Country> getCountriesForAvailableMap(int availableMapId) {
		Cursor c = null;
		try {
			c =	cr.query(AvailableMaps.buildCountriesUri(availableMapId), Countries.Projection.projection, null, null, Countries.getDefaultSortOrder());
			if(c != null) {
				List<Country> result = new ArrayList<Country>(c.getCount());
				while(c.moveToNext()) {
					result.add(new Country(c));
				}
				return result;
			}else{
				return new ArrayList<>();
			}
		}finally {
			if(c != null) {
				c.close();
			}
		}
	}
	
	public List<State> getStatesForAvailableMap(int availableMapId) {
		Cursor c = null;
		try {
			c =	cr.query(AvailableMaps.buildStatesUri(availableMapId), States.Projection.projection, null, null, States.getDefaultSortOrder());
			if(c != null) {
				List<State> result = new ArrayList<State>(c.getCount());
				while(c.moveToNext()) {
					result.add(new State(c));
				}
				return result;
			}else{
				return new ArrayList<State>();
			}
		}finally {
			if(c != null) {
				c.close();
			}
		}
	}
	
	public List<Category> getCategoriesForAvailableMap(int availableMapId) {
		Cursor c = null;
		try {
			c =	cr.query(AvailableMaps.buildCategoriesUri(availableMapId), Categories.Projection.projection, null, null, Categories.getDefaultSortOrder());
			if(c != null) {
				List<Category> result = new ArrayList<Category>(c.getCount());
				while(c.moveToNext()) {
					result.add(new Category(c));
				}
				return result;
			}else{
				return new ArrayList<Category>();
			}
		}finally {
			if(c != null) {
				c.close();
			}
		}
	}
	
	
	/**
	 * Returning true keeps the map in getDownloadedMaps' result; the methods above pass anonymous
	 * implementations.
	 */
	public interface DownloadedMapFilter {
		public boolean accept(DownloadedMap m);
	}
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static MapManager instance;
	@NonNull
	public static MapManager getInstance() {
		if(instance == null) {
			instance = new MapManager();
		}
		return instance;
	}
	/**
	 * Takes the application context from the application singleton and listens for local
	 * "downloadedMapChanged" broadcasts for the life of the instance.
	 */
	private MapManager() {
		ctx = CityMaps2GoApplication.get().getApplicationContext(); 
		cr = ctx.getContentResolver();
		localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("downloadedMapChanged");

		
		 localBroadcastManager.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				DownloadedMap m;
				switch(intent.getAction()) {
				case "downloadedMapChanged":
					// Passes false so a broadcast never triggers a full load. A missing "map_id"
					// extra reads as 0, and ids not in the cache are ignored. Known maps go
					// through updateStatusCache, which may send the three set broadcasts.
					m = getDownloadedMap(intent.getIntExtra("map_id", 0), false);
					if(m != null) {
						updateStatusCache(m);
					}
					break;
				}	
			}
			
		}, filter);
	}
}
