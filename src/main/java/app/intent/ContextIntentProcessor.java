package app.intent;

import android.content.Context;
import android.content.Intent;

import kotlin.coroutines.Continuation;

/**
 * Processes an intent using a plain context instead of an Activity.
 */
public interface ContextIntentProcessor {

    /**
     * Processes the given intent.
     *
     * @param context The context to use for processing
     * @param intent The intent to process
     */
    Object processFromContext(Context context, Intent intent, Continuation continuation);
}
