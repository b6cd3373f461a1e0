/*
 * Fetches a remote configuration at most once per cool-down window and fans the result out to
 * listeners. fetchRemoteConfig answers from the config cached in SDK preferences inside the
 * window. Otherwise it sets the fetching flag, queues the caller's callbacks and starts a
 * RemoteConfigFetcher whose handlers call back into onRemoteConfigFetched or onFetchFailed. Those
 * write or clear the config fields in PreferenceStore, call the constructor's listener, then run
 * one callback set once and discard the other. Calls made while a fetch is in flight only add
 * their callbacks. toBackupMap and restoreBackupItems copy the stored fields to a map and back.
 */
package minevel;

import app.coordinator.SdkHelper;

import app.remoteconfig.CymeNiaConfig;
import app.remoteconfig.AnalyticsConfig;
import app.remoteconfig.DataCollectorConfig;
import app.remoteconfig.EndpointsConfig;
import app.remoteconfig.EventLimits;
import app.remoteconfig.RecommendationConfig;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigFetcher;
import app.remoteconfig.RetailMediaNetworkConfig;

import app.prefs.PreferenceStore;

import app.geofence.GeofenceConfig;

import network.http.RequestQueueClient;

import app.log.Logger;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class RemoteConfigManager {
	public static final Companion companion = new Companion(null);
	/**
	 * 43200 s. The failure handler subtracts this and adds RETRY_DELAY_SECONDS (1800 s) so a
	 * failed fetch can be retried sooner.
	 */
	public static final long COOL_DOWN_SECONDS = TimeUnit.HOURS.toSeconds(12);
	public static final long RETRY_DELAY_SECONDS = TimeUnit.MINUTES.toSeconds(30);

	/**
	 * Called for every fetched config before the queued callbacks, and with the error on every
	 * failure; either may be null and is then skipped.
	 */
	public final Function1 onSuccess;
	public final Function1 onFailure;
	/**
	 * One-shot callbacks that are emptied each time a fetch finishes. Being sets, the same
	 * function object added twice runs once; null entries can be stored and are skipped.
	 */
	public final Set successCallbacks;
	public final Set failureCallbacks;
	/**
	 * Set inside the synchronized fetchRemoteConfig but cleared by the handlers outside that
	 * monitor, so it is volatile to keep the cleared value visible to the next call.
	 */
	public volatile boolean fetching;

	public RemoteConfigManager(Function1 onSuccess, Function1 onFailure) {
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;

		this.successCallbacks = Collections.synchronizedSet(new HashSet());
		this.failureCallbacks = Collections.synchronizedSet(new HashSet());
	}

	/**
	 * Snapshots each stored field under a fixed key in insertion order; restoreBackupItems reads
	 * the same keys. It also holds "remoteConfig", which clearBackupItems does not reset.
	 */
	public final Map toBackupMap(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		PreferenceStore prefs = new PreferenceStore(context);
		Map backup = new LinkedHashMap();
		backup.put("deviceBackendEndpoint", prefs.getDeviceBackendEndpoint());
		backup.put("userServerEndpoint", prefs.getUserServerEndpoint());
		backup.put("recommendationEndpoint", prefs.getRecommendationEndpoint());
		backup.put("creativeStudioEndpoint", prefs.getCreativeStudioEndpoint());
		backup.put("analytics", prefs.getAnalytics());
		backup.put("cymeNiaConfig", prefs.getCymeNiaConfig());
		backup.put("rmnConfig", prefs.getRmnConfig());
		backup.put("dataCollector", prefs.getDataCollector());
		backup.put("eventStorage", prefs.getEventStorage());
		backup.put("recommendationConfig", prefs.getRecommendationConfig());
		backup.put("geofence", prefs.getGeofence());
		backup.put("remoteConfig", prefs.getConfig());
		return backup;
	}

	/**
	 * Persists the fields, calls the listener, throws away pending failure callbacks and runs
	 * every pending success callback once.
	 */
	public final void onRemoteConfigFetched(Context context, RemoteConfig remoteConfig) {
		Logger.writer.log("finish fetching remote config");
		this.saveConfig(context, remoteConfig);
		Function1 listener = this.onSuccess;
		if(listener != null) {
			listener.invoke(remoteConfig);
		}

		this.failureCallbacks.clear();
		ArrayList callbacks;
		// The set is copied and cleared under its own lock, so callbacks run outside the lock, and
		// one added during the loop waits for the next fetch instead of running now.
		synchronized(this.successCallbacks) {
			callbacks = new ArrayList(this.successCallbacks);
			this.successCallbacks.clear();
		}
		int size = callbacks.size();
		int i = 0;

		while(i < size) {
			Object item = callbacks.get(i);
			i++;
			Function1 callback = (Function1)item;
			if(callback != null) {
				// A throwing callback is only logged, so the remaining callbacks still run.
				try {
					callback.invoke(remoteConfig);
				} catch(Throwable e) {
					Logger.writer.log("execute success runnable failed: %s", callback);
				}
			}
		}
	}

	/**
	 * Synchronized so that only one caller can see fetching as false and start a request.
	 */
	public final synchronized void fetchRemoteConfig(Context context, String appId, boolean force, Function1 onSuccess, Function1 onFailure) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(appId, "appId");
		if(!this.fetching) {
			final SharedPreferences preferences = SdkHelper.getSdkPreferences(context);
			final long now = SdkHelper.currentTimeSeconds();
			// With no stored time this is 0, so the first call fetches whenever now exceeds 43200.
			final long lastFetchTime = preferences.getLong("lastFetchRemoteConfigTime", 0L);
			// Within the cool-down window the cached config is used when there is one.
			if(!force && now - lastFetchTime < RemoteConfigManager.COOL_DOWN_SECONDS) {
				RemoteConfig config = null;
				final String remoteConfigJson = preferences.getString("remoteConfig", null);
				if(remoteConfigJson != null) {
					config = RemoteConfig.Companion.fromJson(remoteConfigJson);
				}

				// A missing or unparsable cached config falls through to a network fetch even
				// inside the cool-down.
				if(config != null) {
					Logger.writer.log("fetch remote config and is cool down");
					if(onSuccess != null) {
						// A cache hit calls only this caller's onSuccess; saveConfig, the
						// constructor listener and onFailure are not involved.
						onSuccess.invoke(config);
					}

					return;
				}

				Logger.writer.log("fetch remote config and is cool down (continue)");
			}

			MinevelSdk.Companion sdk = MinevelSdk.Companion;
			RequestQueueClient requestClient = sdk.getInstance().getRequestQueueClient();
			CharSequence endpoint = sdk.getEndpoint();
			String url;
			// A non-empty SDK endpoint overrides the flavor; otherwise "staging" selects the
			// staging URL and every other flavor selects the production one.
			if(endpoint != null && endpoint.length() != 0) {
				url = sdk.getEndpoint();
				Intrinsics.checkNotNull(url);
			} else if(Intrinsics.areEqual(sdk.getFlavor(), "staging")) {
				url = "https://staging-config.example/mobile";
			} else {
				url = "https://config.example/mobile";
			}

			Logger.writer.log("start fetching remote config: %s, %s", sdk.getFlavor(), url);
			// Raised before the request starts, so calls arriving meanwhile take the queuing
			// branch.
			this.fetching = true;
			// Added even when null; the draining loops skip null entries.
			successCallbacks.add(onSuccess);
			failureCallbacks.add(onFailure);
			(new RemoteConfigFetcher(url, appId, requestClient, 0.0, 8, null)).fetchConfig(new FetchSuccessHandler(preferences, now, this, context), new FetchFailureHandler(preferences, now, this, context));
		} else {
			// While fetching, force is ignored and the callbacks are answered by the fetch already
			// in flight.
			Logger.writer.log("fetch remote config and is fetching");
			if(onSuccess != null) {
				successCallbacks.add(onSuccess);
			}

			if(onFailure != null) {
				failureCallbacks.add(onFailure);
			}
		}

	}

	/**
	 * The error is null when the fetch returned no config. The stored fields are reset before any
	 * listener runs, so listeners see the cleared state.
	 */
	public final void onFetchFailed(Context context, Throwable error) {
		this.clearBackupItems(context);
		Function1 listener = this.onFailure;
		if(listener != null) {
			listener.invoke(error);
		}

		this.successCallbacks.clear();
		ArrayList callbacks;
		// Copy-then-clear under the set's lock, as in onRemoteConfigFetched.
		synchronized(this.failureCallbacks) {
			callbacks = new ArrayList(this.failureCallbacks);
			this.failureCallbacks.clear();
		}
		int size = callbacks.size();
		int i = 0;

		while(i < size) {
			Object item = callbacks.get(i);
			i++;
			Function1 callback = (Function1)item;
			if(callback != null) {
				try {
					callback.invoke(error);
				} catch(Throwable e) {
					Logger.writer.log("execute failed runnable failed: %s", callback);
				}
			}
		}
	}

	/**
	 * A key's value is used only if it has the expected type; an absent key or a value of another
	 * type writes null. A map made by toBackupMap restores each field unchanged.
	 */
	public final void restoreBackupItems(Context context, Map backupItems) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(backupItems, "backupItems");
		PreferenceStore prefs = new PreferenceStore(context);
		Object deviceBackendEndpoint = backupItems.get("deviceBackendEndpoint");
		prefs.setDeviceBackendEndpoint(deviceBackendEndpoint instanceof String ? (String)deviceBackendEndpoint : null);
		Object userServerEndpoint = backupItems.get("userServerEndpoint");
		prefs.setUserServerEndpoint(userServerEndpoint instanceof String ? (String)userServerEndpoint : null);
		Object recommendationEndpoint = backupItems.get("recommendationEndpoint");
		prefs.setRecommendationEndpoint(recommendationEndpoint instanceof String ? (String)recommendationEndpoint : null);
		Object creativeStudioEndpoint = backupItems.get("creativeStudioEndpoint");
		prefs.setCreativeStudioEndpoint(creativeStudioEndpoint instanceof String ? (String)creativeStudioEndpoint : null);
		Object analytics = backupItems.get("analytics");
		prefs.setAnalytics(analytics instanceof AnalyticsConfig ? (AnalyticsConfig)analytics : null);
		Object cymeNiaConfig = backupItems.get("cymeNiaConfig");
		prefs.setCymeNiaConfig(cymeNiaConfig instanceof CymeNiaConfig ? (CymeNiaConfig)cymeNiaConfig : null);
		Object rmnConfig = backupItems.get("rmnConfig");
		prefs.setRmnConfig(rmnConfig instanceof RetailMediaNetworkConfig ? (RetailMediaNetworkConfig)rmnConfig : null);
		Object dataCollector = backupItems.get("dataCollector");
		DataCollectorConfig dataCollectorConfig = dataCollector instanceof DataCollectorConfig ? (DataCollectorConfig)dataCollector : null;
		// The data collector is never stored as null; clearBackupItems and saveConfig also fall
		// back to a default DataCollectorConfig.
		if(dataCollectorConfig == null) {
			dataCollectorConfig = new DataCollectorConfig();
		}

		prefs.setDataCollector(dataCollectorConfig);
		Object eventStorage = backupItems.get("eventStorage");
		prefs.setEventStorage(eventStorage instanceof EventLimits ? (EventLimits)eventStorage : null);
		Object recommendationConfig = backupItems.get("recommendationConfig");
		prefs.setRecommendationConfig(recommendationConfig instanceof RecommendationConfig ? (RecommendationConfig)recommendationConfig : null);
		Object geofence = backupItems.get("geofence");
		prefs.setGeofence(geofence instanceof GeofenceConfig ? (GeofenceConfig)geofence : null);
		Object remoteConfig = backupItems.get("remoteConfig");
		prefs.setConfig(remoteConfig instanceof RemoteConfig ? (RemoteConfig)remoteConfig : null);
	}

	/**
	 * Resets every field saveConfig writes, but leaves the whole stored config (setConfig)
	 * untouched.
	 */
	public final void clearBackupItems(Context context) {
		PreferenceStore prefs = new PreferenceStore(context);
		prefs.setDeviceBackendEndpoint(null);
		prefs.setUserServerEndpoint(null);
		prefs.setRecommendationEndpoint(null);
		prefs.setCreativeStudioEndpoint(null);
		prefs.setAnalytics(null);
		prefs.setCymeNiaConfig(null);
		prefs.setRmnConfig(null);
		prefs.setDataCollector(new DataCollectorConfig());
		prefs.setEventStorage(null);
		prefs.setRecommendationConfig(null);
		prefs.setGeofence(null);
	}

	/**
	 * Each section is overwritten, not merged, so a section missing from config, or a null config,
	 * replaces the stored value with null.
	 */
	public final void saveConfig(Context context, RemoteConfig config) {
		PreferenceStore prefs = new PreferenceStore(context);
		EndpointsConfig endpoints;
		String endpoint;
		if(config != null && (endpoints = config.getEndpoints()) != null) {
			endpoint = endpoints.getDeviceBackendEndpoint();
		} else {
			endpoint = null;
		}

		prefs.setDeviceBackendEndpoint(endpoint);
		if(config != null && (endpoints = config.getEndpoints()) != null) {
			endpoint = endpoints.getUserServerEndpoint();
		} else {
			endpoint = null;
		}

		prefs.setUserServerEndpoint(endpoint);
		if(config != null && (endpoints = config.getEndpoints()) != null) {
			endpoint = endpoints.getRecommendationEndpoint();
		} else {
			endpoint = null;
		}

		prefs.setRecommendationEndpoint(endpoint);
		if(config != null && (endpoints = config.getEndpoints()) != null) {
			endpoint = endpoints.getCreativeStudioEndpoint();
		} else {
			endpoint = null;
		}

		prefs.setCreativeStudioEndpoint(endpoint);
		prefs.setAnalytics(config != null ? config.getAnalytics() : null);
		prefs.setCymeNiaConfig(config != null ? config.getCymeNia() : null);
		prefs.setRmnConfig(config != null ? config.getRetailMediaNetwork() : null);
		DataCollectorConfig dataCollector;
		if(config == null || (dataCollector = config.getDataCollector()) == null) {
			dataCollector = new DataCollectorConfig();
		}

		prefs.setDataCollector(dataCollector);
		prefs.setEventStorage(config != null ? config.getEventStorage() : null);
		prefs.setRecommendationConfig(config != null ? config.getRecommendation() : null);
		prefs.setGeofence(config != null ? config.getGeofence() : null);
	}

	/**
	 * True only when the stored endpoint is non-null and non-empty.
	 */
	public final boolean hasDeviceBackendEndpoint(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		String endpoint = (new PreferenceStore(context)).getDeviceBackendEndpoint();
		boolean isEmpty;
		if(endpoint != null) {
			if(!(endpoint.length() == 0)) {
				isEmpty = false;
				return !isEmpty;
			}
		}

		isEmpty = true;
		return !isEmpty;
	}

	public static final class Companion {
		/**
		 * The marker parameter is ignored; this just runs the no-argument constructor.
		 */
		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		public Companion() {}
	}
}
