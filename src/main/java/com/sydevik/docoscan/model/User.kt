/*
 * Holds the four identifiers that are gathered for one user.
 */
package com.sydevik.docoscan.model

data class User(val uid: String, val adid: String, val pack: String, val deviceId: String)
