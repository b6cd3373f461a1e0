/*
 * Runs one coroutine per callback, which collects a flow and passes each value to that callback on
 * a dispatcher built from the given executor. A lock guards the callback-to-Job map. While a
 * callback is in the map, subscribe ignores it, and unsubscribe cancels and removes its job.
 */
package app.collect

import androidx.core.util.Consumer
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class FlowSubscriber {
    private val lock = ReentrantLock()
    private val jobs = mutableMapOf<Consumer<Any?>, Job>()

    fun subscribe(executor: Executor, callback: Consumer<Any?>, flow: Flow<Any?>) = lock.withLock {
        if (jobs[callback] == null) {
            val scope = CoroutineScope(executor.asCoroutineDispatcher())
            val job = scope.launch {
                flow.collect {
                    callback.accept(it)
                }
            }
            // The entry stays after the flow completes, so the same callback cannot subscribe
            // again until unsubscribe is called.
            jobs[callback] = job
        }
    }

    fun unsubscribe(callback: Consumer<Any?>) {
        lock.withLock {
            jobs[callback]?.cancel()
            jobs.remove(callback)
        }
    }
}
