/*
 * Drives the saved-items helpers of the screen package against a Robolectric database and a real
 * API client, using plain Compose state holders instead of a running screen. Each test sets the
 * shared holders, calls one helper inside runBlocking, then checks three things: the holders, the
 * database rows per storage scope ("local", "cloud", "shared") and the server's lists. The helpers
 * receive the holders by reference, so state one call writes (scope, cloud, signedIn) is what the
 * next call reads. Cloud tests sign in first, because the client can only post or delete with a
 * session.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import com.elmeto.seedatlas.data.DEFAULT_SEED_MAP_VERSION_INDEX
import com.elmeto.seedatlas.data.SEED_MAP_VERSIONS
import com.elmeto.seedatlas.data.SavedCoordinate
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasDatabase
import com.elmeto.seedatlas.data.SeedAtlasSyncedFavorite
import com.elmeto.seedatlas.data.SeedAtlasSyncedMarker
import com.elmeto.seedatlas.registerFreshAccount
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Saving, removing, pulling and clearing saved seeds and coordinates, locally and in the cloud. */
@RunWith(RobolectricTestRunner::class)
class SavedAtlasSyncTest {
    /**
     * JUnit builds a fresh instance for every test, so these holders always start at seed 42,
     * dimension 0, local scope and signed out, with nothing saved.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val database = SeedAtlasDatabase(context)
    private val api = SeedAtlasApiClient(context)
    /**
     * The default version supplies the version key for saved rows and the label the server stores.
     */
    private val version = SEED_MAP_VERSIONS[DEFAULT_SEED_MAP_VERSION_INDEX]
    private val seed = mutableLongStateOf(42)
    private val dimension = mutableIntStateOf(0)
    private val favorites = mutableStateOf(emptySet<FavoriteSeed>())
    private val coordinates = mutableStateOf(emptyList<SavedCoordinate>())
    private val scope = mutableStateOf("local")
    private val cloud = mutableStateOf(false)
    private val shared = mutableStateOf(false)
    private val signedIn = mutableStateOf(false)
    private val name = mutableStateOf("")

    /**
     * isFavorite says whether the current seed is already saved: false saves it and true removes
     * it, as the first test shows.
     */
    private fun toggleSeed(isFavorite: Boolean) = runBlocking {
        toggleCurrentSeed(isFavorite, context, cloud, api, version, favorites, seed, dimension, database, signedIn, shared, scope, coordinates, name)
    }

    /**
     * Reloads favorites and coordinates from the database for the current scope, so rows a test
     * wrote directly appear in the holders.
     */
    private fun refresh() = runBlocking { refreshSavedItems(scope, shared, database, favorites, coordinates) }

    // Signs a fresh account in with the code the stand-in mails, and turns cloud storage on.
    private fun signInToCloud() = runBlocking {
        registerFreshAccount(api)
        // All three flags change together; the 401 test checks that a refused request undoes
        // exactly these.
        cloud.value = true
        signedIn.value = true
        scope.value = "cloud"
    }

    @Test
    fun inCloudModeTheSeedIsPostedAndDeletedOnTheServer() {
        signInToCloud()
        // With cloud on, saving posts the seed and keeps the returned copy under the cloud scope
        // only, so the local scope stays empty.
        toggleSeed(false)
        // single() fails the test if the post created no favorite or more than one.
        val remote = runBlocking { api.favorites() }.single()
        // The server holds the seed as a string and the version by its label rather than its key.
        assertEquals("42" to version.label, remote.seed to remote.version)
        // The copy lives in the cloud scope under the server's client id.
        assertEquals(remote.clientId, favorites.value.single().clientId)
        assertEquals(listOf(42L), database.savedSeeds("cloud").map { it.seed })
        assertTrue(database.savedSeeds("local").isEmpty())

        // Toggling the now-saved seed deletes it on the server and from the holder, and shows a
        // toast.
        toggleSeed(true)
        assertEquals("Seed removed from saved items", ShadowToast.getTextOfLatestToast())
        assertTrue(runBlocking { api.favorites() }.isEmpty())
        assertTrue(favorites.value.isEmpty())
    }

    @Test
    fun aFavoriteIsRemovedByItsOwnerOnTheServerThenLocally() {
        signInToCloud()
        toggleSeed(false)
        val mine = favorites.value.single()
        val remove: (FavoriteSeed) -> Unit = {
            runBlocking { removeFavoriteAndRefresh(it, api, database, cloud, scope, shared, favorites, coordinates) }
        }

        // A copy that claims another owner must leave both the server row and the local set
        // untouched.
        remove(mine.copy(ownedByCurrentUser = false))
        assertEquals(1, runBlocking { api.favorites() }.size)
        assertEquals(setOf(mine), favorites.value)

        remove(mine)
        assertTrue(runBlocking { api.favorites() }.isEmpty())
        assertTrue(favorites.value.isEmpty())
    }

