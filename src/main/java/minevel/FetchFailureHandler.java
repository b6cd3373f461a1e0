/*
 * Handles a failed remote-config fetch as a one-argument Kotlin function, where invoke casts its
 * argument to Throwable and calls onConfigFetchFailed. That method logs the error, stores an empty
 * JSON config with a shifted fetch time, runs the manager's failure path and then clears the
 * manager's fetching flag.
 */
package minevel;

import kotlin.Unit;

import android.content.Context;
import android.content.SharedPreferences;

import app.log.Logger;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FetchFailureHandler extends Lambda implements Function1 {
	public final SharedPreferences preferences;
	public final long now;
	public final RemoteConfigManager manager;
	public final Context context;

	public FetchFailureHandler(SharedPreferences preferences, long now, RemoteConfigManager manager, Context context) {
		super(1);
		this.preferences = preferences;
		this.now = now;
		this.manager = manager;
		this.context = context;
	}

	public final void onConfigFetchFailed(Throwable error) {
		Intrinsics.checkNotNullParameter(error, "error");
		Logger.writer.logError(error, "failed fetching remote config");
		// Backdates the fetch time so that the next fetch is allowed after the retry delay.
		this.preferences.edit().putString("remoteConfig", (new JSONObject()).toString()).putLong("lastFetchRemoteConfigTime", this.now - RemoteConfigManager.COOL_DOWN_SECONDS + RemoteConfigManager.RETRY_DELAY_SECONDS).apply();
		this.manager.onFetchFailed(this.context, error);
		// The flag is cleared only after every failure callback has run.
		this.manager.fetching = false;
	}

	@Override
	public Object invoke(Object value) {
		this.onConfigFetchFailed((Throwable)value);
		return Unit.INSTANCE;
	}
}
