// Stand-in for Google's advertising id, an ad service.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    val id = UUID.randomUUID().toString()

    fun getAdvertisingIdInfo(context: Context) = this
}
