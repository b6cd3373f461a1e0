package app.cymenia;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Collects behavior events and sends them over the socket as one batch. Events are recorded on the
 * main thread and flushed there or from the flush timer's thread, so the methods that touch the batch
 * are synchronized.
 */
public final class EventBatcher {
   public static final Companion Companion = new Companion(null);
   /** While a screen is logged, the batch is sent this often. */
   public static final long FLUSH_INTERVAL_MS = 10000L;
   /** At most one scroll event is recorded per this interval; visibility events still carry the latest offset. */
   public static final long SCROLL_EVENT_INTERVAL_MS = 250L;
   public Timer flushTimer;
   public final TimeProvider timeProvider;
   public final SocketClient socket;
   public JSONArray pendingEvents;
   public int contentWidth;
   public int contentHeight;
   public int contentOffset;
   public long lastEventTime;

   public EventBatcher(TimeProvider timeProvider, SocketClient socket) {
      Intrinsics.checkNotNullParameter(timeProvider, "systemTimer");
      Intrinsics.checkNotNullParameter(socket, "socket");
      this.timeProvider = timeProvider;
      this.socket = socket;
      this.pendingEvents = new JSONArray();
   }

   /**
    * Layout is [time, {type: true}, visibility, width, height, 0, top, 0, left]. For example, a
    * VISIBILITY event with width 320, height 480 and top 50 gives [t, {"visibility":true}, state,
    * 320, 480, 0, 50, 0, 0].
    */
   public final JSONArray buildEvent(long eventTime, EventType eventType, VisibilityState visibilityState, int contentWidth, int contentHeight, int top, int left) {
      try {
         JSONArray event = new JSONArray();
         event.put(eventTime);
         event.put((new JSONObject()).put(eventType.toString(), true));
         event.put(visibilityState.toString());
         event.put(contentWidth);
         event.put(contentHeight);
         event.put(0);
         event.put(top);
         event.put(0);
         event.put(left);
         return event;
      } catch (Throwable thrown) {
         // JSONObject.put declares JSONException, which is rethrown unchanged.
         throw rethrow(thrown);
      }
   }

   public final synchronized void recordVisibility(VisibilityState visibilityState) {
      Intrinsics.checkNotNullParameter(visibilityState, "visibilityState");
      long now = this.timeProvider.now();
      this.lastEventTime = now;
      // The current contentOffset is used as top, and left is always 0 here.
      JSONArray evt = buildEvent(this.lastEventTime, EventType.VISIBILITY, visibilityState, this.contentWidth, this.contentHeight, this.contentOffset, 0);
      // Each event is stored as a JSON string, not as a nested array.
      this.pendingEvents.put(evt.toString());
   }

   public final synchronized void flush() {
      // Empty batches are never sent.
      if (this.pendingEvents.length() != 0) {
         this.socket.sendBehaviors(this.pendingEvents);
         // A fresh array is assigned instead of clearing, so the array handed to sendBehaviors is
         // not changed afterwards.
         this.pendingEvents = new JSONArray();
      }
   }

   /**
    * Sets the logged screen's content size and vertical offset without recording an event; a screen
    * without a scrollable view has all three at 0.
    */
   public final synchronized void setContent(int contentWidth, int contentHeight, int contentOffset) {
      this.contentWidth = contentWidth;
      this.contentHeight = contentHeight;
      this.contentOffset = contentOffset;
   }

   /**
    * Keeps the new content size and offset, and records a SCROLL event (visible, with this top and
    * left) unless the last event is less than SCROLL_EVENT_INTERVAL_MS old.
    */
   public final synchronized void recordScroll(int contentWidth, int contentHeight, int top, int left) {
      setContent(contentWidth, contentHeight, top);
      long now = this.timeProvider.now();
      if (now - this.lastEventTime < SCROLL_EVENT_INTERVAL_MS) {
         return;
      }
      this.lastEventTime = now;
      JSONArray evt = buildEvent(now, EventType.SCROLL, VisibilityState.VISIBLE, contentWidth, contentHeight, top, left);
      this.pendingEvents.put(evt.toString());
   }

   /**
    * Replaces any running timer with one that flushes every FLUSH_INTERVAL_MS on its own daemon
    * thread.
    */
   public final synchronized void startFlushTimer() {
      stopFlushTimer();
      Timer timer = new Timer("EventBatcher", true);
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            flush();
         }
      }, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS);
      this.flushTimer = timer;
   }

   public final synchronized void stopFlushTimer() {
      Timer timer = this.flushTimer;
      if (timer != null) {
         timer.cancel();
      }
      // A second call finds no timer and only resets the field.
      this.flushTimer = null;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public Companion() {
      }
   }
}
