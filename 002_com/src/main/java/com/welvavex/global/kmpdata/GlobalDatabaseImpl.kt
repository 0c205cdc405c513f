/*
 * Implements GlobalDatabase over one SqlDriver. Each table's query object is built on that shared
 * driver, and transaction support comes from TransacterImpl. The nested Schema creates the
 * version-13 tables on a fresh database and upgrades older ones step by step. migrate splits an
 * upgrade at each AfterVersion callback: it runs migrateInternal up to just past the callback's
 * version, then runs the callback, then continues, so each callback sees the schema as it stood
 * right after its version.
 */
package com.welvavex.global.kmpdata

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvavex.global.GlobalDatabase
import tables.Device_UsersQueries
import tables.GlobalPreferenceQueries
import tables.OrganisationQueries
import tables.Organisation_SSOConfigQueries
import tables.TasksQueries

/**
 * The five query objects and the TransacterImpl base all receive the same driver passed in here.
 */
internal class GlobalDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), GlobalDatabase {
  public override val device_UsersQueries: Device_UsersQueries = Device_UsersQueries(driver)

  public override val globalPreferenceQueries: GlobalPreferenceQueries =
      GlobalPreferenceQueries(driver)

  public override val organisationQueries: OrganisationQueries = OrganisationQueries(driver)

  public override val organisation_SSOConfigQueries: Organisation_SSOConfigQueries =
      Organisation_SSOConfigQueries(driver)

  public override val tasksQueries: TasksQueries = TasksQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // A database already at this version skips every block in migrateInternal, because each block
    // needs a target above its own number and the highest block number is 12.
    public override val version: Long
      get() = 13

