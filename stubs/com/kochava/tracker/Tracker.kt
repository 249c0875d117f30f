// Stand-in for the Kochava SDK, an ad attribution service.
package com.kochava.tracker

import java.util.UUID

object Tracker {
    val deviceId = UUID.randomUUID().toString()

    fun getInstance() = this
}
