/*
 * Hosts a single WebView that the view model configures. Once the user's ids arrive, a conversion
 * check starts on a background scope, and each conversionData value leads to a URL load on the
 * main thread. The scope is cancelled together with the activity.
 */
package com.sydevik.docoscan.ui.web

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.sydevik.docoscan.repository.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class WebActivity : Activity() {
    val viewModel by lazy { WebViewModel(Repository(this)) }
    /**
     * Owned by this activity; onDestroy cancels it, which stops its coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        viewModel.initWebView(webView)
        viewModel.user.observeForever { user ->
            scope.launch { viewModel.checkForConversion(webView, user) }
            // Switches to Main because WebView calls must run on the thread that created the view.
            viewModel.conversionData.observeForever { scope.launch(Dispatchers.Main) { viewModel.loadUrl(webView, user, it) } }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