    // Every statement uses IF NOT EXISTS, so running this on a database that already holds these
    // tables leaves them and their rows untouched. The trailing 0 is the bound-parameter count.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // ON CONFLICT REPLACE on the composite key means inserting the same organisation and user
      // again overwrites the old row, for example to update last_logged_in, instead of failing.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Device_Users (
          |    last_logged_in INTEGER NOT NULL,
          |    organisation_name TEXT NOT NULL,
          |    sso_provider_name TEXT,
          |    user_name TEXT NOT NULL,
          |    PRIMARY KEY (organisation_name, user_name) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Writing a key that already exists replaces its row, so each key holds at most one value,
      // which may be null.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS GlobalPreference (
          |    key TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    value TEXT
          |)
          """.trimMargin(), 0)
      // There are two replace-on-conflict keys: (description, url), and description alone ignoring
      // case. Inserting "ORG" after "org" therefore deletes the older row even when the url
      // differs.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Organisation (
          |    _id INTEGER NOT NULL,
          |    authority_url TEXT,
          |    client_id TEXT,
          |    description TEXT NOT NULL,
          |    last_refresh INTEGER,
          |    sso INTEGER DEFAULT 0,
          |    sso_resource TEXT,
          |    sso_token_exchange_url TEXT,
          |    tenant TEXT,
          |    url TEXT NOT NULL,
          |    backend TEXT,
          |    organisationId TEXT,
          |    gisUrl TEXT,
          |    useAnalytics INTEGER NOT NULL DEFAULT 1,
          |    PRIMARY KEY (description, url) ON CONFLICT REPLACE,
          |    UNIQUE (description COLLATE NOCASE) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // A row with the same organisation_desc (compared ignoring case) and idp_id replaces the
      // existing one.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Organisation_SSOConfig (
          |         active INTEGER,
          |         base_url TEXT,
          |         client_id TEXT,
          |         idp_id INTEGER,
          |         oauth2AuthorizeUrl TEXT,
          |         oauth2TokenUrl TEXT,
          |         organisation_desc TEXT NOT NULL,
          |         provider_name TEXT,
          |         provider_type TEXT,
          |         scope TEXT,
          |         integrationBaseUrl TEXT,
          |    PRIMARY KEY (organisation_desc COLLATE NOCASE, idp_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // _id INTEGER PRIMARY KEY aliases the SQLite rowid, so an insert without _id gets one
      // assigned.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Tasks (
          |    _id INTEGER PRIMARY KEY,
          |    created INTEGER,
          |    finished INTEGER,
          |    status TEXT,
          |    payload TEXT
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Each block applies one step. A block runs only when the database is at or below that step's
    // number and the target is above it. For example, oldVersion 3 and newVersion 6 runs the
    // blocks for 3, 4 and 5, in that order. Later blocks rely on earlier ones, such as the
    // version-7 rebuild copying organisationId, which was added at step 4.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, "ALTER TABLE Organisation ADD COLUMN backend TEXT", 0)
      }
      if (oldVersion <= 2 && newVersion > 2) {
        // SQLite cannot change a primary key in place, so the table is renamed, recreated with the
        // new key, refilled from the old rows, and the old copy is dropped.
        driver.execute(null, "ALTER TABLE Organisation_SSOConfig RENAME TO temp", 0)
        driver.execute(null, """
            |CREATE TABLE Organisation_SSOConfig (
            |         active INTEGER,
            |         base_url TEXT,
            |         client_id TEXT,
            |         idp_id INTEGER,
            |         oauth2AuthorizeUrl TEXT,
            |         oauth2TokenUrl TEXT,
            |         organisation_desc TEXT NOT NULL,
            |         provider_name TEXT,
            |         provider_type TEXT,
            |    PRIMARY KEY (organisation_desc, idp_id) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        // The two oauth2 URL columns are not copied, so they are NULL in every copied row.
        driver.execute(null, """
            |INSERT INTO Organisation_SSOConfig(active, base_url, client_id, idp_id, organisation_desc, provider_name, provider_type)
            |SELECT active, base_url, client_id, idp_id, organisation_desc, provider_name, provider_type
            |FROM temp
            """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE temp", 0)
      }
      if (oldVersion <= 3 && newVersion > 3) {
        // Folders is created at this step and dropped at step 5, so any database migrated past 5
        // ends without it, matching create.
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS Folders (
            |    id TEXT PRIMARY KEY,
            |    projectId TEXT,
            |    name TEXT,
            |    canUpload INTEGER,
            |    parentFolderId TEXT
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, "ALTER TABLE Organisation ADD COLUMN organisationId TEXT", 0)
      }
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, "DROP TABLE Folders", 0)
      }
      if (oldVersion <= 6 && newVersion > 6) {
        // The table is recreated empty rather than copied, so every stored device user is
        // discarded.
        driver.execute(null, "DROP TABLE Device_Users", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS Device_Users (
            |    last_logged_in INTEGER NOT NULL,
            |    organisation_name TEXT NOT NULL,
            |    sso_provider_name TEXT,
            |    user_name TEXT NOT NULL,
            |    PRIMARY KEY (organisation_name, user_name) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 7 && newVersion > 7) {
        // This rebuild drops the UNIQUE description rule; gisUrl and useAnalytics are not in this
        // table yet.
        driver.execute(null, "ALTER TABLE Organisation RENAME TO temp", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS Organisation (
            |    _id INTEGER NOT NULL,
            |    authority_url TEXT,
            |    client_id TEXT,
            |    description TEXT NOT NULL,
            |    last_refresh INTEGER,
            |    sso INTEGER DEFAULT 0,
            |    sso_resource TEXT,
            |    sso_token_exchange_url TEXT,
            |    tenant TEXT,
            |    url TEXT NOT NULL,
            |    backend TEXT,
            |    organisationId TEXT,
            |    PRIMARY KEY (description, url) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        // Named column lists keep values aligned even though the new table orders its columns
        // differently.
        driver.execute(null, """
            |INSERT INTO Organisation(_id, description, url, tenant, sso, client_id, authority_url, sso_token_exchange_url, sso_resource, last_refresh, backend, organisationId)
            |SELECT _id, description, url, tenant, sso, client_id, authority_url, sso_token_exchange_url, sso_resource, last_refresh, backend, organisationId
            |FROM temp
            """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE temp", 0)
      }
      if (oldVersion <= 8 && newVersion > 8) {
        driver.execute(null, "ALTER TABLE Organisation ADD COLUMN gisUrl TEXT", 0)
      }
      if (oldVersion <= 9 && newVersion > 9) {
        // This rebuild adds the case-insensitive UNIQUE rule on description. Because that rule
        // replaces on conflict, copied rows whose descriptions differ only in case collapse to
        // one.
        driver.execute(null, "ALTER TABLE Organisation RENAME TO OrganisationTemp", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS Organisation (
            |    _id INTEGER NOT NULL,
            |    authority_url TEXT,
            |    client_id TEXT,
            |    description TEXT NOT NULL,
            |    last_refresh INTEGER,
            |    sso INTEGER DEFAULT 0,
            |    sso_resource TEXT,
            |    sso_token_exchange_url TEXT,
            |    tenant TEXT,
            |    url TEXT NOT NULL,
            |    backend TEXT,
            |    organisationId TEXT,
            |    gisUrl TEXT,
            |    PRIMARY KEY (description, url) ON CONFLICT REPLACE,
            |    UNIQUE (description COLLATE NOCASE) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        // This INSERT has no column list, so it relies on the 13 selected columns matching the new
        // table's order. useAnalytics does not exist yet at this step.
        driver.execute(null, """
            |INSERT INTO Organisation SELECT OrganisationTemp._id, OrganisationTemp.authority_url, OrganisationTemp.client_id, OrganisationTemp.description, OrganisationTemp.last_refresh, OrganisationTemp.sso, OrganisationTemp.sso_resource, OrganisationTemp.sso_token_exchange_url, OrganisationTemp.tenant, OrganisationTemp.url, OrganisationTemp.backend, OrganisationTemp.organisationId, OrganisationTemp.gisUrl FROM OrganisationTemp
            """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE OrganisationTemp", 0)
        // The rebuild adds COLLATE NOCASE to organisation_desc in the key, so rows that differ
        // only in case and share an idp_id collapse to one.
        driver.execute(null, "ALTER TABLE Organisation_SSOConfig RENAME TO Organisation_SSOConfigTemp", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS Organisation_SSOConfig (
            |         active INTEGER,
            |         base_url TEXT,
            |         client_id TEXT,
            |         idp_id INTEGER,
            |         oauth2AuthorizeUrl TEXT,
            |         oauth2TokenUrl TEXT,
            |         organisation_desc TEXT NOT NULL,
            |         provider_name TEXT,
            |         provider_type TEXT,
            |    PRIMARY KEY (organisation_desc COLLATE NOCASE, idp_id) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        // This copy is positional too, with nine columns selected in the new table's order.
        driver.execute(null, """
            |INSERT INTO Organisation_SSOConfig SELECT Organisation_SSOConfigTemp.active, Organisation_SSOConfigTemp.base_url, Organisation_SSOConfigTemp.client_id, Organisation_SSOConfigTemp.idp_id, Organisation_SSOConfigTemp.oauth2AuthorizeUrl, Organisation_SSOConfigTemp.oauth2TokenUrl, Organisation_SSOConfigTemp.organisation_desc, Organisation_SSOConfigTemp.provider_name, Organisation_SSOConfigTemp.provider_type FROM Organisation_SSOConfigTemp
            """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE Organisation_SSOConfigTemp", 0)
      }
      if (oldVersion <= 10 && newVersion > 10) {
        // The NOT NULL column needs a non-null default so SQLite can add it to existing rows; each
        // existing row gets 1.
        driver.execute(null, "ALTER TABLE Organisation ADD COLUMN useAnalytics INTEGER NOT NULL DEFAULT 1", 0)
      }
      if (oldVersion <= 11 && newVersion > 11) {
        // The columns are appended in the same order that create declares them at the end of the
        // table.
        driver.execute(null, "ALTER TABLE Organisation_SSOConfig ADD COLUMN scope TEXT", 0)
        driver.execute(null, "ALTER TABLE Organisation_SSOConfig ADD COLUMN integrationBaseUrl TEXT", 0)
      }
      if (oldVersion <= 12 && newVersion > 12) {
        // Deleting a key that is absent does nothing, so this step is harmless on databases that
        // never stored either key.
        driver.execute(null, "DELETE FROM GlobalPreference WHERE key = 'pk_dev_password'", 0)
        driver.execute(null, "DELETE FROM GlobalPreference WHERE key = 'pk_dev_auto_login'", 0)
      }
      return QueryResult.Unit
    }

    // Example: oldVersion 5, newVersion 13, callbacks after 7 and 10. This runs migrateInternal(5,
    // 8), the callback for 7, migrateInternal(8, 11), the callback for 10, and finally
    // migrateInternal(11, 13).
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Callbacks outside oldVersion up to newVersion - 1 are ignored. Sorting keeps the steps
      // ascending when callbacks arrive out of order. A second callback for the same version calls
      // migrateInternal with equal bounds, which runs no block.
      callbacks
          .filter { it.afterVersion in oldVersion..(newVersion - 1) }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
            migrateInternal(driver, lastVersion, callback.afterVersion + 1)
            callback.block(driver)
            lastVersion = callback.afterVersion + 1
          }
      // This covers the versions after the last callback, or the whole range when no callback
      // applies. Nothing remains when the last callback was at newVersion - 1.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
