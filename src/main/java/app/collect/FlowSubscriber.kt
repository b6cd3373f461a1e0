package app.collect

import Z.a_2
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
    private val jobs = mutableMapOf<a_2<Any?>, Job>()

    fun subscribe(executor: Executor, callback: a_2<Any?>, flow: Flow<Any?>) = lock.withLock {
        if (jobs[callback] == null) {
            val scope = CoroutineScope(executor.asCoroutineDispatcher())
            val job = scope.launch {
                flow.collect {
                    callback.accept(it)
                }
            }
            jobs[callback] = job
        }
    }

    fun unsubscribe(callback: a_2<Any?>) {
        lock.withLock {
            jobs[callback]?.cancel()
            jobs.remove(callback)
        }
    }
}
