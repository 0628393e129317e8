/*
 * Runs one sync pass for the hub data: onPerformSync waits for app launch init, then calls the
 * profile, timezone, messages, tags and user-tags steps in that fixed order, and finally
 * broadcasts a sync_finished intent. Each step builds a request and hands it to ElbedorHub with
 * one Volley RequestFuture as both the response and the error listener. It then blocks on that
 * future, so the whole pass runs synchronously on the sync thread. Upsync steps give sent local
 * rows the current time as their sync date. Downsync steps merge server entities into local rows
 * by id or by key. A request failure in one step is logged, and the later steps still run.
 */
package com.elbedor.android.lib.hub.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.util.Pair;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubDownsyncTimestamp;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.entities.HubUserMessage;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.elbedor.android.lib.hub.requests.SyncMessagesRequest;
import com.elbedor.android.lib.hub.requests.SyncTagsRequest;
import com.elbedor.android.lib.hub.requests.SyncUserProfileRequest;
import com.elbedor.android.lib.hub.requests.SyncUserTagsRequest;
import com.elbedor.android.lib.hub.requests.UpsyncUserMessagesRequest;
import com.elbedor.android.lib.hub.requests.UpsyncUserTagsRequest;
import com.elbedor.android.lib.hub.requests.UpsyncUserTimezoneRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.hub.responses.MessagesResponse;
import com.elbedor.android.lib.hub.responses.TagsResponse;
import com.elbedor.android.lib.hub.responses.UserProfileResponse;
import com.elbedor.android.lib.hub.responses.UserTagsResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class HubSyncAdapter extends AbstractThreadedSyncAdapter {

    // HubSyncAdapter uses this constant as the last modification date
    // for entities down-synced from the server
    private static final Date DUMMY_DOWNSYNC_DATE = new Date(1L);

	/**
	 * Set in setup from either constructor; every entity query, persist and delete below goes
	 * through this resolver.
	 */
	private ContentResolver mContentResolver;
	/**
	 * Holds the last timezone offset that was upsynced, which syncTimezone compares against.
	 */
	private PreferenceHelper mPreferenceHelper;

	public HubSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		setup(context);
	}

	public HubSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		setup(context);
	}

	private void setup(Context context) {
		mContentResolver = context.getContentResolver();
		mPreferenceHelper = PreferenceHelper.getInstance(context);
	}

    private void onUserPropertyAdded(final HubUserProperty newProperty) {
        Logger.v("HubSyncAdapter.onUserPropertyAdded", "newProperty=" + newProperty);
        // not implemented
    }

    private void onUserPropertyUpdated(final HubUserProperty oldProperty, final HubUserProperty newProperty) {
        Logger.v("HubSyncAdapter.onUserPropertyUpdated", "oldProperty=" + oldProperty + ", newProperty=" + newProperty);
        // not implemented
    }

    /**
     * Called for each local property the server no longer returns, after its row has been deleted,
     * with the old local state. Only the TUI_TEMP_FULL_UNLOCK key is acted on. If that property
     * held a non-null string value and hasProductPro() is false, the string is stored as a new
     * SHOW_WEBVIEW_POPUP property and a broadcast announces it.
     */
    private void onUserPropertyRemoved(final HubUserProperty oldProperty) {
        Logger.v("HubSyncAdapter.onUserPropertyRemoved", "oldProperty=" + oldProperty);

        if (oldProperty != null) {
            Context ctx = getContext();
            switch (oldProperty.getKey()) {
                case "TUI_TEMP_FULL_UNLOCK":
                    final String url = oldProperty.getStringValue();
                    if (null != url && !AppFeatureManager.getInstance().hasProductPro()) {
                        UserPropertyManager.getInstance().insertOrUpdate(new HubUserProperty("SHOW_WEBVIEW_POPUP", url));
                        // setPackage limits delivery of the broadcast to receivers in this app's
                        // own package.
                        ctx.sendBroadcast(new Intent("com.elbedor.android.citymaps2go.FEATURE_POPUP_AVAILABLE").setPackage(ctx.getPackageName()));
                    }
                    break;
            }
        }
    }

	/**
	 * Sends the device's UTC offset in seconds only when it differs from the stored value. The new
	 * value is stored only after the request succeeds, so a failed upsync is retried on the next
	 * pass. Example: a zone at UTC+2 gives getOffset 7,200,000 ms, which becomes 7200.
	 */
	private void syncTimezone() {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();

        // getOffset at the current instant includes daylight saving, so a daylight saving switch
        // on its own also triggers an upsync.
        int offsetFromGmt = tz.getOffset(now.getTime()) / 1000;
        int lastOffset = mPreferenceHelper.getTimezone();

        if (lastOffset != offsetFromGmt) {
			RequestFuture<EmptyHubResponse> requestFuture = RequestFuture.newFuture();

			try {
				ElbedorHub.getInstance().query(new UpsyncUserTimezoneRequest(offsetFromGmt, requestFuture, requestFuture));
                // Blocks until the Volley response or error arrives; an interrupt is ignored and
                // the wait starts again. Each step below uses the same loop, so a step returns
                // only once its request has completed.
                do {
                    try{
                        requestFuture.get();
                        break;
                    } catch (InterruptedException e) {}
                } while (true);
                mPreferenceHelper.setTimezone(offsetFromGmt);
            } catch (ExecutionException e) {
                Logger.e("HubSyncAdapter.syncTimezone", "upsync failed", e);
                return;
            }
        };
    }

    /**
     * Downloads the user record and the property list, then reconciles the properties with local
     * rows as a sorted merge of keys. Only local rows whose syncDate is above 0 take part in the
     * merge, so other rows are neither deleted nor reported. Any exception is caught and logged,
     * and that ends only this step.
     */
    private void syncUserProfile(boolean uploadOnly) {
        if (uploadOnly) {
            Logger.i("HubSyncAdapter.syncUserProfile", "skipping user profile sync because this is an upload only sync");
        } else {
            Logger.i("HubSyncAdapter.syncUserProfile", "syncing user profile");
            RequestFuture<UserProfileResponse> requestFuture = RequestFuture.newFuture();

            try {
                ElbedorHub.getInstance().query(new SyncUserProfileRequest(requestFuture, requestFuture));
                UserProfileResponse response;

                do {
                    try {
                        response = requestFuture.get();
                        break;
                    } catch (InterruptedException e) {}
                } while (true);

                if (response != null) {
                    HubUser newSelf = response.getUser();

                    if (newSelf != null) {
                        // The server user is copied into the locally stored self record, and that
                        // record is then persisted.
                        HubUser self = HubUser.getSelf(mContentResolver);
                        self.updateFrom(newSelf);
                        self.persist(mContentResolver);
                    }

                    // new property part
                    SortedMap<String, HubUserProperty> hubProperties = new TreeMap<>();
                    List<HubUserProperty> properties = response.getProperties();

                    if (properties != null) {
                        for (HubUserProperty property : properties) {
                            if (property.getKey() != null) {
                                hubProperties.put(property.getKey(), property);
                            }
                        }
                    }

                    SortedMap<String, HubUserProperty> localProperties = new TreeMap<>();

                    // The selection binds "0" to the placeholder, so only properties with a sync
                    // date above 0 are loaded for comparison.
                    for (HubUserProperty property : HubUserProperty.query(mContentResolver, "properties.syncDate>?", new String[]{"0"}, null)) {
                        localProperties.put(property.getKey(), property);
                    }

                    Collection<HubUserProperty> addedProperties = new HashSet<>();
                    Collection<Pair<HubUserProperty, HubUserProperty>> updatedProperties = new HashSet<>();
                    Collection<HubUserProperty> removedProperties = new HashSet<>();

                    Iterator<Map.Entry<String, HubUserProperty>> localIt = localProperties.entrySet().iterator();
                    Map.Entry<String, HubUserProperty> currentLocal = localIt.hasNext() ? localIt.next() : null;
                    Iterator<Map.Entry<String, HubUserProperty>> hubIt = hubProperties.entrySet().iterator();
                    Map.Entry<String, HubUserProperty> currentHub = hubIt.hasNext() ? hubIt.next() : null;

                    // Merge walk. A local key lower than the current hub key has no server match
                    // and is removed. A lower hub key is new and is added. Equal keys are compared
                    // with equals and paired as updated when they differ. Example: local {A,C} and
                    // hub {B,C} give A removed, B added, and C updated only if the two values
                    // differ.
                    while (currentLocal != null) {
                        if (currentHub != null) {
                            if (currentLocal.getKey().compareTo(currentHub.getKey()) < 0) {
                                removedProperties.add(currentLocal.getValue());
                                currentLocal = localIt.hasNext() ? localIt.next() : null;
                                // continue keeps currentHub where it is, because that hub key has
                                // not been matched yet.
                                continue;
                            } else if (currentHub.getKey().compareTo(currentLocal.getKey()) < 0) {
                                addedProperties.add(currentHub.getValue());
                            } else {
                                if (!currentLocal.getValue().equals(currentHub.getValue())) {
                                    updatedProperties.add(new Pair<>(currentLocal.getValue(), currentHub.getValue()));
                                }

                                currentLocal = localIt.hasNext() ? localIt.next() : null;
                            }

                            // Reached in both the added case and the matched case, so the hub side
                            // moves one step here.
                            currentHub = hubIt.hasNext() ? hubIt.next() : null;
                        } else {
                            // Once the hub keys run out, every remaining local property is
                            // removed.
                            while (currentLocal != null) {
                                removedProperties.add(currentLocal.getValue());
                                currentLocal = localIt.hasNext() ? localIt.next() : null;
                            }

                            break;
                        }
                    }

                    // Hub keys left over after the local side ends are all new.
                    while (currentHub != null) {
                        addedProperties.add(currentHub.getValue());
                        currentHub = hubIt.hasNext() ? hubIt.next() : null;
                    }

                    // Nothing is written or reported when all three sets are empty. All writes
                    // finish before any hook runs, so the hooks see storage that is already
                    // updated.
                    if (addedProperties.size() > 0 || updatedProperties.size() > 0 || removedProperties.size() > 0) {
                        for (HubUserProperty f : addedProperties) {
                            f.persist(mContentResolver, DUMMY_DOWNSYNC_DATE);
                        }

                        for (Pair<HubUserProperty, HubUserProperty> p : updatedProperties) {
                            // The row is persisted with the server values, and then the local
                            // object is restored to its old key, number and string value. As a
                            // result, the pair passed to onUserPropertyUpdated still holds the old
                            // state first and the new state second.
                            HubUserProperty oldState = new HubUserProperty(p.first.getKey(), p.first.getNumberValue(), p.first.getStringValue());
                            p.first.updateFrom(p.second);
                            p.first.persist(mContentResolver, DUMMY_DOWNSYNC_DATE);
                            p.first.updateFrom(oldState);
                        }

                        for (HubUserProperty f : removedProperties) {
                            f.delete(mContentResolver);
                        }

                        for (HubUserProperty p : addedProperties) {
                            onUserPropertyAdded(p);
                        }

                        for (Pair<HubUserProperty, HubUserProperty> p : updatedProperties) {
                            onUserPropertyUpdated(p.first, p.second);
                        }

                        for (HubUserProperty p : removedProperties) {
                            onUserPropertyRemoved(p);
                        }
                    }

                    Logger.i("HubSyncAdapter.syncUserProfile", "successfully finished syncing user profile; response: " + response);
                }
            } catch (Exception e) {
                Logger.w("HubSyncAdapter.syncUserProfile", "downsync failed", e);
            }
        }
    }

	/**
	 * Upsyncs the local messages returned by queryForUpsync, then, unless uploadOnly is set,
	 * downloads messages changed since the stored "messages" timestamp and merges them by id. Sent
	 * messages get now as their sync date only after the server accepts them, so a failed upload
	 * leaves them queued for the next pass. An upsync failure does not stop the downsync.
	 */
	private void syncUserMessages(boolean uploadOnly) {
		Date now = new Date();

		// upsync
		{
			Collection<HubUserMessage> changedMessages = HubUserMessage.queryForUpsync(
					mContentResolver
					);

			if (!changedMessages.isEmpty()) {
				Logger.i("HubSyncAdapter.syncUserMessages", "syncing up " + changedMessages.size() + " messages");
				RequestFuture<EmptyHubResponse> requestFuture = RequestFuture.newFuture();

				try {
					ElbedorHub.getInstance().query(new UpsyncUserMessagesRequest(new ArrayList<HubUserMessage>(changedMessages), requestFuture, requestFuture));
                    do {
                        try {
                            requestFuture.get();
                            break;
                        } catch (InterruptedException e) {}
                    } while (true);
                    for (HubUserMessage userMessage : changedMessages) {
						userMessage.persist(mContentResolver, now);
					}

					Logger.i("HubSyncAdapter.syncUserMessages", "setting sync date of " + changedMessages.size() + " messages to " + now);
				} catch (ExecutionException e) {
					Logger.e("HubSyncAdapter.syncUserMessages(" + uploadOnly + ") upsync failed:", e);
				}
			}
		}

		if (!uploadOnly) {
			// downsync
			{
				HubDownsyncTimestamp lastSyncTimestamp = HubDownsyncTimestamp.query(mContentResolver, "messages");
				Logger.i("HubSyncAdapter.syncUserMessages", "requesting messages modified since " + lastSyncTimestamp.getTimestamp());
				RequestFuture<MessagesResponse> requestFuture = RequestFuture.newFuture();

				try {
					ElbedorHub.getInstance().query(new SyncMessagesRequest(lastSyncTimestamp.getTimestamp(), requestFuture, requestFuture));

					MessagesResponse response;

                    do {
                        try {
                            response = requestFuture.get();
                            break;
                        } catch (InterruptedException e) {}
                    } while (true);
					List<HubMessage> responseMessages = response.getMessages();

					if (responseMessages != null && !responseMessages.isEmpty()) {
						Logger.d("HubSyncAdapter.syncUserMessages", "adding/updating " + responseMessages.size() + " messages");
						// Loads every local message into an id-keyed map once, so each server
						// message needs only one lookup. A known id is updated in place; a new id
						// is persisted as the server object itself. Both cases get this pass's now
						// as their sync date.
						LongSparseArray<HubMessage> localMessages = new LongSparseArray<>();

						for (HubMessage message : HubMessage.query(mContentResolver, null, null, null)) {
							localMessages.put(message.getId(), message);
						}

						for (HubMessage hubMessage : responseMessages) {
							HubMessage localMessage = localMessages.get(hubMessage.getId());

							if (localMessage != null) {
								localMessage.updateFrom(hubMessage);
							} else {
								localMessage = hubMessage;
							}

							localMessage.persist(mContentResolver, now);
						}
					}
					// The downsync timestamp is saved only after the messages are written, so a
					// failed write fetches them again on the next sync.
					lastSyncTimestamp.setTimestamp(response.getTimestamp());
					lastSyncTimestamp.persist(mContentResolver);
				} catch (ExecutionException e) {
					Logger.e("HubSyncAdapter.syncUserMessages", "downsync failed", e);
					return;
				}
			}
		}
	}

	/**
	 * Downloads tags changed since the stored "tags" timestamp and merges them by id into local
	 * rows. There is no upsync, so with uploadOnly set this method does nothing.
	 */
	private void syncTags(boolean uploadOnly) {
		Date now = new Date();

		if (!uploadOnly) {
			// downsync
			{
				HubDownsyncTimestamp lastSyncTimestamp = HubDownsyncTimestamp.query(mContentResolver, "tags");
				Logger.i("HubSyncAdapter.syncTags", "requesting tags modified since " + lastSyncTimestamp.getTimestamp());
				RequestFuture<TagsResponse> requestFuture = RequestFuture.newFuture();

				try {
					ElbedorHub.getInstance().query(new SyncTagsRequest(lastSyncTimestamp.getTimestamp(), requestFuture, requestFuture));

					TagsResponse response;

                    do {
                        try {
                            response = requestFuture.get();
                            break;
                        } catch (InterruptedException e) {}
                    } while (true);
                    Date timestamp = response.getTimestamp();

					Logger.i("HubSyncAdapter.syncTags", "adding/updating " + response.getTags().size() + " tags");
					LongSparseArray<HubTag> localTags = new LongSparseArray<>();

					for (HubTag tag : HubTag.query(mContentResolver, null, null, null)) {
						localTags.put(tag.getId(), tag);
					}

					for (HubTag hubTag : response.getTags()) {
						HubTag localTag = localTags.get(hubTag.getId());

						if (localTag != null) {
							localTag.updateFrom(hubTag);
						} else {
							localTag = hubTag;
						}

						localTag.persist(mContentResolver, now);
					}

					// The stored timestamp is kept when the response has none, so the next request
					// reuses the previous one. It is saved only after the tags are written.
					if (timestamp != null) {
						lastSyncTimestamp.setTimestamp(timestamp);
						lastSyncTimestamp.persist(mContentResolver);
					}

					Logger.i("HubSyncAdapter.syncTags", "done");
				} catch (ExecutionException e) {
					Logger.e("HubSyncAdapter.syncTags", "downsync failed", e);
					return;
				}
			}
		}
	}

	/**
	 * Upsyncs changed user tags in the same way syncUserMessages upsyncs messages. Then, unless
	 * uploadOnly is set, it downloads the full user-tag list, with no timestamp, and merges it by
	 * id. The merge only updates or inserts, so local user tags missing from the response are
	 * kept.
	 */
	private void syncUserTags(boolean uploadOnly) {
		Date now = new Date();

		// upsync
		{
			Collection<HubUserTag> changedUserTags = HubUserTag.queryForUpsync(
					mContentResolver
					);

			if (!changedUserTags.isEmpty()) {
				Logger.i("HubSyncAdapter.syncUserTags", "syncing up " + changedUserTags.size() + " tags");
				RequestFuture<EmptyHubResponse> requestFuture = RequestFuture.newFuture();

				try {
					ElbedorHub.getInstance().query(new UpsyncUserTagsRequest(new ArrayList<HubUserTag>(changedUserTags), requestFuture, requestFuture));
                    do {
                        try {
                            requestFuture.get();
                            break;
                        } catch (InterruptedException e) {}
                    } while (true);
                    for (HubUserTag userTag : changedUserTags) {
						userTag.persist(mContentResolver, now);
					}

					Logger.i("HubSyncAdapter.syncUserTags", "set sync date of " + changedUserTags.size() + " tags to " + now);
				} catch (ExecutionException e) {
					Logger.e("HubSyncAdapter.syncUserTags(" + uploadOnly + ") upsync failed:", e);
				}
			}
		}

		if (!uploadOnly) {
			// downsync
			{
				RequestFuture<UserTagsResponse> requestFuture = RequestFuture.newFuture();

				try {
					ElbedorHub.getInstance().query(new SyncUserTagsRequest(requestFuture, requestFuture));

					UserTagsResponse response;

                    do {
                        try {
                            response = requestFuture.get();
                            break;
                        } catch (InterruptedException e) {}
                    } while (true);
                    Logger.i("HubSyncAdapter.syncUserTags", "adding/updating " + response.getTags().size() + " userTags");
					LongSparseArray<HubUserTag> localUserTags = new LongSparseArray<>();

					for (HubUserTag tag : HubUserTag.query(mContentResolver, null, null, null)) {
						localUserTags.put(tag.getId(), tag);
					}

					for (HubUserTag hubUserTag : response.getTags()) {
						HubUserTag localUserTag = localUserTags.get(hubUserTag.getId());

						if (localUserTag != null) {
							localUserTag.updateFrom(hubUserTag);
						} else {
							localUserTag = hubUserTag;
						}

						localUserTag.persist(mContentResolver, now);
					}

					Logger.i("HubSyncAdapter.syncUserTags", "done");
				} catch (ExecutionException e) {
					Logger.e("HubSyncAdapter.syncUserTags", "downsync failed", e);
					return;
				}
			}
		}
	}

	/**
	 * Called by the sync framework on its own thread. Init may return its result directly, or
	 * return null and deliver the result later through the future. A false or missing result ends
	 * the process with System.exit(1) before any sync step runs. The timezone step runs even on
	 * upload-only passes.
	 */
	@Override
	public void onPerformSync(
			Account account,
			Bundle extras,
			String authority,
			ContentProviderClient provider,
			SyncResult syncResult
			) {
		// make sure the app init has run before syncing
		{
			ElbedorAppLaunchInit.AppLaunchInitFuture initFuture = new ElbedorAppLaunchInit.AppLaunchInitFuture();
			Boolean initResult = ElbedorAppLaunchInit.init(initFuture);

			if (initResult == null) {
				// Retries get after an interrupt. Any other throwable is logged and leaves
				// initResult null, which the check below treats as a failed init.
				while (true) {
					try {
						initResult = initFuture.get();
					} catch (InterruptedException e) {}
					catch (Throwable t) {
						Logger.e("HubSyncAdapter.onPerformSync", t);
						break;
					}

					if (initFuture.isDone()) {
						break;
					}
				}
			}

			if (initResult == null || !initResult) {
				Logger.e("HubSyncAdapter.onPerformSync", "App init failed");
				System.exit(1);
			}
		}

		// The key matches ContentResolver.SYNC_EXTRAS_UPLOAD; when the extra is absent, the pass
		// is a full sync.
		boolean uploadOnly = extras.getBoolean("upload", false);
		Logger.i("HubSyncAdapter.onPerformSync",
				"account: " + account.name
				+ " authority: " + authority
				+ " extras: " + extras.toString()
				+ " uploadOnly: " + uploadOnly
				);
		syncUserProfile(uploadOnly);
		syncTimezone();
		syncUserMessages(uploadOnly);
		syncTags(uploadOnly);
		syncUserTags(uploadOnly);

		Context ctx = getContext();

		// The final broadcast goes only to this app's own package.
		if (ctx != null) {
			ctx.sendBroadcast(new Intent("sync_finished").setPackage(ctx.getPackageName()));
		}

		Logger.i("HubSyncAdapter.onPerformSync", "sync finished");
	}
}
