package com.britefen.ymchat

/**
 * One event of the chat bot screen, passed to ChatEventBus listeners: a code such as "bot-closed",
 * its data (empty when there is none), and whether the bot page itself raised it (false for
 * events the native screen raises).
 */
data class BotEvent(
    val code: String,
    val data: String,
    val fromBot: Boolean
)
