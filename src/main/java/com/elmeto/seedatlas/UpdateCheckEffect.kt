/*
 * Maps the update service's answer for this build to one user-facing step: opening the download
 * page or showing a toast. Any exception thrown while fetching or acting ends in a generic error
 * toast.
 */
package com.elmeto.seedatlas

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasUpdateAction
import com.elmeto.seedatlas.data.action
import com.elmeto.seedatlas.i18n.saText
import kotlinx.coroutines.CoroutineScope

// Asks the update service for the latest version and reports the result; always clears the checking flag.
internal suspend fun updateCheckEffect(
    updateClient: SeedAtlasApiClient,
    activity: MainActivity,
    scope: CoroutineScope,
    drawerState: DrawerState,
    checkingForUpdates: MutableState<Boolean>,
) {
    try {
        // Passes this build's distribution channel and version code; action() then derives which
        // branch runs from the response.
        val update = updateClient.appUpdate(BuildConfig.DISTRIBUTION_CHANNEL, BuildConfig.VERSION_CODE)
        when (update.action()) {
            SeedAtlasUpdateAction.OpenDownloadPage -> {
                // closeDrawer launches the close without suspending, so the download intent starts
                // right away instead of after the drawer closes.
                closeDrawer(scope, drawerState)
                // runCatching keeps a failure to start the activity from reaching the outer catch,
                // so the user sees this specific message instead of the generic one.
                runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl)))
                }.onFailure {
                    Toast.makeText(
                        activity,
                        saText("No app can open the update page."),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            SeedAtlasUpdateAction.UpToDate ->
                Toast.makeText(
                    activity,
                    saText("SeedAtlas is up to date."),
                    Toast.LENGTH_SHORT,
                ).show()
            SeedAtlasUpdateAction.Unavailable ->
                Toast.makeText(
                    activity,
                    saText("Updates are currently unavailable."),
                    Toast.LENGTH_LONG,
                ).show()
        }
    } catch (e: Exception) {
        // Reached when appUpdate or action() throws, or when showing a toast fails.
        Toast.makeText(
            activity,
            saText("Unable to check for updates. Try again later."),
            Toast.LENGTH_LONG,
        ).show()
    } finally {
        // Runs on success, failure and cancellation alike, so the checking flag never stays true.
        checkingForUpdates.value = false
    }
}