    @Test
    fun aSavedCoordinateIsDeletedByItsRowId() {
        // Both rows share seed, version and dimension and differ only in position, so each delete
        // has to pick its row by id.
        database.saveCoordinate(42, version.key, 0, 1, 2, null)
        database.saveCoordinate(42, version.key, 0, 3, 4, null)
        refresh()
        val (first, second) = coordinates.value

        // cloud is false here, so both delete helpers act on the local rows only.
        runBlocking { deleteMarkerEverywhere(first, api, cloud, database, scope, shared, favorites, coordinates, context, signedIn) }
        assertEquals(listOf(second), coordinates.value)

        runBlocking { deleteSavedCoordinateEverywhere(second, api, cloud, database, scope, shared, favorites, coordinates, context, signedIn) }
        assertTrue(coordinates.value.isEmpty())
        // The row is gone from the database as well, not only from the holder.
        assertTrue(database.savedCoordinates("local").isEmpty())
    }

    @Test
    fun theRemotePullReplacesAScopesRows() {
        // One row in each of two scopes, so the pull can be seen to replace the cloud row and
        // leave the local one alone.
        database.saveSeed(1, version.key, 0, "cloud")
        database.saveSeed(2, version.key, 0, "local")
        val favorite = SeedAtlasSyncedFavorite(1, "f-9", "9", "java", version.label, 0, "Ann", false, true)
        // The second favorite's seed does not parse as a Long, so it is dropped and only seed 9 is
        // stored.
        saveRemoteFavoriteSeeds(database, "cloud", listOf(favorite, favorite.copy(clientId = "f-x", seed = "not a number")))
        val pulled = database.savedSeeds("cloud").single()
        assertEquals(listOf(9L, 2L), listOf(pulled.seed, database.savedSeeds("local").single().seed))
        // The stored row maps the server's version label back to the version key and keeps the
        // client id and author.
        assertEquals(listOf(version.key, "f-9", "Ann"), listOf(pulled.versionKey, pulled.clientId, pulled.authorDisplayName))

        // A cloud marker already at (5, 5) has to be replaced by the pull, not merged with it.
        database.saveCoordinate(42, version.key, 0, 5, 5, null, storageScope = "cloud")
        val marker = SeedAtlasSyncedMarker(1, "m-1", "42", "java", version.label, 0, 7, 8, "Camp", "camp", "", "", "Ann", false, true)
        saveRemoteMarkers(database, version, "cloud", listOf(marker), seed, dimension)
        assertEquals(listOf(Triple(7, 8, "Camp")), database.savedCoordinates("cloud").map { Triple(it.x, it.z, it.label) })

        // An empty pull empties the scope instead of being skipped.
        saveRemoteMarkers(database, version, "cloud", emptyList(), seed, dimension)
        assertTrue(database.savedCoordinates("cloud").isEmpty())
    }

    @Test
    fun clearingRemoteItemsKeepsTheLocalScope() {
        // Each of the three scopes gets one seed and one coordinate.
        for (storageScope in listOf("local", "cloud", "shared")) {
            database.saveSeed(1, version.key, 0, storageScope)
            database.saveCoordinate(1, version.key, 0, 0, 0, null, storageScope = storageScope)
        }
        clearRemoteItems(database)
        // Only the local scope keeps its rows, for seeds and coordinates alike.
        assertEquals(listOf(1, 0, 0), listOf("local", "cloud", "shared").map { database.savedSeeds(it).size })
        assertEquals(listOf(1, 0, 0), listOf("local", "cloud", "shared").map { database.savedCoordinates(it).size })
    }

    @Test
    fun a401TurnsCloudStorageOffAndFallsBackToLocal() {
        // Signed out, no CSRF token is stored, so the client refuses the marker with 401.
        cloud.value = true
        signedIn.value = true
        scope.value = "cloud"
        // A local favorite that has to reappear once the fallback reloads the local scope.
        database.saveSeed(7, version.key, 0)

        runBlocking {
            // Toggling the coordinate at (10, 20) in cloud mode sends the request that the client
            // refuses.
            toggleCurrentCoordinateAndNotify(
                coordinates, version, SelectedCoordinate(10, 20, -1), seed, dimension, api, context,
                cloud, database, scope, name, shared, favorites, signedIn,
            )
        }

        // A single refusal resets cloud, signedIn and scope together and reloads favorites from
        // local, and the refused marker is not written locally in its place.
        assertEquals("Your session expired. Sign in again. Switched to local storage.", ShadowToast.getTextOfLatestToast())
        assertFalse(cloud.value)
        assertFalse(signedIn.value)
        assertEquals("local", scope.value)
        assertEquals(listOf(7L), favorites.value.map { it.seed })
        assertTrue(database.savedCoordinates("local").isEmpty())
    }
}
