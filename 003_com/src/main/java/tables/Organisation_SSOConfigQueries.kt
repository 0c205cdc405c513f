/*
 * Reads and writes rows of the Organisation_SSOConfig table through a SqlDriver. Each select comes
 * in two forms: a generic one that passes the eleven columns, read by cursor position, to a mapper
 * supplied by the caller, and a shorthand that builds an Organisation_SSOConfig from them. Selects
 * return Query objects whose listeners are registered under the table name. Each write runs its
 * statement and then calls notifyQueries with that same name, so those listeners learn that the
 * data changed. Organisation filters compare LOWER of both sides, and the nullable id filters
 * switch between IS and = depending on whether the argument is null.
 */
package tables

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Every write method here keeps the same order: it runs the statement on driver, then notifies
 * listeners of Organisation_SSOConfig, then returns the driver's result.
 */
@StabilityInferred(parameters = 0)
public class Organisation_SSOConfigQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor positions 0 to 10 follow the SELECT list order, so reordering either side shifts every
   * value. Index 6, organisation_desc, is read with !! and throws NullPointerException if a row
   * holds NULL there.
   */
  public fun <T : Any> selectAll(mapper: (
    active: Long?,
    base_url: String?,
    client_id: String?,
    idp_id: Long?,
    oauth2AuthorizeUrl: String?,
    oauth2TokenUrl: String?,
    organisation_desc: String,
    provider_name: String?,
    provider_type: String?,
    scope: String?,
    integrationBaseUrl: String?,
  ) -> T): Query<T> = Query(-194_756_618, arrayOf("Organisation_SSOConfig"), driver,
      "Organisation_SSOConfig.sq", "selectAll", """
  |SELECT Organisation_SSOConfig.active, Organisation_SSOConfig.base_url, Organisation_SSOConfig.client_id, Organisation_SSOConfig.idp_id, Organisation_SSOConfig.oauth2AuthorizeUrl, Organisation_SSOConfig.oauth2TokenUrl, Organisation_SSOConfig.organisation_desc, Organisation_SSOConfig.provider_name, Organisation_SSOConfig.provider_type, Organisation_SSOConfig.scope, Organisation_SSOConfig.integrationBaseUrl
  |FROM Organisation_SSOConfig
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)
    )
  }

  /**
   * Passes the mapper's arguments straight into the Organisation_SSOConfig constructor in the same
   * order.
   */
  public fun selectAll(): Query<Organisation_SSOConfig> = selectAll { active, base_url, client_id,
      idp_id, oauth2AuthorizeUrl, oauth2TokenUrl, organisation_desc, provider_name, provider_type,
      scope, integrationBaseUrl ->
    Organisation_SSOConfig(
      active,
      base_url,
      client_id,
      idp_id,
      oauth2AuthorizeUrl,
      oauth2TokenUrl,
      organisation_desc,
      provider_name,
      provider_type,
      scope,
      integrationBaseUrl
    )
  }

  /**
   * Uses the same column mapping as selectAll, but wraps it in SelectByOrgDescQuery so that
   * orgName is bound each time the query runs.
   */
  public fun <T : Any> selectByOrgDesc(orgName: String?, mapper: (
    active: Long?,
    base_url: String?,
    client_id: String?,
    idp_id: Long?,
    oauth2AuthorizeUrl: String?,
    oauth2TokenUrl: String?,
    organisation_desc: String,
    provider_name: String?,
    provider_type: String?,
    scope: String?,
    integrationBaseUrl: String?,
  ) -> T): Query<T> = SelectByOrgDescQuery(orgName) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)
    )
  }

  public fun selectByOrgDesc(orgName: String?): Query<Organisation_SSOConfig> =
      selectByOrgDesc(orgName) { active, base_url, client_id, idp_id, oauth2AuthorizeUrl,
      oauth2TokenUrl, organisation_desc, provider_name, provider_type, scope, integrationBaseUrl ->
    Organisation_SSOConfig(
      active,
      base_url,
      client_id,
      idp_id,
      oauth2AuthorizeUrl,
      oauth2TokenUrl,
      organisation_desc,
      provider_name,
      provider_type,
      scope,
      integrationBaseUrl
    )
  }

  /**
   * Both filters are carried by SelectByOrgDescAndIdpIdQuery. A null idpId selects rows whose
   * idp_id is NULL rather than matching nothing.
   */
  public fun <T : Any> selectByOrgDescAndIdpId(
    orgName: String?,
    idpId: Long?,
    mapper: (
      active: Long?,
      base_url: String?,
      client_id: String?,
      idp_id: Long?,
      oauth2AuthorizeUrl: String?,
      oauth2TokenUrl: String?,
      organisation_desc: String,
      provider_name: String?,
      provider_type: String?,
      scope: String?,
      integrationBaseUrl: String?,
    ) -> T
  ): Query<T> = SelectByOrgDescAndIdpIdQuery(orgName, idpId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)
    )
  }

  public fun selectByOrgDescAndIdpId(orgName: String?, idpId: Long?): Query<Organisation_SSOConfig>
      = selectByOrgDescAndIdpId(orgName, idpId) { active, base_url, client_id, idp_id,
      oauth2AuthorizeUrl, oauth2TokenUrl, organisation_desc, provider_name, provider_type, scope,
      integrationBaseUrl ->
    Organisation_SSOConfig(
      active,
      base_url,
      client_id,
      idp_id,
      oauth2AuthorizeUrl,
      oauth2TokenUrl,
      organisation_desc,
      provider_name,
      provider_type,
      scope,
      integrationBaseUrl
    )
  }

  /**
   * Sets integrationBaseUrl on every row whose client_id matches, and returns the driver's count
   * of affected rows.
   */
  public fun updateIntegrationUrl(url: String?, clientId: String?): QueryResult<Long> {
    // In SQL, client_id = NULL is never true, so a null clientId switches the operator to IS. For
    // example, clientId = null yields WHERE client_id IS ? bound to NULL, which updates the rows
    // that have no client id. The SQL text changes with the argument, and null is passed as the
    // identifier.
    val result = driver.execute(null, """
        |UPDATE Organisation_SSOConfig
        |SET integrationBaseUrl = ?
        |WHERE client_id ${ if (clientId == null) "IS" else "=" } ?
        """.trimMargin(), 2) {
      // Index 0 is the first placeholder, the new value; a null url stores NULL.
      bindString(0, url)
      bindString(1, clientId)
    }
    // Tells listeners that the select queries registered on this table to re-run after the update.
    notifyQueries(2_090_488_467) { emit ->
      emit("Organisation_SSOConfig")
    }
    return result
  }

  /**
   * The parameter shares its type's name, so inside the body Organisation_SSOConfig refers to the
   * row being inserted, not the class.
   */
  public fun insertInto(Organisation_SSOConfig: Organisation_SSOConfig): QueryResult<Long> {
    // The eleven placeholders map one-to-one to the column list, so the bind indices 0 to 10 below
    // must keep that order.
    val result = driver.execute(879_874_536,
        """INSERT INTO Organisation_SSOConfig(active, base_url, client_id, idp_id, oauth2AuthorizeUrl, oauth2TokenUrl, organisation_desc, provider_name, provider_type, scope, integrationBaseUrl)
  |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 11) {
      bindLong(0, Organisation_SSOConfig.active)
      bindString(1, Organisation_SSOConfig.base_url)
      bindString(2, Organisation_SSOConfig.client_id)
      bindLong(3, Organisation_SSOConfig.idp_id)
      bindString(4, Organisation_SSOConfig.oauth2AuthorizeUrl)
      bindString(5, Organisation_SSOConfig.oauth2TokenUrl)
      // organisation_desc is the column that every select reads as non-null.
      bindString(6, Organisation_SSOConfig.organisation_desc)
      bindString(7, Organisation_SSOConfig.provider_name)
      bindString(8, Organisation_SSOConfig.provider_type)
      bindString(9, Organisation_SSOConfig.scope)
      bindString(10, Organisation_SSOConfig.integrationBaseUrl)
    }
    // Uses the same identifier as the execute call above.
    notifyQueries(879_874_536) { emit ->
      emit("Organisation_SSOConfig")
    }
    return result
  }

  /**
   * Deletes every row without a filter and notifies listeners the same way the other writes do.
   */
  public fun removeAll(): QueryResult<Long> {
    val result = driver.execute(-1_491_374_226, """DELETE FROM Organisation_SSOConfig""", 0)
    notifyQueries(-1_491_374_226) { emit ->
      emit("Organisation_SSOConfig")
    }
    return result
  }

  /**
   * Both filters apply. The organisation match ignores case through LOWER, and a null idpId
   * deletes only rows whose idp_id is NULL. A null orgName makes LOWER(?) NULL, so the equality
   * never holds and nothing is deleted.
   */
  public fun removeByOrgDesc(orgName: String?, idpId: Long?): QueryResult<Long> {
    val result = driver.execute(null, """
        |DELETE FROM Organisation_SSOConfig
        |WHERE LOWER(organisation_desc) = LOWER(?) AND idp_id ${ if (idpId == null) "IS" else "=" } ?
        """.trimMargin(), 2) {
      bindString(0, orgName)
      bindLong(1, idpId)
    }
    notifyQueries(-630_389_941) { emit ->
      emit("Organisation_SSOConfig")
    }
    return result
  }

  /**
   * Keeps orgName so that every execution, including re-runs triggered by table notifications,
   * binds the same value.
   */
  private inner class SelectByOrgDescQuery<out T : Any>(
    public val orgName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes the listener under Organisation_SSOConfig, the table name that every write in
     * this class emits.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Organisation_SSOConfig", listener = listener)
    }

    /**
     * Detaches under the same table name used in addListener.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Organisation_SSOConfig", listener = listener)
    }

    /**
     * Because LOWER is applied to both sides, an orgName of "North" matches a stored "north". A
     * null orgName returns no rows, since LOWER(NULL) = LOWER(x) is never true.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_009_339_859, """
    |SELECT Organisation_SSOConfig.active, Organisation_SSOConfig.base_url, Organisation_SSOConfig.client_id, Organisation_SSOConfig.idp_id, Organisation_SSOConfig.oauth2AuthorizeUrl, Organisation_SSOConfig.oauth2TokenUrl, Organisation_SSOConfig.organisation_desc, Organisation_SSOConfig.provider_name, Organisation_SSOConfig.provider_type, Organisation_SSOConfig.scope, Organisation_SSOConfig.integrationBaseUrl
    |FROM Organisation_SSOConfig
    |WHERE LOWER(organisation_desc) = LOWER(?)
    """.trimMargin(), mapper, 1) {
      bindString(0, orgName)
    }

    /**
     * Label shown when the query is printed, made of the .sq file name and the query name.
     */
    override fun toString(): String = "Organisation_SSOConfig.sq:selectByOrgDesc"
  }

  /**
   * Holds both filter values for the same re-run behaviour as SelectByOrgDescQuery.
   */
  private inner class SelectByOrgDescAndIdpIdQuery<out T : Any>(
    public val orgName: String?,
    public val idpId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Organisation_SSOConfig", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Organisation_SSOConfig", listener = listener)
    }

    /**
     * Unlike SelectByOrgDescQuery, the SQL text here depends on idpId, choosing IS when it is null
     * so that rows with NULL idp_id match, and it passes null as the identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT Organisation_SSOConfig.active, Organisation_SSOConfig.base_url, Organisation_SSOConfig.client_id, Organisation_SSOConfig.idp_id, Organisation_SSOConfig.oauth2AuthorizeUrl, Organisation_SSOConfig.oauth2TokenUrl, Organisation_SSOConfig.organisation_desc, Organisation_SSOConfig.provider_name, Organisation_SSOConfig.provider_type, Organisation_SSOConfig.scope, Organisation_SSOConfig.integrationBaseUrl
    |FROM Organisation_SSOConfig
    |WHERE LOWER(organisation_desc) = LOWER(?) AND idp_id ${ if (idpId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      bindString(0, orgName)
      // Bound at index 1 whichever operator was chosen; with IS, a null here compares as NULL IS
      // NULL, which is true.
      bindLong(1, idpId)
    }

    /**
     * Label naming the .sq file and this query.
     */
    override fun toString(): String = "Organisation_SSOConfig.sq:selectByOrgDescAndIdpId"
  }
}
