/*
 * Hosts a single campaign badge: a BadgeDraggableLayout and the inherited delete button, inside a
 * DraggableLayout that snaps the badge to a screen edge. The container also implements
 * DisplayListener and passes itself to the badge. It relays display, close and error events
 * unchanged to actionListener, and it handles clicks on Floating campaigns itself. On a size
 * change it stores viewWidth and viewHeight, then a posted step rebuilds the message drawable,
 * recomputes both edge positions and snaps the badge. On API 35 and later, unless the host handles
 * insets itself, insets are reapplied while attached whenever the window's controllable insets
 * change.
 */
package app.gif

import android.content.Context
import android.os.Build
import android.view.WindowInsetsController
import app.coordinator.InAppManager
import app.inapp.util.EventTracker
import app.inapp.util.RuleException
import app.log.Logger
import app.inapp.model.Campaign

/**
 * Hosts one draggable badge and forwards campaign callbacks to actionListener. Construction may
 * throw RuleException.
 */
internal class BadgeContainer @Throws(RuleException::class) constructor(
    context: Context,
    val campaign: Campaign,
    actionListener: InAppManager.DisplayListener,
    animateExpansion: Boolean,
    private val hasCustomInsetsHandling: Boolean,
) : DraggableLayout(context, actionListener), InAppManager.DisplayListener {
    private val layoutType: Int = campaign.type

    /**
     * Kept as a field so the same instance is added on attach and removed on detach.
     */
    private val insetsListener =
        WindowInsetsController.OnControllableInsetsChangedListener { _, _ ->
            rootView?.also { EventTracker.applyInsets(it, this, context) }
        }

    /**
     * The initial facing comes from the campaign's stored anchor, and onDirectionChanged later
     * rewrites that anchor.
     */
    private val draggableView = BadgeDraggableLayout(
        context,
        campaign,
        false,
        EventTracker.directionFor(campaign.anchor),
        this,
        this,
    )

    override fun getDraggableView(): BadgeDraggableLayout = draggableView


    init {
        draggableView.translationY = campaign.topMargin

        updateEdges()
        clipChildren = false
        // Children added later draw on top, so the badge is drawn over the delete button.
        addView(deleteButton)
        addView(draggableView)

        // A Floating campaign stored as expanded opens expanded.
        if (layoutType == InAppManager.CampaignType.Floating.id && campaign.isExpanded) {
            draggableView.toggleMessageExpansion(animateExpansion, false)
        }
        // Posted so the first snap to an edge runs after construction rather than inside it.
        post {
            moveBadgeToEdge(true)
        }

    }

    override fun onDisplayed() = actionListener.onDisplayed()

    override fun onClosed(error: InAppManager.ErrorCode?, params: Map<String, Any?>?) =
        actionListener.onClosed(error, params)

    override fun onClicked() {
        if (layoutType == InAppManager.CampaignType.Floating.id) {
            // For Floating campaigns a click toggles expansion and never reaches actionListener. A
            // close is tracked only when an expanded message is being collapsed and EventTracker
            // allows it.
            if (draggableView.expanded && EventTracker.shouldTrackClose(campaign)) {
                EventTracker.trackClose(context, campaign)
            }
            draggableView.toggleMessageExpansion(true, false)
        } else {
            actionListener.onClicked()
        }
        moveBadgeToEdge()
    }

    /**
     * Dragging to the right edge makes the badge face left and records anchor "topLeft"; the left
     * edge does the reverse.
     */
    override fun onDirectionChanged() {
        when (getDirection()) {
            Side.RIGHT -> {
                draggableView.setBadgeDirection(Side.LEFT)
                campaign.setAnchor("topLeft")
            }

            Side.LEFT -> {
                draggableView.setBadgeDirection(Side.RIGHT)
                campaign.setAnchor("topRight")
            }

            else -> Unit
        }
    }

    fun getExpanded(): Boolean {
        return draggableView.expanded
    }

    fun getTopMargin(): Int {
        return draggableView.y.toInt()
    }

    /**
     * Both edges depend on messageWidth and viewWidth, so this must run again after either one
     * changes. With messageWidth 200, cornerRadius 16, paddingTiny 4, paddingSmall 8 and viewWidth
     * 1080, leftEdgeX is -200 - 16 + 4 = -212 and rightEdgeX is 1080 - 4 - 8 - 200 - 16 = 852.
     */
    fun updateEdges() {
        leftEdgeX =
            -draggableView.messageWidth - dimension.cornerRadius + dimension.paddingTiny

        rightEdgeX =
            viewWidth - dimension.paddingTiny - dimension.paddingSmall - draggableView.messageWidth - dimension.cornerRadius
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Mirrors onDetachedFromWindow, so the listener is registered only while the view is
        // attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && !hasCustomInsetsHandling) {
            rootView?.windowInsetsController?.addOnControllableInsetsChangedListener(insetsListener)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && !hasCustomInsetsHandling) {
            rootView?.windowInsetsController?.removeOnControllableInsetsChangedListener(
                insetsListener
            )
        }
    }

    override fun onError(error: Throwable) = actionListener.onError(error)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Logger.writer.debug("onSizeChanged: %dx%d -> %dx%d", oldw, oldh, w, h)
        viewWidth = w
        viewHeight = h

        // Deferred out of the size callback; the message drawable is rebuilt for the new width
        // before the edges are recomputed and the badge is snapped.
        post {
            draggableView.setupMessageDrawable(viewWidth)
            updateEdges()
            moveBadgeToEdge(true)
        }
    }
}
