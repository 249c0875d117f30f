/*
 * Sets up a WebView screen and decides which remote page it shows, based on a yes/no answer
 * fetched from a server. checkForConversion polls that server with the user's advertising ID and
 * pack, and publishes the answer to conversionData. A caller then passes the answer to loadUrl. A
 * false answer opens the first offer page. A true answer opens the second offer page if it exists;
 * otherwise, when repository.secondStep() agrees, it starts MainActivity and finishes the hosting
 * WebActivity. The user is read once from the repository at construction.
 */
package com.sydevik.docoscan.ui.web

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.sydevik.docoscan.model.User
import com.sydevik.docoscan.repository.Repository
import com.sydevik.docoscan.ui.main.MainActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebViewModel @Inject constructor(
    private val repository: Repository,
) : ViewModel() {
    /**
     * Stays empty until the init block's coroutine has read the user from the repository.
     */
    val user = MutableLiveData<User>()
    /**
     * Read once at construction; checkForConversion treats it as seconds between polls (multiplied
     * by 1000L).
     */
    val interval = repository.getInterval()
    /**
     * Written only inside Dispatchers.Main blocks, so observers get it on the main thread.
     */
    val conversionData = MutableLiveData<Boolean>()

    init {
        // Runs on the main dispatcher because LiveData.value may only be set on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            user.value = repository.getUser()
        }
    }

    fun initWebView(webView: WebView) {
        webView.settings.apply {
            loadWithOverviewMode = true
            javaScriptEnabled = true
            useWideViewPort = true
            domStorageEnabled = true
            builtInZoomControls = true
        }
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            // Returns true for every URL, so the WebView never navigates by itself. sms: links are
            // handed to an external app. http and https links are reloaded into this same view.
            // Any other scheme is dropped. If starting the sms activity throws, the URL falls
            // through and is ignored, since it is not http.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                if (url.startsWith("sms:")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        webView.context.startActivity(intent)
                        return true
                    } catch (e: Exception) {
                    }
                }
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view!!.loadUrl(url)
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Writes the cookie store to disk after each page, so the session survives a
                // process restart.
                CookieManager.getInstance().flush()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }
        }
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // setAcceptThirdPartyCookies exists only from Lollipop onward, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        }
        // Hands downloads to DownloadManager with the page's cookies and user agent, so the file
        // server sees the same session as the WebView.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimetype)
            request.addRequestHeader("cookie", cookieManager.getCookie(url))
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("Downloading file...")
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file name is the same guess used for the title, stored in the app's own external
            // Downloads directory.
            request.setDestinationInExternalFilesDir(
                webView.context,
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimetype)
            )
            val dm = webView.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(webView.context, "Download file", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * User fields are concatenated into the query without URL encoding, so reserved characters in
     * them change the query.
     */
    private fun loadFirstUrl(webView: WebView, user: User) {
        webView.loadUrl(
            "https://offers.example/XfV9dJG8?" +
                    "appsflyer_uid=${user.uid}" +
                    "&google_id=${user.adid}" +
                    "&pack=${user.pack}" +
                    "&appsflyer_pid=YOUR_APPSFLYER_PID" +
                    "&app_guid=YOUR_KOCHAVA_APP_GUID" +
                    "&kochava_device_id=${user.deviceId}"
        )
    }

    /**
     * Same parameters as loadFirstUrl but a different path; loadUrl opens it only after
     * checkSecondOffer found it.
     */
    private fun loadSecondUrl(webView: WebView, user: User) {
        webView.loadUrl(
            "https://offers.example/9n53NMfQ?" +
                    "appsflyer_uid=${user.uid}" +
                    "&google_id=${user.adid}" +
                    "&pack=${user.pack}" +
                    "&appsflyer_pid=YOUR_APPSFLYER_PID" +
                    "&app_guid=YOUR_KOCHAVA_APP_GUID" +
                    "&kochava_device_id=${user.deviceId}"
        )
    }

    /**
     * Publishes the first answer at once. If it is false, waits 2 s, then loops: request, wait
     * interval seconds, and stop on true, else wait 2 more seconds. With interval 5, each false
     * poll costs 7 s. The final true is published again.
     */
    suspend fun checkForConversion(webView: WebView, user: User) {
        val url =
            URL(System.getProperty("docoscan.server", "http://203.0.113.10:9090") + "/app/data?google_id=${user.adid}&pack=${user.pack}")
        val connection = url.openConnection() as HttpURLConnection
        connection.connect()
        // String.toBoolean is true only for "true" ignoring case, so a body with extra whitespace
        // or a newline reads as false.
        var res = BufferedReader(
            InputStreamReader(
                connection.inputStream,
                Charsets.UTF_8
            )
        ).readText().toBoolean()

        withContext(Dispatchers.Main) {
            conversionData.value = res
        }
        connection.disconnect()

        if (!res) {
            delay(2000)
            do {
                val connection = url.openConnection() as HttpURLConnection
                connection.connect()
                res = BufferedReader(
                    InputStreamReader(
                        connection.inputStream,
                        Charsets.UTF_8
                    )
                ).readText().toBoolean()
                connection.disconnect()
                delay(interval * 1000L)
                if (res) {
                    break
                } else {
                    delay(2000)
                }
            } while (true)
        }
        withContext(Dispatchers.Main) {
            conversionData.value = res
        }
    }

    /**
     * answer is the conversionData value; false shows the first offer, true tries the second
     * offer, then the app itself.
     */
    suspend fun loadUrl(webView: WebView, user: User, answer: Boolean) {
        if (!answer) {
            loadFirstUrl(webView, user)
        } else {
            if (checkSecondOffer()) {
                loadSecondUrl(webView, user)
            } else {
                // If secondStep returns false, nothing happens and the WebView keeps its current
                // page. The cast requires the view's context to be a WebActivity.
                if (repository.secondStep()) {
                    webView.context.startActivity(
                        Intent(
                            webView.context,
                            MainActivity::class.java
                        )
                    )
                    (webView.context as WebActivity).finish()
                }
            }
        }
    }

    private suspend fun checkSecondOffer(): Boolean {
        var hasSecondOffer = false
        val url = URL("https://offers.example/9n53NMfQ")
        withContext(Dispatchers.IO) {
            val connection: HttpsURLConnection = url.openConnection() as HttpsURLConnection
            try {
                connection.connect()
                // Any status other than 404, including server errors, counts as an available
                // offer. A connection failure leaves the result false.
                hasSecondOffer = connection.responseCode != HttpURLConnection.HTTP_NOT_FOUND
            } catch (e: Exception) {
                Log.i("ContentValues", "Error , url = ${connection.url}", e)
            } finally {
                try {
                    connection.disconnect()
                } catch (e: java.lang.Exception) {
                    Log.e("ContentValues", "checkSecondOffer() close connection ex", e)
                }
            }
        }
        return hasSecondOffer
    }
}
