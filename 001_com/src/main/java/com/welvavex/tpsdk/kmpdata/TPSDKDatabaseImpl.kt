/*
 * Implements TPSDKDatabase on SQLDelight, where every query object and the TransacterImpl
 * superclass share the one SqlDriver passed in. The nested Schema creates all seven tables at
 * version 1, and migrate does nothing. Every table has a primary key with ON CONFLICT REPLACE: a
 * text id for most, address for Device, and the pair for PositioningConfigDevice. Inserting an
 * existing key therefore overwrites the old row instead of failing.
 */
package com.welvavex.tpsdk.kmpdata

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvavex.tpsdk.TPSDKDatabase
import tables.ConnectionTypeQueries
import tables.CorrectionTypeQueries
import tables.DeviceQueries
import tables.NtripServerQueries
import tables.NtripSourceQueries
import tables.PositioningConfigDeviceQueries
import tables.PositioningConfigQueries

/**
 * The driver is not kept as a property; it is only handed to the superclass and to each query
 * constructor.
 */
internal class TPSDKDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), TPSDKDatabase {
  public override val connectionTypeQueries: ConnectionTypeQueries = ConnectionTypeQueries(driver)

  public override val correctionTypeQueries: CorrectionTypeQueries = CorrectionTypeQueries(driver)

  public override val deviceQueries: DeviceQueries = DeviceQueries(driver)

  public override val ntripServerQueries: NtripServerQueries = NtripServerQueries(driver)

  public override val ntripSourceQueries: NtripSourceQueries = NtripSourceQueries(driver)

  public override val positioningConfigQueries: PositioningConfigQueries =
      PositioningConfigQueries(driver)

  public override val positioningConfigDeviceQueries: PositioningConfigDeviceQueries =
      PositioningConfigDeviceQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Drivers compare this against the stored version, but migrate is empty, so raising it alone
    // changes no existing tables.
    public override val version: Long
      get() = 1

    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // IF NOT EXISTS makes each statement a no-op for a table already present, so create can run
      // again on an existing database without error.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ConnectionType (
          |    active INTEGER  NOT NULL,
          |    description TEXT,
          |    id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    type TEXT,
          |    version INTEGER
          |)
          """.trimMargin(), 0)
      // The null identifier means no cached statement, and the trailing 0 is the bound-parameter
      // count, since this DDL binds no values.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CorrectionType (
          |    active INTEGER NOT NULL,
          |    correctionType TEXT,
          |    description TEXT,
          |    id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    version INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Device (
          |    address TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    lastConnected INTEGER,
          |    name TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS NtripServer (
          |    active INTEGER  NOT NULL,
          |    correctionDatum TEXT,
          |    correctionDatumTransformation TEXT,
          |    correctionDatumTransformationForward INTEGER,
          |    correctionSpatialReference TEXT,
          |    description TEXT,
          |    id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    password TEXT,
          |    port INTEGER,
          |    url TEXT,
          |    userName TEXT,
          |    version INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS NtripSource (
          |    active INTEGER NOT NULL,
          |    description TEXT,
          |    id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    ntripServer TEXT,
          |    source TEXT,
          |    version INTEGER
          |)
          """.trimMargin(), 0)
      // The ntripServer and ntripSource columns hold plain text with no foreign key constraint, so
      // the schema does not check that they name existing rows.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS PositioningConfig (
          |    active INTEGER  NOT NULL,
          |    antennaHeight REAL,
          |    connectionType INTEGER,
          |    description TEXT,
          |    geoidGridFile TEXT,
          |    id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    ntripServer TEXT,
          |    ntripSource TEXT,
          |    primaryType TEXT,
          |    secondaryType TEXT,
          |    version INTEGER
          |)
          """.trimMargin(), 0)
      // Links devices to positioning configs, with the composite key allowing one row per pair and
      // re-inserting a pair replacing it.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS PositioningConfigDevice (
          |    device TEXT,
          |    positioningConfig TEXT,
          |    PRIMARY KEY (device, positioningConfig) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Returns at once for any version pair without running SQL or invoking the AfterVersion
    // callbacks.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
