/*
 * Wraps one hosted search index for asynchronous searches and object lookups. It also derives,
 * once, the list of searchable attributes that apply to the current UI language. The client is
 * built in the private constructor of a lazily created singleton. getSearchableAttributes blocks
 * the calling thread on a settings future and caches the filtered result.
 */
package com.elbedor.android.lib.common.search;

import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.ServerHelper;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaGetObjectCompletionHandler;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaGetSettingsFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineAlgoliaManager {
    private static final String ALGOLIA_INDEX = "elbedor";

    /**
     * Accepts an attribute, optionally wrapped as modifier(...), whose name is either one token of
     * letters, digits and hyphens, or underscore-joined tokens. The last token must have three or
     * more characters or equal the UI language code filled in for %1$s. With uiLang "de":
     * "unordered(title)", "name_de" and "name_long" match, but "name_fr" does not, because its
     * last part has two characters.
     */
    private static final String SEARCHABLE_ATTRIBUTES_REGEX_TEMPLATE =
            "^(?:.*?\\()?((?:[A-Za-z0-9\\-]+)|(?:(?:[A-Za-z0-9\\-]+_)+(?:(?:[A-Za-z0-9\\-]{3,})|(?:%1$s))))(?:\\))?$";

    private static OnlineAlgoliaManager mInstance = null;

    private Index index = null;
    private String[] searchableAttributes;

    private OnlineAlgoliaManager() {
        final String appId = "YOUR_ALGOLIA_APP_ID";
        final String apiKey = "YOUR_ALGOLIA_API_KEY";

        final String host = ServerHelper.url("https://" + appId + "-dsn.algolia.net");
        Client client = new Client(appId, apiKey, host.startsWith("https://") ? null : new String[]{host.substring(host.indexOf("://") + 3)});

        // Connection attempts give up after 500 ms; reads and searches give up after 10 s.
        client.setConnectTimeout(500);
        client.setReadTimeout(10*1000);
        client.setSearchTimeout(10*1000);
        index = client.getIndex(ALGOLIA_INDEX);
    }

    public static OnlineAlgoliaManager getInstance() {
        if(mInstance == null) {
            mInstance = new OnlineAlgoliaManager();
        }

        return mInstance;
    }

    public void search(Query query, CompletionHandler completionHandler) {
        index.searchAsync(query, completionHandler);
    }

    public void getOnlineAlgoliaObject(long objectId, OnlineAlgoliaGetObjectCompletionHandler completionHandler) {
        index.getObjectAsync(Long.toString(objectId), completionHandler);
    }

    public synchronized String[] getSearchableAttributes() {
        // Settings are fetched only while nothing is cached; synchronized keeps concurrent callers
        // from issuing parallel fetches.
        if (searchableAttributes == null) {
            OnlineAlgoliaGetSettingsFuture settingResultFuture = new OnlineAlgoliaGetSettingsFuture();
            index.getSettingsAsync(settingResultFuture);

            // Repeats only after an interruption, waiting again on the same future; success
            // assigns the array and errors return null.
            while (searchableAttributes == null) {
                try {
                    JSONObject settings = settingResultFuture.get();
                    JSONArray attributes = settings.getJSONArray("searchableAttributes");

                    // fail fast on empty attribute list
                    if (attributes == null || attributes.length() == 0) {
                        // Null is returned without caching, so a later call fetches the settings
                        // again.
                        return null;
                    }

                    // get language
                    final String uiLang = DeviceHelper.getCurrentUILanguageConstant().getUiLang();

                    // prepare REGEX
                    final String regex = String.format(Locale.US, SEARCHABLE_ATTRIBUTES_REGEX_TEMPLATE, uiLang);
                    final Pattern searchableAttributesKeyPattern = Pattern.compile(regex);
                    final List<String> searchableAttributesList = new ArrayList<>(attributes.length());

                    // filter searchable attributes
                    for (int i = 0 ; i < attributes.length() ; i++) {
                        String attribute = attributes.getString(i);
                        final Matcher searchableAttributesKeyMatcher = searchableAttributesKeyPattern.matcher(attribute);

                        if (searchableAttributesKeyMatcher.matches()) {
                            searchableAttributesList.add(attribute);
                        }
                    }

                    // done
                    searchableAttributes = new String[searchableAttributesList.size()];
                    searchableAttributes = searchableAttributesList.toArray(searchableAttributes);
                } catch (InterruptedException ignored) {
                    // if interrupted, continue waiting for the result
                } catch (ExecutionException | JSONException e) {
                    // Errors are not cached either; the next call retries the fetch.
                    Logger.e("OnlineAlgoliaManager.getSearchableAttributes", e);
                    return null;
                }
            } // while
        }

        return searchableAttributes;
    }
}
