package com.britefen.ymchat

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/**
 * The chat bot's web page, full size. The page URL is the data URI of the intent that started the
 * hosting activity; without one the view stays blank.
 */
class BotWebViewFragment : Fragment() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links the bot opens stay inside this view.
        webView.webViewClient = WebViewClient()
        val botUrl = activity?.intent?.data
        if (botUrl != null) {
            webView.loadUrl(botUrl.toString())
        }
        return webView
    }

    companion object {
        @JvmStatic
        fun newInstance(): BotWebViewFragment = BotWebViewFragment()
    }
}
