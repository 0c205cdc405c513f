/*
 * Reads and writes rows of the Organisation_SSOConfig table through a SqlDriver. Each result row
 * goes either to a caller-supplied mapper or into an Organisation_SSOConfig object. Each select
 * returns a Query whose SQL runs only when that query is executed. The two filtered selects keep
 * their arguments in private inner Query classes, so every re-run binds the same values. Every
 * write runs its statement and then calls notifyQueries with the table name, which reaches
 * listeners that queries registered on the driver for that table.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class Organisation_SSOConfigQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position from SELECT *, so indices 0 to 10 must follow the table's column
   * order. Index 6, organisation_desc, is forced non-null with !! and throws if the stored value
   * is null.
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
  ) -> T): Query<T> = Query(-194756618, arrayOf("Organisation_SSOConfig"), driver, "Organisation_SSOConfig.sq",
      "selectAll", """
  |SELECT *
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
   * Passes each column straight into the Organisation_SSOConfig constructor in the same positional
   * order as the mapper parameters.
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
   * Uses the same positional mapping as selectAll; the filtering itself happens in
   * SelectByOrgDescQuery.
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

  /**
   * Returns the rows whose description matches orgName, as Organisation_SSOConfig objects.
   */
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
   * Filters on both the organisation description and the identity provider id;
   * SelectByOrgDescAndIdpIdQuery decides how a null idpId is matched.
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
    ) -> T,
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

  public fun selectByOrgDescAndIdpId(orgName: String?, idpId: Long?):
      Query<Organisation_SSOConfig> = selectByOrgDescAndIdpId(orgName, idpId) { active, base_url,
      client_id, idp_id, oauth2AuthorizeUrl, oauth2TokenUrl, organisation_desc, provider_name,
      provider_type, scope, integrationBaseUrl ->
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
   * Sets integrationBaseUrl on every row whose client_id matches, not only one. With clientId
   * null, it updates all rows that have no client_id.
   */
  public fun updateIntegrationUrl(url: String?, clientId: String?) {
    // A null key has to be matched with IS instead of =
    driver.execute(null, """
        |UPDATE Organisation_SSOConfig
        |SET integrationBaseUrl = ?
        |WHERE client_id ${ if (clientId == null) "IS" else "=" } ?
        """.trimMargin(), 2) {
          // Bind indices start at 0 and follow the order of the two placeholders in the SQL text:
          // URL first, then client id.
          bindString(0, url)
          bindString(1, clientId)
        }
    // Runs after the update so listening queries pick up the new URL. The emitted name must equal
    // the table name the queries listen on.
    notifyQueries(2090488467) { emit ->
      emit("Organisation_SSOConfig")
    }
  }

  /**
   * The parameter shares its name with the row type, so inside the bind block
   * Organisation_SSOConfig refers to the argument being inserted.
   */
  public fun insertInto(Organisation_SSOConfig: Organisation_SSOConfig) {
    driver.execute(879874536, """
        |INSERT INTO Organisation_SSOConfig(active, base_url, client_id, idp_id, oauth2AuthorizeUrl, oauth2TokenUrl, organisation_desc, provider_name, provider_type, scope, integrationBaseUrl)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // Positions 0 to 10 must line up one-to-one with the column list in the INSERT text.
          bindLong(0, Organisation_SSOConfig.active)
          bindString(1, Organisation_SSOConfig.base_url)
          bindString(2, Organisation_SSOConfig.client_id)
          bindLong(3, Organisation_SSOConfig.idp_id)
          bindString(4, Organisation_SSOConfig.oauth2AuthorizeUrl)
          bindString(5, Organisation_SSOConfig.oauth2TokenUrl)
          bindString(6, Organisation_SSOConfig.organisation_desc)
          bindString(7, Organisation_SSOConfig.provider_name)
          bindString(8, Organisation_SSOConfig.provider_type)
          bindString(9, Organisation_SSOConfig.scope)
          bindString(10, Organisation_SSOConfig.integrationBaseUrl)
        }
    notifyQueries(879874536) { emit ->
      emit("Organisation_SSOConfig")
    }
  }

  /**
   * Deletes every row with no condition, then notifies listeners the same way the other writes do.
   */
  public fun removeAll() {
    driver.execute(-1491374226, """DELETE FROM Organisation_SSOConfig""", 0)
    notifyQueries(-1491374226) { emit ->
      emit("Organisation_SSOConfig")
    }
  }

  /**
   * As an inner class it uses the outer driver. Keeping orgName as a field means each re-execution
   * after a table change binds the same name.
   */
  private inner class SelectByOrgDescQuery<out T : Any>(
    public val orgName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, so any write that emits Organisation_SSOConfig reaches
     * this query.
     */
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("Organisation_SSOConfig", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Organisation_SSOConfig", listener = listener)
    }

    /**
     * LOWER on both sides makes the match case-insensitive, so "Sales" finds a row stored as
     * "SALES". A null orgName gives LOWER(NULL) = NULL, which is never true, so no rows come back.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1009339859, """
    |SELECT *
    |FROM Organisation_SSOConfig
    |WHERE LOWER(organisation_desc) = LOWER(?)
    """.trimMargin(), mapper, 1) {
      bindString(0, orgName)
    }

    public override fun toString(): String = "Organisation_SSOConfig.sq:selectByOrgDesc"
  }

  /**
   * Works like SelectByOrgDescQuery, but also keeps idpId, so the choice between IS and = is made
   * again on each run.
   */
  private inner class SelectByOrgDescAndIdpIdQuery<out T : Any>(
    public val orgName: String?,
    public val idpId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("Organisation_SSOConfig", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Organisation_SSOConfig", listener = listener)
    }

    /**
     * With idpId 5 the clause is idp_id = 5. With idpId null it becomes idp_id IS NULL and matches
     * rows without a provider id, while a null orgName still matches nothing.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM Organisation_SSOConfig
    |WHERE LOWER(organisation_desc) = LOWER(?) AND idp_id ${ if (idpId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      bindString(0, orgName)
      bindLong(1, idpId)
    }

    /**
     * The label combines the .sq file name and the query name, and is what this query returns when
     * converted to a string.
     */
    public override fun toString(): String = "Organisation_SSOConfig.sq:selectByOrgDescAndIdpId"
  }
}
