package com.elmeto.seedatlas

/**
 * Play Store app package. The URL is this app's store listing.
 */
private const val GOOGLE_PLAY_PACKAGE = "com.android.vending"

private const val GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.elmeto.seedatlas"
