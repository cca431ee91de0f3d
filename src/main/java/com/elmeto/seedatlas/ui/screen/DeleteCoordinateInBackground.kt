/*
 * Deletes one saved coordinate by its id, moving the database call onto the IO dispatcher so the
 * calling coroutine's thread does not block.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.data.SavedCoordinate
import com.elmeto.seedatlas.data.SeedAtlasDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteCoordinateInBackground(database: SeedAtlasDatabase, saved: SavedCoordinate) { // 删除坐标（后台线程）
    withContext(Dispatchers.IO) { database.deleteCoordinate(saved.id) } // 切换到IO线程
}
