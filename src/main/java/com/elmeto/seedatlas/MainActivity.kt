/*
 * Hosts the Compose UI. It sets up the app language, enables edge-to-edge drawing and renders
 * SeedAtlasContent inside the theme. It also exposes openGooglePlay, which opens the app's store
 * page and falls back to any viewer.
 */
package com.elmeto.seedatlas

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.elmeto.seedatlas.i18n.initializeSeedAtlasLanguage
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SeedAtlasTheme

private const val GOOGLE_PLAY_PACKAGE = "com.android.vending"

private const val GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.elmeto.seedatlas"

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The language is resolved before setContent, so the first composition already receives
        // it.
        val initialLanguage = initializeSeedAtlasLanguage(this)
        enableEdgeToEdge()
        setContent {
            SeedAtlasTheme {
                SeedAtlasContent(this, initialLanguage)
            }
        }
    }

    /** Tries the Play Store app first, then any app that can view the URL. */
    fun openGooglePlay() {
        val uri = Uri.parse(GOOGLE_PLAY_URL)
        // Restricting the intent to the Play Store package makes startActivity throw when that app
        // is missing, which hands control to recoverCatching's unrestricted retry.
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(GOOGLE_PLAY_PACKAGE)
        runCatching { startActivity(intent) }
            .recoverCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            .onFailure {
                // Reached only when both launch attempts threw.
                Toast.makeText(
                    this,
                    saText("No app can open the update page."),
                    Toast.LENGTH_LONG,
                ).show()
            }
    }
}
