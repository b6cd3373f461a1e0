/*
 * Manages deep-link attribution. handleDeepLink normalizes the incoming URI by adding utm_*
 * parameters taken from gclid/gclsrc, from cs/cm/cn/cc/ck, or from a dl document-location URL, and
 * it copies a configured key into asi. It then tracks an "aiq_deep_link_redirected" event and,
 * when an attribution window is set, stores a DeepLinkRecord. Records are kept as JSON strings in
 * the "deep_link" SharedPreferences. loadRecords drops those older than the window; saveRecords
 * merges the newest value per attribution key into the cached attribution object and computes when
 * that cache expires. getAttribution serves the cache until then and reloads after. The
 * attribution and attributionExpiry fields are read and written inside synchronized(this) in
 * getAttribution, loadRecords and the record-adding step of handleDeepLink.
 */
package app.deeplink;

import kotlin.collections.CollectionsKt;
import app.coordinator.SdkHelper;
import app.coordinator.UtmParams;
import app.log.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;


import app.prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DeepLinkManager {
    /**
     * Time of the launch before the current one. recordAppLaunch sets it before storing the new
     * launch time, and handleDeepLink loads it from PreferenceStore when it is still 0.
     */
    public long lastAppLaunchedTime;
    /**
     * Merged attribution from the effective records. It is null after a reset or when the window
     * is 0 or no records remain, and may be an empty object when records exist but none
     * contributed a key.
     */
    public JSONObject attribution;
    /**
     * Epoch milliseconds after which the cached attribution is reloaded; 0 forces a reload on the
     * next getAttribution.
     */
    public long attributionExpiry;

    public static final Companion Companion = new Companion(null);

    /**
     * Tries three sources in order and uses only the first that matches. Click ids (gclid or
     * gclsrc) come first, then cs-style short keys, then dl document-location URLs.
     * appendQueryParameter adds values without replacing existing ones, so a URI that already has
     * utm_source ends up with two. getQueryParameters throws for non-hierarchical URIs such as
     * mailto: ones; handleDeepLink catches that.
     */
    public final Uri addUtmParameters(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        
        Uri.Builder builder = uri.buildUpon();
        List<String> gclidParameters = uri.getQueryParameters("gclid");
        List<String> gclsrcParameters = uri.getQueryParameters("gclsrc");
        
        boolean hasClickIds;
        if (gclidParameters != null && !gclidParameters.isEmpty()) {
            hasClickIds = true;
        } else {
            if (!(gclsrcParameters == null || gclsrcParameters.isEmpty())) {
                hasClickIds = true;
            } else {
                hasClickIds = false;
            }
        }
        
        // For example, ?gclid=abc becomes
        // ?gclid=abc&utm_source=google&utm_medium=cpc&utm_campaign=abc. Each gclsrc value is also
        // copied as utm_source_platform.
        if (hasClickIds) {
            builder.appendQueryParameter("utm_source", "google");
            builder.appendQueryParameter("utm_medium", "cpc");
            boolean hasGclid;
            if (gclidParameters != null && !gclidParameters.isEmpty()) {
                hasGclid = true;
            } else {
                hasGclid = false;
            }
            
            if (hasGclid) {
                Intrinsics.checkNotNullExpressionValue(gclidParameters, "gclidParameters");
                Iterator<String> it = gclidParameters.iterator();
                while (it.hasNext()) {
                    String gclid = it.next();
                    builder.appendQueryParameter("utm_campaign", gclid);
                }
            }
            
            boolean hasGclsrc;
            if (gclsrcParameters != null && !gclsrcParameters.isEmpty()) {
                hasGclsrc = true;
            } else {
                hasGclsrc = false;
            }
            
            if (hasGclsrc) {
                Intrinsics.checkNotNullExpressionValue(gclsrcParameters, "gclsrcParameters");
                Iterator<String> gclsrcIterator = gclsrcParameters.iterator();
                while (gclsrcIterator.hasNext()) {
                    String gclsrc = gclsrcIterator.next();
                    builder.appendQueryParameter("utm_source_platform", gclsrc);
                }
            }
            
            Uri builtUri = builder.build();
            Intrinsics.checkNotNullExpressionValue(builtUri, "builder.build()");
            return builtUri;
        }
        
        // Only cs decides whether this branch runs. cm, cn, cc and ck are copied when present and
        // add nothing when absent. For example, ?cs=news&cn=spring gains
        // utm_source=news&utm_campaign=spring.
        List<String> csParameters = uri.getQueryParameters("cs");
        if (csParameters != null && !csParameters.isEmpty()) {
            Intrinsics.checkNotNullExpressionValue(csParameters, "sourceParameters");
            Iterator<String> sourceIterator = csParameters.iterator();
            while (sourceIterator.hasNext()) {
                String sourceParam = sourceIterator.next();
                builder.appendQueryParameter("utm_source", sourceParam);
            }
            
            Iterable<String> mediumParameters = uri.getQueryParameters("cm");
            Intrinsics.checkNotNullExpressionValue(mediumParameters, "uri.getQueryParameters(\"cm\")");
            Iterator<String> mediumIterator = mediumParameters.iterator();
            while (mediumIterator.hasNext()) {
                String medium = mediumIterator.next();
                builder.appendQueryParameter("utm_medium", medium);
            }
            
            Iterable<String> campaignParameters = uri.getQueryParameters("cn");
            Intrinsics.checkNotNullExpressionValue(campaignParameters, "uri.getQueryParameters(\"cn\")");
            Iterator<String> campaignIterator = campaignParameters.iterator();
            while (campaignIterator.hasNext()) {
                String campaign = campaignIterator.next();
                builder.appendQueryParameter("utm_campaign", campaign);
            }
            
            Iterable<String> contentParameters = uri.getQueryParameters("cc");
            Intrinsics.checkNotNullExpressionValue(contentParameters, "uri.getQueryParameters(\"cc\")");
            Iterator<String> contentIterator = contentParameters.iterator();
            while (contentIterator.hasNext()) {
                String content = contentIterator.next();
                builder.appendQueryParameter("utm_content", content);
            }
            
            Iterable<String> termParameters = uri.getQueryParameters("ck");
            Intrinsics.checkNotNullExpressionValue(termParameters, "uri.getQueryParameters(\"ck\")");
            Iterator<String> termIterator = termParameters.iterator();
            while (termIterator.hasNext()) {
                String term = termIterator.next();
                builder.appendQueryParameter("utm_term", term);
            }
            
            Uri builtUri = builder.build();
            Intrinsics.checkNotNullExpressionValue(builtUri, "builder.build()");
            return builtUri;
        }
        
        List<String> documentLocationParameters = uri.getQueryParameters("dl");
        boolean hasDocumentLocation;
        if (documentLocationParameters != null && !documentLocationParameters.isEmpty()) {
            hasDocumentLocation = true;
        } else {
            hasDocumentLocation = false;
        }
        
        if (hasDocumentLocation) {
            Intrinsics.checkNotNullExpressionValue(documentLocationParameters, "documentLocationParameters");
            Iterator<String> locationIterator = documentLocationParameters.iterator();
            boolean hasUtmSource = false;
            
            // Each dl value is parsed as its own URI. Its UTM_KEYS_ALT parameters are copied only
            // if that URI carries utm_source. A dl that fails to parse or read is logged and
            // skipped without stopping the loop.
            while (locationIterator.hasNext()) {
                String dl = locationIterator.next();
                try {
                    Uri dlUri = Uri.parse(dl);
                    Collection utmSources = dlUri.getQueryParameters("utm_source");
                    Intrinsics.checkNotNullExpressionValue(utmSources, "utmSources");
                    if (!utmSources.isEmpty()) {
                        hasUtmSource = true;
                        String[] trackKeys = UtmParams.UTM_KEYS_ALT;
                        Intrinsics.checkNotNullExpressionValue(trackKeys, "UNIVERSAL_ANALYTICS_LINK_TRACK_PARAMS");
                        int index = 0;
                        
                        while (index < trackKeys.length) {
                            String key = trackKeys[index];
                            List<String> queryParameters = dlUri.getQueryParameters(key);
                            boolean hasValues;
                            if (queryParameters != null && !queryParameters.isEmpty()) {
                                hasValues = true;
                            } else {
                                hasValues = false;
                            }
                            
                            if (hasValues) {
                                Intrinsics.checkNotNullExpressionValue(queryParameters, "queryParameters");
                                Iterator<String> valueIterator = queryParameters.iterator();
                                while (valueIterator.hasNext()) {
                                    String dlQueryParameter = valueIterator.next();
                                    builder.appendQueryParameter(key, dlQueryParameter);
                                }
                            }
                            index++;
                        }
                    }
                } catch (Throwable dlError) {
                    Logger.writer.error(dlError, "parse document location failed: %s", dl);
                }
            }
            
            // If no dl value had utm_source, the builder is discarded and the original uri is
            // returned unchanged, even if some keys were appended.
            if (hasUtmSource) {
                uri = builder.build();
                Intrinsics.checkNotNullExpressionValue(uri, "builder.build()");
            }
        }
        return uri;
    }

    /**
     * Copies every value of the query parameter named asiKey into asi, for example asiKey "ref"
     * turns ?ref=x into ?ref=x&asi=x. Nothing changes when asiKey is null or empty, when the URI
     * already has an asi value, or when asiKey is absent from the URI.
     */
    public final Uri appendAsiParameter(Uri uri, String asiKey) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        if (asiKey == null || asiKey.length() == 0) {
            return uri;
        }
        
        Collection currentAsiParams = uri.getQueryParameters("asi");
        Intrinsics.checkNotNullExpressionValue(currentAsiParams, "uri.getQueryParameters(\"asi\")");
        if (currentAsiParams.isEmpty()) {
            List<String> asiParams = uri.getQueryParameters(asiKey);
            if (!asiParams.isEmpty()) {
                Uri.Builder builder = uri.buildUpon();
                Intrinsics.checkNotNullExpressionValue(asiParams, "asis");
                Iterator<String> it = asiParams.iterator();
                while (it.hasNext()) {
                    String asi = it.next();
                    builder.appendQueryParameter("asi", asi);
                }
                uri = builder.build();
                Intrinsics.checkNotNullExpressionValue(uri, "builder.build()");
            }
        }
        return uri;
    }

    /**
     * Sorts records newest first and walks them, taking each ATTRIBUTION_KEYS value only if an
     * earlier (newer) record has not already supplied it. Only records that supply at least one
     * key are kept. It sets the attribution cache and expiry as a side effect and returns the kept
     * records, newest first.
     */
    public final List<DeepLinkRecord> saveRecords(Context context, List<DeepLinkRecord> records, boolean force) throws JSONException {
        List effectiveRecords = new ArrayList();
        JSONObject mergedAttribution = new JSONObject();
        
        Iterator it = CollectionsKt.sortedWith(records, new RecordTimeComparator()).iterator();
        
        while (it.hasNext()) {
            DeepLinkRecord record = (DeepLinkRecord) it.next();
            JSONObject attributionJson = record.toAttributionJson();
            if (attributionJson != null) {
                String[] keys = UtmParams.ATTRIBUTION_KEYS;
                Intrinsics.checkNotNullExpressionValue(keys, "DEEP_LINK_ATTRIBUTION_PARAMS");
                boolean hasAttribution = false;
                
                for (int i = 0; i < keys.length; i++) {
                    String key = keys[i];
                    // For example, records at t=300 {utm_source=a}, t=200 {utm_source=b,
                    // utm_campaign=c} and t=100 {utm_source=d} merge to {utm_source=a,
                    // utm_campaign=c}. t=300 and t=200 are kept; t=100 is dropped.
                    if (attributionJson.has(key) && !mergedAttribution.has(key)) {
                        mergedAttribution.put(key, attributionJson.opt(key));
                        hasAttribution = true;
                    }
                }
                
                if (hasAttribution) {
                    effectiveRecords.add(record);
                }
            }
        }
        
        attribution = mergedAttribution;
        // The last kept record is the oldest, so the cache expires when that record leaves the
        // window. For example, an oldest timestamp of 1,000,000 ms and a window of 3600 s give
        // 4,600,000. With no kept records the expiry is 0.
        attributionExpiry = !effectiveRecords.isEmpty() 
            ? ((DeepLinkRecord) CollectionsKt.last(effectiveRecords)).getTimestamp() 
            + (new PreferenceStore(context).getAttributionWindow() * 1000L) 
            : 0L;
            
        // Storage is rewritten only when forced or when merging dropped records. Otherwise the
        // stored set already matches and the write is skipped. Entries are serialized with toJson,
        // and identical strings collapse into one in the set.
        if (force || effectiveRecords.size() != records.size()) {
            Logger.writer.info("attribution records updated: %s", attribution);
            SharedPreferences.Editor editor = SdkHelper.getSharedPreferences(
                context, "deep_link").edit();
                
            Collection recordJsons = new ArrayList(
                CollectionsKt.collectionSizeOrDefault(effectiveRecords, 10));
                
            Iterator storeIterator = effectiveRecords.iterator();
            while (storeIterator.hasNext()) {
                DeepLinkRecord effectiveRecord = (DeepLinkRecord) storeIterator.next();
                recordJsons.add(effectiveRecord.toJson().toString());
            }
            
            Set set = CollectionsKt.toSet(recordJsons);
            editor.putStringSet("deep_link_records", set).apply();
            
            return effectiveRecords;
        } else {
            return effectiveRecords;
        }
    }

    /**
     * Returns null without touching the cache when the window is 0. Otherwise it serves the cache
     * while attributionExpiry is still ahead of now, and if not, calls loadRecords, which rebuilds
     * attribution or sets it to null. The nested synchronized in loadRecords reuses the same
     * monitor, which is allowed because Java locks are reentrant.
     */
    public final JSONObject getAttribution(Context context) throws JSONException {
        Intrinsics.checkNotNullParameter(context, "context");
        
        synchronized(this) {
            JSONObject currentAttribution = null;
            if (new PreferenceStore(context).getAttributionWindow() != 0L) {
                if (attribution != null && attributionExpiry > System.currentTimeMillis()) {
                    currentAttribution = attribution;
                } else {
                    loadRecords(context);
                    currentAttribution = attribution;
                }
            }
            return currentAttribution;
        }
    }

    /**
     * Zeroing the expiry, not just the object, is what makes the next getAttribution call go
     * through loadRecords.
     */
    public final void resetAttribution() {
        Logger.writer.info("reset attribution cache");
        attributionExpiry = 0L;
        attribution = null;
    }

    /**
     * A null context or uri is logged and ignored. Failures inside the try (URI handling, JSON
     * building, event tracking, record storage) are logged rather than thrown to the caller.
     */
    public final void handleDeepLink(Context context, Uri uri) {
        if (context == null || uri == null) {
            Logger.writer.info("handle deep link but invalid: %s, %s", context, uri);
            return;
        }
        
        PreferenceStore preferences = new PreferenceStore(context);
        if (lastAppLaunchedTime == 0L) {
            lastAppLaunchedTime = preferences.getLastLaunchTime();
        }
        
        try {
            long currentTimestamp = System.currentTimeMillis();
            Uri utmUri = addUtmParameters(uri);
            Uri finalUri = appendAsiParameter(utmUri, preferences.getAsiKey());
            
            Logger.writer.info("handle deep link: %s -> %s, %s", uri, finalUri, 
                preferences.getAsiKey());
                
            minevel.core.MinevelSdk.SdkFacade sdkFacade = minevel.core.MinevelSdk.shared;
            JSONObject eventData = new JSONObject();
            // The event keeps the URI as received, while the tracked parameters below are read
            // from the normalized finalUri.
            eventData.put("url", uri.toString());
            eventData.put("last_app_launched_time", lastAppLaunchedTime);
            eventData.put("timestamp", currentTimestamp);
            
            String[] keys = UtmParams.UTM_KEYS_EXTENDED;
            Intrinsics.checkNotNullExpressionValue(keys, "DEEP_LINK_TRACK_PARAMS");
            
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                Collection queryParameters = finalUri.getQueryParameters(key);
                if (queryParameters != null && !queryParameters.isEmpty()) {
                    Intrinsics.checkNotNullExpressionValue(queryParameters, "queriedParameters");
                    // Repeated values are joined with commas and a limit of -1 means no
                    // truncation, so utm_source=a&utm_source=b yields "a,b".
                    String parameterValue = CollectionsKt.joinToString(queryParameters, ",", "", "", -1, "...", null);
                    eventData.put(key, parameterValue);
                }
            }
            
            sdkFacade.trackEvent("aiq_deep_link_redirected", eventData);
            
            synchronized(this) {
                // Records are stored only for a positive window, so a window of 0 still tracks the
                // event but adds nothing for attribution.
                if (preferences.getAttributionWindow() > 0L) {
                    addRecord(context, finalUri, currentTimestamp);
                }
            }
        } catch (Throwable handleError) {
            Logger.writer.error(handleError, "handle deep link failed: %s", uri);
        }
    }

    /**
     * Loads the current records first, so expired ones are pruned. It then puts the new record in
     * front and saves with force, so storage is always rewritten. A URI with none of the tracked
     * keys gives a record with empty parameters, which saveRecords then drops.
     */
    public final void addRecord(Context context, Uri uri, long timestamp) {
        DeepLinkRecord newRecord = DeepLinkRecord.Companion.fromUri(context, uri, timestamp);
        if (newRecord == null) {
            Logger.writer.info("add deep link record but invalid uri: %s", uri);
            return;
        }
        
        Logger.writer.info("start add deep link record: %s", uri);
        try {
            List currentRecords = CollectionsKt.toMutableList(loadRecords(context));
            currentRecords.add(0, newRecord);
            saveRecords(context, currentRecords, true);
        } catch (Throwable recordError) {
            Logger.writer.error(recordError, "update deep link records: %s", uri);
        }
        
        Logger.writer.info("finish add deep link record: %s", uri);
    }

    /**
     * Reads the stored string set, parses each entry (skipping any that fail), and keeps records
     * no older than the window. It then passes them to saveRecords, which rebuilds the attribution
     * cache. When the window is 0, the cache is cleared and the stored set is left as it is.
     */
    public final List<DeepLinkRecord> loadRecords(Context context) throws JSONException {
        Intrinsics.checkNotNullParameter(context, "context");
        
        synchronized(this) {
            long attributionWindow = new PreferenceStore(context).getAttributionWindow();
            if (attributionWindow == 0L) {
                attribution = null;
                attributionExpiry = 0L;
                return CollectionsKt.emptyList();
            } else {
                SharedPreferences prefs = SdkHelper.getSharedPreferences(context, "deep_link");
                Set<String> recordStrings = prefs.getStringSet("deep_link_records", null);
                
                List records = null;
                if (recordStrings != null) {
                    Intrinsics.checkNotNullExpressionValue(recordStrings, "getStringSet(PREFERENCE_DEEP_LINK_RECORDS, null)");
                    List recordList = new ArrayList();
                    Iterator<String> it = recordStrings.iterator();
                    
                    while (it.hasNext()) {
                        String recordString = it.next();
                        DeepLinkRecord deepLinkRecord = DeepLinkRecord.Companion.fromJsonString(recordString);
                        if (deepLinkRecord != null) {
                            recordList.add(deepLinkRecord);
                        }
                    }
                    records = recordList;
                }
                
                if (records != null && !records.isEmpty()) {
                    int originalSize = records.size();
                    // Cutoff in milliseconds. For example, with a window of 3600 s and now at
                    // 10,000,000, the cutoff is 6,400,000, so a record at 6,400,000 is kept and
                    // one at 6,399,999 is dropped.
                    long expiryTime = System.currentTimeMillis() - (attributionWindow * 1000L);
                    List effectiveRecords = new ArrayList();
                    
                    Iterator recordIterator = records.iterator();
                    while (recordIterator.hasNext()) {
                        DeepLinkRecord record = (DeepLinkRecord) recordIterator.next();
                        if (expiryTime > 0L && record.getTimestamp() >= expiryTime) {
                            effectiveRecords.add(record);
                        }
                    }
                    
                    // Forces a write only when pruning removed records. Entries that failed to
                    // parse are not counted in originalSize, so they alone do not trigger a
                    // rewrite.
                    return saveRecords(context, effectiveRecords, originalSize != effectiveRecords.size());
                } else {
                    attribution = null;
                    attributionExpiry = 0L;
                    return CollectionsKt.emptyList();
                }
            }
        }
    }

    /**
     * The order matters. The stored previous launch time is read into lastAppLaunchedTime before
     * it is overwritten with the current time, so the field always refers to the launch before
     * this one.
     */
    public final void recordAppLaunch(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        long currentTimestamp = System.currentTimeMillis();
        PreferenceStore preferences = new PreferenceStore(context);
        lastAppLaunchedTime = preferences.getLastLaunchTime();
        preferences.saveLaunchTime(currentTimestamp);
        Logger.writer.info("last app launched time: %d", lastAppLaunchedTime);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * Immutable value for one handled deep link. timestamp is in epoch milliseconds,
     * attributionWindow is in seconds as read from PreferenceStore when the record was made, and
     * parameters holds only the UTM_KEYS_EXTENDED keys that had values, with repeated values
     * joined by commas.
     */
    public static final class DeepLinkRecord {
        public final long timestamp;
        public final Map<String, String> parameters;
        public final String url;
        public final long attributionWindow;
        
        public static final Companion Companion = new Companion(null);

        public DeepLinkRecord(long timestamp, Map<String, String> parameters, 
                             String url, long attributionWindow) {
            Intrinsics.checkNotNullParameter(parameters, "parameters");
            Intrinsics.checkNotNullParameter(url, "url");
            this.timestamp = timestamp;
            this.parameters = parameters;
            this.url = url;
            this.attributionWindow = attributionWindow;
        }

        public final long getTimestamp() {
            return this.timestamp;
        }

        /**
         * Returns null for a record with no parameters, which makes saveRecords skip it. Otherwise
         * it includes only the ATTRIBUTION_KEYS values. An asi value also stamps asi_timestamp
         * with the record's time so the merged result shows which record supplied it.
         */
        public final JSONObject toAttributionJson() throws JSONException {
            if (this.parameters.isEmpty()) {
                return null;
            }
            
            JSONObject json = new JSONObject();
            json.put("timestamp", this.timestamp);
            json.put("url", this.url);
            json.put("attribution_window", this.attributionWindow);
            
            String[] keys = UtmParams.ATTRIBUTION_KEYS;
            Intrinsics.checkNotNullExpressionValue(keys, "DEEP_LINK_ATTRIBUTION_PARAMS");
            
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                String value = this.parameters.get(key);
                if (value != null && value.length() != 0) {
                    json.put(key, value);
                    if (Intrinsics.areEqual("asi", key)) {
                        json.put("asi_timestamp", this.timestamp);
                    }
                }
            }
            return json;
        }

        /**
         * Writes the parameters at the top level beside timestamp, url and attribution_window.
         * fromJson reads back only the UTM_KEYS_EXTENDED keys, so the stored form round-trips
         * through these two methods.
         */
        public final JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", this.timestamp);
            json.put("url", this.url);
            json.put("attribution_window", this.attributionWindow);
            
            Iterator it = this.parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                json.put(key, value);
            }
            return json;
        }

        public static final class Companion {
            public Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Returns null only for a null uri. Any other URI yields a record, even with no
             * tracked parameters. The attribution window is read at creation and stays fixed in
             * the record.
             */
            public final DeepLinkRecord fromUri(Context context, Uri uri, long timestamp) {
                Intrinsics.checkNotNullParameter(context, "context");
                
                if (uri == null) {
                    return null;
                } else {
                    String url = uri.toString();
                    Map parameters = new LinkedHashMap();
                    
                    String[] keys = UtmParams.UTM_KEYS_EXTENDED;
                    Intrinsics.checkNotNullExpressionValue(keys, "DEEP_LINK_TRACK_PARAMS");
                    
                    for (int i = 0; i < keys.length; i++) {
                        String key = keys[i];
                        Collection queryParameters = uri.getQueryParameters(key);
                        if (queryParameters != null && !queryParameters.isEmpty()) {
                            Intrinsics.checkNotNullExpressionValue(key, "key");
                            Intrinsics.checkNotNullExpressionValue(queryParameters, "queriedParameters");
                            String value = CollectionsKt.joinToString(queryParameters, ",", "", "", -1, "...", null);
                            parameters.put(key, value);
                        }
                    }
                    
                    long attributionWindow = new PreferenceStore(context).getAttributionWindow();
                    
                    Intrinsics.checkNotNullExpressionValue(url, "toString()");
                    return new DeepLinkRecord(timestamp, parameters, url, attributionWindow);
                }
            }

            /**
             * Malformed JSON is logged and turned into null, so loadRecords can skip a bad entry
             * without failing the whole load.
             */
            public final DeepLinkRecord fromJsonString(String jsonString) {
                if (jsonString == null) {
                    return null;
                } else {
                    JSONObject json;
                    try {
                        json = new JSONObject(jsonString);
                    } catch (Throwable parseError) {
                        Logger.writer.error(parseError, "parse json failed: %s", jsonString);
                        return null;
                    }
                    return fromJson(json);
                }
            }

            /**
             * timestamp, url and attribution_window are required, and getLong or getString throw
             * when they are missing, which is logged and returns null. Tracked keys that are
             * missing or empty are simply left out.
             */
            public final DeepLinkRecord fromJson(JSONObject json) {
                if (json == null) {
                    return null;
                } else {
                    try {
                        long timestamp = json.getLong("timestamp");
                        String url = json.getString("url");
                        Map parameters = new LinkedHashMap();
                        
                        String[] keys = UtmParams.UTM_KEYS_EXTENDED;
                        Intrinsics.checkNotNullExpressionValue(keys, "DEEP_LINK_TRACK_PARAMS");
                        
                        for (int i = 0; i < keys.length; i++) {
                            String key = keys[i];
                            String value = json.optString(key);
                            Intrinsics.checkNotNullExpressionValue(value, "value");
                            if (value.length() > 0) {
                                Intrinsics.checkNotNullExpressionValue(key, "key");
                                parameters.put(key, value);
                            }
                        }
                        
                        long attributionWindow = json.getLong("attribution_window");
                        Intrinsics.checkNotNullExpressionValue(url, "getString(Constants.URL)");
                        return new DeepLinkRecord(timestamp, parameters, url, attributionWindow);
                    } catch (Throwable recordError) {
                        Logger.writer.error(recordError, "create deep link record from json failed: %s", json);
                        return null;
                    }
                }
            }
        }

        /**
         * Value equality over all four fields, matching hashCode below.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof DeepLinkRecord)) {
                return false;
            } else {
                DeepLinkRecord otherRecord = (DeepLinkRecord) other;
                if (this.timestamp != otherRecord.timestamp) {
                    return false;
                } else if (!Intrinsics.areEqual(this.parameters, otherRecord.parameters)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.url, otherRecord.url)) {
                    return false;
                } else {
                    return this.attributionWindow == otherRecord.attributionWindow;
                }
            }
        }

        @Override
        public int hashCode() {
            int result = Long.hashCode(this.timestamp);
            result = result * 31 + this.parameters.hashCode();
            result = result * 31 + this.url.hashCode();
            result = result * 31 + Long.hashCode(this.attributionWindow);
            return result;
        }

        @Override
        public String toString() {
            return "DeepLinkRecord(timestamp=" + this.timestamp + 
                ", parameters=" + this.parameters + 
                ", url=" + this.url + 
                ", attributionWindow=" + this.attributionWindow + ')';
        }
    }
}
