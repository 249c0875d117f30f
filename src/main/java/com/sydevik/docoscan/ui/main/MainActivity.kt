/*
 * Declares an activity with no behaviour beyond Activity's own.
 */
package com.sydevik.docoscan.ui.main

import android.app.Activity

class MainActivity : Activity()
