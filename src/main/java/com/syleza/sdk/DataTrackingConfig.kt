package com.syleza.sdk

import com.minevel.aiqua.sdk.datacollection.c

class DataTrackingConfig(
    collectLocation: Boolean = false,
    collectAaid: Boolean = true,
    autoTrackUriOpened: Boolean = true
) {
    // Every setter pushes the updated configuration to the attached tracker, if any.
    var collectAaid: Boolean = collectAaid
        set(value) {
            // Stored first so the snapshot sent next includes the new value.
            field = value
            tracker?.b(toNewDataTrackingConfig())
        }

    var collectLocation: Boolean = collectLocation
        set(value) {
            field = value
            tracker?.b(toNewDataTrackingConfig())
        }

    var autoTrackUriOpened: Boolean = autoTrackUriOpened
        set(value) {
            field = value
            tracker?.b(toNewDataTrackingConfig())
        }

    internal constructor(
        collectLocation: Boolean,
        collectAaid: Boolean,
        autoTrackUriOpened: Boolean = true,
        tracker: c?
    ) : this(collectLocation, collectAaid, autoTrackUriOpened) {
        // Runs after all property initializers, so the null default below doesn't overwrite it.
        // Nothing is pushed to the tracker here; only later setter calls push.
        this.tracker = tracker
    }

    private fun toNewDataTrackingConfig(): com.minevel.sdk.data.DataTrackingConfig {
        return com.minevel.sdk.data.DataTrackingConfig(collectLocation, collectAaid, autoTrackUriOpened, tracker)
    }

    internal var tracker: c? = null
}
