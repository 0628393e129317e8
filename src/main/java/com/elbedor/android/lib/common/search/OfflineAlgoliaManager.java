/*
 * Lazily opens and caches offline search indices: place and boundary indices per downloaded map
 * id, and category-name indices per language. Each getter is synchronized and returns the cached
 * index if one exists. Otherwise it builds one from a readable file and caches it only on success,
 * so a missing or failed file gives null and a retry on the next call. A map whose index fails to
 * open is deleted. updateCategoryIndices copies bundled category files from assets into the app
 * files directory, where getCategoryIndex looks for them, and records a version in shared
 * preferences.
 */
package com.elbedor.android.lib.common.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.algolia.search.Index;
import com.crashlytics.android.Crashlytics;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.offlinealgolia.BoundaryIndexable;
import com.elbedor.android.lib.poi.entities.offlinealgolia.CategoryIndexable;
import com.elbedor.android.lib.poi.entities.offlinealgolia.PlaceIndexable;

import java.io.File;
import java.util.HashMap;

public class OfflineAlgoliaManager {
	private static OfflineAlgoliaManager instance;
	
	/**
	 * Keyed by map id; entries are added only after a successful load and are not removed here.
	 */
	private final SparseArray<Index<PlaceIndexable>> searchIndices = new SparseArray<>();
	private final SparseArray<Index<BoundaryIndexable>> boundaryIndices = new SparseArray<>();
	private final HashMap<Language, Index<CategoryIndexable>> categoryIndices = new HashMap<>();

	/**
	 * Raising this makes updateCategoryIndices recopy the asset files once, because the stored
	 * version is then lower.
	 */
	private static final int CONF_VERSION_CATEGORYNAMES_ALGOLIA = 3;
	private static final String ALGOLIA_CATEGORY_INDEX_FILE = "category_names.idx";

    public static OfflineAlgoliaManager getInstance() {
		if(instance == null) {
			instance = new OfflineAlgoliaManager();
		}
		return instance;
	}
	
	private OfflineAlgoliaManager() {
		// The offline library is initialised when the singleton is first created, before any Index
		// is constructed through this class.
		Index.initLibrary(ElbedorBuildConfig.getOfflineAlgoliaKey());
	}
	
	public synchronized Index<PlaceIndexable> getSearchIndex(int mapId) {
		Index<PlaceIndexable> result = searchIndices.get(mapId);
		
		if(result == null) {
			MapManager mm = MapManager.getInstance();
			DownloadedMap map = mm.getDownloadedMap(mapId);
			
			if(map != null) {
				File algoliaFile = map.getAlgoliaIndexFile();
				// A missing or unreadable file returns null without touching the map, unlike a
				// file that exists but fails to open.
				if(algoliaFile!=null && algoliaFile.exists() && algoliaFile.canRead()) {
					try {
						result = new Index<>(CityMaps2GoApplication.get(), algoliaFile.getAbsolutePath(), PlaceIndexable.class);
					} catch(Throwable e) {
						Logger.d("OfflineAlgoliaManager.getSearchIndex", "failed to load Algolia indexes for map " + mapId + ", reason: " + e);
						// A map whose index cannot be opened is deleted with status
						// UNEXPECTEDLY_MISSING.
						mm.deleteDownloadedMap(map, DownloadedMap.Status.UNEXPECTEDLY_MISSING, true, true, true, false);
                        try {
                            // Reporting is wrapped so that a failure inside the crash reporter
                            // cannot escape this method.
                            Crashlytics.logException(e);
                        } catch(Throwable t) {
                            Logger.e("OfflineAlgoliaManager.getSearchIndex", "Could not log exception", t);
                        }
                    }
					
					// Only non-null results are cached, so the next call retries the load.
					if(result!=null) {
						searchIndices.put(mapId, result);
					}
				}
			}
		}
		
		return result;
	}

