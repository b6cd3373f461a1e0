package app.gif

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import app.coordinator.InAppManager
import app.coordinator.SdkCoordinator
import app.gif.DraggableBadgeView.DragListener
import app.log.Logger
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Base for a screen-sized layout hosting a draggable badge. Drags are clamped to the view bounds,
 * and on release the badge either closes over the delete button or snaps to leftEdgeX or
 * rightEdgeX.
 */
abstract class DraggableLayout(
    context: Context,
    val actionListener: InAppManager.DisplayListener
) : RelativeLayout(context), DragListener {
    /** Get a [DraggableBadgeView] within this layout(i.e. the draggable part of this component). */
    abstract fun getDraggableView(): DraggableBadgeView

    abstract fun onDirectionChanged()

    /** Get current direction that [BadgeView] stand on. */
    protected fun getDirection() = getDraggableView().direction

    val deleteButton = BottomIconView(context, null)

    val dimension = InAppDimens(context)

    var leftEdgeX = 0f  // X where Badge move to when swipe to left.
    var rightEdgeX = 0f // X where Badge move to when swipe to right.

    private var dragOffsetX = 0f
    private var dragOffsetY = 0f

    /**
     * Starts as the display size. Drag bounds and the left/right split use these values, so they
     * must match the parent's real size.
     */
    var viewWidth = resources.displayMetrics.widthPixels // parent view's width
    var viewHeight = resources.displayMetrics.heightPixels // parent view's height

    /**
     * Keeps the grab point under the finger. With the view at x=100 and a touch at 130, the offset
     * is -30, so moving the touch to 200 puts the view at 170.
     */
    override fun onDragStart(positionX: Float, positionY: Float) {
        dragOffsetX = getDraggableView().x - positionX
        dragOffsetY = getDraggableView().y - positionY
    }

    override fun onDragEnd() {
        // Delete badge if it was dragged onto the delete button.
        val badgeViewCenterX = getDraggableView().x + getDraggableView().badgeView.x
        val badgeViewCenterY = getDraggableView().y + getDraggableView().badgeView.y
        val distance = sqrt(
            (badgeViewCenterX - deleteButton.x).toDouble().pow(2) +
                (badgeViewCenterY - deleteButton.y).toDouble().pow(2)
        )

        // Closing happens when the badge lands within sideMargin pixels of the delete button. The
        // button is hidden in both cases.
        if (distance.toInt() < dimension.sideMargin) {
            actionListener.onClosed()
        } else {
            moveBadgeToEdge()
        }
        deleteButton.visibility = View.GONE
    }

    override fun onDragMove(positionX: Float, positionY: Float, startX: Float, startY: Float) {
        // Calculate the minimum and maximum X coordinate for the draggable view to be moved.
        val minX = -(getDraggableView().badgeView.x) + dimension.paddingTiny
        val maxX = viewWidth - dimension.paddingSmall - getDraggableView().badgeView.x - dimension.paddingTiny
        // Calculate the minimum and maximum Y coordinate for the draggable view to be moved.
        val minY = dimension.paddingTiny
        val maxY = viewHeight - dimension.paddingSmall - dimension.paddingTiny

        // coerceIn throws on an empty range, so report it and keep the unclamped position instead.
        getDraggableView().x = if (maxX > minX) {
            (positionX + dragOffsetX).coerceIn(minX, maxX)
        } else {
            reportCoerceError()
            positionX + dragOffsetX
        }

        // coerceIn throws on an empty range, so report it and keep the unclamped position instead.
        getDraggableView().y = if (maxY > minY) {
            (positionY + dragOffsetY).coerceIn(minY, maxY)
        } else {
            reportCoerceError()
            positionY + dragOffsetY
        }

        // Show the delete button while dragging.
        deleteButton.visibility = View.VISIBLE

        // Determine whether the drag position is left or right.
        val direction = if (((getDraggableView().x + getDraggableView().badgeView.x + dimension.paddingSmall / 2) / viewWidth) <= 0.5f)
            Side.LEFT
        else
            Side.RIGHT

        // If the direction changes, notify via a callback.
        if (getDirection() != direction) {
            // Nothing here updates the direction, so the subclass must store it, or this fires on
            // every move.
            onDirectionChanged()
        }
    }

    /**
     * Reports an empty coerceIn range for monitoring.
     **/
    private fun reportCoerceError() {
        // Only JSONException is caught, so failures thrown by trackException propagate to the drag
        // handler.
        try {
            val jsonData = JSONObject().apply {
                put("cause", "coerceIn")
                put("filename", "DraggableLayout")
                put("density", Resources.getSystem().displayMetrics.density)
            }
            SdkCoordinator.getInstance(context).trackException(jsonData)
        } catch (e: JSONException) {
            Logger.e(e)
        }
    }

    /**
     * Set the position of [BadgeView].
     *
     * @param immediately True to place the [DraggableBadgeView] at its edge position immediately,
     * without animation.
     */
    fun moveBadgeToEdge(immediately: Boolean = false) {
        // Skip the move while the badge is being dragged.
        if (getDraggableView().isDragging()) {
            return
        }
        val currentX = when (getDirection()) {
            Side.LEFT -> leftEdgeX
            Side.RIGHT -> rightEdgeX
        }
        // Keep it between the top and bottom bounds.
        // The bottom bound varies depending on whether it is expanded or collapsed.
        val minEdgeY = dimension.paddingTiny
        // This assumes the draggable view is a BadgeDraggableLayout and throws ClassCastException
        // otherwise.
        val maxEdgeY = if ((getDraggableView() as BadgeDraggableLayout).expanded) {
            // An expanded view as tall as the usable height is pinned to the top.
            if (getDraggableView().height >= (viewHeight - (2 * dimension.paddingTiny))) {
                dimension.paddingTiny
            } else {
                (viewHeight - getDraggableView().height - dimension.paddingTiny)
            }
        } else {
            (viewHeight - dimension.paddingSmall - dimension.paddingTiny)
        }

        val currentY = if (getDraggableView().y > maxEdgeY)
            maxEdgeY
        else if (getDraggableView().y < minEdgeY)
            minEdgeY
        else
            getDraggableView().y

        // Sets the translation at once; otherwise it animates over 200 ms.
        if (immediately) {
            getDraggableView().translationX = currentX
            getDraggableView().translationY = currentY
        } else {
            getDraggableView().animate().run {
                translationX(currentX)
                translationY(currentY)
                duration = 200
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }
        }
    }
}
