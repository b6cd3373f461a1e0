package app.gif

import android.content.Context
import android.os.Build
import android.view.WindowInsetsController
import app.coordinator.InAppManager
import app.inapp.util.EventTracker
import app.inapp.util.InAppException
import app.log.Logger
import app.campaign.Campaign

/**
 * Hosts one draggable badge and forwards campaign callbacks to actionListener. Construction may
 * throw InAppException.
 */
internal class BadgeContainer @Throws(InAppException::class) constructor(
    context: Context,
    val campaign: Campaign,
    actionListener: InAppManager.CampaignListener,
    isContainerLight: Boolean,
    private val hasCustomInsetsHandling: Boolean,
) : DraggableLayout(context, actionListener), InAppManager.CampaignListener {
    private val layoutType: Int = campaign.type

    private val insetsListener =
        WindowInsetsController.OnControllableInsetsChangedListener { _, _ ->
            rootView?.also { EventTracker.attachInsets(it, this, context) }
        }

    override val draggableView = BadgeDraggableLayout(
        context = context,
        badge = campaign,
        isBubbleMode = false,
        direction = EventTracker.directionFor(campaign.action),
        listener2 = this,
        listener3 = this,
    )


    init {
        draggableView.translationY = campaign.topOffset

        updateEdges()
        clipChildren = false
        addView(deleteButton)
        addView(draggableView)

        // Type 1 campaigns can open with the message already expanded.
        if (layoutType == 1 && campaign.startsExpanded) {
            draggableView.toggleMessageExpansion(isContainerLight, false)
        }
        // Posted so the snap to an edge runs after construction, not during it.
        post {
            moveBadgeToEdge(true)
        }

    }

    override fun onShown() = actionListener.onShown()

    override fun onClosed(error: InAppManager.ErrorCode, params: Map<String, Any?>?) =
        actionListener.onClosed(error, params)

    /**
     * For type 1 a dismiss only collapses the message. A close is tracked only if it was expanded.
     */
    override fun onDismissed() {
        if (layoutType == 1) {
            if (draggableView.expanded && EventTracker.shouldTrackClose(campaign)) {
                EventTracker.trackClose(context, campaign)
            }
            draggableView.toggleMessageExpansion(true, false)
        } else {
            actionListener.onDismissed()
        }
        moveBadgeToEdge()
    }

    /**
     * Dragging to the right edge makes the badge face left and tracks "topLeft"; the left edge
     * does the reverse.
     */
    override fun onDirectionChanged() {
        when (direction) {
            Direction.RIGHT -> {
                draggableView.setBadgeDirection(Direction.LEFT)
                campaign.action?.track("topLeft")
            }

            Direction.LEFT -> {
                draggableView.setBadgeDirection(Direction.RIGHT)
                campaign.action?.track("topRight")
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
     * Both edges depend on viewWidth and messageWidth, so recompute after either changes. The left
     * edge sits off-screen by the message width plus corner radius, less paddingTiny.
     */
    fun updateEdges() {
        leftEdgeX =
            -draggableView.messageWidth - dimension.cornerRadius + dimension.paddingTiny

        rightEdgeX =
            viewWidth - dimension.paddingTiny - dimension.paddingSmall - draggableView.messageWidth - dimension.cornerRadius
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration and removal use the same condition, so every added listener is also
        // removed.
        if (Build.VERSION.SDK_INT >= 35 && !hasCustomInsetsHandling) {
            rootView?.windowInsetsController?.addOnControllableInsetsChangedListener(insetsListener)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (Build.VERSION.SDK_INT >= 35 && !hasCustomInsetsHandling) {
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

        // Posted so the message drawable, edges and snap use the new width after this layout pass.
        post {
            draggableView.setupMessageDrawable(viewWidth)
            updateEdges()
            moveBadgeToEdge(true)
        }
    }
}
