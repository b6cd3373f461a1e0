/*
 * Builds a draggable badge made of a GIF view, an optional close button and, for floating
 * campaigns, two message bubbles, one on each side of the badge, with at most the one on the
 * badge's current side shown. Construction inflates the layout, looks up the children and wires
 * their click listeners. setupMessages sizes the bubbles through setupMessageDrawable and stores
 * messageWidth and messageHeight, which later set the bubble margins and animation offsets.
 * toggleMessageExpansion passes the bubble and close button on the current side, plus the opposite
 * pair, to the plain or animated toggle, and either one flips the shared expanded flag.
 * setBadgeDirection reapplies visibility from that flag whenever the side changes.
 */
package app.gif

import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import app.R
import app.coordinator.InAppManager
import app.inapp.model.Campaign
import app.inapp.util.EventTracker
import app.inapp.util.RuleException
import app.gif.DraggableBadgeView.DragListener
import com.minevel.aiqua.sdk.inapp.ui.CloseButton
import com.minevel.aiqua.sdk.inapp.ui.GifView
import com.minevel.aiqua.sdk.inapp.ui.MessageView
import android.widget.RelativeLayout

class BadgeDraggableLayout @Throws(RuleException::class) constructor(
    context: Context,
    campaign: Campaign,
    expanded: Boolean,
    direction: Side,
    actionListener: InAppManager.DisplayListener,
    dragListener: DragListener
) : DraggableBadgeView(
    context,
    campaign,
    direction,
    actionListener,
    dragListener
) {
    /**
     * The message views and side close buttons are non-null only for floating campaigns, and the
     * side close buttons only when the campaign also has a message close button; the top close
     * button exists only when the campaign has one.
     */
    private val leftMessageView: MessageView?
    private val rightMessageView: MessageView?
    private val closeButton: CloseButton?
    private val leftCloseButton: CloseButton?
    private val rightCloseButton: CloseButton?
    private val badgeView: GifView
    // Campaign type 1 shows message bubbles beside the badge.
    private val campaignType = campaign.type
    /**
     * Comes from the left bubble's intrinsic height; it sets the bubbles' top margin and the
     * upward offset used while they animate.
     */
    private var messageHeight = 0
    /**
     * Comes from the left bubble's intrinsic width; a third of it is the horizontal offset of a
     * collapsed bubble, e.g. 300 gives -100 on the left side and 100 on the right.
     */
    var messageWidth = 0
    /**
     * The toggles flip this after each call, and setBadgeDirection reads it to decide whether the
     * current side's bubble is shown. DraggableLayout.moveBadgeToEdge also reads it, so an
     * expanded badge is kept far enough from the bottom to fit its full height.
     */
    var expanded = expanded

    override fun getBadgeView(): GifView = badgeView

    init {
        // Do NOT clip this layout, so its children can go outside the boundaries of this layout
        // You can also use android:clipToPadding="false" in the XML file
        clipChildren = false
        clipToPadding = false

        // The layout must be inflated into this view before any findViewById below, or every
        // lookup would return null.
        inflate(context, R.layout.badge_layout, this)

        badgeView = findViewById(R.id.badgeView)
        setBadgeView(campaign)

        // When the campaign has no close button the field stays null, so the bringToFront step in
        // toggleMessageExpansion skips it.
        if (campaign.hasCloseButton()) {
            closeButton = findViewById(R.id.closeButton)
            setupCloseButton()
        } else {
            closeButton = null
        }

        // Both bubbles start invisible; setupMessages runs before the side close buttons are
        // looked up and only fills in text, margins and click handling.
        if (campaignType == InAppManager.CampaignType.Floating.id) {
            leftMessageView = findViewById<MessageView>(R.id.leftMessageView).apply {
                visibility = View.INVISIBLE
            }

            rightMessageView = findViewById<MessageView>(R.id.rightMessageView).apply {
                visibility = View.INVISIBLE
            }

            setupMessages()

            // A side close button collapses the bubble with animation and passes
            // disclosureRequired as false, so it closes the badge only when the campaign has
            // isCloseOnCollapse set.
            if (campaign.hasMessageCloseButton()) {
                leftCloseButton = findViewById<CloseButton>(R.id.leftCloseButton).apply {
                    setDrawable(true)
                    setOnClickListener {
                        toggleMessageExpansion(true, false)
                    }
                    visibility = View.INVISIBLE
                }
                rightCloseButton = findViewById<CloseButton>(R.id.rightCloseButton).apply {
                    setDrawable(true)
                    setOnClickListener {
                        toggleMessageExpansion(true, false)
                    }
                    visibility = View.INVISIBLE
                }
            } else {
                leftCloseButton = null
                rightCloseButton = null
            }

            // A badge created already expanded must show its current side's bubble at once, and
            // setBadgeDirection does that from the expanded flag.
            if (expanded) {
                setBadgeDirection(direction)
            }
        } else {
            // Without message views the sizes stay 0, so the toggles and margin maths never run
            // for these campaigns.
            leftMessageView = null
            rightMessageView = null
            leftCloseButton = null
            rightCloseButton = null
            messageHeight = 0
            messageWidth = 0
        }
    }

    /**
     * Ignores the parent's constraints and measures with UNSPECIFIED on both axes, so the layout
     * is sized to its content even when that is wider or taller than the parent offers.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
    }

    /**
     * Clicking the top close button reports onClosed to the action listener straight away, without
     * collapsing any message first.
     */
    private fun setupCloseButton() = closeButton?.apply {
        setDrawable(true)
        setOnClickListener { actionListener.onClosed() }
        visibility = View.VISIBLE
    }

    /**
     * Sets the left and right message bubble drawables, sized to fit the given screen width.
     */
    internal fun setupMessageDrawable(screenWidth: Int) {
        // The bubble width limit is the screen width minus the tiny and small paddings, the corner
        // radius and the border width; with a 1080 screen and values 8, 56, 12 and 2 the limit is
        // 1002.
        if (campaignType == InAppManager.CampaignType.Floating.id) {
            val maxBubbleWidth = screenWidth - dimension.paddingTiny - dimension.paddingSmall -
                dimension.cornerRadius - dimension.borderWidth
            val message = campaign.message
            val leftBubble = BubbleDrawable(context, message, maxBubbleWidth, Side.LEFT)
            val rightBubble = BubbleDrawable(context, message, maxBubbleWidth, Side.RIGHT)
            // Only the left bubble is measured, and its size stands for both sides.
            messageHeight = leftBubble.intrinsicHeight
            messageWidth = leftBubble.intrinsicWidth
            leftMessageView?.setImageDrawable(leftBubble)
            rightMessageView?.setImageDrawable(rightBubble)
        }
    }

    /**
     * The top margin is half of how far paddingSmall exceeds messageHeight, and 0 when the bubble
     * is taller; with paddingSmall 64 and height 40 it is 12.
     */
    private fun setupMessages() {
        if (campaignType == InAppManager.CampaignType.Floating.id) {
            setupMessageDrawable(screenWidth = resources.displayMetrics.widthPixels)
            val message = campaign.message
            val margin = (dimension.paddingSmall.toInt() - messageHeight).coerceAtLeast(0) / 2
            listOf(leftMessageView, rightMessageView).forEach{
                it?.apply {
                    text = message
                    contentDescription = message
                    (layoutParams as RelativeLayout.LayoutParams).setMargins(0, margin, 0, 0)
                    // A bubble click is tracked before the toggle. It passes disclosureRequired as
                    // true only when the campaign has a non-empty, enabled disclosure, and then
                    // the animated collapse also closes the badge.
                    setOnClickListener {
                        EventTracker.trackMessageClick(this@BadgeDraggableLayout.context, campaign)
                        toggleMessageExpansion(
                            true,
                            disclosureRequired = campaign.disclosure.isNotEmpty() && campaign.isDisclosureEnabled
                        )
                    }
                }
            }
        } else {
            messageHeight = 0
            messageWidth = 0
        }
    }

    /**
     * The view is first reset to full size and opacity so the shrink starts from the expanded
     * pose. The lift is applied only when animating and messageHeight exceeds paddingSmall: height
     * 100 with paddingSmall 60 gives -10.
     */
    private fun collapseView(view: View, translationX: Float, withAnimation: Boolean, disclosureRequired: Boolean) {
        view.visibility = View.VISIBLE
        view.resetViewState()
        val translationY = if (withAnimation && messageHeight > dimension.paddingSmall)
            -(messageHeight - dimension.paddingSmall).div(4).toFloat()
        else
            0f

        view.animate().apply {
            alpha(0.3f)
            this.translationX(translationX)
            this.translationY(translationY)
            scaleX(0.5f)
            scaleY(0.5f)
            duration = 200
            withEndAction {
                view.visibility = View.INVISIBLE
                // The side close buttons are collapsed with withAnimation false, so only the
                // message view's end action can close the badge.
                if (withAnimation && (disclosureRequired || campaign.isCloseOnCollapse)) {
                    // Close the badge once the message has collapsed.
                    actionListener.onClosed()
                }
            }
            interpolator = AccelerateInterpolator(1f)
        }.start()
    }

    /**
     * The view first jumps to the collapsed pose, faded, half size and offset, then animates back
     * to the identity transform, the reverse of collapseView.
     */
    private fun expandView(view: View, translationX: Float, withAnimation: Boolean) {
        view.visibility = View.VISIBLE
        view.setupChildViewWithTranslationX(translationX, withAnimation)
        view.animate().apply {
            alpha(1f)
            this.translationX(0f)
            this.translationY(0f)
            scaleX(1f)
            scaleY(1f)
            duration = 200
            interpolator = DecelerateInterpolator(1f)
        }.start()
    }

    /**
     * Sets the collapsed pose at once, without animating; its upward offset uses the same formula
     * as collapseView so both paths rest in the same place.
     */
    private fun View.setupChildViewWithTranslationX(translationX: Float, withAnimation: Boolean) {
        val translationY = if (withAnimation && messageHeight > dimension.paddingSmall) {
            -(messageHeight - dimension.paddingSmall).div(4).toFloat()
        } else {
            0f
        }
        alpha = 0.3f
        this.translationX = translationX
        this.translationY = translationY
        scaleX = 0.5f
        scaleY = 0.5f
    }

    private fun View.resetViewState(): View {
        alpha = 1f
        translationX = 0f
        translationY = 0f
        scaleX = 1f
        scaleY = 1f
        return this
    }

    /**
     * Changes poses without animation. The side being shown turns visible or invisible, while the
     * opposite side only gets its pose set and its visibility stays as setBadgeDirection left it.
     */
    private fun toggleMessages(
        messageViewCanExpand: MessageView,
        messageViewCantExpand: MessageView,
        closeButtonCanExpand: CloseButton?,
        closeButtonCantExpand: CloseButton?,
        translationXWhenExpand: Float
    ) {
        if (expanded) {
            messageViewCanExpand.setupChildViewWithTranslationX(translationXWhenExpand, true)
            messageViewCantExpand.setupChildViewWithTranslationX(-translationXWhenExpand, true)
            messageViewCanExpand.visibility = View.INVISIBLE
            // Close buttons are changed only when both exist, since they come in pairs or not at
            // all.
            if (closeButtonCanExpand != null && closeButtonCantExpand != null) {
                closeButtonCanExpand.setupChildViewWithTranslationX(translationXWhenExpand, false)
                closeButtonCantExpand.setupChildViewWithTranslationX(-translationXWhenExpand, false)
                closeButtonCanExpand.visibility = View.INVISIBLE
            }
            expanded = false
        } else {
            messageViewCanExpand.resetViewState()
            messageViewCantExpand.resetViewState()
            messageViewCanExpand.visibility = View.VISIBLE
            if (closeButtonCanExpand != null && closeButtonCantExpand != null) {
                closeButtonCanExpand.resetViewState()
                closeButtonCantExpand.resetViewState()
                closeButtonCanExpand.visibility = View.VISIBLE
            }
            expanded = true
        }
    }

    /**
     * Works like toggleMessages but animates the current side and records an "open" or "close"
     * toggle event with the notification id before flipping expanded.
     */
    private fun toggleMessagesWithAnimation(
        messageViewCanExpand: MessageView,
        messageViewCantExpand: MessageView,
        closeButtonCanExpand: CloseButton?,
        closeButtonCantExpand: CloseButton?,
        translationXWhenExpand: Float,
        disclosureRequired: Boolean,
    ) {
        if (expanded) {
            collapseView(
                messageViewCanExpand,
                translationXWhenExpand,
                withAnimation = true,
                disclosureRequired = disclosureRequired
            )
            messageViewCantExpand.setupChildViewWithTranslationX(-translationXWhenExpand, true)
            if (closeButtonCanExpand != null && closeButtonCantExpand != null) {
                collapseView(
                    closeButtonCanExpand,
                    translationXWhenExpand,
                    withAnimation = false,
                    disclosureRequired = disclosureRequired
                )
                closeButtonCantExpand.setupChildViewWithTranslationX(-translationXWhenExpand, false)
            }
            EventTracker.trackToggle(context, notificationId, "close")
            expanded = false
        } else {
            expandView(messageViewCanExpand, translationXWhenExpand, true)
            messageViewCantExpand.resetViewState()
            if (closeButtonCanExpand != null && closeButtonCantExpand != null) {
                expandView(closeButtonCanExpand, translationXWhenExpand, false)
                closeButtonCantExpand.resetViewState()
            }
            EventTracker.trackToggle(context, notificationId, "open")
            expanded = true
        }
    }

    /**
     * @param disclosureRequired true if the badge should close once the message collapses.
     */
    fun toggleMessageExpansion(isAnimate: Boolean, disclosureRequired: Boolean) {
        // For LEFT the collapse offset is negative and for RIGHT positive, so a collapsed bubble
        // moves toward its own side; any other direction changes nothing.
        if (campaignType == InAppManager.CampaignType.Floating.id && leftMessageView != null && rightMessageView != null) {
            if (isAnimate) when (direction) {
                Side.LEFT -> toggleMessagesWithAnimation(
                    leftMessageView, rightMessageView, leftCloseButton, rightCloseButton,
                    -messageWidth.toFloat() / 3, disclosureRequired
                )
                Side.RIGHT -> toggleMessagesWithAnimation(
                    rightMessageView, leftMessageView, rightCloseButton, leftCloseButton,
                    messageWidth.toFloat() / 3, disclosureRequired
                )
                else -> {}
            } else when (direction) {
                Side.LEFT -> toggleMessages(
                    leftMessageView, rightMessageView, leftCloseButton, rightCloseButton,
                    -messageWidth.toFloat() / 3
                )
                Side.RIGHT -> toggleMessages(
                    rightMessageView, leftMessageView, rightCloseButton, leftCloseButton,
                    messageWidth.toFloat() / 3
                )
                else -> {}
            }
            // Runs after every toggle so the badge draws above the bubbles, and a visible close
            // button last so it ends up on top of the badge.
            badgeView.bringToFront()
            if (closeButton != null && closeButton.visibility == View.VISIBLE)
                closeButton.bringToFront()
        }
    }

    /**
     * The direction is stored for every campaign type. For floating ones the bubble and close
     * button on the new side are shown only when expanded, and the other side's pair is always
     * hidden.
     */
    fun setBadgeDirection(direction: Side) {
        this.direction = direction
        if (campaignType == InAppManager.CampaignType.Floating.id) {
            when (direction) {
                Side.LEFT -> {
                    if (expanded) {
                        leftMessageView?.visibility = View.VISIBLE
                        leftCloseButton?.visibility = View.VISIBLE
                    } else {
                        leftMessageView?.visibility = View.INVISIBLE
                        leftCloseButton?.visibility = View.INVISIBLE
                    }
                    rightMessageView?.visibility = View.INVISIBLE
                    rightCloseButton?.visibility = View.INVISIBLE
                }
                Side.RIGHT -> {
                    if (expanded) {
                        rightMessageView?.visibility = View.VISIBLE
                        rightCloseButton?.visibility = View.VISIBLE
                    } else {
                        rightMessageView?.visibility = View.INVISIBLE
                        rightCloseButton?.visibility = View.INVISIBLE
                    }
                    leftMessageView?.visibility = View.INVISIBLE
                    leftCloseButton?.visibility = View.INVISIBLE
                }
                else -> {}
            }
        }
    }

    private companion object
}
