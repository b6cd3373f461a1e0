/*
 * Records the result of a remote-config fetch as a one-argument Kotlin function. onConfigFetched
 * stores the config as JSON, or an empty object when the config or its JSON is null, together with
 * the fetch time. It then sends a non-null config to the manager's success path and a null one to
 * its failure path with a null error, and clears the manager's fetching flag last.
 */
package minevel;

import app.remoteconfig.RemoteConfig;

import kotlin.Unit;

import android.content.Context;
import android.content.SharedPreferences;

import app.log.Logger;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

import kotlin.jvm.internal.Lambda;

public final class FetchSuccessHandler extends Lambda implements Function1 {
	public final SharedPreferences preferences;
	public final long now;
	public final RemoteConfigManager manager;
	public final Context context;

	public FetchSuccessHandler(SharedPreferences preferences, long now, RemoteConfigManager manager, Context context) {
		super(1);
		this.preferences = preferences;
		this.now = now;
		this.manager = manager;
		this.context = context;
	}

	public final void onConfigFetched(RemoteConfig config) {
		SharedPreferences.Editor editor = this.preferences.edit();
		JSONObject json;
		if(config == null || (json = config.toJson()) == null) {
			json = new JSONObject();
		}

		// The unshifted fetch time is stored even when config is null, so a null result starts the
		// full cool-down, unlike the failure handler's shorter retry.
		editor.putString("remoteConfig", json.toString()).putLong("lastFetchRemoteConfigTime", this.now).apply();
		if(config != null) {
			this.manager.onRemoteConfigFetched(this.context, config);
		} else {
			Logger.writer.log("failed fetching remote config");
			this.manager.onFetchFailed(this.context, null);
		}

		this.manager.fetching = false;
	}

	@Override
	public Object invoke(Object value) {
		this.onConfigFetched((RemoteConfig)value);
		return Unit.INSTANCE;
	}
}
