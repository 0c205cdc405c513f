/*
 * Defines the entry point to the global SQL store: one query object per table, plus transaction
 * support inherited from Transacter. The companion hands out the schema and builds instances from
 * a driver, passing both jobs to extension functions in the kmpdata package.
 */
package com.welvavex.global

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvavex.global.kmpdata.getSchema
import com.welvavex.global.kmpdata.newInstance
import tables.Device_UsersQueries
import tables.GlobalPreferenceQueries
import tables.OrganisationQueries
import tables.Organisation_SSOConfigQueries
import tables.TasksQueries

public interface GlobalDatabase : Transacter {
  public val device_UsersQueries: Device_UsersQueries

  public val globalPreferenceQueries: GlobalPreferenceQueries

  public val organisationQueries: OrganisationQueries

  public val organisation_SSOConfigQueries: Organisation_SSOConfigQueries

  public val tasksQueries: TasksQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = GlobalDatabase::class.getSchema()

    /**
     * Lets callers write GlobalDatabase(driver); each call builds a new implementation bound to
     * that one driver.
     */
    public operator fun invoke(driver: SqlDriver): GlobalDatabase =
        GlobalDatabase::class.newInstance(driver)
  }
}
