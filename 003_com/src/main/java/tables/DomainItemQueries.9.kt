package tables

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Each inner query listens on the "DomainItem" table, so any write that notifies that table makes
 * live queries re-run.
 */
@StabilityInferred(parameters = 0)
class DomainItemQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  private inner class FindByExternalIdsQuery<out T : Any>(
    public val externalid: Collection<String>,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // There is one placeholder per element, so two-element input gives "(?, ?)". Duplicates each
      // get their own placeholder, but IN still matches a row only once.
      val externalidIndexes = createArguments(count = externalid.size)
      // The SQL text varies with the collection size, so no fixed statement identifier is passed
      // and the statement is not cached under one key.
      return driver.executeQuery(null, """
          |SELECT di.user_id, di.internalid, di.version, di.geometry, di.externalid, di.domainitemtype_id, di.domainitemstatus_id, di.domainitempriority_id, di.domainitemreason_id, di.organisationalunit_id, di.address_id, di.notes, di.creationdate, di.createdbyuser_id, di.lastupdated, di.lastupdatedbyuser_id, di.assignedtouser_id, di.extras, di.projectedstartdate, di.projectedenddate, di.extensions, di.server_id, di.is_new, di.values_json, di.displaytype, di.displayname, di.externaldomainitemurl, di.externaldomainitemid, di.status, di.relateditemtype, di.relateditemid1, di.relateditemid2, di.subtenant, di.guid, di.sync_status, di.requires_user_action
          |  FROM DomainItem di
          |  WHERE  di.externalid IN $externalidIndexes
          """.trimMargin(), mapper, externalid.size) {
            // Binding indexes are zero-based and follow the collection's iteration order, matching
            // the placeholder order built above.
            externalid.forEachIndexed { index, externalid_ ->
              bindString(index, externalid_)
            }
          }
    }

    /**
     * Used as the query's label, naming the .sq file and the query.
     */
    override fun toString(): String = "DomainItem.sq:findByExternalIds"
  }

  /**
   * The SQL is fixed text with two placeholders, so it carries a constant statement identifier the
   * driver can cache under.
   */
  private inner class FindByIdAndStatusQuery<out T : Any>(
    public val id: Long,
    public val status: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(106744836, """
    |SELECT DomainItem.user_id, DomainItem.internalid, DomainItem.version, DomainItem.geometry, DomainItem.externalid, DomainItem.domainitemtype_id, DomainItem.domainitemstatus_id, DomainItem.domainitempriority_id, DomainItem.domainitemreason_id, DomainItem.organisationalunit_id, DomainItem.address_id, DomainItem.notes, DomainItem.creationdate, DomainItem.createdbyuser_id, DomainItem.lastupdated, DomainItem.lastupdatedbyuser_id, DomainItem.assignedtouser_id, DomainItem.extras, DomainItem.projectedstartdate, DomainItem.projectedenddate, DomainItem.extensions, DomainItem.server_id, DomainItem.is_new, DomainItem.values_json, DomainItem.displaytype, DomainItem.displayname, DomainItem.externaldomainitemurl, DomainItem.externaldomainitemid, DomainItem.status, DomainItem.relateditemtype, DomainItem.relateditemid1, DomainItem.relateditemid2, DomainItem.subtenant, DomainItem.guid, DomainItem.sync_status, DomainItem.requires_user_action
    |FROM DomainItem
    |WHERE internalid = ? AND status = ?
    """.trimMargin(), mapper, 2) {
      // The order must match the SQL: internalid is bound first, then status.
      bindLong(0, id)
      bindString(1, status)
    }

    override fun toString(): String = "DomainItem.sq:findByIdAndStatus"
  }

  /**
   * Rows whose status is neither DRAFT nor COMPLETE are never returned. With rows (5, DRAFT) and
   * (5, COMPLETE), id 5 yields only the DRAFT row. With only (5, COMPLETE), it yields that row.
   * Several DRAFT rows for one id are all returned.
   */
  private inner class FindByInternalIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    // A DRAFT row wins over the COMPLETE row with the same internal id.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-204799038, """
    |SELECT wo.user_id, wo.internalid, wo.version, wo.geometry, wo.externalid, wo.domainitemtype_id, wo.domainitemstatus_id, wo.domainitempriority_id, wo.domainitemreason_id, wo.organisationalunit_id, wo.address_id, wo.notes, wo.creationdate, wo.createdbyuser_id, wo.lastupdated, wo.lastupdatedbyuser_id, wo.assignedtouser_id, wo.extras, wo.projectedstartdate, wo.projectedenddate, wo.extensions, wo.server_id, wo.is_new, wo.values_json, wo.displaytype, wo.displayname, wo.externaldomainitemurl, wo.externaldomainitemid, wo.status, wo.relateditemtype, wo.relateditemid1, wo.relateditemid2, wo.subtenant, wo.guid, wo.sync_status, wo.requires_user_action
    |FROM DomainItem wo
    |WHERE
    |  wo.internalid = ?
    |  AND(
    |    wo.status = 'DRAFT'
    |    OR (
    |      wo.status = 'COMPLETE'
    |      AND NOT EXISTS (
    |        SELECT
    |          1
    |        FROM
    |          DomainItem foo
    |        WHERE
    |          foo.internalid = wo.internalid
    |          AND foo.status = 'DRAFT'
    |      )
    |    )
    |  )
    """.trimMargin(), mapper, 1) {
      // This is the only placeholder. The NOT EXISTS subquery reads wo.internalid rather than a
      // second bound value.
      bindLong(0, id)
    }

    override fun toString(): String = "DomainItem.sq:findByInternalId"
  }

  /**
   * The DRAFT-over-COMPLETE choice is made per id, because the NOT EXISTS is correlated on
   * wo.internalid. Take ids [1, 2], where 1 has a DRAFT and a COMPLETE row and 2 has only a
   * COMPLETE row: the result is the DRAFT row of 1 and the COMPLETE row of 2.
   */
  private inner class FindByInternalIdsQuery<out T : Any>(
    public val ids: Collection<Long>,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idsIndexes = createArguments(count = ids.size)
      return driver.executeQuery(null, """
          |SELECT wo.user_id, wo.internalid, wo.version, wo.geometry, wo.externalid, wo.domainitemtype_id, wo.domainitemstatus_id, wo.domainitempriority_id, wo.domainitemreason_id, wo.organisationalunit_id, wo.address_id, wo.notes, wo.creationdate, wo.createdbyuser_id, wo.lastupdated, wo.lastupdatedbyuser_id, wo.assignedtouser_id, wo.extras, wo.projectedstartdate, wo.projectedenddate, wo.extensions, wo.server_id, wo.is_new, wo.values_json, wo.displaytype, wo.displayname, wo.externaldomainitemurl, wo.externaldomainitemid, wo.status, wo.relateditemtype, wo.relateditemid1, wo.relateditemid2, wo.subtenant, wo.guid, wo.sync_status, wo.requires_user_action
          |FROM DomainItem wo
          |WHERE
          |    wo.internalid IN $idsIndexes
          |    AND (
          |        wo.status = 'DRAFT'
          |        OR (
          |          wo.status = 'COMPLETE'
          |          AND NOT EXISTS (
          |            SELECT
          |              1
          |            FROM
          |              DomainItem foo
          |            WHERE
          |              foo.internalid = wo.internalid
          |              AND foo.status = 'DRAFT'
          |          )
          |        )
          |      )
          """.trimMargin(), mapper, ids.size) {
            // The bind count passed to executeQuery is ids.size, so it always equals the number of
            // placeholders bound here.
            ids.forEachIndexed { index, ids_ ->
              bindLong(index, ids_)
            }
          }
    }

    override fun toString(): String = "DomainItem.sq:findByInternalIds"
  }

  /**
   * The SQL text changes with which parameters are null, so no statement identifier is passed. Two
   * calls can produce different statements.
   */
  private inner class FindByRelatedIdAndBaseUrlAndStatusQuery<out T : Any>(
    public val externaldomainitemid: String?,
    public val status: String,
    public val externaldomainitemurl: String?,
    public val relatedBaseUrlWithTrailingSlash: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    // Null parameters are compared with IS so that they match NULL columns.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItem.user_id, DomainItem.internalid, DomainItem.version, DomainItem.geometry, DomainItem.externalid, DomainItem.domainitemtype_id, DomainItem.domainitemstatus_id, DomainItem.domainitempriority_id, DomainItem.domainitemreason_id, DomainItem.organisationalunit_id, DomainItem.address_id, DomainItem.notes, DomainItem.creationdate, DomainItem.createdbyuser_id, DomainItem.lastupdated, DomainItem.lastupdatedbyuser_id, DomainItem.assignedtouser_id, DomainItem.extras, DomainItem.projectedstartdate, DomainItem.projectedenddate, DomainItem.extensions, DomainItem.server_id, DomainItem.is_new, DomainItem.values_json, DomainItem.displaytype, DomainItem.displayname, DomainItem.externaldomainitemurl, DomainItem.externaldomainitemid, DomainItem.status, DomainItem.relateditemtype, DomainItem.relateditemid1, DomainItem.relateditemid2, DomainItem.subtenant, DomainItem.guid, DomainItem.sync_status, DomainItem.requires_user_action
    |FROM DomainItem
    |WHERE externaldomainitemid ${ if (externaldomainitemid == null) "IS" else "=" } ? AND status = ? AND (externaldomainitemurl ${ if (externaldomainitemurl == null) "IS" else "=" } ? OR externaldomainitemurl ${ if (relatedBaseUrlWithTrailingSlash == null)
        "IS" else "=" } ?)
    """.trimMargin(), mapper, 4) {
      // All four values are bound even when null. An "IS ?" comparison with a null binding matches
      // NULL columns, where "= ?" would match nothing.
      bindString(0, externaldomainitemid)
      bindString(1, status)
      bindString(2, externaldomainitemurl)
      // The operator before this placeholder follows relatedBaseUrlWithTrailingSlash, which is the
      // value bound here. Either of the two externaldomainitemurl comparisons can match the row.
      bindString(3, relatedBaseUrlWithTrailingSlash)
    }

    override fun toString(): String = "DomainItem.sq:findByRelatedIdAndBaseUrlAndStatus"
  }

  /**
   * A null relatedItemType selects rows whose relateditemtype is NULL. A non-null value uses "=",
   * so NULL rows are then excluded. The status is always compared with "=".
   */
  private inner class FindByRelatedItemTypeAndStatusQuery<out T : Any>(
    public val relatedItemType: String?,
    public val status: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItem.user_id, DomainItem.internalid, DomainItem.version, DomainItem.geometry, DomainItem.externalid, DomainItem.domainitemtype_id, DomainItem.domainitemstatus_id, DomainItem.domainitempriority_id, DomainItem.domainitemreason_id, DomainItem.organisationalunit_id, DomainItem.address_id, DomainItem.notes, DomainItem.creationdate, DomainItem.createdbyuser_id, DomainItem.lastupdated, DomainItem.lastupdatedbyuser_id, DomainItem.assignedtouser_id, DomainItem.extras, DomainItem.projectedstartdate, DomainItem.projectedenddate, DomainItem.extensions, DomainItem.server_id, DomainItem.is_new, DomainItem.values_json, DomainItem.displaytype, DomainItem.displayname, DomainItem.externaldomainitemurl, DomainItem.externaldomainitemid, DomainItem.status, DomainItem.relateditemtype, DomainItem.relateditemid1, DomainItem.relateditemid2, DomainItem.subtenant, DomainItem.guid, DomainItem.sync_status, DomainItem.requires_user_action FROM DomainItem
    |WHERE relateditemtype ${ if (relatedItemType == null) "IS" else "=" } ? AND status = ?
    """.trimMargin(), mapper, 2) {
      // This must be bound at index 0, in the position of the relateditemtype placeholder, with
      // status after it.
      bindString(0, relatedItemType)
      bindString(1, status)
    }

    override fun toString(): String = "DomainItem.sq:findByRelatedItemTypeAndStatus"
  }
}
