/*
 * Wraps content in MaterialTheme with the app's fixed light color scheme. On a real window it also
 * marks the status and navigation bars as light, so the system draws their icons dark.
 */
package com.elmeto.seedatlas.ui

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Only a light scheme is defined, so the bar icon settings below assume light backgrounds.
 */
private val SeedAtlasColors = lightColorScheme(
    primary = Color(0xFF2F6BFF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8EEFF),
    onPrimaryContainer = Color(0xFF153A8A),
    secondary = Color(0xFF256D5B),
    background = Color(0xFFF8FAFD),
    onBackground = Color(0xFF172033),
    surface = Color.White,
    onSurface = Color(0xFF172033),
    surfaceVariant = Color(0xFFF0F3F8),
    onSurfaceVariant = Color(0xFF596274),
    error = Color(0xFFBA1A1A),
    outline = Color(0xFFD7DDE8),
)

@Composable
fun SeedAtlasTheme(content: @Composable () -> Unit) {
    // This view supplies both the edit-mode check and, through its context, the window whose bars
    // are styled.
    val view = LocalView.current
    // Layout preview runs in edit mode with no Activity window, so the window work is skipped
    // there.
    if (!view.isInEditMode) {
        // Runs after every successful composition, reapplying the bar appearance.
        SideEffect {
            // The view's context must be the Activity itself, or this cast fails.
            val window = (view.context as Activity).window
            // WindowCompat gives one controller API for bar appearance across Android versions.
            val insetsController = WindowCompat.getInsetsController(window, view)
            // Light bars get dark icons, which stay readable on the light background colors.
            insetsController.isAppearanceLightStatusBars = true
            insetsController.isAppearanceLightNavigationBars = true
        }
    }

    // Only the color scheme is set, so typography and shapes keep the Material defaults.
    MaterialTheme(
        colorScheme = SeedAtlasColors,
        content = content,
    )
}
