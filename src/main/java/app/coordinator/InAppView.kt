package app.coordinator

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import app.gif.BadgeContainer
import app.gif.InAppLayout
import app.gif.InAppWebContainer
import app.inapp.model.Campaign
import app.inapp.util.EventTracker
import app.prefs.PreferenceStore
import org.json.JSONObject

/**
 * The view InAppManager puts on the resumed activity for one campaign, with the event that matched
 * it. On its first attach it builds the campaign's view by type: Floating and Image as a bare badge
 * (campaignContainer), Sized as a template creative (badgeContainer), Html as an HTML message
 * (floatingBadgeContainer) and CreativeStudio as a Creative Studio interaction. Their callbacks
 * reach InAppManager as CampaignEventListener calls for this campaign. A floating view (a fresh
 * display) opens an expanded campaign with animation and tracking; a redraw restores it silently.
 */
class InAppView(
    activity: Activity,
    val campaign: Campaign,
    val eventName: String?,
    val data: JSONObject?,
    private val listener: CampaignEventListener
) : FrameLayout(activity) {
    var isFloating = false

    internal var campaignContainer: BadgeContainer? = null
        private set

    var badgeContainer: InAppLayout? = null
        private set

    var floatingBadgeContainer: app.gif.InAppView? = null
        private set

    private var webContainer: InAppWebContainer? = null

    interface CampaignEventListener {
        fun onDisplayed(campaignId: Long, creativeType: Int)

        fun onCloseClicked(
            view: View,
            campaignId: Long,
            errorCode: InAppManager.ErrorCode?,
            errorDetail: Map<String, Any?>?
        )

        fun onCloseForever(view: View, campaignId: Long)
    }

    private val displayListener = object : InAppManager.DisplayListener {
        override fun onDisplayed() {
            listener.onDisplayed(campaign.notificationId, campaign.type)
        }

        override fun onClosed(reason: InAppManager.ErrorCode?, detail: Map<String, Any?>?) {
            listener.onCloseClicked(this@InAppView, campaign.notificationId, reason, detail)
        }

        /**
         * A tap on a bare badge: tracked as a click and its deep link opened (trackCampaignEvent), and
         * the campaign closed when it closes on action.
         */
        override fun onClicked() {
            EventTracker.trackCampaignEvent(context, campaign)

            if (campaign.isCloseOnAction) {
                onClosed(null, null)
            }
        }

        override fun onError(throwable: Throwable) {
            val code = InAppManager.ErrorCode.fromCode(throwable.message)
                ?: InAppManager.ErrorCode.DISPLAY_CAMPAIGN_ERROR
            listener.onCloseClicked(this@InAppView, campaign.notificationId, code, null)
        }
    }

    private val actionListener = object : app.gif.InAppView.InAppActionListener {
        override fun onShown() = displayListener.onDisplayed()

        override fun onClosed(code: InAppManager.ErrorCode?, extraData: Map<String, Any?>?) =
            displayListener.onClosed(code, extraData)

        override fun onActionTriggered() = listener.onCloseForever(this@InAppView, campaign.notificationId)

        override fun onError(error: Throwable) = displayListener.onError(error)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (childCount == 0) {
            build()
        }
    }

    private fun build() {
        when (InAppManager.CampaignType.fromId(campaign.type)) {
            InAppManager.CampaignType.Floating, InAppManager.CampaignType.Image -> {
                val view = BadgeContainer(context, campaign, displayListener, isFloating, false)
                campaignContainer = view
                addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                // A badge has nothing to load beyond its icon, whose failure comes as onError.
                displayListener.onDisplayed()
            }

            InAppManager.CampaignType.Sized -> {
                val view = InAppLayout(context, campaign, displayListener, isFloating, false)
                badgeContainer = view
                addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            }

            InAppManager.CampaignType.Html -> {
                val view = app.gif.InAppView(context, campaign, actionListener, isFloating, false)
                floatingBadgeContainer = view
                addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            }

            InAppManager.CampaignType.CreativeStudio -> {
                val host = PreferenceStore(context).getEndpoint().orEmpty()
                val view = InAppWebContainer(context, host, campaign, displayListener, false)
                webContainer = view
                addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            }

            else -> throw IllegalArgumentException("unsupported campaign type: ${campaign.type}")
        }
    }

    fun getExpandStatus(): Boolean {
        return campaignContainer?.getExpanded()
            ?: badgeContainer?.expanded
            ?: floatingBadgeContainer?.expanded
            ?: false
    }

    /**
     * Releases the shared web views without reporting a close.
     */
    fun close() {
        badgeContainer?.destroy()
        floatingBadgeContainer?.destroy()
        webContainer?.destroyWebView(false)
    }
}
