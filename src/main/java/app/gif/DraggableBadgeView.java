package app.gif;

import app.coordinator.InAppManager;
import app.coordinator.InAppManager.DisplayListener;
import app.inapp.model.Campaign;
import app.inapp.util.RuleException;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.minevel.aiqua.sdk.inapp.ui.GifView;

/**
 * Base for a badge that can be dragged or tapped. Subclasses supply the GifView through
 * getBadgeView, which setBadgeView calls twice, so it has to return the same view each time.
 */
public abstract class DraggableBadgeView extends RelativeLayout {

    public interface DragListener {
        /**
         * Handles the start of a drag gesture.
         * @param startX The x-coordinate of the initial touch point.
         * @param startY The y-coordinate of the initial touch point.
         */
        void onDragStart(float startX, float startY);

        /**
         * Handles movement during a drag gesture.
         * @param currentX The current x-coordinate of the touch point.
         * @param currentY The current y-coordinate of the touch point.
         * @param startX The x-coordinate of the initial touch point.
         * @param startY The y-coordinate of the initial touch point.
         */
        void onDragMove(float currentX, float currentY, float startX, float startY);

        /**
         * Handles the end of a drag gesture.
         */
        void onDragEnd();
    }

    public final Campaign campaign;

    public Side direction;

    public final DisplayListener actionListener;

    public final DragListener dragListener;

    public final long notificationId;

    public final InAppDimens dimension;

    public float downX;

    public float downY;

    /**
     * Set once a move passes the slop. It is cleared only by an up or cancel event or by
     * setDragging.
     */
    public boolean dragging;

    public DraggableBadgeView(
            Context context,
            Campaign campaign,
            Side direction,
            DisplayListener actionListener,
            DragListener dragListener
    ) {
        super(context);
        this.campaign = campaign;
        this.direction = direction;
        this.actionListener = actionListener;
        this.dragListener = dragListener;
        // Kept as a primitive at construction, so later reads do not go back to the campaign.
        notificationId = campaign.getNotificationId();
        dimension = new InAppDimens(context);
    }

    public final boolean isDragging() {
        return dragging;
    }

    public final boolean processTouch(
        final MotionEvent event
    ) {
        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // Returning true for the down event claims the gesture, so the following move and
                // up events reach this handler.
                dragListener.onDragStart(downX, downY);
                return true;

            case MotionEvent.ACTION_MOVE: {
                final int touchSlop = ViewConfiguration.get(getContext())
                    .getScaledTouchSlop();
                final float distance = (float) Math.hypot(event.getRawX() - downX,
                    event.getRawY() - downY);
                // Movement within the platform touch slop still counts as a tap, so jitter after a
                // press does not start a drag. Raw coordinates are screen-based and do not shift
                // as the badge moves under the finger.
                if (distance > touchSlop) {
                    dragging = true;
                    dragListener.onDragMove(event.getRawX(), event.getRawY(), downX, downY);
                }
                break;
            }

            // An up with no move past the slop is a tap. It is reported as onClicked and returns
            // false.
            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    dragging = false;
                    dragListener.onDragEnd();
                } else {
                    actionListener.onClicked();
                    return false;
                }
                break;
            }

            // A cancelled drag ends as a released one does, so the next tap is not taken for its
            // end.
            case MotionEvent.ACTION_CANCEL: {
                if (dragging) {
                    dragging = false;
                    dragListener.onDragEnd();
                }
                return false;
            }

            // Other actions land here and leave dragging as it is.
            default:
                return false;
        }

        return true;
    }

    public final DisplayListener getActionListener() {
        return actionListener;
    }

    public abstract GifView getBadgeView();

    public final Campaign getCampaign() {
        return campaign;
    }

    public final InAppDimens getDimension() {
        return dimension;
    }

    public final Side getDirection() {
        return direction;
    }

    public final long getNotificationId() {
        return notificationId;
    }

    public final void setBadgeView(final Campaign campaign) throws RuleException {
        final String iconUrl = campaign.getIconUrl();

        // iconUrl must not be null. An empty value or the literal text "null" is rejected before
        // anything is loaded.
        if (iconUrl.length() == 0 || "null".equals(iconUrl)) {
            throw new RuleException(InAppManager.ErrorCode.INVALID_CAMPAIGN_ICON.getCode());
        }

        getBadgeView().loadGif(
            iconUrl,
            (int) dimension.getPaddingSmall(),
            () -> actionListener.onError(new RuleException(InAppManager.ErrorCode.INVALID_CAMPAIGN_ICON.getCode()))
        );
        // Every touch on the badge image goes through processTouch, and its result decides whether
        // the event is consumed.
        getBadgeView().setOnTouchListener(
            (view, event) -> true == onBadgeTouch(this, view, event)
        );
    }

    private static boolean onBadgeTouch(
            final DraggableBadgeView draggable,
            final View view,
            final MotionEvent event
    ) {
        return draggable.processTouch(event);
    }

    public final void setDirection(final Side direction) {
        this.direction = direction;
    }

    public final void setDragging(final boolean dragging) {
        this.dragging = dragging;
    }

}
