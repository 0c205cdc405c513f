/*
 * Wraps an SqlDriver with typed reads and writes over the Organisation table. The two read queries
 * decode each cursor row by column position into a mapper the caller supplies, with overloads that
 * build Organisation objects. The write methods run SQL directly through the driver. Each write
 * then calls notifyQueries with the "Organisation" table key, the same key the read queries listen
 * on, so live Query results re-run after any insert, update or delete.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class OrganisationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position, so the mapper order must match the table's column order under
   * SELECT *; the !! on positions 0, 3, 9 and 13 throws if any of those columns holds NULL.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: Long,
    authority_url: String?,
    client_id: String?,
    description: String,
    last_refresh: Long?,
    sso: Long?,
    sso_resource: String?,
    sso_token_exchange_url: String?,
    tenant: String?,
    url: String,
    backend: String?,
    organisationId: String?,
    gisUrl: String?,
    useAnalytics: Long,
  ) -> T): Query<T> = Query(-1_341_777_784, arrayOf("Organisation"), driver, "Organisation.sq",
      "selectAll", """
  |SELECT *
  |FROM Organisation
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getLong(13)!!
    )
  }

  /**
   * Default mapping that builds one Organisation per row, passing the values in the same column
   * order.
   */
  public fun selectAll(): Query<Organisation> = selectAll { _id, authority_url, client_id,
      description, last_refresh, sso, sso_resource, sso_token_exchange_url, tenant, url, backend,
      organisationId, gisUrl, useAnalytics ->
    Organisation(
      _id,
      authority_url,
      client_id,
      description,
      last_refresh,
      sso,
      sso_resource,
      sso_token_exchange_url,
      tenant,
      url,
      backend,
      organisationId,
      gisUrl,
      useAnalytics
    )
  }

  /**
   * A null description matches no rows, because LOWER(NULL) = LOWER(NULL) evaluates to NULL in SQL
   * rather than true.
   */
  public fun <T : Any> findByOrgDescription(description: String?, mapper: (
    _id: Long,
    authority_url: String?,
    client_id: String?,
    description_: String,
    last_refresh: Long?,
    sso: Long?,
    sso_resource: String?,
    sso_token_exchange_url: String?,
    tenant: String?,
    url: String,
    backend: String?,
    organisationId: String?,
    gisUrl: String?,
    useAnalytics: Long,
  ) -> T): Query<T> = FindByOrgDescriptionQuery(description) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getLong(13)!!
    )
  }

  public fun findByOrgDescription(description: String?): Query<Organisation> =
      findByOrgDescription(description) { _id, authority_url, client_id, description_,
      last_refresh, sso, sso_resource, sso_token_exchange_url, tenant, url, backend, organisationId,
      gisUrl, useAnalytics ->
    Organisation(
      _id,
      authority_url,
      client_id,
      description_,
      last_refresh,
      sso,
      sso_resource,
      sso_token_exchange_url,
      tenant,
      url,
      backend,
      organisationId,
      gisUrl,
      useAnalytics
    )
  }

  /**
   * Binds twelve columns in the INSERT's own order, which differs from the read order; gisUrl and
   * useAnalytics are absent from the column list, so this insert never sets them.
   */
  public fun insertInto(Organisation: Organisation) {
    driver.execute(-318_043_242,
        """INSERT INTO Organisation(_id, description, url, tenant, sso, client_id, authority_url, sso_token_exchange_url, sso_resource, last_refresh, backend, organisationId)
          |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(),
        12) {
          bindLong(0, Organisation._id)
          bindString(1, Organisation.description)
          bindString(2, Organisation.url)
          bindString(3, Organisation.tenant)
          bindLong(4, Organisation.sso)
          bindString(5, Organisation.client_id)
          bindString(6, Organisation.authority_url)
          bindString(7, Organisation.sso_token_exchange_url)
          bindString(8, Organisation.sso_resource)
          bindLong(9, Organisation.last_refresh)
          bindString(10, Organisation.backend)
          bindString(11, Organisation.organisationId)
        }
    notifyQueries(-318_043_242) { emit ->
      emit("Organisation")
    }
  }

  public fun updateGisUrl(url: String?, id: String?) {
    // Passes null as the statement identifier because the SQL text changes with id, so no single
    // cached statement fits both forms; with id null the WHERE uses IS, since organisationId =
    // NULL is never true and would update nothing.
    driver.execute(null, """
        |UPDATE Organisation
        |SET gisUrl = ?
        |WHERE organisationId ${ if (id == null) "IS" else "=" } ?
        """.trimMargin(), 2) {
          bindString(0, url)
          bindString(1, id)
        }
    notifyQueries(1_841_838_500) { emit ->
      emit("Organisation")
    }
  }

  public fun updateAnalytics(analytics: Long, id: String?) {
    // Uses the same null-aware match as updateGisUrl: for example, id "A1" updates the rows whose
    // organisationId is "A1", while null updates the rows with no organisationId.
    driver.execute(null, """
        |UPDATE Organisation
        |SET useAnalytics = ?
        |WHERE organisationId ${ if (id == null) "IS" else "=" } ?
        """.trimMargin(), 2) {
          bindLong(0, analytics)
          bindString(1, id)
        }
    notifyQueries(1_957_569_536) { emit ->
      emit("Organisation")
    }
  }

  public fun removeOrganisation(description: String?) {
    // Compares case-insensitively on both sides, so "Acme" also deletes a row described as "ACME";
    // a null description deletes nothing.
    driver.execute(2_051_009_883, """DELETE FROM Organisation WHERE LOWER(description) = LOWER(?)""",
        1) {
          bindString(0, description)
        }
    notifyQueries(2_051_009_883) { emit ->
      emit("Organisation")
    }
  }

  public fun removeAll() {
    // The statement takes no parameters, so no binder block is passed.
    driver.execute(1_656_571_904, """DELETE FROM Organisation""", 0)
    notifyQueries(1_656_571_904) { emit ->
      emit("Organisation")
    }
  }

  /**
   * Keeps the description so that every re-run binds the same value, and registers listeners on
   * the "Organisation" table key so the notifyQueries calls above make it re-run.
   */
  private inner class FindByOrgDescriptionQuery<out T : Any>(
    public val description: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Organisation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Organisation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(249_292_069, """SELECT * FROM Organisation WHERE  LOWER(description) = LOWER(?)""",
        mapper, 1) {
          bindString(0, description)
        }

    override fun toString(): String = "Organisation.sq:findByOrgDescription"
  }
}
