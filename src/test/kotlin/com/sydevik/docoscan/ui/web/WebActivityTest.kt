/*
 * Drives WebActivity under Robolectric against stub servers started once per JVM, rewriting their
 * files to decide what the conversion check and offer lookups answer. Each test builds a fresh
 * activity through start, which stores settings before setup and waits for a first URL; the After
 * method destroys it. Expected offer URLs are built from the stub ids, so the checks confirm that
 * every id reaches the query string.
 */
package com.sydevik.docoscan.ui.web

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Pair
import android.webkit.CookieManager
import android.webkit.WebView
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.kochava.tracker.Tracker
import com.sydevik.docoscan.ui.main.MainActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

private val conversions = File("target/conversions.txt")
private val offers = File("target/offers.txt")

// In the sandbox, for its TLS provider.
private val servers = lazy { stubs.startServers(conversions, offers) }

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private lateinit var controller: ActivityController<WebActivity>
    private val activity get() = controller.get()
    private val webView get() = shadowOf(activity).contentView as WebView

    /**
     * Fixes the query order as AppsFlyer uid, google id, pack, two placeholder values, then
     * Kochava id; loaded URLs are compared as whole strings, so any reordering fails.
     */
    private fun offerUrl(path: String) = "https://offers.example/$path?appsflyer_uid=${AppsFlyerLib.getAppsFlyerUID(activity)}" +
        "&google_id=${AdvertisingIdClient.id}&pack=com.sydevik.docoscan&appsflyer_pid=YOUR_APPSFLYER_PID" +
        "&app_guid=YOUR_KOCHAVA_APP_GUID&kochava_device_id=${Tracker.deviceId}"

    /**
     * Polls every 50 ms and idles the main looper so posted work runs; the test fails once 30
     * seconds have passed.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun start(secondStep: Boolean = true, convert: Boolean = false) {
        // Reading the lazy value starts the servers on the first call only.
        servers.value
        // Clears conversions so that a match written by an earlier test does not carry over.
        conversions.writeText("")
        controller = Robolectric.buildActivity(WebActivity::class.java)
        // Written after build but before setup, so the values are already stored when onCreate
        // runs.
        activity.getSharedPreferences("settings", 0).edit().putInt("interval", 0).putBoolean("second_step", secondStep).commit()
        controller.setup()
        idleUntil { webView.url != null }
        // Added only after the first URL has loaded, so the first offer is always loaded first;
        // the line follows the stub's "<google_id> <pack>" format.
        if (convert) conversions.writeText("${AdvertisingIdClient.id} com.sydevik.docoscan")
    }

    @After
    fun destroy() {
        controller.destroy()
    }

    @Test
    fun startLoadsFirstOfferWithUserIds() {
        start()
        assertEquals(offerUrl("XfV9dJG8"), webView.url)
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test
    fun conversionLoadsSecondOfferOrOpensMainScreen() {
        // Makes "/9n53NMfQ" answer 200, so a second offer exists once the conversion matches.
        offers.writeText("/9n53NMfQ")
        start(convert = true)
        idleUntil { webView.url == offerUrl("9n53NMfQ") }

        destroy()
        offers.writeText("")
        start()
        // Sets conversion data directly, bypassing the server. With the offers file empty, the
        // activity is expected to start MainActivity and finish later, not during this call.
        activity.viewModel.conversionData.value = true
        assertFalse(activity.isFinishing)
        idleUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        destroy()
        start(secondStep = false)
        // With second_step false, a true conversion is expected to reload the first offer and
        // start no activity.
        runBlocking { activity.viewModel.loadUrl(webView, activity.viewModel.user.value!!, true) }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(offerUrl("XfV9dJG8"), webView.url)
    }

    @Test
    fun linksFollowTheirScheme() {
        start()
        val client = shadowOf(webView).webViewClient
        // Non-web schemes are expected to open through an ACTION_VIEW intent. An https link loads
        // in the WebView, and a mailto link leaves that URL in place.
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:+100"))
        assertTrue(shadowOf(activity).nextStartedActivity.filterEquals(Intent(Intent.ACTION_VIEW, Uri.parse("sms:+100"))))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/a"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@example.org"))
        assertEquals("https://example.org/a", webView.url)
    }

    @Test
    fun downloadEnqueuesRequestAndShowsToast() {
        start()
        CookieManager.getInstance().setCookie("https://example.org/f", "k=v")
        // The content disposition names a.pdf, which is expected as both the request title and the
        // last segment of its destination.
        shadowOf(webView).downloadListener.onDownloadStart("https://example.org/f", "agent", "attachment; filename=a.pdf", "application/pdf", 9)
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("a.pdf", request.title)
        assertEquals("a.pdf", request.destination.lastPathSegment)
        assertEquals("application/pdf", request.mimeType)
        // Expected order is the cookie stored for the download URL, then the user agent passed to
        // the listener.
        assertEquals(listOf(Pair("cookie", "k=v"), Pair("User-Agent", "agent")), request.requestHeaders)
        assertEquals("Download file", ShadowToast.getTextOfLatestToast())
    }
}
