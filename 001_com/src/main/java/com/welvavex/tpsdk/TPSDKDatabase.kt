/*
 * Declares the database entry point, with one query object per table and a companion that gives
 * the schema and builds instances from a SqlDriver. Both companion members delegate to KClass
 * extensions in the kmpdata package.
 */
package com.welvavex.tpsdk

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvavex.tpsdk.kmpdata.getSchema
import com.welvavex.tpsdk.kmpdata.newInstance
import tables.ConnectionTypeQueries
import tables.CorrectionTypeQueries
import tables.DeviceQueries
import tables.NtripServerQueries
import tables.NtripSourceQueries
import tables.PositioningConfigDeviceQueries
import tables.PositioningConfigQueries

@Suppress("UNUSED_PARAMETER")
public interface TPSDKDatabase : Transacter {
  public val connectionTypeQueries: ConnectionTypeQueries

  public val correctionTypeQueries: CorrectionTypeQueries

  public val deviceQueries: DeviceQueries

  public val ntripServerQueries: NtripServerQueries

  public val ntripSourceQueries: NtripSourceQueries

  public val positioningConfigQueries: PositioningConfigQueries

  public val positioningConfigDeviceQueries: PositioningConfigDeviceQueries

  public companion object {
    /**
     * This getter runs on each read, but it always returns the same nested Schema object.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = TPSDKDatabase::class.getSchema()

    /**
     * Lets callers write TPSDKDatabase(driver), and each call returns a new TPSDKDatabaseImpl
     * bound to that driver.
     */
    public operator fun invoke(driver: SqlDriver): TPSDKDatabase =
        TPSDKDatabase::class.newInstance(driver)
  }
}
