package app.coordinator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.minevel.aiqua.sdk.NotificationJobIntentService
import app.log.Dispatcher
import app.log.HandlerRegistry
import app.log.Logger
import app.inapp.util.ConditionEvaluator
import app.inapp.util.EventTracker
import app.cache.ImageLoader
import app.inbox.InboxMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.inapp.model.Campaign
import app.inapp.model.CampaignCondition
import app.inapp.model.CampaignPayload
import precondition.PreconditionEvaluator
import app.prefs.PreferenceStore
import app.events.EventStore

import java.util.Calendar
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class InAppManager(private val context: Context) {
    /**
     * Event log that meetsPrecondition reads for the events within a campaign's precondition
     * period.
     */
    private val storage: EventStore = EventStore.obtainInstance(context)

    /**
     * Source of the push flag, the pending push message, the creative studio endpoint and the
     * stored campaign history read by loadHistory.
     */
    private val preferences = PreferenceStore(context)

    /**
     * Guards every read, swap and copy of campaigns, and each saveHistory call made here;
     * matchAndDisplay holds it for its whole scan.
     */
    private val lock = ReentrantLock()

    /**
     * Insertion order is the match priority in matchAndDisplay. Null means cleared or not yet
     * received, and matchAndDisplay treats it like an empty pool; addCampaigns replaces it as a
     * whole.
     */
    private var campaigns: LinkedHashMap<Long, Campaign>? = null
    /**
     * Set through setCampaignVisible. When false, displayed callbacks are ignored, showCampaign
     * builds the view without attaching it, and delayed displays stop before showing.
     */
    private var campaignVisible = true

    /**
     * Currently attached view; its campaign is a clone of the matched one, so comparisons with
     * activeCampaign go by id or Campaign.equal, not by identity.
     */
    private var inAppView: InAppView? = null
    /**
     * Last matched campaign that is not a control group. displayCampaignAfterDelay only shows a
     * campaign whose id still equals this one, so a newer match or removeCurrentCampaign makes an
     * older pending display drop out.
     */
    private var activeCampaign: Campaign? = null

    /**
     * Id of the active campaign whose display is not yet recorded. handleCampaignDisplayed clears
     * it after recording, so a later displayed callback for a re-shown view of the same campaign
     * adds no second history entry.
     */
    private var activeCampaignId: Long? = null
    /**
     * Matched control-group campaign that has not been recorded yet; showCampaign records it and
     * clears this field instead of drawing anything.
     */
    private var controlGroupCampaign: Campaign? = null

    private val viewListener = object : InAppView.CampaignEventListener {
        override fun onDisplayed(campaignId: Long, creativeType: Int) {
            Logger.v("onCampaignDisplayed: %d, visible: %s", campaignId, campaignVisible)

            // While hidden, the display is not recorded: history and activeCampaignId stay
            // unchanged, so a later visible display can still be counted once.
            if (!campaignVisible) {
                return
            }

            // after the campaign is displayed
            handleCampaignDisplayed(context, campaignId, creativeType)
        }

        override fun onCloseClicked(
            view: View,
            campaignId: Long,
            errorCode: ErrorCode?,
            errorDetail: Map<String, Any?>?
        ) {
            // report errors if any
            if (errorCode == null) {
                // A close without an error code goes to the click tracker for that campaign; with
                // an error code, a qg_inapp_failed event with the reason and the detail map is
                // sent instead.
                EventTracker.trackClick(view.context, campaignId)
            } else {
                sendFailedEvent(campaignId, errorCode, errorDetail)
            }

            // close active campaign
            if (inAppView?.campaign?.id() != campaignId) {
                // A close from a view that is no longer the attached one is only logged, so it
                // cannot tear down a newer campaign.
                Logger.v(
                    "onClose (inactive): %d, %s, %s",
                    campaignId,
                    inAppView?.campaign?.id(),
                    errorCode
                )
                return
            }

            Logger.v("onClose: %s, %s", inAppView?.campaign?.id(), errorCode)

            // Event name and data are taken before removeCurrentCampaign clears inAppView, so the
            // rematch below still knows which event the failed campaign answered.
            val eventName = inAppView?.eventName
            val data = inAppView?.data

            removeCurrentCampaign()

            // try match campaign, immediately
            if (errorCode != null) {
                // Matching restarts after the failed campaign in pool order, so campaigns placed
                // before it are not retried; a plain user close shows nothing else.
                rematchAndDisplay(campaignId, eventName, data)
            }
        }

        override fun onCloseForever(view: View, campaignId: Long) {
            Logger.v("onCloseCustomInAppPermanently: %s, %s", campaignId, view)

            // The flag is set on the pooled campaign and persisted at once. isCampaignEligible
            // then rejects it, and mergeCampaignHistory carries it into newer payloads. An id no
            // longer in the pool stores nothing.
            lock.withLock {
                campaigns?.get(campaignId)?.let {
                    it.setCloseForever(true)
                    saveHistory()
                }
            }
        }
    }

    /**
     * Pending delayed display. matchAndDisplay cancels it before scheduling a new one, and
     * removeCurrentCampaign cancels and clears it, so this field tracks at most the latest
     * scheduled display.
     */
    private var countDownTimer: CountDownTimer? = null

    private val lifecycleListener = object : HandlerRegistry.LifecycleListener() {
        override fun onStateChanged(
            oldState: HandlerRegistry.AppState,
            newState: HandlerRegistry.AppState
        ) {
            // Only a real transition into BACKGROUND continues; repeated background states and
            // every other change return here.
            if (oldState == newState || newState != HandlerRegistry.AppState.BACKGROUND) {
                return
            }

            if (!preferences.isPushEnabled()) {
                return
            }

            // The flag is cleared before the message is read, so this path runs once each time the
            // flag has been set, even when the stored message turns out empty.
            preferences.setPushEnabled(false)

            val message = preferences.getPendingPush()

            if (message.isEmpty()) {
                return
            }

            Logger.v("first exit push: %s", message)

            // The message goes under the "message" extra with action "QG" and is queued on the
            // notification job service rather than shown here.
            val intent = Intent(context, NotificationJobIntentService::class.java).apply {
                action = "QG"
                putExtras(Bundle().apply {
                    putString("message", message)
                })
            }

            NotificationJobIntentService.enqueueIntent(context, intent)
        }

        override fun onActivityResumed(activity: Activity) {
            // Local copy, so the checks and the later UI lambda see the same view even if
            // inAppView changes meanwhile.
            val view = inAppView

            if (view?.campaign == null) {
                Logger.v("activity resumed (no active campaign): %s", activity)
                return
            }

            if (!isActivityAllowed(activity)) {
                Logger.v("activity resumed (in app paused): %s, %s", activity, view)
                return
            }

            Logger.v("activity resumed: %s, %s", activity, view)

            // Copies margin, anchor and expand state from the current view into activeCampaign
            // before the view is rebuilt, so the re-shown campaign keeps its layout.
            syncActiveCampaignState()

            // should run on ui thread
            activity.runOnUiThread {
                // checkSame is false, so a view is rebuilt even for the same campaign, which moves
                // it onto the newly resumed activity; if activeCampaign was already cleared,
                // showCampaign only logs.
                showCampaign(activity, activeCampaign, false, view.eventName, view.data)
            }
        }
    }

    /**
     * Replays the already-resumed activity through setCurrentActivity, so a manager created while
     * the app is in the foreground reacts as it would to a resume, then subscribes for later
     * lifecycle changes.
     */
    init {
        // refresh current activity if foreground
        if (HandlerRegistry.AppState.FOREGROUND == HandlerRegistry.getInstance().getState()) {
            HandlerRegistry.getInstance().resumedActivity?.get()?.let {
                setCurrentActivity(it)
            }
        }

        // register lifecycle
        HandlerRegistry.getInstance().addListener(lifecycleListener)
    }

    /**
     * Returns true once a campaign is matched, even though its display may still be delayed or
     * later dropped.
     */
    fun matchEvent(eventName: String, data: JSONObject?): Boolean {
        return matchAndDisplay(eventName, data)
    }

    /**
     * Entries with id -1 are reported and skipped, unknown types and ended campaigns are dropped,
     * inbox campaigns go to the inbox store instead of the pool, and creative studio campaigns
     * need an endpoint. What is left replaces the pool through addCampaigns.
     */
    fun receiveCampaigns(json: JSONObject) {
        val inAppJson = json.optJSONObject("inapp")

        if (inAppJson == null) {
            Logger.v("receive campaigns but invalid payload: %s", json)
            return
        }

        val payload = CampaignPayload.parse(inAppJson)
        Logger.v("receive campaigns: %d", payload.campaigns().size)

        // Both collections are handed on even when empty: an empty list leaves an empty pool, and
        // an empty map is still passed to replaceInboxes.
        val campaigns = mutableListOf<Campaign>()
        val inboxes = HashMap<String, InboxMessage>()
        // One time in seconds for the whole batch, compared with startTime and endTime; display
        // history and intervals elsewhere use milliseconds.
        val currentSeconds = SdkHelper.currentTimeSeconds()

        // parse campaigns
        for (wrapper in payload.campaigns()) {
            try {
                // validate: notification id
                if (wrapper.campaign().id() == -1L) {
                    Logger.v("receive campaign but invalid notification id: %s", wrapper)

                    sendFailedEvent(
                        -1L,
                        ErrorCode.INVALID_CAMPAIGN_PAYLOAD
                    )

                    continue
                }

                // validate: campaign type
                val campaign = wrapper.campaign()
                // An unknown type is dropped with only a log, while an invalid id also sends a
                // failed event.
                val type = CampaignType.fromId(campaign.type())

                if (type == null) {
                    Logger.v("receive campaign but invalid type: %s", campaign)
                    continue
                }

                // validate: end time
                if (currentSeconds >= wrapper.campaign().endTime()) {
                    // An endTime equal to the current second already counts as ended.
                    Logger.v("receive campaign but ended: %s", campaign)
                    continue
                }

                // validate: inbox campaign
                if (CampaignType.Inbox == type) {
                    // validate: inbox message store capacity
                    if (inboxes.size >= InboxMessage.getRecordLimit()) {
                        // Once the limit is reached, later inbox entries are dropped, so the first
                        // ones in payload order are kept.
                        Logger.v("receive campaign (inbox) but reach limit: %s", campaign)
                        continue
                    }

                    // validate: inbox campaign start
                    if (currentSeconds < campaign.startTime()) {
                        // An inbox campaign that has not started is dropped, while pool campaigns
                        // keep theirs and have the start time checked at match time.
                        Logger.v("receive campaign (inbox) but not started: %s", campaign)
                        continue
                    }

                    // validate: inbox campaign end
                    if (currentSeconds >= campaign.endTime()) {
                        Logger.v("receive campaign (inbox) but expired: %s", campaign)
                        continue
                    }

                    // Keyed by the id string; a repeated id overwrites the earlier message without
                    // raising the count.
                    val inboxKey = campaign.id().toString()
                    val inbox = InboxMessage.fromCampaign(campaign)

                    inboxes[inboxKey] = inbox
                    continue
                }

                // validate: cs campaign
                if (CampaignType.CreativeStudio == type) {
                    // Without a configured endpoint, a creative studio campaign is left out and a
                    // failed event is sent under the wrapper's notification id.
                    val endpoint = preferences.getEndpoint()

                    if (endpoint.isNullOrEmpty()) {
                        Logger.v("receive cs campaign but no endpoint: %s", campaign)

                        sendFailedEvent(
                            wrapper.notificationId(),
                            ErrorCode.MISSING_CSTUDIO_ENDPOINT
                        )

                        continue
                    }

                    campaigns.add(wrapper.campaign())
                    continue
                }

                // All remaining known types enter the list unchanged; margin conversion and image
                // loading happen in addCampaigns.
                campaigns.add(wrapper.campaign())
            } catch (e: Throwable) {
                // A failure affects only this entry; the rest of the payload is still processed.
                Logger.e(e, "process campaign failed: %s", wrapper)
            }
        }

        // synchronize all campaigns
        addCampaigns(campaigns)

        // synchronize inbox campaigns
        InboxMessage.replaceInboxes(context, inboxes)
    }

    /**
     * Work is posted to the main thread, and an unchanged value returns early. Hiding saves the
     * view's layout state and removes the view but keeps activeCampaign and controlGroupCampaign,
     * so showing again can redraw them on an allowed resumed activity.
     */
    fun setCampaignVisible(isVisible: Boolean) {
        Dispatcher.runOnMainThread {
            // update visibility
            if (campaignVisible != isVisible) {
                campaignVisible = isVisible
            } else {
                return@runOnMainThread
            }

            Logger.v(
                "set campaign visibility: %b, %s, %s",
                campaignVisible,
                controlGroupCampaign,
                activeCampaign
            )

            // check visibility first
            if (!campaignVisible) {
                syncActiveCampaignState()
                removeCampaignView()
                return@runOnMainThread
            }

            // retrieve resumed activity
            val activity = HandlerRegistry.getInstance().resumedActivity?.get()

            if (activity == null || !isActivityAllowed(activity)) {
                return@runOnMainThread
            }

            // show campaign (control group)
            val controlGroupCampaign = controlGroupCampaign
            // The control group is handled first: showCampaign records it and clears the field
            // without drawing. These redraws pass a null event name, so a display error here
            // triggers no rematch.
            controlGroupCampaign?.let {
                showCampaign(activity, it, false, null, null)
            }

            // show campaign (floating)
            val activeCampaign = activeCampaign
            activeCampaign?.let {
                showCampaign(activity, it, false, null, null)
            }
        }
    }

    /**
     * The icon is loaded off the main thread, and a missing icon is reported but the campaign is
     * still added. The new campaign heads a map followed by the current pool, addCampaigns
     * rebuilds the pool from it, and the fixed event below is matched, so only campaigns whose
     * condition names that event can show.
     */
    fun receiveImmediateCampaign(json: JSONObject) {
        Logger.v("receive campaign (immediate): %s", json)

        val campaign = Campaign.fromJson(json)
        // Main scope: the match below runs on the main thread after the IO block has finished.
        val scope = CoroutineScope(Dispatchers.Main)

        // add campaign to pool and match immediately
        scope.launch {
            withContext(Dispatchers.IO) {
                if (ImageLoader.getBitmap(context, campaign.imageUrl()) == null) {
                    sendFailedEvent(campaign.id(), ErrorCode.INVALID_CAMPAIGN_ICON)
                }

                val map = LinkedHashMap<Long, Campaign>()
                map[campaign.id()] = campaign

                lock.withLock {
                    // The pool is read under the lock only for this copy; addCampaigns reloads
                    // history and swaps the whole pool afterwards.
                    map.putAll(campaigns ?: emptyMap())
                }

                addCampaigns(map.values.toList())
            }

            // match plain campaign immediately
            matchAndDisplay(
                "aiq_immediate_campaign",
                JSONObject().put("display", "immediately")
            )
        }
    }

    /**
     * Until new campaigns arrive, matchAndDisplay returns false. Stored history is not erased,
     * because saveHistory returns at once while the pool is null.
     */
    fun clearCampaigns() {
        Logger.v("clear campaigns")

        lock.withLock {
            campaigns = null
        }

        Dispatcher.runOnMainThread {
            // remove active campaign
            removeCurrentCampaign()
        }
    }

    // finds a campaign matching to the given event entry and try to display it
    fun matchAndDisplay(eventName: String, data: JSONObject?, id: Long? = null): Boolean {
        // The lock is held for the whole scan, and the display is posted to the main thread. With
        // an id, every campaign up to and including that id is passed over. For example, pool [A,
        // B, C] with id B checks only C. An id not in the pool leaves skip false, so the whole
        // pool is scanned.
        try {
            lock.lock()
            val stored = campaigns

            // check campaign
            if (stored.isNullOrEmpty()) {
                Logger.v("match and display but no campaigns: %s, %s, %s", eventName, data, id)
                return false
            }

            Logger.v("start match and display: %s, %s, %s", eventName, data, id)

            // campaigns up to the given one are skipped, matching continues after it
            var skip = (id != null && stored.containsKey(id))

            // Iteration follows the pool's insertion order, which is payload order after
            // addCampaigns, so earlier campaigns take priority.
            for (campaign in stored.values) {
                val cid = campaign.id()

                // ignore the given campaign
                if (id != null && id == cid) {
                    Logger.v("not matched (ignored): %s, %s, %s, %s", campaign, eventName, data, id)
                    skip = false
                    continue
                }

                // skip campaigns placed before the given one
                if (skip) {
                    Logger.v("not matched (skip): %s, %s, %s, %s", campaign, eventName, data, id)
                    continue
                }

                // run basic campaign checks
                if (!isCampaignEligible(eventName, data, campaign)) {
                    continue
                }

                // check: type (control group)
                if (CampaignType.fromId(campaign.type()) == CampaignType.ControlGroup) {
                    // A matched control group replaces any pending one but leaves activeCampaign
                    // alone. When Campaign.equal finds it the same, nothing is reassigned, but the
                    // display is still scheduled again below.
                    if (Campaign.equal(
                            this.controlGroupCampaign,
                            campaign
                        )
                    ) {
                        Logger.v(
                            "campaign matched (control group, same): %s, %s, %s, %s",
                            campaign,
                            eventName,
                            data,
                            id
                        )
                    } else {
                        Logger.v(
                            "campaign matched (control group): %s, %s, %s, %s",
                            campaign,
                            eventName,
                            data,
                            id
                        )

                        // assign current active campaign (control group)
                        this.controlGroupCampaign = campaign
                    }
                } else {
                    // A regular match becomes active, and activeCampaignId is reset so its next
                    // display is recorded; any pending control group is dropped.
                    if (Campaign.equal(
                            this.activeCampaign,
                            campaign
                        )
                    ) {
                        Logger.v(
                            "campaign matched (same): %s, %s, %s, %s",
                            campaign,
                            eventName,
                            data,
                            id
                        )
                    } else {
                        Logger.v(
                            "campaign matched: %s, %s, %s, %s",
                            campaign,
                            eventName,
                            data,
                            id
                        )

                        // assign current active campaign
                        this.activeCampaign = campaign
                        this.activeCampaignId = campaign.id()

                        this.controlGroupCampaign = null
                    }
                }

                // Scheduling runs on the main thread, and any earlier pending timer is cancelled
                // first, so only the latest match's delayed display fires.
                Dispatcher.runOnMainThread {
                    // cancel timer if started
                    countDownTimer?.cancel()

                    // setup timer for campaign display delay
                    val delay = campaign.delaySeconds() * 1000L

                    Logger.v(
                        "arrange display matched campaign: %d, %s, %s, %s",
                        delay,
                        campaign,
                        eventName,
                        data
                    )

                    // delaySeconds 3 gives 3000 ms and a timer whose finish calls
                    // displayCampaignAfterDelay; 0 or less displays at once.
                    when {
                        // schedule display
                        delay > 0L -> {
                            countDownTimer = AppCountDownTimer(
                                delay,
                                campaign,
                                eventName,
                                data,
                                this::displayCampaignAfterDelay
                            ).start()
                        }

                        // display directly
                        else -> {
                            displayCampaignAfterDelay(campaign, eventName, data)
                        }
                    }
                }

                // end: campaign matched
                return true
            }

            Logger.v("finish match and display (not matched): %s, %s, %s", eventName, data, id)

            // end: no campaign matched
            return false
        } finally {
            // Unlocking in finally covers every return inside the loop as well as any exception.
            lock.unlock()
        }
    }

    // checks if a campaign meets all requirements to be displayed
    fun isCampaignEligible(
        eventName: String,
        data: JSONObject?,
        campaign: Campaign
    ): Boolean {
        // Checks run in order: time window, show-once, close-forever, max times, event condition,
        // display interval, total and daily caps, and finally the precondition. Any exception
        // counts as not eligible. Start and end are in seconds; history and interval are in
        // milliseconds.
        try {
            val startTime = campaign.startTime()
            val endTime = campaign.endTime()
            val current = SdkHelper.currentTimeSeconds()

            // not started or expired
            if (startTime > current || endTime < current) {
                // Both bounds are inclusive: the campaign is eligible exactly at startTime and
                // exactly at endTime.
                Logger.v(
                    "not matched (expiry check): %d, %d, %d, %s, %s, %s",
                    current,
                    startTime,
                    endTime,
                    campaign,
                    eventName,
                    data
                )

                return false
            }

            // show-once campaign that was already shown
            val showOnce = campaign.showOnce()
            val closeOnce = campaign.closeOnce()

            // Rejected only when both flags are set. recordCampaignDisplay calls setClosed(true)
            // after each display, and mergeCampaignHistory copies closeOnce from history through
            // setClosed.
            if (showOnce && closeOnce) {
                Logger.v(
                    "not matched (show once): %s, %s, %s",
                    campaign,
                    eventName,
                    data
                )

                return false
            }

            if (campaign.closeForever()) {
                Logger.v(
                    "not matched (close permanently): %s, %s, %s",
                    campaign,
                    eventName,
                    data
                )

                return false
            }

            // check if max campaign displays is reached (-1 no limit)
            val maxTimes = campaign.maxTimes()
            // A maxTimes of -1 means no limit; otherwise, for example, maxTimes 2 with two
            // recorded timestamps rejects the campaign.
            val shownTimes = campaign.history().size

            if (maxTimes != -1 && shownTimes >= maxTimes) {
                Logger.v(
                    "not matched (max times): %d, %d, %s, %s, %s",
                    shownTimes,
                    maxTimes,
                    campaign,
                    eventName,
                    data
                )

                return false
            }

            // check if event matches to the campaign
            val condition = campaign.condition()

            // The event name must equal the condition's event before any parameter is looked at.
            if (!matchesConditions(eventName, condition, data)) {
                Logger.v(
                    "not matched (condition): %s, %s, %s",
                    campaign,
                    eventName,
                    data
                )

                return false
            }

            val dailyCap = campaign.dailyCap()

            // min time between two consecutive campaign displays (in ms)
            val intervalTimeThreshold = campaign.intervalMinutes() * 60 * 1000
            // For example, intervalMinutes 5 gives 300000 ms. Now is taken in milliseconds to
            // compare with the timestamps that recordCampaignDisplay appends.
            val now = System.currentTimeMillis()

            val historySize = campaign.history().size

            // no recent display matched the precondition
            if (historySize == 0) {
                // A campaign never shown skips the interval and cap checks and only needs the
                // precondition.
                if (meetsPrecondition(campaign)) {
                    return true
                }

                Logger.v(
                    "not matched (precondition, no history): %s, %s, %s",
                    campaign,
                    eventName,
                    data
                )

                return false
            }

            // check if min time between two consecutive campaign displays has passed
            val lastShown = campaign.history()[historySize - 1]

            // Compares against the last entry, which is the newest because recordCampaignDisplay
            // appends.
            if (now - lastShown < intervalTimeThreshold) {
                Logger.v(
                    "not matched (display interval): %d, %d, %d, %s, %s, %s",
                    now,
                    lastShown,
                    intervalTimeThreshold,
                    campaign,
                    eventName,
                    data
                )

                return false
            }

            val totalCap = campaign.totalCap()

            // when total cap is not set
            if (totalCap == 0) {
                // totalCap 0 means no total cap, so only the precondition remains.
                if (meetsPrecondition(campaign)) {
                    return true
                }

                Logger.v(
                    "not matched (precondition, no total cap): %s, %s, %s",
                    campaign,
                    eventName,
                    data
                )

                return false
            }

            // when total cap is set but not reached
            if (historySize < totalCap) {
                // Below the cap, for example totalCap 3 with two timestamps, the campaign goes
                // straight to the precondition.
                if (meetsPrecondition(campaign)) {
                    return true
                }

                Logger.v(
                    "not matched (precondition, total cap): %d, %d, %s, %s, %s",
                    historySize,
                    totalCap,
                    campaign,
                    eventName,
                    data
                )

                return false
            }

            // check if currentTimeMillis is X days after the timestamp at the recent cap
            // ex: cap 3, dailyCap 2 (1 2 3 4 5) matching: time is 2 days after the 3rd
            val matchedCapMinusDailyCapTimestamp = campaign.history()[historySize - totalCap]

            // display is blocked if daily cap is not reached
            if (daysBetween(matchedCapMinusDailyCapTimestamp, now) < dailyCap) {
                // With the cap reached, the entry totalCap places from the end is the oldest of
                // the latest totalCap displays: five entries and totalCap 3 give index 2. If that
                // display was one calendar day ago and dailyCap is 2, daysBetween gives 1 < 2 and
                // the campaign is blocked. dailyCap 0 never blocks for past timestamps.
                Logger.v(
                    "not matched (daily cap): %d, %d, %d, %s, %s, %s",
                    now,
                    matchedCapMinusDailyCapTimestamp,
                    dailyCap,
                    campaign,
                    eventName,
                    data
                )

                return false
            }

            // check user audience (precondition)
            if (meetsPrecondition(campaign)) {
                return true
            }

            Logger.v("not matched (precondition): %s, %s, %s", campaign, eventName, data)
            return false
        } catch (t: Throwable) {
            // Any error, for example from a malformed campaign or the precondition evaluator,
            // counts as not eligible, so matchAndDisplay simply moves on to the next campaign.
            Logger.w(t, "match and display exception: %s, %s, %s", campaign, eventName, data)
            return false
        }
    }

    // checks if the local device matches to historical events
    fun meetsPrecondition(campaign: Campaign): Boolean {
        // With no precondition, every device qualifies. Otherwise, stored events from the last
        // periodMillis are evaluated; for example, 86400000 looks back one day. Inside
        // matchAndDisplay this read happens while the lock is held.
        val precondition = campaign.precondition()

        if (precondition == null) {
            return true
        }

        val sinceMillis = System.currentTimeMillis() - precondition.periodMillis
        val events = storage.getEventsSince(sinceMillis)

        val evaluator = PreconditionEvaluator(
            precondition,
            ConditionEvaluator()
        )

        return evaluator.evaluate(events)
    }

    // checks if the local campaign condition matches to the event name and data
    fun matchesConditions(
        eventName: String,
        campaignCondition: CampaignCondition,
        eventParams: JSONObject?
    ): Boolean {
        // skip if requested event != occurred event
        if (campaignCondition.eventName() != eventName) {
            // Event names are compared exactly, with case.
            return false
        }

        // skip if no condition operator is specified
        val operator = campaignCondition.operator().lowercase()

        // The operator is lowercased, so "AND" and "Or" also work. A blank operator, or an empty
        // parameter list below, means the event name alone is enough.
        if (operator.isBlank()) {
            return true
        }

        // skip if no condition params are specified
        val conditions = campaignCondition.params()

        if (conditions.isEmpty()) {
            return true
        }

        // mark as not matched if params are missing
        if (eventParams == null) {
            // Conditions that need parameters fail for an event without data, and the coordinator
            // receives the inapp_param_missing attribute.
            SdkCoordinator.getInstance(context).setAttribute("inapp_param_missing", true)
            return false
        }

        // evaluate event parameters with the conditions
        val evaluator = ConditionEvaluator()

        // break if condition is "and" and no match
        // break if condition is "or" and at least one matches
        for (condition in conditions) {
            // Each condition is checked against the event parameters; "and" stops at the first
            // miss, and "or" stops at the first hit.
            val matched = evaluator.matches(condition, eventParams)

            if (operator == "and") {
                if (!matched) {
                    return false
                }
            } else if (operator == "or") {
                if (matched) {
                    return true
                }
            }
        }

        // Reached after the loop. For "or", nothing matched, so the result is false. For "and",
        // everything matched, so it is true. Any other operator never returns inside the loop and
        // ends true.
        return operator != "or"
    }

    // calculates the difference in days between two timestamps
    fun daysBetween(
        timestampMillis: Long,
        currentTimeMillis: Long,
        timeZone: TimeZone = TimeZone.getDefault()
    ): Long {
        // Both times are moved to midnight in timeZone before subtracting, so the result counts
        // calendar-day boundaries: 23:50 to 00:10 the next day gives 1, while 00:10 to 23:50 the
        // same day gives 0.
        val firstCalendar = Calendar.getInstance(timeZone)

        firstCalendar.timeInMillis = timestampMillis
        firstCalendar[Calendar.HOUR_OF_DAY] = 0
        firstCalendar[Calendar.MINUTE] = 0
        firstCalendar[Calendar.SECOND] = 0
        firstCalendar[Calendar.MILLISECOND] = 0

        val currentCalendar = Calendar.getInstance(timeZone)

        currentCalendar.timeInMillis = currentTimeMillis
        currentCalendar[Calendar.HOUR_OF_DAY] = 0
        currentCalendar[Calendar.MINUTE] = 0
        currentCalendar[Calendar.SECOND] = 0
        currentCalendar[Calendar.MILLISECOND] = 0

        val differenceMillis = currentCalendar.timeInMillis - firstCalendar.timeInMillis

        return TimeUnit.DAYS.convert(differenceMillis, TimeUnit.MILLISECONDS)
    }

    // shows the campaign content on the currently resumed activity
    fun showCampaign(
        activity: Activity?,
        campaign: Campaign?,
        checkSame: Boolean,
        eventName: String?,
        data: JSONObject?
    ) {
        // checkSame is true only for new displays from displayCampaignAfterDelay. It skips a
        // campaign that Campaign.equal finds already shown and marks the view as floating. False
        // is used for resume and visibility redraws and forces a rebuild.
        if (activity == null || campaign == null) {
            Logger.v(
                "display campaign but invalid state: %s, %s",
                activity,
                campaign
            )

            return
        }

        // launch on ui thread
        Dispatcher.runOnMainThread {
            try {
                // check: campaign presence
                val current = inAppView?.campaign

                if (current != null && checkSame && Campaign.equal(current, campaign)) {
                    Logger.v(
                        "display campaign but same: %s",
                        current
                    )

                    return@runOnMainThread
                }

                // check if campaign type is supported
                val campaignType = CampaignType.fromId(campaign.type())

                if (campaignType == null) {
                    Logger.v("display campaign but invalid type: %s", campaign)
                    return@runOnMainThread
                }

                // A control group draws nothing: an aiq_cg_received event is sent in the
                // background, the display is recorded, and the pending field is cleared.
                if (campaignType == CampaignType.ControlGroup) {
                    Logger.v(
                        "display campaign (control group): %s, %s",
                        activity,
                        campaign
                    )

                    // send control group campaign impression
                    Dispatcher.runInBackground {
                        EventTracker.sendEvent(
                            context,
                            "aiq_cg_received",
                            campaign.id(),
                            CampaignType.ControlGroup.id
                        )
                    }

                    // mark each control group campaign as shown
                    recordCampaignDisplay(campaign)
                    controlGroupCampaign = null
                } else {
                    // The view gets a clone, so state it changes stays off the pooled campaign
                    // until syncActiveCampaignState copies margin, anchor and expand state back.
                    val copy = campaign.clone()

                    val view = InAppView(
                        activity,
                        copy,
                        eventName,
                        data,
                        viewListener
                    )

                    view.isFloating = checkSame
                    view.layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    // dismiss any active campaign if there is
                    removeCampaignView()

                    // draw the new view if visible
                    if (campaignVisible) {
                        Logger.v("display campaign: %s, %s", activity, copy)
                        // When hidden, the view is built but never attached;
                        // setCampaignVisible(true) later redraws from activeCampaign instead.
                        attachViewToActivity(activity, view)
                    } else {
                        Logger.v(
                            "display campaign but campaign invisible: %s, %s",
                            activity,
                            copy
                        )
                    }
                }
            } catch (t: Throwable) {
                // report exception
                Logger.w(
                    t,
                    "Exception in displaying campaign [%d].",
                    campaign.id()
                )

                // dismiss popup if there is one
                removeCurrentCampaign()

                // extract error code if exists in the exception
                var code = ErrorCode.fromCode(t.message)
                var params: Map<String, Any?>? = null

                // The exception message is first looked up as an ErrorCode string, so
                // "setup_campaign_exception" maps to SETUP_CAMPAIGN_EXCEPTION. Any other message
                // gets the generic code, plus the error JSON flattened into a map.
                if (code == null) {
                    // fall back to a generic error code with error details
                    code = ErrorCode.DISPLAY_CAMPAIGN_EXCEPTION

                    val error = SdkHelper.buildErrorJson(
                        activity, Exception("Exception in displaying campaign.", t)
                    )

                    if (error != null) {
                        params = error.keys().asSequence().associateWith { error.opt(it) }
                    }
                }

                // After reporting, matching continues past this campaign in pool order for the
                // same event.
                sendFailedEvent(campaign.id(), code, params)

                // try matching another campaign
                rematchAndDisplay(campaign.id(), eventName, data)
            }
        }
    }

    // removes any active campaign view
    fun removeCampaignView() {
        // Detaches the view and forgets it without calling its close() and without touching the
        // campaign fields, so setCampaignVisible can redraw later.
        Dispatcher.runOnMainThread {
            val view = inAppView
            val parent = view?.parent

            // remove view from parent
            if (parent is ViewGroup) {
                parent.removeView(inAppView)
            }

            // dispose view
            inAppView = null
        }
    }

    // attaches a new in-app view instance to the content view
    fun attachViewToActivity(activity: Activity, view: InAppView) {
        // set active campaign
        inAppView = view

        // display on the activity
        val decorView = activity.window.decorView
        // The view is added last to the content frame, so it fills the frame above the activity's
        // own layout.
        val contentView = decorView.findViewById<ViewGroup>(android.R.id.content)

        if (contentView == null) {
            Logger.v("attach in-app view but not content view: %s", activity)
            return
        }

        contentView.addView(inAppView)
    }

    // saves campaign count and marks it as displayed
    fun recordCampaignDisplay(campaign: Campaign) {
        // Appends the current millisecond time to history and calls setClosed(true) on the given
        // object. It then stores that object in the pool, if the pool exists, and persists the
        // history under the lock.
        Logger.v("update campaign status and count: %d", campaign.id())

        val lastShown = System.currentTimeMillis()
        campaign.history().add(lastShown)
        campaign.setClosed(true)
        SdkHelper.saveLastNotification(context, campaign.id())

        lock.withLock {
            val pool = campaigns

            if (pool != null) {
                pool[campaign.id()] = campaign
            }

            saveHistory()
        }
    }

    // current lifecycle callback related tasks
    fun setCurrentActivity(activity: Activity?) {
        // A null activity is ignored; otherwise it goes through onActivityResumed, so a reported
        // activity gets the same re-show logic as a real resume.
        activity?.let {
            Dispatcher.runOnMainThread {
                Logger.v("set current activity: %s", activity)

                lifecycleListener.onActivityResumed(activity)
            }
        }
    }

    // retrieves the active campaign to get the ui-related params
    private fun syncActiveCampaignState() {
        // Acts only when the shown view belongs to activeCampaign by id; then the view's clone
        // replaces activeCampaign, so changes made inside the view are kept.
        val campaignView = inAppView ?: return
        val activeCampaign = activeCampaign

        // set campaign if currently active
        if (activeCampaign == null || campaignView.campaign.id() != activeCampaign.id()) {
            return
        }

        // retrieve top margin and anchor from the displayed layout
        val campaignContainer = campaignView.campaignContainer
        val badgeContainer = campaignView.badgeContainer
        val floatingBadgeContainer = campaignView.floatingBadgeContainer
        val topMargin: Int

        // The first container present decides, in the order campaign, badge, floating badge; with
        // none, the top margin is 0 and no anchor is set.
        val anchor = when {
            campaignContainer != null -> {
                topMargin = campaignContainer.getTopMargin()
                campaignContainer.campaign.anchor()
            }

            badgeContainer != null -> {
                topMargin = badgeContainer.topMargin
                badgeContainer.badge.campaign.anchor()
            }

            floatingBadgeContainer != null -> {
                topMargin = floatingBadgeContainer.topMargin
                floatingBadgeContainer.badge.campaign.anchor()
            }

            else -> {
                topMargin = 0
                null
            }
        }

        // set top margin for float campaigns
        this.activeCampaign = campaignView.campaign
        this.activeCampaign?.setTopMargin(topMargin.toFloat())

        // set top anchor for image campaigns
        anchor?.let {
            this.activeCampaign?.setAnchor(it)
        }

        // set campaign float status for other types
        this.activeCampaign?.setExpandStatus(campaignView.getExpandStatus())
    }

    // removes current campaign
    fun removeCurrentCampaign() {
        // Clears the timer, the active campaign and its id, and the pending control group, then
        // closes and detaches the view. A load already running in displayCampaignAfterDelay for a
        // regular campaign then fails its active check and does not show.
        Dispatcher.runOnMainThread {
            Logger.v("remove in-app campaign")

            countDownTimer?.cancel()
            countDownTimer = null

            activeCampaign = null
            activeCampaignId = null
            controlGroupCampaign = null
            inAppView?.close()

            removeCampaignView()
        }
    }

    // try to find another campaign and display
    private fun rematchAndDisplay(campaignId: Long, eventName: String?, data: JSONObject?) {
        // Without an event name, nothing can be matched; redraws from resume or visibility changes
        // pass null, so their failures trigger no rematch.
        if (eventName.isNullOrEmpty()) {
            return
        }

        Logger.v("re-match and display: %s, %s, %s", campaignId, eventName, data)

        // display another matching campaign, if any
        matchAndDisplay(eventName, data, campaignId)
    }

    // handles the creative displayed event coming from the in-app view
    private fun handleCampaignDisplayed(context: Context, campaignId: Long, creativeType: Int) {
        // check: id references
        if (activeCampaignId != null && activeCampaignId != campaignId) {
            // Only the pending active id is recorded; callbacks for any other campaign are
            // ignored.
            Logger.v(
                "handle campaign displayed event but not unhandled active campaign: %d, %d",
                campaignId,
                activeCampaignId
            )

            return
        } else if (activeCampaignId == null) {
            // A null id means this display was already recorded or nothing is pending.
            return
        }

        // check: active campaign
        val activeCampaign = activeCampaign

        // Also requires the active campaign object itself to carry this id before anything is sent
        // or recorded.
        if (activeCampaign == null || activeCampaign.id() != campaignId) {
            Logger.v(
                "handle campaign displayed event but not active campaign: %d, %s",
                campaignId,
                this.activeCampaign?.id()
            )
            return
        }

        // send displayed event
        Dispatcher.runInBackground {
            // Sent in the background, with the creative type reported by the view.
            EventTracker.sendEvent(
                context,
                "qg_inapp_displayed",
                campaignId,
                creativeType
            )
        }

        // update displayed status and count
        recordCampaignDisplay(activeCampaign)

        // Cleared after recording, so repeated displayed callbacks for the same campaign are
        // ignored.
        activeCampaignId = null
    }

    // merges list of in app campaigns with the new one
    private fun addCampaigns(campaignPayloads: List<Campaign>) {
        // Builds a fresh map in payload order. Each campaign is merged with stored history by id,
        // has its margin converted and its images loaded, and then the pool is swapped and saved.
        // Campaigns missing from the payload leave the pool, though loadHistory still returns any
        // stored entries.
        val campaignHistory = loadHistory()
        val campaignMap = LinkedHashMap<Long, Campaign>()

        for (campaignPayload in campaignPayloads) {
            try {
                // campaign from history
                val historyCampaign = campaignHistory[campaignPayload.id()]

                // A stored entry with a higher notificationId wins, and mergeCampaignHistory
                // returns null for the received one.
                val newCampaign = if (historyCampaign != null) {
                    // merge new campaign with history if any
                    mergeCampaignHistory(campaignPayload, historyCampaign)
                } else {
                    // use received campaign
                    campaignPayload
                }

                // skip if new campaign is out dated
                if (newCampaign == null) {
                    Logger.v(
                        "add campaign but conflict with history: %d, %d, %s, %s",
                        campaignPayload.notificationId(),
                        historyCampaign?.notificationId(),
                        campaignPayload,
                        historyCampaign
                    )

                    continue
                }

                // convert user's margin to pixels
                var margin = newCampaign.topMargin()

                // The payload margin is in dp and converted once on receipt. Example: 16 at
                // density 2.0 becomes 32 px. A pooled campaign passed in again is already in px.
                if (margin > 0 && lock.withLock { campaigns?.get(newCampaign.id()) } !== newCampaign) {
                    margin = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        margin,
                        context.resources.displayMetrics
                    )

                    newCampaign.setTopMargin(margin)
                }

                // skip campaign content for control group
                if (CampaignType.fromId(newCampaign.type()) == CampaignType.ControlGroup) {
                    // A control group has no content, so no images are loaded for it.
                    campaignMap[newCampaign.id()] = newCampaign

                    Logger.v(
                        "add campaign (control group): %s",
                        campaignPayload
                    )

                    continue
                }

                // try download image beforehand
                ImageLoader.getBitmap(context, newCampaign.imageUrl())

                // try download template image beforehand
                newCampaign.creative
                    ?.template
                    ?.imageUrl
                    ?.let {
                        // These results are ignored here; displayCampaignAfterDelay requests the
                        // same images again and reports any missing ones.
                        ImageLoader.getBitmap(context, it)
                    }

                campaignMap[newCampaign.id()] = newCampaign

                Logger.v("add campaign: %s", campaignPayload)
            } catch (t: Throwable) {
                Logger.e(t, "add campaign failed: %s", campaignPayload)
            }
        }

        lock.withLock {
            // The pool is replaced in one step under the lock, so matching sees either the whole
            // old set or the whole new set.
            campaigns = campaignMap
            saveHistory()
        }
    }

    // copies the display history into the received campaign, null if the history is newer
    fun mergeCampaignHistory(campaign: Campaign, historyCampaign: Campaign): Campaign? {
        // For example, stored notificationId 7 against received 5 returns null, so an older
        // payload cannot overwrite newer state; equal ids merge. A merge copies closeOnce, the
        // full history and closeForever into the received object.
        if (historyCampaign.notificationId() > campaign.notificationId()) {
            return null
        }

        campaign.setClosed(historyCampaign.closeOnce())
        campaign.history().clear()
        campaign.history().addAll(historyCampaign.history())
        campaign.setCloseForever(historyCampaign.closeForever())

        return campaign
    }

    // sends reason code and campaign id to the tracker
    private fun sendFailedEvent(
        campaignId: Long,
        code: ErrorCode?,
        errorDetail: Map<String, Any?>? = null
    ) {
        // The detail entries are put after notificationId and reason, so a detail with either key
        // would replace that value.
        val payload = JSONObject().put("notificationId", campaignId)

        if (code != null) {
            payload.put("reason", code.code)
        }

        errorDetail?.forEach {
            payload.put(it.key, it.value)
        }

        // Every failure is reported through the coordinator as a qg_inapp_failed event.
        SdkCoordinator.getInstance(context).trackEvent("qg_inapp_failed", payload)
    }

    // load campaign history from shared preferences
    fun loadHistory(): LinkedHashMap<Long, Campaign> {
        // retrieve campaign history json string
        val historyJson = preferences.getCampaignHistory().ifEmpty { "[]" }

        // An empty preference becomes an empty array. The first token picks the format: an object
        // keyed by id strings, or an array keyed by each element's notificationId. Anything else,
        // or a parse error, gives an empty map, so every campaign is treated as new.
        try {
            // parse history campaigns
            val token = JSONTokener(historyJson).nextValue()

            // new format
            if (token is JSONObject) {
                return parseHistoryObject(JSONObject(historyJson))
            }

            // old format
            if (token is JSONArray) {
                return parseHistoryArray(JSONArray(historyJson))
            }
        } catch (t: Throwable) {
            Logger.w(t, "Parse JSONString failed.")
        }

        return LinkedHashMap()
    }

    // save history from the campaign array to shared preferences
    private fun saveHistory() {
        // Each caller here holds the lock. A null pool writes nothing.
        val pool = campaigns ?: return

        val array = JSONArray()

        for ((_, campaign) in pool) {
            // remove impossible history records
            val now = System.currentTimeMillis()
            // Timestamps later than now are dropped from the pooled history in place, so they
            // cannot keep the interval check failing.
            val history = ArrayList(campaign.history())

            campaign.history().clear()

            for (timestamp in history) {
                if (timestamp > now) {
                    Logger.v(
                        "update campaign history [%d] removing invalid record: %d",
                        campaign.id(),
                        timestamp
                    )

                    continue
                }

                campaign.history().add(timestamp)
            }

            // A campaign that fails to serialize is left out of the stored array; the others are
            // still written.
            try {
                val json = campaign.toJson()
                array.put(json)
            } catch (t: Throwable) {
                Logger.e(t, "convert to campaign json failed: %s", campaign)
            }
        }

        // The whole pool is written as one JSON array of campaign.toJson() values under
        // campaignIdentifier.
        SdkHelper.setStringPreference("campaignIdentifier", array.toString(), context)
    }

    // loads the campaign images and displays the campaign on the resumed activity
    private fun displayCampaignAfterDelay(campaign: Campaign, eventName: String, data: JSONObject?) {
        // Runs on the IO dispatcher. The icon (not needed for a control group) and the template
        // image are each checked, and each missing one sends its own failed event. Only after both
        // checks pass does it switch to the main thread to show.
        CoroutineScope(Dispatchers.IO).launch {
            var invalid = false
            val type = CampaignType.fromId(campaign.type())

            // check: icon
            if (type != CampaignType.ControlGroup && ImageLoader.getBitmap(context, campaign.imageUrl()) == null) {
                Logger.v("display campaign but invalid icon: %s", campaign.imageUrl())
                sendFailedEvent(campaign.id(), ErrorCode.INVALID_CAMPAIGN_ICON)
                invalid = true
            }

            // check: template image
            campaign.creative
                ?.template
                ?.imageUrl
                ?.let {
                    if (ImageLoader.getBitmap(context, it) == null) {
                        Logger.v("display campaign but invalid image: %s", it)
                        sendFailedEvent(campaign.id(), ErrorCode.INVALID_CAMPAIGN_IMAGE)
                        invalid = true
                    }
                }

            if (invalid) {
                // A rematch happens only while this campaign is still the active one, so a stale
                // delayed display does not start new matching.
                if (activeCampaign?.id() == campaign.id()) {
                    rematchAndDisplay(campaign.id(), eventName, data)
                }

                return@launch
            }

            withContext(Dispatchers.Main) {
                // get resumed activity
                val activity = HandlerRegistry.getInstance().resumedActivity?.get()

                if (activity == null) {
                    // check: activity
                    Logger.v(
                        "match and display but no activity: %s, %s, %s",
                        campaign,
                        eventName,
                        data
                    )

                    // Only a missing activity is reported as a failure; the other skips below only
                    // log.
                    sendFailedEvent(
                        campaign.id(),
                        ErrorCode.DISPLAY_CAMPAIGN_NO_ACTIVITY
                    )
                } else if (!campaignVisible) {
                    // check: campaign visibility
                    Logger.v(
                        "display campaign but campaign visibility is disabled: %d",
                        campaign.id()
                    )
                } else if (!isActivityAllowed(activity)) {
                    // check: resumed activity is allowed
                    Logger.v(
                        "display campaign but campaign not resumed: %s, %d",
                        activity,
                        campaign.id()
                    )
                } else if (type != CampaignType.ControlGroup) {
                    // check: active campaign
                    val active = activeCampaign

                    // A regular campaign is shown only while it is still the active one; a newer
                    // match or a removal makes this delayed display drop out.
                    if (active == null || active.id() != campaign.id()) {
                        Logger.v(
                            "display campaign but not active campaign: %s, %d",
                            activeCampaign?.id(),
                            campaign.id()
                        )
                    } else {
                        // checkSame true skips a campaign already on screen and marks the view as
                        // floating.
                        showCampaign(activity, campaign, true, eventName, data)
                    }
                } else {
                    // A control group needs no active check; showCampaign records it without
                    // drawing.
                    showCampaign(activity, campaign, true, eventName, data)
                }
            }
        }
    }

    // checks if campaign is set to be displayed or not
    fun isActivityAllowed(activity: Activity): Boolean {
        // Anonymous and local classes have no canonical name and are never allowed; otherwise the
        // name must not appear in excludedActivities.
        val classPath = activity.javaClass.canonicalName ?: return false
        return !excludedActivities.contains(classPath)
    }

    // counts down and displays campaigns when timer finishes
    private class AppCountDownTimer(
        interval: Long,
        private val campaign: Campaign,
        private val eventName: String,
        private val data: JSONObject?,
        private val callback: (Campaign, String, JSONObject?) -> Unit
    ) : CountDownTimer(interval, 1000L) {
        /**
         * Only onFinish matters; the one-second ticks do nothing.
         */
        override fun onTick(millisUntilFinished: Long) = Unit

        override fun onFinish() {
            // The campaign, event name and data are the values captured when the match was made.
            callback(campaign, eventName, data)
        }
    }

    companion object {
        /**
         * Shared by every instance. The synchronized set lets callers on any thread change it
         * while isActivityAllowed reads it.
         */
        @JvmField
        val excludedActivities: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())

        /**
         * Keys come from each element's notificationId field. An element that fails is skipped,
         * and with duplicate ids the last one wins.
         */
        fun parseHistoryArray(data: JSONArray): LinkedHashMap<Long, Campaign> {
            val campaigns = LinkedHashMap<Long, Campaign>()
            val size = data.length()

            for (index in 0 until size) {
                try {
                    val json = data.getJSONObject(index)
                    val campaign = Campaign.fromJson(json)
                    val id = json.getLong("notificationId")

                    campaigns[id] = campaign
                } catch (t: Throwable) {
                    Logger.w(t, "Load history campaigns from JSONArray failed.")
                }
            }

            return campaigns
        }

        /**
         * Each key must parse as a Long; a bad key or a value that is not an object skips only
         * that entry.
         */
        fun parseHistoryObject(data: JSONObject): LinkedHashMap<Long, Campaign> {
            val campaigns = LinkedHashMap<Long, Campaign>()

            try {
                val iterator = data.keys()

                while (iterator.hasNext()) {
                    try {
                        val key = iterator.next()
                        val json = data.getJSONObject(key)
                        val campaign = Campaign.fromJson(json)
                        val id = key.toLong()

                        campaigns[id] = campaign
                    } catch (t: Throwable) {
                        Logger.w(t, "Load history campaigns from JSONObject failed.")
                    }
                }
            } catch (t: Throwable) {
                Logger.w(t, "Load history campaigns from JSONObject failed.")
            }

            return campaigns
        }
    }

    /**
     * onClosed defaults to no reason and no detail, which describes a close without an error.
     */
    interface DisplayListener {
        fun onDisplayed()

        fun onClosed(reason: ErrorCode? = null, detail: Map<String, Any?>? = null)

        fun onClicked()

        fun onError(throwable: Throwable)
    }

    /**
     * code is the reason string sent in qg_inapp_failed, and the string fromCode matches against
     * exception messages.
     */
    enum class ErrorCode(val code: String) {
        INVALID_CAMPAIGN_PAYLOAD("invalid_campaign_payload"),
        INVALID_CAMPAIGN_ICON("invalid_campaign_icon"),
        INVALID_CAMPAIGN_IMAGE("invalid_campaign_image"),
        DISPLAY_CAMPAIGN_EXCEPTION("display_campaign_exception"),
        DISPLAY_CAMPAIGN_ERROR("display_campaign_error"),
        DISPLAY_CAMPAIGN_NO_ACTIVITY("display_campaign_no_activity"),
        SETUP_CAMPAIGN_EXCEPTION("setup_campaign_exception"),
        GIOSG_ERROR_TIMEOUT("giosg_timed_out"),
        MISSING_CSTUDIO_ENDPOINT("missing_cstudio_endpoint");

        companion object {
            @JvmStatic
            fun fromCode(code: String?): ErrorCode? {
                // Linear search for an exact match; null or an unknown string returns null, which
                // showCampaign turns into the generic display exception.
                for (value in values()) {
                    if (value.code == code) {
                        return value
                    }
                }

                return null
            }
        }
    }

    /**
     * id is the numeric campaign type in payloads, and it is also sent as the creative type in the
     * control-group event.
     */
    enum class CampaignType(val id: Int) {
        ControlGroup(0),
        Floating(1),
        Image(2),
        Sized(3),
        Inbox(4),
        Html(5),
        CreativeStudio(6);

        companion object {
            @JvmStatic
            fun fromId(id: Int): CampaignType? {
                // Unknown ids give null; receiveCampaigns drops such campaigns, and showCampaign
                // refuses to display them.
                for (value in values()) {
                    if (value.id == id) {
                        return value
                    }
                }

                return null
            }
        }
    }
}
