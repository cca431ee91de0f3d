/*
 * Stores saved seeds and saved coordinate markers in two SQLite tables, tagging every row with a
 * storage scope so that separate sets, such as the default "local" one, sit side by side. Reads
 * filter by scope and return rows newest first, mapping cursor columns by position into SavedSeed
 * and SavedCoordinate. Inserts ignore uniqueness conflicts and report whether a row was added.
 * Deletes work by world key, by row id or by whole scope. onUpgrade carries older files forward
 * step by step to the same scoped schema that onCreate builds directly.
 */
package com.elmeto.seedatlas.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

/**
 * Keeps the application context so the helper never holds an Activity. Raise DATABASE_VERSION only
 * together with a matching branch in onUpgrade. Every call holds the helper's lock, which close()
 * also takes, so closing waits for a call already running on another thread.
 */
class SeedAtlasDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Runs only for a brand-new file and builds the current schema at once, skipping the upgrade
     * steps, so both CREATE strings must already hold every column those steps add.
     */
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(CREATE_SAVED_SEEDS)
        database.execSQL(CREATE_SAVED_COORDINATES)
    }

    /**
     * Steps are cumulative: a version 1 file runs both blocks in order, while a version 2 file
     * runs only the second. SQLiteOpenHelper runs this inside a transaction, so a statement that
     * throws leaves the file at its old version.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 coordinate rows lack client id, label and icon. A NOT NULL column added by
        // ALTER TABLE needs a default, so every existing row first gets the empty client id.
        if (oldVersion < 2) {
            database.execSQL("ALTER TABLE $TABLE_COORDINATES ADD COLUMN $COLUMN_CLIENT_ID TEXT NOT NULL DEFAULT ''")
            database.execSQL("ALTER TABLE $TABLE_COORDINATES ADD COLUMN $COLUMN_LABEL TEXT NOT NULL DEFAULT 'Saved place'")
            database.execSQL("ALTER TABLE $TABLE_COORDINATES ADD COLUMN $COLUMN_ICON TEXT NOT NULL DEFAULT 'explore'")
            // Replaces the empty placeholder with an id built from the row id, so row 7 becomes
            // 'local-marker-7'. This makes the ids distinct before the version 3 table puts a
            // UNIQUE constraint on client_id.
            database.execSQL(
                "UPDATE $TABLE_COORDINATES SET $COLUMN_CLIENT_ID = 'local-marker-' || $COLUMN_ID WHERE $COLUMN_CLIENT_ID = ''",
            )
        }
        if (oldVersion < 3) {
            // Rebuild both tables with the scoped schema and move existing rows into the local scope.
            database.execSQL("ALTER TABLE $TABLE_SEEDS RENAME TO ${TABLE_SEEDS}_v2")
            database.execSQL("ALTER TABLE $TABLE_COORDINATES RENAME TO ${TABLE_COORDINATES}_v2")
            // With the old tables moved to the _v2 names, the current CREATE statements can reuse
            // the original names; SQLite's ALTER TABLE cannot add the new UNIQUE constraints to an
            // existing table.
            database.execSQL(CREATE_SAVED_SEEDS)
            database.execSQL(CREATE_SAVED_COORDINATES)
            // Seed rows move into scope 'local' with an empty author, owned set to 1 and shared
            // set to 0. Each client id is built from the old row id, so row 3 becomes
            // 'local-favorite-3'. Old ids are not copied, so AUTOINCREMENT assigns fresh ones.
            database.execSQL(
                """
                INSERT INTO $TABLE_SEEDS (
                    $COLUMN_SEED, $COLUMN_VERSION_KEY, $COLUMN_DIMENSION, $COLUMN_CREATED_AT,
                    $COLUMN_STORAGE_SCOPE, $COLUMN_CLIENT_ID, $COLUMN_AUTHOR_DISPLAY_NAME,
                    $COLUMN_OWNED, $COLUMN_SHARED
                )
                SELECT $COLUMN_SEED, $COLUMN_VERSION_KEY, $COLUMN_DIMENSION, $COLUMN_CREATED_AT,
                    'local', 'local-favorite-' || $COLUMN_ID, '', 1, 0
                FROM ${TABLE_SEEDS}_v2
                """.trimIndent(),
            )
            // Coordinates keep the client ids set by the version 2 step and move into scope
            // 'local', owned and not shared, with an empty author. Row ids are assigned fresh here
            // as well.
            database.execSQL(
                """
                INSERT INTO $TABLE_COORDINATES (
                    $COLUMN_CLIENT_ID, $COLUMN_SEED, $COLUMN_VERSION_KEY, $COLUMN_DIMENSION,
                    $COLUMN_X, $COLUMN_Z, $COLUMN_BIOME_ID, $COLUMN_LABEL, $COLUMN_ICON,
                    $COLUMN_CREATED_AT, $COLUMN_STORAGE_SCOPE, $COLUMN_AUTHOR_DISPLAY_NAME,
                    $COLUMN_OWNED, $COLUMN_SHARED
                )
                SELECT $COLUMN_CLIENT_ID, $COLUMN_SEED, $COLUMN_VERSION_KEY, $COLUMN_DIMENSION,
                    $COLUMN_X, $COLUMN_Z, $COLUMN_BIOME_ID, $COLUMN_LABEL, $COLUMN_ICON,
                    $COLUMN_CREATED_AT, 'local', '', 1, 0
                FROM ${TABLE_COORDINATES}_v2
                """.trimIndent(),
            )
            // The renamed copies are dropped only after both copies have succeeded, so the old
            // rows stay until the new tables hold them.
            database.execSQL("DROP TABLE ${TABLE_SEEDS}_v2")
            database.execSQL("DROP TABLE ${TABLE_COORDINATES}_v2")
        }
    }

    /**
     * Returns every seed in the given scope, newest created_at first. A scope with no rows gives
     * an empty list. `use` closes the cursor even if mapping a row throws.
     */
    @Synchronized
    fun savedSeeds(storageScope: String): List<SavedSeed> {
        return readableDatabase.query(
            TABLE_SEEDS,
            SEED_COLUMNS,
            "$COLUMN_STORAGE_SCOPE = ?",
            arrayOf(storageScope),
            null,
            null,
            "$COLUMN_CREATED_AT DESC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        SavedSeed(
                            id = cursor.getLong(0),
                            seed = cursor.getLong(1),
                            versionKey = cursor.getString(2),
                            dimension = cursor.getInt(3),
                            createdAt = cursor.getLong(4),
                            storageScope = cursor.getString(5),
                            clientId = cursor.getString(6),
                            authorDisplayName = cursor.getString(7),
                            ownedByCurrentUser = cursor.getInt(8) != 0,
                            shared = cursor.getInt(9) != 0,
                        )
                    )
                }
            }
        }
    }

    /**
     * Works like savedSeeds but for markers. biome_id is the only nullable column, so it is
     * checked with isNull and comes back as Kotlin null instead of being read as a number.
     */
    @Synchronized
    fun savedCoordinates(storageScope: String): List<SavedCoordinate> {
        return readableDatabase.query(
            TABLE_COORDINATES,
            COORDINATE_COLUMNS,
            "$COLUMN_STORAGE_SCOPE = ?",
            arrayOf(storageScope),
            null,
            null,
            "$COLUMN_CREATED_AT DESC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        SavedCoordinate(
                            id = cursor.getLong(0),
                            clientId = cursor.getString(1),
                            seed = cursor.getLong(2),
                            versionKey = cursor.getString(3),
                            dimension = cursor.getInt(4),
                            x = cursor.getInt(5),
                            z = cursor.getInt(6),
                            biomeId = if (cursor.isNull(7)) null else cursor.getInt(7),
                            label = cursor.getString(8),
                            icon = cursor.getString(9),
                            createdAt = cursor.getLong(10),
                            storageScope = cursor.getString(11),
                            authorDisplayName = cursor.getString(12),
                            ownedByCurrentUser = cursor.getInt(13) != 0,
                            shared = cursor.getInt(14) != 0,
                        )
                    )
                }
            }
        }
    }

    /**
     * The default clientId draws a new random UUID on every call. The result is false when the
     * scope already holds the same seed, version key and dimension: CONFLICT_IGNORE makes the
     * insert return -1 and leaves the existing row, created_at included, unchanged. For example,
     * saving seed 42 twice in 'local' returns true and then false.
     */
    @Synchronized
    fun saveSeed(
        seed: Long,
        versionKey: String,
        dimension: Int,
        storageScope: String = "local",
        clientId: String = "local-favorite-${UUID.randomUUID()}",
        authorDisplayName: String = "",
        ownedByCurrentUser: Boolean = true,
        shared: Boolean = false,
    ): Boolean {
        val values = ContentValues().apply {
            put(COLUMN_SEED, seed)
            put(COLUMN_VERSION_KEY, versionKey)
            put(COLUMN_DIMENSION, dimension)
            // The read methods sort on this wall-clock time taken at insert.
            put(COLUMN_CREATED_AT, System.currentTimeMillis())
            put(COLUMN_STORAGE_SCOPE, storageScope)
            put(COLUMN_CLIENT_ID, clientId)
            put(COLUMN_AUTHOR_DISPLAY_NAME, authorDisplayName)
            // Booleans are stored as 1 or 0, and the read methods turn them back with != 0.
            put(COLUMN_OWNED, if (ownedByCurrentUser) 1 else 0)
            put(COLUMN_SHARED, if (shared) 1 else 0)
        }
        return writableDatabase.insertWithOnConflict(
            TABLE_SEEDS,
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE,
        ) != -1L
    }

    /**
     * Matches the same four columns as the table's UNIQUE key, so it removes at most one row. The
     * numbers are bound as decimal strings, and the INTEGER column affinity lets '42' match 42.
     * Markers for that world are not touched; deleteCoordinatesForWorld removes those.
     */
    @Synchronized
    fun deleteSeed(
        seed: Long,
        versionKey: String,
        dimension: Int,
        storageScope: String = "local",
    ) {
        writableDatabase.delete(
            TABLE_SEEDS,
            "$COLUMN_SEED = ? AND $COLUMN_VERSION_KEY = ? AND $COLUMN_DIMENSION = ? AND $COLUMN_STORAGE_SCOPE = ?",
            arrayOf(seed.toString(), versionKey, dimension.toString(), storageScope),
        )
    }

    /**
     * Returns false when any scope already has a row with this client id, because client_id is
     * UNIQUE on its own. It also returns false when this scope already has a marker at the same
     * seed, version key, dimension, x and z. For example, a second marker at x=100, z=-20 in the
     * same world and scope is ignored even with a different label.
     */
    @Synchronized
    fun saveCoordinate(
        seed: Long,
        versionKey: String,
        dimension: Int,
        x: Int,
        z: Int,
        biomeId: Int?,
        clientId: String = "local-marker-${UUID.randomUUID()}",
        label: String = "Saved place",
        icon: String = "explore",
        storageScope: String = "local",
        authorDisplayName: String = "",
        ownedByCurrentUser: Boolean = true,
        shared: Boolean = false,
    ): Boolean {
        val values = ContentValues().apply {
            put(COLUMN_CLIENT_ID, clientId)
            put(COLUMN_SEED, seed)
            put(COLUMN_VERSION_KEY, versionKey)
            put(COLUMN_DIMENSION, dimension)
            put(COLUMN_X, x)
            put(COLUMN_Z, z)
            // Writes SQL NULL explicitly so that savedCoordinates maps the column back to null.
            if (biomeId == null) {
                putNull(COLUMN_BIOME_ID)
            } else {
                put(COLUMN_BIOME_ID, biomeId)
            }
            put(COLUMN_LABEL, label)
            put(COLUMN_ICON, icon)
            put(COLUMN_CREATED_AT, System.currentTimeMillis())
            put(COLUMN_STORAGE_SCOPE, storageScope)
            put(COLUMN_AUTHOR_DISPLAY_NAME, authorDisplayName)
            put(COLUMN_OWNED, if (ownedByCurrentUser) 1 else 0)
            put(COLUMN_SHARED, if (shared) 1 else 0)
        }
        return writableDatabase.insertWithOnConflict(
            TABLE_COORDINATES,
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE,
        ) != -1L
    }

    /**
     * Matches on row id alone, whatever the scope. An id with no matching row deletes nothing.
     */
    @Synchronized
    fun deleteCoordinate(id: Long) {
        writableDatabase.delete(TABLE_COORDINATES, "$COLUMN_ID = ?", arrayOf(id.toString()))
    }

    /**
     * Unlike deleteSeed, this can remove many rows: every marker of that world in that scope, at
     * any x and z.
     */
    @Synchronized
    fun deleteCoordinatesForWorld(
        seed: Long,
        versionKey: String,
        dimension: Int,
        storageScope: String = "local",
    ) {
        writableDatabase.delete(
            TABLE_COORDINATES,
            "$COLUMN_SEED = ? AND $COLUMN_VERSION_KEY = ? AND $COLUMN_DIMENSION = ? AND $COLUMN_STORAGE_SCOPE = ?",
            arrayOf(seed.toString(), versionKey, dimension.toString(), storageScope),
        )
    }

    /**
     * Rows in other scopes stay.
     */
    @Synchronized
    fun clearCoordinates(storageScope: String) {
        writableDatabase.delete(
            TABLE_COORDINATES,
            "$COLUMN_STORAGE_SCOPE = ?",
            arrayOf(storageScope),
        )
    }

    /**
     * Saved coordinates are left in place; clearCoordinates removes those.
     */
    @Synchronized
    fun clearSeeds(storageScope: String) {
        writableDatabase.delete(TABLE_SEEDS, "$COLUMN_STORAGE_SCOPE = ?", arrayOf(storageScope))
    }

    companion object {
        private const val DATABASE_NAME = "seed_atlas.db"
        private const val DATABASE_VERSION = 3
        private const val TABLE_SEEDS = "saved_seeds"
        private const val TABLE_COORDINATES = "saved_coordinates"
        private const val COLUMN_ID = "id"
        private const val COLUMN_SEED = "seed"
        private const val COLUMN_VERSION_KEY = "version_key"
        private const val COLUMN_DIMENSION = "dimension"
        private const val COLUMN_X = "x"
        private const val COLUMN_Z = "z"
        private const val COLUMN_BIOME_ID = "biome_id"
        private const val COLUMN_CREATED_AT = "created_at"
        private const val COLUMN_STORAGE_SCOPE = "storage_scope"
        private const val COLUMN_CLIENT_ID = "client_id"
        private const val COLUMN_AUTHOR_DISPLAY_NAME = "author_display_name"
        private const val COLUMN_OWNED = "owned_by_current_user"
        private const val COLUMN_SHARED = "shared"
        private const val COLUMN_LABEL = "label"
        private const val COLUMN_ICON = "icon"
        /**
         * The order here fixes the cursor indices 0 to 9 read in savedSeeds, so reordering it
         * changes which field each getter fills.
         */
        private val SEED_COLUMNS = arrayOf(
            COLUMN_ID,
            COLUMN_SEED,
            COLUMN_VERSION_KEY,
            COLUMN_DIMENSION,
            COLUMN_CREATED_AT,
            COLUMN_STORAGE_SCOPE,
            COLUMN_CLIENT_ID,
            COLUMN_AUTHOR_DISPLAY_NAME,
            COLUMN_OWNED,
            COLUMN_SHARED,
        )
        /**
         * The order here fixes the cursor indices 0 to 14 in savedCoordinates, and index 7 must
         * remain biome_id for the isNull check.
         */
        private val COORDINATE_COLUMNS = arrayOf(
            COLUMN_ID,
            COLUMN_CLIENT_ID,
            COLUMN_SEED,
            COLUMN_VERSION_KEY,
            COLUMN_DIMENSION,
            COLUMN_X,
            COLUMN_Z,
            COLUMN_BIOME_ID,
            COLUMN_LABEL,
            COLUMN_ICON,
            COLUMN_CREATED_AT,
            COLUMN_STORAGE_SCOPE,
            COLUMN_AUTHOR_DISPLAY_NAME,
            COLUMN_OWNED,
            COLUMN_SHARED,
        )
        /**
         * The composite UNIQUE lets the same world be saved once per scope, for example once in
         * 'local' and once in another scope. AUTOINCREMENT never hands out the id of a deleted row
         * again.
         */
        private const val CREATE_SAVED_SEEDS = """
            CREATE TABLE $TABLE_SEEDS (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_SEED INTEGER NOT NULL,
                $COLUMN_VERSION_KEY TEXT NOT NULL,
                $COLUMN_DIMENSION INTEGER NOT NULL,
                $COLUMN_CREATED_AT INTEGER NOT NULL,
                $COLUMN_STORAGE_SCOPE TEXT NOT NULL,
                $COLUMN_CLIENT_ID TEXT NOT NULL,
                $COLUMN_AUTHOR_DISPLAY_NAME TEXT NOT NULL,
                $COLUMN_OWNED INTEGER NOT NULL,
                $COLUMN_SHARED INTEGER NOT NULL,
                UNIQUE($COLUMN_STORAGE_SCOPE, $COLUMN_SEED, $COLUMN_VERSION_KEY, $COLUMN_DIMENSION)
            )
        """
        /**
         * Because client_id is already UNIQUE on its own, the first composite constraint can never
         * decide a conflict. The second allows only one marker per x and z position for each world
         * within a scope.
         */
        private const val CREATE_SAVED_COORDINATES = """
            CREATE TABLE $TABLE_COORDINATES (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_CLIENT_ID TEXT NOT NULL UNIQUE,
                $COLUMN_SEED INTEGER NOT NULL,
                $COLUMN_VERSION_KEY TEXT NOT NULL,
                $COLUMN_DIMENSION INTEGER NOT NULL,
                $COLUMN_X INTEGER NOT NULL,
                $COLUMN_Z INTEGER NOT NULL,
                $COLUMN_BIOME_ID INTEGER,
                $COLUMN_LABEL TEXT NOT NULL,
                $COLUMN_ICON TEXT NOT NULL,
                $COLUMN_CREATED_AT INTEGER NOT NULL,
                $COLUMN_STORAGE_SCOPE TEXT NOT NULL,
                $COLUMN_AUTHOR_DISPLAY_NAME TEXT NOT NULL,
                $COLUMN_OWNED INTEGER NOT NULL,
                $COLUMN_SHARED INTEGER NOT NULL,
                UNIQUE($COLUMN_STORAGE_SCOPE, $COLUMN_CLIENT_ID),
                UNIQUE($COLUMN_STORAGE_SCOPE, $COLUMN_SEED, $COLUMN_VERSION_KEY, $COLUMN_DIMENSION, $COLUMN_X, $COLUMN_Z)
            )
        """
    }
}
