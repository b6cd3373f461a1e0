package com.syleza.sdk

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
            tracker?.onChanged(toNewDataTrackingConfig())
        }

    var collectLocation: Boolean = collectLocation
        set(value) {
            field = value
            tracker?.onChanged(toNewDataTrackingConfig())
        }

    var autoTrackUriOpened: Boolean = autoTrackUriOpened
        set(value) {
            field = value
            tracker?.onChanged(toNewDataTrackingConfig())
        }

    internal constructor(
        collectLocation: Boolean,
        collectAaid: Boolean,
        autoTrackUriOpened: Boolean = true,
        tracker: Tracker?
    ) : this(collectLocation, collectAaid, autoTrackUriOpened) {
        // Runs after all property initializers, so the null default below doesn't overwrite it.
        // Nothing is pushed to the tracker here; only later setter calls push.
        this.tracker = tracker
    }

    private fun toNewDataTrackingConfig(): DataTrackingConfig {
        return DataTrackingConfig(collectLocation, collectAaid, autoTrackUriOpened, tracker)
    }

    internal var tracker: Tracker? = null

    /**
     * True when the values were read from the SDK's stored user details; a config built in code
     * is not loaded.
     */
    var isLoaded: Boolean = false

    /** The user details' name for collectLocation. */
    fun isLocationEnabled(): Boolean = collectLocation

    /** The user details' name for collectAaid (advertising id info). */
    fun isAdvInfoEnabled(): Boolean = collectAaid

    /** Receives a snapshot of the configuration after each change. */
    fun interface Tracker {
        fun onChanged(config: DataTrackingConfig)
    }
}
