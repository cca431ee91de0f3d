// Stand-in for androidx.core.view.WindowCompat (no package on Maven Central): the insets
// controller sets the light-bar appearance on the platform WindowInsetsController.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

object WindowCompat {
    /**
     * The view is ignored and only the platform insets controller is used; androidx falls back to
     * view flags on older platforms.
     */
    fun getInsetsController(window: Window, view: View): WindowInsetsControllerCompat =
        WindowInsetsControllerCompat(window)
}

class WindowInsetsControllerCompat(private val window: Window) {
    var isAppearanceLightStatusBars: Boolean
        get() = appearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        set(value) = setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, value)

    var isAppearanceLightNavigationBars: Boolean
        get() = appearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        set(value) = setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, value)

    private fun appearance(flag: Int): Boolean =
        (window.insetsController?.systemBarsAppearance ?: 0) and flag != 0

    private fun setAppearance(flag: Int, on: Boolean) {
        window.insetsController?.setSystemBarsAppearance(if (on) flag else 0, flag)
    }
}
