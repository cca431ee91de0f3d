package com.elmeto.seedatlas

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.elmeto.seedatlas.i18n.initializeSeedAtlasLanguage
import com.elmeto.seedatlas.ui.SeedAtlasTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resolved before setContent so the first composition already renders in the chosen
        // language.
        val initialLanguage = initializeSeedAtlasLanguage(this)
        enableEdgeToEdge()
        setContent {
            SeedAtlasTheme {
                SeedAtlasContent(this, initialLanguage)
            }
        }
    }
}