	public synchronized Index<BoundaryIndexable> getBoundaryIndex(int mapId) {
		// Same load, cache and delete-on-failure flow as getSearchIndex, using the map's boundary
		// index file.
		Index<BoundaryIndexable> result = boundaryIndices.get(mapId);

		if(result == null) {
			MapManager mm = MapManager.getInstance();
			DownloadedMap map = mm.getDownloadedMap(mapId);

			if(map != null) {
				File internalStorageBoundaryIndex = map.getBoundaryIndexFile();
				if(internalStorageBoundaryIndex!=null && internalStorageBoundaryIndex.exists() && internalStorageBoundaryIndex.canRead()) {
					try {
						result = new Index<>(CityMaps2GoApplication.get(), internalStorageBoundaryIndex.getAbsolutePath(), BoundaryIndexable.class);
					} catch(Throwable e) {
						Logger.d("OfflineAlgoliaManager.getBoundaryIndex", "failed to load Boundary indexes for map " + mapId + ", reason: " + e);
						mm.deleteDownloadedMap(map, DownloadedMap.Status.UNEXPECTEDLY_MISSING, true, true, true, false);
                        try {
                            Crashlytics.logException(e);
                        } catch(Throwable t) {
                            Logger.e("OfflineAlgoliaManager.getBoundaryIndex", "Could not log exception", t);
                        }
                    }

					if(result!=null) {
						boundaryIndices.put(mapId, result);
					}
				}
			}
		}

		return result;
	}

	public synchronized Index<CategoryIndexable> getCategoryIndex(Context ctx, Language lang) {
		Index<CategoryIndexable> result = categoryIndices.get(lang);

		if(result == null) {
			File indexRoot = ctx.getFilesDir();
			// The file sits in a per-language subdirectory of the files dir, the same directories
			// updateCategoryIndices copies into.
			File algoliaFile = new File(new File(indexRoot, lang.getLang()), ALGOLIA_CATEGORY_INDEX_FILE);

            if(algoliaFile.exists() && algoliaFile.canRead()) {
                try {
                    result = new Index<>(CityMaps2GoApplication.get(), algoliaFile.getAbsolutePath(), CategoryIndexable.class);
                } catch(Throwable e) {
                    Logger.d("OfflineAlgoliaManager.getCategoryIndex", "failed to load Category indexes for language " + lang + ", reason: " + e);
                    try {
                        Crashlytics.logException(e);
                    } catch(Throwable t) {
                        Logger.e("OfflineAlgoliaManager.getBoundaryIndex", "Could not log exception", t);
                    }
                }

                if(result!=null) {
                    categoryIndices.put(lang, result);
                }
            }
		}

		return result;
	}

	public boolean updateCategoryIndices(Context ctx) {
        return updateCategoryIndices(ctx, false);
    }

    public boolean updateCategoryIndices(Context ctx, boolean forceUpdate) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final File categoryIndexDir = ctx.getFilesDir();

        // A missing preference reads as 0, which is below the current version 3, so a fresh
        // install copies the files.
        int version = prefs.getInt("catnamesversionalgolia", 0);
        Logger.d("OfflineCategorySingleton.updateCategoryIndices", "local version " + version + "new version " + CONF_VERSION_CATEGORYNAMES_ALGOLIA);
        if(version < CONF_VERSION_CATEGORYNAMES_ALGOLIA || forceUpdate) {
            Logger.d("OfflineCategorySingleton.updateCategoryIndices", "Updating the index");
            // Five languages are copied from assets lib/<lang>/ into files/<lang>/. An exception
            // in any copy skips the version write, so the next call tries again.
            try {
                //copy category name indexes
                FileHelper.copyAssetsFile(ctx, new File(new File("lib", "en"), ALGOLIA_CATEGORY_INDEX_FILE), new File(categoryIndexDir, "en"));
                FileHelper.copyAssetsFile(ctx, new File(new File("lib", "de"), ALGOLIA_CATEGORY_INDEX_FILE), new File(categoryIndexDir, "de"));
                FileHelper.copyAssetsFile(ctx, new File(new File("lib", "fr"), ALGOLIA_CATEGORY_INDEX_FILE), new File(categoryIndexDir, "fr"));
                FileHelper.copyAssetsFile(ctx, new File(new File("lib", "es"), ALGOLIA_CATEGORY_INDEX_FILE), new File(categoryIndexDir, "es"));
                FileHelper.copyAssetsFile(ctx, new File(new File("lib", "it"), ALGOLIA_CATEGORY_INDEX_FILE), new File(categoryIndexDir, "it"));

                // The version is saved only after all copies succeed.
                prefs.edit().putInt("catnamesversionalgolia", CONF_VERSION_CATEGORYNAMES_ALGOLIA).apply();
                return true;
            } catch(Exception e) {
                Logger.d("OfflineCategorySingleton.updateCategoryIndices");
            }
        } else {
            return true;
        }

        // Reached only when a copy threw; the caller gets false.
        return false;
    }
}
