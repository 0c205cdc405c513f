/*
 * Reads and changes rows of the Organisation table through a SQLDelight SqlDriver, turning each
 * result row into an Organisation or into any type a caller's mapper builds. The read methods
 * return Query objects that run their SQL only when executed, and they listen on the
 * "Organisation" table key. Each write method runs its statement through the driver and then calls
 * notifyQueries with that same key, so listening queries re-run and see the new data. Lookups and
 * deletes by description wrap both sides in LOWER, so letter case does not matter.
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
   * The mapper gets the columns in SELECT order. Indices 0, 3, 9 and 13 are unwrapped with !!, so
   * a NULL in _id, description, url or useAnalytics throws instead of reaching the mapper.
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
  ) -> T): Query<T> = Query(-1341777784, arrayOf("Organisation"), driver, "Organisation.sq",
      "selectAll",
      "SELECT Organisation._id, Organisation.authority_url, Organisation.client_id, Organisation.description, Organisation.last_refresh, Organisation.sso, Organisation.sso_resource, Organisation.sso_token_exchange_url, Organisation.tenant, Organisation.url, Organisation.backend, Organisation.organisationId, Organisation.gisUrl, Organisation.useAnalytics\nFROM Organisation") {
      cursor ->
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
   * The lambda passes every column by position to the Organisation constructor, so its argument
   * order must match that constructor's parameter order.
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
   * The description is bound into LOWER(?), so "ACME" matches a stored "acme". A null description
   * makes LOWER(NULL) NULL, and then the comparison matches no rows.
   */
  public fun <T : Any> findByOrgDescription(description: String?, mapper: (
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
      findByOrgDescription(description) { _id, authority_url, client_id, description, last_refresh,
      sso, sso_resource, sso_token_exchange_url, tenant, url, backend, organisationId, gisUrl,
      useAnalytics ->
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
   * Only 12 columns are inserted. gisUrl and useAnalytics are left out of the column list, so
   * their stored values come from the table definition and not from the passed object. Bind
   * indices 0 to 11 follow the column list, not the constructor order.
   */
  public fun insertInto(Organisation: Organisation): QueryResult<Long> {
    val result = driver.execute(-318043242, """
        |INSERT INTO Organisation(_id, description, url, tenant, sso, client_id, authority_url, sso_token_exchange_url, sso_resource, last_refresh, backend, organisationId)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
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
    // Notification runs after the insert, so queries that re-run in response already see the new
    // row.
    notifyQueries(-318043242) { emit ->
      emit("Organisation")
    }
    return result
  }

  /**
   * The driver gets a null identifier because the SQL text changes with id. One cached statement
   * could not serve both the "IS" and "=" forms.
   */
  public fun updateGisUrl(url: String?, id: String?): QueryResult<Long> {
    // A null id has to be compared with IS, since "= NULL" never matches
    val result = driver.execute(null, """
        |UPDATE Organisation
        |SET gisUrl = ?
        |WHERE organisationId ${ if (id == null) "IS" else "=" } ?
        """.trimMargin(), 2) {
      // Index 0 fills SET and index 1 fills WHERE. A null url clears gisUrl for every matching
      // row.
      bindString(0, url)
      bindString(1, id)
    }
    notifyQueries(1841838500) { emit ->
      emit("Organisation")
    }
    return result
  }

  /**
   * This follows the same id-dependent SQL pattern as updateGisUrl and also passes a null
   * identifier. Any rows with a matching organisationId get the given Long in useAnalytics.
   */
  public fun updateAnalytics(analytics: Long, id: String?): QueryResult<Long> {
    val result = driver.execute(null, """
        |UPDATE Organisation
        |SET useAnalytics = ?
        |WHERE organisationId ${ if (id == null) "IS" else "=" } ?
        """.trimMargin(), 2) {
      bindLong(0, analytics)
      bindString(1, id)
    }
    notifyQueries(1957569536) { emit ->
      emit("Organisation")
    }
    return result
  }

  /**
   * Every row whose description equals the argument, ignoring case, is deleted, so one call can
   * remove several rows.
   */
  public fun removeOrganisation(description: String?): QueryResult<Long> {
    val result = driver.execute(2051009883,
        "DELETE FROM Organisation WHERE LOWER(description) = LOWER(?)", 1) {
      bindString(0, description)
    }
    notifyQueries(2051009883) { emit ->
      emit("Organisation")
    }
    return result
  }

  public fun removeAll(): QueryResult<Long> {
    // The statement has zero parameters, so no binder block is passed.
    val result = driver.execute(1656571904, "DELETE FROM Organisation", 0)
    notifyQueries(1656571904) { emit ->
      emit("Organisation")
    }
    return result
  }

  /**
   * The description is kept as a field, so each re-execution after a table notification binds the
   * same value again.
   */
  private inner class FindByOrgDescriptionQuery<out T : Any>(
    public val description: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * It registers under "Organisation", the same key every write method in this class emits, so
     * any insert, update or delete here triggers a re-query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Organisation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Organisation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(249292069,
        """
    |SELECT Organisation._id, Organisation.authority_url, Organisation.client_id, Organisation.description, Organisation.last_refresh, Organisation.sso, Organisation.sso_resource, Organisation.sso_token_exchange_url, Organisation.tenant, Organisation.url, Organisation.backend, Organisation.organisationId, Organisation.gisUrl, Organisation.useAnalytics FROM Organisation WHERE  LOWER(description) = LOWER(?)
    """.trimMargin(), mapper, 1) {
      bindString(0, description)
    }

    /**
     * This name, built from the file and query names, is what a log or debugger shows for this
     * query.
     */
    override fun toString(): String = "Organisation.sq:findByOrgDescription"
  }
}
