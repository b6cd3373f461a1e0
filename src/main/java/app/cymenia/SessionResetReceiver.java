/*
 * Handles a reset-session broadcast by passing its "timer" extra to resetSession() on the SDK's
 * tracker; nothing happens for another action, a null intent, or a tracker that is not a
 * TrackingManager.
 */
package app.cymenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.Logger;

import minevel.MinevelSdk;

import kotlin.jvm.internal.Intrinsics;

import api.Tracker;

public final class SessionResetReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      TrackingManager trackingManager = null;
      if (Intrinsics.areEqual("com.minevel.cymenia.RESET_SESSION", intent != null ? intent.getAction() : null)) {
         // A missing extra gives 0, which is passed on as is.
         int timer = intent.getIntExtra("timer", 0);
         Logger.logger.log("Resetting CymeNia session in " + timer + " seconds");
         Tracker tracker = MinevelSdk.getInstance().getCymeNiaSdk();
         if (tracker instanceof TrackingManager) {
            trackingManager = (TrackingManager) tracker;
         }

         if (trackingManager != null) {
            trackingManager.resetSession(timer);
         }
      }

   }
}
