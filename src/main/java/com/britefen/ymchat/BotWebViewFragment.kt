package com.britefen.ymchat

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/**
 * The chat bot's web page, full size. The page URL is the app's manifest meta-data
 * [BOT_URL_KEY]; without it the view stays blank.
 */
class BotWebViewFragment : Fragment() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links the bot opens stay inside this view.
        webView.webViewClient = WebViewClient()
        val context = requireContext()
        val botUrl = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData?.getString(BOT_URL_KEY)
        if (botUrl != null) {
            webView.loadUrl(botUrl)
        }
        return webView
    }

    companion object {
        /** Manifest meta-data naming the bot page's URL. */
        const val BOT_URL_KEY = "com.britefen.ymchat.bot_url"

        @JvmStatic
        fun newInstance(): BotWebViewFragment = BotWebViewFragment()
    }
}
