package app.analytics

import android.content.Context
import app.prefs.PreferenceStore
import network.http.HttpClient
import org.json.JSONObject

/**
 * Uploads one batch built by EventTracker to the device backend ("dback" endpoint of the remote
 * config). Exactly one of the two callbacks runs per send: onResult(true) when the server accepted
 * the batch, onError for a missing endpoint or any request failure.
 */
class BatchSender(private val context: Context, private val restClient: HttpClient) {

    fun send(batch: JSONObject, onResult: (Boolean) -> Unit, onError: (Throwable) -> Unit) {
        val endpoint = PreferenceStore(context).getDeviceBackendEndpoint()
        // Without a fetched remote config there is nowhere to send to; the events stay queued.
        if (endpoint.isNullOrBlank()) {
            onError(IllegalStateException("device backend endpoint is not configured"))
            return
        }
        restClient.post(
            endpoint,
            null,
            batch,
            { _: Any?, _: Any? -> onResult(true) },
            { error: Any? -> onError(error as? Throwable ?: IllegalStateException(error.toString())) },
            null,
            null,
        )
    }
}
