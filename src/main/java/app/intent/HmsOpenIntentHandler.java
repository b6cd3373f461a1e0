/*
 * The Continuation argument and Object return follow how a Kotlin suspend function looks from
 * Java.
 */
package app.intent;

import android.app.Activity;
import android.content.Intent;

import kotlin.coroutines.Continuation;

public interface HmsOpenIntentHandler {
    Object handleHMSNotificationOpenIntent(Activity activity, Intent intent, Continuation continuation);
}
