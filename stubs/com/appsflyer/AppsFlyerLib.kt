// Stand-in for the AppsFlyer SDK, an ad attribution service.
package com.appsflyer

import android.content.Context
import java.util.UUID

object AppsFlyerLib {
    private val uid = UUID.randomUUID().toString()

    fun getInstance() = this

    fun getAppsFlyerUID(context: Context) = uid
}
