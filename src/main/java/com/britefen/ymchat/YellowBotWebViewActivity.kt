/*
 * Shows the bot fragment in a single container and pushes it onto the back stack. A back press
 * with only that one entry left means the bot itself is being closed. In that case the activity
 * emits a bot-closed event and finishes, instead of popping to an empty container.
 */
package com.britefen.ymchat

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class YellowBotWebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yellow_bot_web_view)
        showBotFragment()
    }

    fun showBotFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, BotWebViewFragment.newInstance())
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onBackPressed() {
        try {
            if (supportFragmentManager.backStackEntryCount == 1) {
                ChatEventBus.getInstance().emitEvent(
                    BotEvent(
                        "bot-closed",
                        "",
                        false
                    )
                )
                finish()
            } else {
                super.onBackPressed()
            }
        } catch (e: Exception) {
            finish()
        }
    }
}
