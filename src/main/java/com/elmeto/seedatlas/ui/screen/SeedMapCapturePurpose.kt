/*
 * Tells whether a seed map capture is for submission or sharing.
 */
package com.elmeto.seedatlas.ui.screen

internal enum class SeedMapCapturePurpose {
    Submission,
    Share
}
