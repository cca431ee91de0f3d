/*
 * Tests SeedAtlasDatabase under Robolectric, keeping saved seeds and saved places (markers) apart
 * by a storage-scope string. Each test gets a fresh database through open(), which also records it
 * so the @After method can close it. The tests check newest-first listing, refusal of duplicates,
 * deletes that stay inside one scope, and a close that races a reader thread. The last two tests
 * write an older schema into the database file by hand, then open it so the upgrade runs on real
 * rows.
 */
package com.elmeto.seedatlas.data

import android.database.sqlite.SQLiteDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SeedAtlasDatabaseTest {
    /**
     * The Robolectric application; its database path is shared by open() and writeOldDatabase, so
     * both see the same file.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Holds the last database opened so close() can release it; it stays null when a test never
     * opens one.
     */
    private var database: SeedAtlasDatabase? = null

    private fun open() = SeedAtlasDatabase(context).also { database = it }

    @After
    fun close() {
        // The safe call makes this a no-op when nothing was opened. In the close-race test close
        // has already run, so a repeated close must not fail.
        database?.close()
    }

    @Test
    fun seedsListNewestFirstPerScopeAndDeleteOnlyTheirOwnScope() {
        val db = open()
        assertTrue(db.saveSeed(1L, "java:26.2", 0))
        // The pause gives seed 2 a later creation time than seed 1, so the newest-first order
        // below cannot come out as a tie.
        Thread.sleep(5)
        assertTrue(db.saveSeed(2L, "java:26.2", 0))
        // This adds the same seed, version and dimension as the first save, but in scope
        // "cloud:7", so it is accepted. The extra arguments fill scope, client id, a display name
        // and the owned and shared flags, in SavedSeed's constructor order.
        assertTrue(db.saveSeed(1L, "java:26.2", 0, "cloud:7", "c1", "Ann", ownedByCurrentUser = false, shared = true))
        // Calls made without a scope use "local", so only the two scope-less saves are listed
        // here, with the later one first.
        assertEquals(listOf(2L, 1L), db.savedSeeds("local").map { it.seed })
        val cloud = db.savedSeeds("cloud:7").single()
        // The id and createdAt are generated on insert, so they are copied from the row read back;
        // every other field must round-trip unchanged.
        assertEquals(SavedSeed(cloud.id, 1L, "java:26.2", 0, cloud.createdAt, "cloud:7", "c1", "Ann", false, true), cloud)
        // An unknown scope gives an empty list, not an error.
        assertEquals(emptyList<SavedSeed>(), db.savedSeeds("other"))

        // Without a scope argument the delete removes only the local row; the cloud copy of seed 1
        // survives.
        db.deleteSeed(1L, "java:26.2", 0)
        assertEquals(listOf(2L), db.savedSeeds("local").map { it.seed })
        assertEquals(1, db.savedSeeds("cloud:7").size)
    }

    @Test
    fun repeatedSeedIsIgnoredButOtherVersionOrDimensionIsNot() {
        // Seeds are keyed on seed, version key and dimension, and a duplicate makes saveSeed
        // return false rather than throw.
        val db = open()
        assertTrue(db.saveSeed(5L, "java:26.2", 0))
        assertFalse(db.saveSeed(5L, "java:26.2", 0))
        assertTrue(db.saveSeed(5L, "bedrock:26.2", 0))
        assertTrue(db.saveSeed(5L, "java:26.2", -1))
        assertEquals(3, db.savedSeeds("local").size)
    }

    @Test
    fun markersAreUniqueByPositionPerScopeAndByClientIdEverywhere() {
        val db = open()
        assertTrue(db.saveCoordinate(9L, "bedrock:1.21", -1, 10, -20, null, clientId = "m1"))
        val saved = db.savedCoordinates("local").single()
        // An omitted biome stays null. The label and icon default to "Saved place" and "explore",
        // the scope to "local", and the trailing fields to an empty string, owned and not shared.
        assertEquals(
            SavedCoordinate(
                saved.id, "m1", 9L, "bedrock:1.21", -1, 10, -20, null, "Saved place", "explore",
                saved.createdAt, "local", "", true, false,
            ),
            saved,
        )
        // Same position in the same scope, other client id: refused.
        assertFalse(db.saveCoordinate(9L, "bedrock:1.21", -1, 10, -20, 4, clientId = "m2"))
        // Same position in another scope: accepted; same client id in another scope: refused.
        assertTrue(db.saveCoordinate(9L, "bedrock:1.21", -1, 10, -20, 4, clientId = "m2", storageScope = "cloud:1"))
        // A client id must be unique across all scopes, so this is refused even at a new x and in
        // a scope where m1 does not exist yet.
        assertFalse(db.saveCoordinate(9L, "bedrock:1.21", -1, 11, -20, 4, clientId = "m1", storageScope = "cloud:1"))
        // The only cloud row is the one from the accepted save, with biome 4; the refused save
        // added nothing.
        assertEquals(4, db.savedCoordinates("cloud:1").single().biomeId)
    }

    @Test
    fun markerDeletesByIdByWorldAndByScope() {
        val db = open()
        db.saveCoordinate(9L, "java:26.2", 0, 1, 1, null)
        db.saveCoordinate(9L, "java:26.2", 0, 2, 2, null)
        db.saveCoordinate(9L, "java:26.2", -1, 3, 3, null)
        db.saveCoordinate(9L, "java:26.2", 0, 4, 4, null, storageScope = "cloud:1")
        // The id comes from the stored row, so the test deletes exactly the marker at x = 1.
        db.deleteCoordinate(db.savedCoordinates("local").first { it.x == 1 }.id)
        assertEquals(setOf(2, 3), db.savedCoordinates("local").map { it.x }.toSet())
        // This removes local markers that match seed, version and dimension, so the dimension -1
        // marker at x = 3 stays, and so does the cloud marker.
        db.deleteCoordinatesForWorld(9L, "java:26.2", 0)
        assertEquals(listOf(3), db.savedCoordinates("local").map { it.x })
        db.clearCoordinates("local")
        assertEquals(0, db.savedCoordinates("local").size)
        assertEquals(1, db.savedCoordinates("cloud:1").size)
    }

    @Test
    fun closeWaitsForCallsAlreadyRunningOnAnotherThread() {
        val db = open()
        // 200 rows make each read take some time, which widens the window in which close can
        // overlap a running query.
        repeat(200) { db.saveSeed(it.toLong(), "java:26.2", 0) }
        // The reader thread writes this and the test thread reads it only after the reader has
        // ended.
        var failure: Throwable? = null
        val reader = thread {
            try {
                repeat(300) { db.savedSeeds("local") }
            } catch (error: Throwable) {
                failure = error
            }
        }
        // The test keeps closing until the reader finishes, so reads land before, during and after
        // a close. None of them may throw on the reader thread.
        while (reader.isAlive) db.close()
        // Seeing isAlive return false orders the reader's last write before this read, so an error
        // it stored is visible here.
        assertNull(failure)
    }

    /**
     * Builds the tables as an older schema version had them, using the platform SQLiteDatabase,
     * and stamps that version. The next open() then has to run the upgrade on real rows.
     */
    private fun writeOldDatabase(version: Int) {
        val file = context.getDatabasePath("seed_atlas.db")
        // A fresh Robolectric sandbox may not have the databases directory yet, and creating the
        // database file needs it.
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL(
                "CREATE TABLE saved_seeds (id INTEGER PRIMARY KEY AUTOINCREMENT, seed INTEGER NOT NULL, " +
                    "version_key TEXT NOT NULL, dimension INTEGER NOT NULL, created_at INTEGER NOT NULL)",
            )
            // Version 2 marker tables already carry client_id, label and icon columns; version 1
            // has none of them.
            val markerColumns = if (version >= 2) {
                ", client_id TEXT NOT NULL DEFAULT '', label TEXT NOT NULL DEFAULT 'Saved place', " +
                    "icon TEXT NOT NULL DEFAULT 'explore'"
            } else {
                ""
            }
            old.execSQL(
                "CREATE TABLE saved_coordinates (id INTEGER PRIMARY KEY AUTOINCREMENT, seed INTEGER NOT NULL, " +
                    "version_key TEXT NOT NULL, dimension INTEGER NOT NULL, x INTEGER NOT NULL, z INTEGER NOT NULL, " +
                    "biome_id INTEGER, created_at INTEGER NOT NULL$markerColumns)",
            )
            // Seed rows 7 and 9 have created_at 100 and 200, so after the upgrade row 9 must be
            // listed first.
            old.execSQL("INSERT INTO saved_seeds VALUES (7, 42, 'java:1.20', 0, 100), (9, 43, 'java:1.20', -1, 200)")
            if (version >= 2) {
                // Eleven values match the version 2 column order, ending with client id, label and
                // icon.
                old.execSQL(
                    "INSERT INTO saved_coordinates VALUES (3, 42, 'java:1.20', 0, 5, 6, NULL, 150, 'marker-a', 'Base', 'home')",
                )
            } else {
                // Two version 1 markers, ids 3 and 4, with biome 12 and null and created_at 150
                // and 160.
                old.execSQL("INSERT INTO saved_coordinates VALUES (3, 42, 'java:1.20', 0, 5, 6, 12, 150), " +
                    "(4, 42, 'java:1.20', 0, 7, 8, NULL, 160)")
            }
            // This sets the database's user_version. The use block then closes the file before
            // SeedAtlasDatabase opens it.
            old.version = version
        }
    }

    @Test
    fun upgradeFromVersion1MovesRowsToLocalWithClientIdsFromOldIds() {
        writeOldDatabase(1)
        val db = open()
        val seeds = db.savedSeeds("local")
        // Client ids are built from the old row ids with a "local-favorite-" prefix: row 9
        // (created 200) comes before row 7 (created 100).
        assertEquals(listOf("local-favorite-9", "local-favorite-7"), seeds.map { it.clientId })
        assertTrue(seeds.all { it.ownedByCurrentUser && !it.shared })
        val markers = db.savedCoordinates("local")
        // Marker 4 (created 160) precedes marker 3 (created 150), and both take the
        // "local-marker-" prefix.
        assertEquals(listOf("local-marker-4", "local-marker-3"), markers.map { it.clientId })
        // The biome follows each row: null for marker 4 and 12 for marker 3.
        assertEquals(listOf(null, 12), markers.map { it.biomeId })
        // Columns that version 1 lacked take the defaults "Saved place" and "explore".
        assertEquals(setOf("Saved place:explore"), markers.map { "${it.label}:${it.icon}" }.toSet())
        // The rebuilt tables still enforce the new keys.
        assertFalse(db.saveSeed(42L, "java:1.20", 0))
    }

    @Test
    fun upgradeFromVersion2KeepsMarkerClientIdLabelAndIcon() {
        writeOldDatabase(2)
        val db = open()
        val marker = db.savedCoordinates("local").single()
        assertEquals(listOf("marker-a", "Base", "home"), listOf(marker.clientId, marker.label, marker.icon))
        // Position and creation time (150) carry over unchanged.
        assertEquals(listOf(5, 6, 150), listOf(marker.x, marker.z, marker.createdAt.toInt()))
        assertEquals(2, db.savedSeeds("local").size)
        // The migrated client id "marker-a" still blocks a new marker with a different seed and
        // position.
        assertFalse(db.saveCoordinate(1L, "java:1.20", 0, 0, 0, null, clientId = "marker-a"))
    }
}
