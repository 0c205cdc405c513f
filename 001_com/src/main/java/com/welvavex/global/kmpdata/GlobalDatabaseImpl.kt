/*
 * Implements the database interface and its schema, with two extension functions on the
 * interface's class giving the companion access to the private implementation and its Schema
 * object. Every query object shares the driver passed to the constructor. Schema.create builds all
 * five tables directly at version 13, while migrate upgrades older files by running numbered steps
 * in migrateInternal, interleaved with caller callbacks. Step n runs only when the stored version
 * is at most n and the target is above n, so steps apply in ascending order and each once per
 * upgrade.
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
import kotlin.reflect.KClass

/**
 * Reached through GlobalDatabase.Schema; it returns the same singleton object on every call.
 */
internal fun KClass<GlobalDatabase>.getSchema(): SqlSchema<QueryResult.Value<Unit>> =
    GlobalDatabaseImpl.Schema

/**
 * Creates a fresh implementation on each call; nothing is cached here.
 */
internal fun KClass<GlobalDatabase>.newInstance(driver: SqlDriver): GlobalDatabase =
    GlobalDatabaseImpl(driver)

/**
 * Transaction handling comes from TransacterImpl, which uses the same driver as each query object
 * below.
 */
private class GlobalDatabaseImpl(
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
    // Version that create produces directly; the last step in migrateInternal is the one that
    // takes a file past 12, to 13.
    public override val version: Long
      get() = 13

    // Every statement uses IF NOT EXISTS, so a table that already exists is left untouched. The
    // Folders table, which migration steps add and later drop, is never created here.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // ON CONFLICT REPLACE on the key means inserting the same organisation and user name again
      // overwrites the earlier row, for example with a newer last_logged_in.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Device_Users (
          |    last_logged_in INTEGER NOT NULL,
          |    organisation_name TEXT NOT NULL,
          |    sso_provider_name TEXT,
          |    user_name TEXT NOT NULL,
          |    PRIMARY KEY (organisation_name, user_name) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Key-value store: writing an existing key replaces the old value rather than failing.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS GlobalPreference (
          |    key TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    value TEXT
          |)
          """.trimMargin(), 0)
      // Two replace rules apply: a row with the same (description, url) pair, or with a
      // description differing only in letter case, such as 'north' versus 'North', replaces the
      // existing row. useAnalytics becomes 1 when an insert leaves it out.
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
      // The key compares organisation_desc without regard to case, like the Organisation UNIQUE
      // rule, so rows for one organisation are told apart by idp_id.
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
      // _id is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert omits it.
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

    // Each block is guarded by oldVersion <= n && newVersion > n, so a call from 3 to 6 runs steps
    // 3, 4 and 5 in that order and nothing else. Blocks must stay in ascending order because later
    // steps expect the table shapes left by earlier ones.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """ALTER TABLE Organisation ADD COLUMN backend TEXT""", 0)
      }
      if (oldVersion <= 2 && newVersion > 2) {
        // SQLite cannot change a primary key in place, so the table is renamed, recreated with the
        // new key, refilled from the old copy, and the copy dropped. The new oauth2 columns start
        // as NULL because the INSERT names only the carried-over columns.
        driver.execute(null, """ALTER TABLE Organisation_SSOConfig RENAME TO temp""", 0)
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
        driver.execute(null, """
            |INSERT INTO Organisation_SSOConfig(active, base_url, client_id, idp_id, organisation_desc, provider_name, provider_type)
            |SELECT active, base_url, client_id, idp_id, organisation_desc, provider_name, provider_type
            |FROM temp
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE temp""", 0)
      }
      // Folders is created here and dropped again by the step for version 5.
      if (oldVersion <= 3 && newVersion > 3) {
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
        driver.execute(null, """ALTER TABLE Organisation ADD COLUMN organisationId TEXT""", 0)
      }
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, """DROP TABLE Folders""", 0)
      }
      if (oldVersion <= 6 && newVersion > 6) {
        // The table is dropped rather than copied, so all stored device users are lost when
        // passing version 6.
        driver.execute(null, """DROP TABLE Device_Users""", 0)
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
        // The INSERT names its columns, so rows carry over even if the column order in temp
        // differs; at this step the table holds the original columns plus backend and
        // organisationId, twelve in all.
        driver.execute(null, """ALTER TABLE Organisation RENAME TO temp""", 0)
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
        driver.execute(null, """
            |INSERT INTO Organisation(_id, description, url, tenant, sso, client_id, authority_url, sso_token_exchange_url, sso_resource, last_refresh, backend, organisationId)
            |SELECT _id, description, url, tenant, sso, client_id, authority_url, sso_token_exchange_url, sso_resource, last_refresh, backend, organisationId
            |FROM temp
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE temp""", 0)
      }
      if (oldVersion <= 8 && newVersion > 8) {
        driver.execute(null, """ALTER TABLE Organisation ADD COLUMN gisUrl TEXT""", 0)
      }
      if (oldVersion <= 9 && newVersion > 9) {
        // SELECT * copies by position, so the old column order, with gisUrl last from step 8, must
        // match the new definition. The new UNIQUE rule means that during the copy a row whose
        // description matches an earlier one, ignoring case, replaces it.
        driver.execute(null, """ALTER TABLE Organisation RENAME TO OrganisationTemp""", 0)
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
        driver.execute(null, """INSERT INTO Organisation SELECT * FROM OrganisationTemp""", 0)
        driver.execute(null, """DROP TABLE OrganisationTemp""", 0)
        // Same rebuild for the SSO table, adding case-insensitive matching on organisation_desc in
        // its key; SELECT * again relies on matching column order.
        driver.execute(null, """ALTER TABLE Organisation_SSOConfig RENAME TO Organisation_SSOConfigTemp""",
            0)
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
        driver.execute(null, """INSERT INTO Organisation_SSOConfig SELECT * FROM Organisation_SSOConfigTemp""",
            0)
        driver.execute(null, """DROP TABLE Organisation_SSOConfigTemp""", 0)
      }
      if (oldVersion <= 10 && newVersion > 10) {
        // The DEFAULT lets SQLite add a NOT NULL column to a table that already has rows, and
        // every existing row gets 1.
        driver.execute(null, """
            |ALTER TABLE Organisation ADD COLUMN useAnalytics INTEGER NOT NULL DEFAULT 1
            """.trimMargin(), 0)
      }
      if (oldVersion <= 11 && newVersion > 11) {
        driver.execute(null, """ALTER TABLE Organisation_SSOConfig ADD COLUMN scope TEXT""", 0)
        driver.execute(null, """
            |ALTER TABLE Organisation_SSOConfig ADD COLUMN integrationBaseUrl TEXT
            """.trimMargin(), 0)
      }
      if (oldVersion <= 12 && newVersion > 12) {
        // Removes two stored preference entries by key; if a key is absent the DELETE simply
        // affects no rows.
        driver.execute(null, """DELETE FROM GlobalPreference WHERE key = 'pk_dev_password'""", 0)
        driver.execute(null, """DELETE FROM GlobalPreference WHERE key = 'pk_dev_auto_login'""", 0)
      }
      return QueryResult.Unit
    }

    // Only callbacks whose afterVersion lies in [oldVersion, newVersion) are used. For an upgrade
    // from 5 to 13 with one callback after 8, migrateInternal(5, 9) runs steps 5 to 8, then the
    // callback runs, then migrateInternal(9, 13) runs steps 9 to 12.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Migrate step by step, running each callback right after its version is reached.
      var lastVersion = oldVersion
      // Sorting makes callbacks fire in version order whatever order they were passed in.
      callbacks.filter {
        oldVersion <= it.afterVersion && it.afterVersion < newVersion
        }.sortedBy { it.afterVersion }.forEach { callback ->
            migrateInternal(driver, lastVersion, callback.afterVersion + 1)
            callback.block(driver)
            lastVersion = callback.afterVersion + 1
          }
      // Covers the range after the last callback, or the whole upgrade when no callback applies.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
