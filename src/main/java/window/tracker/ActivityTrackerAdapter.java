/*
 * Wraps a WindowInfoTracker. windowLayoutInfo passes the activity's layout flow straight through,
 * while the add and remove listener methods bridge that flow to callback style through a
 * FlowSubscriber.
 */
package window.tracker;

import kotlinx.coroutines.flow.Flow;

import androidx.core.util.Consumer;

import android.app.Activity;

import androidx.window.layout.WindowInfoTracker;

import java.util.concurrent.Executor;

import app.collect.FlowSubscriber;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityTrackerAdapter implements WindowInfoTracker{
	public final WindowInfoTracker tracker;
	public final FlowSubscriber callbackAdapter;

	/**
	 * Lets a caller supply its own FlowSubscriber; the one-argument constructor creates a new one.
	 */
	public ActivityTrackerAdapter(WindowInfoTracker tracker, FlowSubscriber callbackAdapter) {
		this.tracker = tracker;
		this.callbackAdapter = callbackAdapter;
	}

	/**
	 * Constructs a new wrapper for the {@link WindowInfoTracker}.
	 *
	 * @param tracker Object that implements the tracker features.
	 */
	public ActivityTrackerAdapter(WindowInfoTracker tracker) {
		Intrinsics.checkNotNullParameter(tracker, "tracker");
		this.tracker = tracker;
		this.callbackAdapter = new FlowSubscriber();
	}

	@Override
	public Flow windowLayoutInfo(Activity activity) {
		Intrinsics.checkNotNullParameter(activity, "activity");
		// Delegates directly; FlowSubscriber is not involved on this path.
		return this.tracker.windowLayoutInfo(activity);
	}

	public final void addWindowLayoutInfoListener(Activity activity,
	                                              Executor executor,
	                                              Consumer consumer) {
		Intrinsics.checkNotNullParameter(activity, "activity");
		Intrinsics.checkNotNullParameter(executor, "executor");
		Intrinsics.checkNotNullParameter(consumer, "consumer");
		// Each call asks the tracker for a fresh flow and passes it, the executor and the consumer
		// to the FlowSubscriber.
		this.callbackAdapter.subscribe(executor, consumer, this.tracker.windowLayoutInfo(activity));
	}

	public final void removeWindowLayoutInfoListener(Consumer consumer) {
		Intrinsics.checkNotNullParameter(consumer, "consumer");
		// Only the consumer is passed, so the same consumer instance given to
		// addWindowLayoutInfoListener is what identifies the subscription here.
		this.callbackAdapter.unsubscribe(consumer);
	}
}
