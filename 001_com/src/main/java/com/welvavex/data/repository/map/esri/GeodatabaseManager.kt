/*
 * Keeps one shared read-only SQLite connection, opened on first request through the bundled driver
 * and reused until closeDatabase clears it.
 */
package com.welvavex.data.repository.map.esri

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.driver.bundled.SQLITE_OPEN_READONLY

import com.welvavex.kmp.util.errorLog

object GeodatabaseManager {
    var geoDb: SQLiteConnection? = null

    fun openDatabase(path: String): SQLiteConnection? {
        // Once a connection exists, later calls return it whatever path they pass.
        if (geoDb == null) {
            try {
                val driver = BundledSQLiteDriver()
                geoDb = driver.open(path, SQLITE_OPEN_READONLY)
            } catch (e: Exception) {
                // Failure is logged and null returned, so the next call retries.
                errorLog("DatabaseError - Failed to open database at: $path", e)
                geoDb = null
            }
        }
        return geoDb
    }

    fun closeDatabase() {
        geoDb?.close()
        // Clearing lets the next openDatabase open afresh.
        geoDb = null
    }
}
