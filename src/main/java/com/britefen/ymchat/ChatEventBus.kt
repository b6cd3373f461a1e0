package com.britefen.ymchat

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide bus that tells the app about chat bot events. Listeners run on the thread that
 * emits, in the order they were added.
 */
class ChatEventBus private constructor() {
    private val listeners = CopyOnWriteArrayList<(BotEvent) -> Unit>()

    fun addListener(listener: (BotEvent) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (BotEvent) -> Unit) {
        listeners.remove(listener)
    }

    fun emitEvent(event: BotEvent) {
        for (listener in listeners) {
            listener(event)
        }
    }

    companion object {
        private val instance = ChatEventBus()

        @JvmStatic
        fun getInstance(): ChatEventBus = instance
    }
}
