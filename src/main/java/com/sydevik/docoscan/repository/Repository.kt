/*
 * Reads two settings from the private "settings" preferences and gathers a User's identifiers off
 * the main thread. Each setting read falls back to a default when no value has been stored.
 */
package com.sydevik.docoscan.repository

import android.content.Context
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.kochava.tracker.Tracker
import com.sydevik.docoscan.model.User
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Repository @Inject constructor(
    private val context: Context,
) {
    private val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Gives 10 when no "interval" has been stored; the tests store 0 before the activity starts.
     */
    fun getInterval() = settings.getInt("interval", 10)

    fun secondStep() = settings.getBoolean("second_step", true)

    /**
     * Runs on Dispatchers.IO because the Play services advertising id lookup blocks and must not
     * be called on the main thread.
     */
    suspend fun getUser() = withContext(Dispatchers.IO) {
        User(
            AppsFlyerLib.getInstance().getAppsFlyerUID(context),
            AdvertisingIdClient.getAdvertisingIdInfo(context).id,
            context.packageName,
            Tracker.getInstance().deviceId
        )
    }
}
