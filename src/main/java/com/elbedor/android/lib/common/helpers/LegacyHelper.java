/*
 * Moves data from older app storage into the current stores, once per upgrade. migrate compares
 * the stored app version with a per-flavour threshold for each step and runs only the steps whose
 * threshold the old version does not exceed. The steps run in a fixed order: map records from the
 * old map database, then unsynced usage events from the hub database. The stored version advances
 * only when no step that ran has failed, so any failing step runs again on the next call. Each
 * step returns true when there is nothing to migrate, so a missing source does not block the
 * version update.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.hub.database.HubDatabase;
import com.elbedor.android.lib.hub.entities.HubEvent;
import com.elbedor.android.lib.hub.entities.HubEventAttribute;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LegacyHelper {

	/**
	 * Returns true only when the current version code was written to preferences. Example: a guide
	 * app with stored version 300 runs the map step (300 <= 386) and, if that succeeds, the event
	 * step (300 <= 439). A non-guide app with stored version 600 skips the map step (600 > 541)
	 * and runs only the event step (600 <= 699).
	 */
	public static boolean migrate(Context context) {
		boolean maySetVersion = false;

		PreferenceHelper pref = PreferenceHelper.getInstance(context);
		final boolean isGuide = ElbedorBuildConfig.isGuideApp();
		int appVersionOld = pref.getAppVersion();
		int appVersionNow = ElbedorBuildConfig.getVersionCode();
		
		// the first failing migration stops the chain and keeps the stored version
		if (appVersionOld <= ( isGuide ? 386 : 541 ) && !maps2gosqliteToDownloadedMapsDatabase(context)) {
			Crashlytics.logException(new RuntimeException("ElbedorAppLaunchInit.maps2gosqliteToDownloadedMapsDatabase failed!"));
		} else if (appVersionOld <= ( isGuide ? 439 : 699 ) && !eventsHubDbToEventsDb(context)) {
			Crashlytics.logException(new RuntimeException("ElbedorAppLaunchInit.eventsHubDbToEventsDb failed!"));
		} else {
			pref.setAppVersion(appVersionNow);
			maySetVersion = true;
		}
		
		return maySetVersion;
	}

	/**
	 * Copies each event whose modifyDate is later than its syncDate, together with its attributes,
	 * into the content provider through HubEvent.persist. It then drops both old tables, so rows
	 * the filter left out are removed without being copied. Returns true when either table is
	 * absent, because there is nothing left to do.
	 */
	private static boolean eventsHubDbToEventsDb(Context context) {
		boolean result = false;
		
		SQLiteDatabase oldDb = null;
		Cursor c = null;
		try {
            oldDb = (new HubDatabase(context)).getWritableDatabase();

            String name = "userusageEvent";
            // An empty result means the table is absent, which is treated as already migrated; the
            // finally block closes this cursor on that early return.
            c = oldDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='"+name+"';", null);
            if (c.getCount() == 0) {
                return true;
            }
            c.close();

            name = "userusageEventAttribute";
            c = oldDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='"+name+"';", null);
            if (c.getCount() == 0) {
                return true;
            }
            c.close();


            // The left outer join yields one row per attribute, or a single row with null
            // attribute columns for an event that has none. Ordering by event _id and then
            // attribute _id keeps each event's rows adjacent, which the grouping loop below
            // depends on.
            c = oldDb.rawQuery("select " +
                    "userusageEvent.uuid, " +
                    "userusageEvent.eventName, " +
                    "userusageEvent.eventTime, " +
                    "userusageEvent.appVersionCode, " +
                    "userusageEventAttribute.attrName, " +
                    "userusageEventAttribute.attrValue  " +
                    "from userusageEvent " +
                    "left outer join userusageEventAttribute on userusageEvent.uuid = userusageEventAttribute.eventUuid " +
                    "where userusageEvent.modifyDate > userusageEvent.syncDate order by userusageEvent._id ASC, userusageEventAttribute._id ASC", null, null);
            ContentResolver cr = context.getContentResolver();
            // When the inner loop runs out of rows, moveToNext leaves the cursor after the last
            // row, so this condition ends the outer loop.
            c.moveToFirst();
            while(!c.isAfterLast()) {
                String uuid = c.getString(0);
                String eventName = c.getString(1);
                Date eventTime = new Date(c.getLong(2));
                int appVersionCode = c.getInt(3);

                Collection<HubEventAttribute> attrs = new ArrayList<HubEventAttribute>();

                // collect all attribute rows belonging to the same event
                do {
                    // A row produced only by the outer join has both attribute columns null and
                    // adds nothing.
                    if (!(c.isNull(4) || c.isNull(5))) {
                        HubEventAttribute attr = new HubEventAttribute(c.getString(4), c.getString(5));
                        attrs.add(attr);
                    }
                    if (!c.moveToNext()) {
                        break;
                    }
                }
                while (uuid.equals(c.getString(0)));

                // HubEvent receives null rather than an empty collection when the event had no
                // attributes.
                if (attrs.isEmpty()) {
                    attrs = null;
                }

                HubEvent e = new HubEvent(uuid, eventName, eventTime, appVersionCode, attrs);
                e.persist(cr);
            }

            // The attribute table is dropped before the event table; after both are gone, later
            // calls return true at the table checks.
            oldDb.execSQL("drop table userusageEventAttribute;");
            oldDb.execSQL("drop table userusageEvent;");

            result = true;
		} catch (Throwable e) {
            // A missing table that is only found at query time still counts as success; any other
            // error returns false, so migrate keeps the old version.
            if (e instanceof SQLiteException && e.getMessage() != null && e.getMessage().contains("no such table")) {
                result = true;
            } else {
                Logger.e("LegacyHelper.eventsHubDbToEventsDb", "Could not migrate database", e);
                Crashlytics.logException(e);
            }
		} finally {
			if (c != null) {
				c.close();
			}
			if (oldDb != null) {
				oldDb.close();
			}
		}
		return result;
	}

	/**
	 * Reads every row of the old MAPS table into DownloadedMap objects, registers and persists
	 * them, and then deletes the old file. Returns false only when an exception escapes the main
	 * block.
	 */
	private static boolean maps2gosqliteToDownloadedMapsDatabase(Context context) {
		File maps2goFile = new File(context.getFilesDir(), "Maps2Go.sqlite");
		if (!maps2goFile.exists()) {
			// check old location
			maps2goFile = context.getDatabasePath("Maps2Go.sqlite");
			if (!maps2goFile.exists()) {
				return true;
			}
		}

		SQLiteDatabase db = null;
		Cursor c = null;

		try {
			db = SQLiteDatabase.openDatabase(maps2goFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

            // older databases lack the azimuth and elevation columns
            try {
			    c = db.rawQuery("select MAP_ID, FILE_NAME, MAP_NAME, COUNTRY, LAST_LATITUDE, LAST_LONGITUDE, LAST_ZOOM, LAST_AZIMUTH, LAST_ELEVATION from MAPS", null, null);
            } catch (SQLiteException e) {
                if (e.getMessage() != null && e.getMessage().contains("no such column")) {
                    // The NULL placeholders keep the column count at nine, so indexes 7 and 8 stay
                    // valid and the isNull checks below simply skip them.
                    c = db.rawQuery("select MAP_ID, FILE_NAME, MAP_NAME, COUNTRY, LAST_LATITUDE, LAST_LONGITUDE, LAST_ZOOM, NULL, NULL from MAPS", null, null);
                }
            }

			// This is reached when the first query failed with anything other than a missing
			// column. The step still reports success, so the version is not held back.
			if (c == null) {
				Crashlytics.logException(new RuntimeException("Could not read old map table, although the db should exist. Not trying any further!"));
				return true;
			}

			MapManager mapMgr = MapManager.getInstance();

			while (c.moveToNext()) {
				int mapId = c.getInt(0);
				AvailableMap aMap = mapMgr.getAvailableMap(mapId);
				DownloadedMap dMap;
				// A map that is still in the available catalogue is built from that entry;
				// otherwise it is built from the stored file prefix and names.
				if (aMap != null) {
					dMap = new DownloadedMap(aMap);
				} else {
					String filenamePrefix = c.getString(1);
					String mapNameEn = c.getString(2);
					String countryNameEn = c.getString(3);
					dMap = new DownloadedMap(mapId, filenamePrefix, mapNameEn, countryNameEn, "");
				}
				if (!c.isNull(4)) {
					dMap.setLastLat(c.getDouble(4));
				}
				if (!c.isNull(5)) {
					dMap.setLastLng(c.getDouble(5));
				}
				if (!c.isNull(6)) {
					dMap.setLastZoom(c.getDouble(6));
				}
				if (!c.isNull(7)) {
					dMap.setLastAzi(c.getDouble(7));
				}
				if (!c.isNull(8)) {
					dMap.setLastEle(c.getDouble(8));
				}

				
				// For each of the five languages, a wiki directory that exists and is non-empty
				// marks that language as downloaded and the wiki as intended.
				File wikiDir = dMap.getWikiDirEn();
				if (wikiDir != null && wikiDir.exists() && wikiDir.isDirectory() && wikiDir.list().length> 0) {
					dMap.setWikiIsDownloadedEn(true);
					dMap.setWikiIntended(true);
					dMap.setWikiEverIntended();
				}
				wikiDir = dMap.getWikiDirDe();
				if (wikiDir != null && wikiDir.exists() && wikiDir.isDirectory() && wikiDir.list().length> 0) {
					dMap.setWikiIsDownloadedDe(true);
					dMap.setWikiIntended(true);
					dMap.setWikiEverIntended();
				}
				wikiDir = dMap.getWikiDirFr();
				if (wikiDir != null && wikiDir.exists() && wikiDir.isDirectory() && wikiDir.list().length> 0) {
					dMap.setWikiIsDownloadedFr(true);
					dMap.setWikiIntended(true);
					dMap.setWikiEverIntended();
				}
				wikiDir = dMap.getWikiDirEs();
				if (wikiDir != null && wikiDir.exists() && wikiDir.isDirectory() && wikiDir.list().length> 0) {
					dMap.setWikiIsDownloadedEs(true);
					dMap.setWikiIntended(true);
					dMap.setWikiEverIntended();
				}
				wikiDir = dMap.getWikiDirIt();
				if (wikiDir != null && wikiDir.exists() && wikiDir.isDirectory() && wikiDir.list().length> 0) {
					dMap.setWikiIsDownloadedIt(true);
					dMap.setWikiIntended(true);
					dMap.setWikiEverIntended();
				}

				dMap = mapMgr.createOrUpdateDownloadedMap(dMap, aMap, DownloadedMap.Status.DOWNLOADED_UPTODATE);
				// Maps that fail the sanity check are logged and skipped, but the old file is
				// still deleted below.
				if (dMap.isSaneForPersistence()) {
					mapMgr.addDownloadedMap(dMap);
					dMap.persist(context.getContentResolver(), LocalBroadcastManager.getInstance(context));
				} else {
					Logger.e("LegacyHelper.maps2gosqliteToDownloadedMapsDatabase", "Could not migrate migrate map " +dMap);
				}
			}

			c.close();
			// The cursor and database are set to null once closed, so the finally block does not
			// close them a second time.
			c = null;
			db.close();
			db = null;
			maps2goFile.delete();

			return true;
		} catch (Throwable e) {
            Logger.e("LegacyHelper.maps2gosqliteToDownloadedMapsDatabase", "Could not migrate database", e);
            Crashlytics.logException(e);
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
}
