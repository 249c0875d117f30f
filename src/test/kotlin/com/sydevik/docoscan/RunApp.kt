/*
 * Runs the web screen under Robolectric against the stub servers. It prints each distinct URL the
 * WebView loads until the activity finishes, then prints the class of the activity it started. The
 * conversion and offer files are created empty if absent, so no conversion matches unless lines
 * are added to them.
 */
package com.sydevik.docoscan

import android.os.Looper
import android.webkit.WebView
import com.sydevik.docoscan.ui.web.WebActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        stubs.startServers(File("conversions.txt").apply { createNewFile() }, File("offers.txt").apply { createNewFile() })
        val activity = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        var url: String? = null
        // Has no timeout, so the run only ends once the activity finishes.
        while (!activity.isFinishing) {
            Thread.sleep(100)
            // Robolectric's main looper runs posted tasks, such as main-dispatcher loads, only
            // when idled.
            shadowOf(Looper.getMainLooper()).idle()
            val loaded = (shadowOf(activity).contentView as WebView).url
            if (loaded != url) println("WebView loads $loaded")
            url = loaded
        }
        println("Opens " + shadowOf(activity).nextStartedActivity.component?.className)
    }
}
