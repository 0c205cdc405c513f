package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/*
 * Queries on the DomainItem table. Every query listens on "DomainItem" and only
 * returns the DRAFT row of an item, or its COMPLETE row when no DRAFT exists.
 */
public class DomainItemQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns rows whose externaldomainitemid is in externalIds and whose relateditemtype matches,
   * newest lastupdated first. Duplicate ids each get a placeholder, but a row still comes back
   * only once.
   */
  private inner class FindByExternalDomainItemIdsAndRelatedItemTypeAlongWithNewDomainItemsQuery<out
      T : Any>(
    public val externalIds: Collection<String>,
    public val relateditemtype: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    // A COMPLETE row is hidden when any DRAFT row shares its internalid, even if that DRAFT fails
    // the id or type filters.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One placeholder per id, so the SQL text changes with the collection size and nullness.
      // That is why no statement identifier is passed to executeQuery.
      val _externalIds = createArguments(count = externalIds.size)
      return driver.executeQuery(null,
          """
          |SELECT wo.user_id, wo.internalid, wo.version, wo.geometry, wo.externalid, wo.domainitemtype_id, wo.domainitemstatus_id, wo.domainitempriority_id, wo.domainitemreason_id, wo.organisationalunit_id, wo.address_id, wo.notes, wo.creationdate, wo.createdbyuser_id, wo.lastupdated, wo.lastupdatedbyuser_id, wo.assignedtouser_id, wo.extras, wo.projectedstartdate, wo.projectedenddate, wo.extensions, wo.server_id, wo.is_new, wo.values_json, wo.displaytype, wo.displayname, wo.externaldomainitemurl, wo.externaldomainitemid, wo.status, wo.relateditemtype, wo.relateditemid1, wo.relateditemid2, wo.subtenant, wo.guid, wo.sync_status, wo.requires_user_action
          |FROM DomainItem wo
          |WHERE
          |  (
          |    wo.externaldomainitemid IN $_externalIds
          |    AND (
          |      wo.status = 'DRAFT'
          |      OR (
          |        wo.status = 'COMPLETE'
          |        AND NOT EXISTS (
          |          SELECT 1
          |          FROM DomainItem foo
          |          WHERE foo.internalid = wo.internalid
          |            AND foo.status = 'DRAFT'
          |        )
          |      )
          |    )
          |    AND (wo.relateditemtype ${ if (relateditemtype == null) "IS" else "=" } ?)
          |  )
          |ORDER BY
          |wo.lastupdated DESC
          """.trimMargin(), mapper, 1 + externalIds.size) {
            // Binding order must follow placeholder order. The ids fill indices 0 to size-1, and
            // the relateditemtype placeholder comes after the IN list.
            externalIds.forEachIndexed { index, externalIds_ ->
          bindString(index, externalIds_)
        }
        // With 3 ids, this binds index 3, out of 1 + 3 = 4 parameters. A null value pairs with the
        // "IS" chosen above, because "= NULL" never matches in SQL.
        bindString(externalIds.size, relateditemtype)
      }
    }

    override fun toString(): String =
        "DomainItem.sq:findByExternalDomainItemIdsAndRelatedItemTypeAlongWithNewDomainItems"
  }

  /**
   * Same DRAFT-over-COMPLETE rule as above, with no relateditemtype filter. It has exactly
   * externalIds.size parameters.
   */
  private inner class FindByExternalDomainItemIdsQuery<out T : Any>(
    public val externalIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val _externalIds = createArguments(count = externalIds.size)
      return driver.executeQuery(null,
          """
          |SELECT wo.user_id, wo.internalid, wo.version, wo.geometry, wo.externalid, wo.domainitemtype_id, wo.domainitemstatus_id, wo.domainitempriority_id, wo.domainitemreason_id, wo.organisationalunit_id, wo.address_id, wo.notes, wo.creationdate, wo.createdbyuser_id, wo.lastupdated, wo.lastupdatedbyuser_id, wo.assignedtouser_id, wo.extras, wo.projectedstartdate, wo.projectedenddate, wo.extensions, wo.server_id, wo.is_new, wo.values_json, wo.displaytype, wo.displayname, wo.externaldomainitemurl, wo.externaldomainitemid, wo.status, wo.relateditemtype, wo.relateditemid1, wo.relateditemid2, wo.subtenant, wo.guid, wo.sync_status, wo.requires_user_action
          |FROM DomainItem wo
          |WHERE
          |  wo.externaldomainitemid IN $_externalIds
          |  AND (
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
          |ORDER BY
          |  wo.lastupdated DESC
          """.trimMargin(), mapper, externalIds.size) {
            externalIds.forEachIndexed { index, externalIds_ ->
          bindString(index, externalIds_)
        }
      }
    }

    override fun toString(): String = "DomainItem.sq:findByExternalDomainItemIds"
  }

  /**
   * domainItemClassificationId is compared with the relateditemtype column, not any other field.
   */
  private inner class FindByExternalIdAndDomainItemClassificationIdQuery<out T : Any>(
    public val externalId: String?,
    public val domainItemClassificationId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    /**
     * There is no ORDER BY, so the row order is not defined. Each null argument switches its
     * comparison to "IS" so that NULL columns can match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT wo.user_id, wo.internalid, wo.version, wo.geometry, wo.externalid, wo.domainitemtype_id, wo.domainitemstatus_id, wo.domainitempriority_id, wo.domainitemreason_id, wo.organisationalunit_id, wo.address_id, wo.notes, wo.creationdate, wo.createdbyuser_id, wo.lastupdated, wo.lastupdatedbyuser_id, wo.assignedtouser_id, wo.extras, wo.projectedstartdate, wo.projectedenddate, wo.extensions, wo.server_id, wo.is_new, wo.values_json, wo.displaytype, wo.displayname, wo.externaldomainitemurl, wo.externaldomainitemid, wo.status, wo.relateditemtype, wo.relateditemid1, wo.relateditemid2, wo.subtenant, wo.guid, wo.sync_status, wo.requires_user_action
    |FROM DomainItem wo
    |WHERE
    |  wo.externalid ${ if (externalId == null) "IS" else "=" } ?
    |  AND wo.relateditemtype ${ if (domainItemClassificationId == null) "IS" else "=" } ?
    |  AND (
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
    """.trimMargin(), mapper, 2) {
          // Index 0 goes with the externalid condition and index 1 with relateditemtype, matching
          // their order in the WHERE clause.
          bindString(0, externalId)
          bindString(1, domainItemClassificationId)
        }

    override fun toString(): String =
        "DomainItem.sq:findByExternalIdAndDomainItemClassificationId"
  }

  private inner class FindByExternalIdQuery<out T : Any>(
    public val externalId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    /**
     * There is no ORDER BY here either. A null externalId selects rows whose externalid is NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT wo.user_id, wo.internalid, wo.version, wo.geometry, wo.externalid, wo.domainitemtype_id, wo.domainitemstatus_id, wo.domainitempriority_id, wo.domainitemreason_id, wo.organisationalunit_id, wo.address_id, wo.notes, wo.creationdate, wo.createdbyuser_id, wo.lastupdated, wo.lastupdatedbyuser_id, wo.assignedtouser_id, wo.extras, wo.projectedstartdate, wo.projectedenddate, wo.extensions, wo.server_id, wo.is_new, wo.values_json, wo.displaytype, wo.displayname, wo.externaldomainitemurl, wo.externaldomainitemid, wo.status, wo.relateditemtype, wo.relateditemid1, wo.relateditemid2, wo.subtenant, wo.guid, wo.sync_status, wo.requires_user_action
    |FROM DomainItem wo
    |WHERE
    |  wo.externalid ${ if (externalId == null) "IS" else "=" } ?
    |  AND (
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
          bindString(0, externalId)
        }

    override fun toString(): String = "DomainItem.sq:findByExternalId"
  }

  /**
   * The relatedItemType placeholder comes first, then the id list, then queryId. Rows of any
   * status other than DRAFT or COMPLETE are never returned.
   */
  private inner class FindByExternalIdsForTypeAlongWithNewItemsQuery<out T : Any>(
    public val relatedItemType: String?,
    public val externalIds: Collection<String>,
    public val queryId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val _externalIds = createArguments(count = externalIds.size)
      return driver.executeQuery(null,
          """
          |SELECT wo.user_id, wo.internalid, wo.version, wo.geometry, wo.externalid, wo.domainitemtype_id, wo.domainitemstatus_id, wo.domainitempriority_id, wo.domainitemreason_id, wo.organisationalunit_id, wo.address_id, wo.notes, wo.creationdate, wo.createdbyuser_id, wo.lastupdated, wo.lastupdatedbyuser_id, wo.assignedtouser_id, wo.extras, wo.projectedstartdate, wo.projectedenddate, wo.extensions, wo.server_id, wo.is_new, wo.values_json, wo.displaytype, wo.displayname, wo.externaldomainitemurl, wo.externaldomainitemid, wo.status, wo.relateditemtype, wo.relateditemid1, wo.relateditemid2, wo.subtenant, wo.guid, wo.sync_status, wo.requires_user_action
          |FROM DomainItem wo
          |WHERE wo.relateditemtype ${ if (relatedItemType == null) "IS" else "=" } ?
          |  AND (
          |    wo.externaldomainitemid IN $_externalIds
          |    OR (wo.externaldomainitemid IS NULL AND ? = -1)
          |  )
          |  AND (
          |    wo.status = 'DRAFT'
          |    OR (
          |      wo.status = 'COMPLETE'
          |      AND NOT EXISTS (
          |        SELECT 1
          |        FROM DomainItem foo
          |        WHERE foo.internalid = wo.internalid
          |          AND foo.status = 'DRAFT'
          |      )
          |    )
          |  )
          |ORDER BY wo.lastupdated DESC
          """.trimMargin(), mapper, 2 + externalIds.size) {
            // Layout is index 0 for the type, then 1 to n for the ids, then n+1 for queryId. With
            // 2 ids, queryId goes at index 3 of 4 parameters.
            bindString(0, relatedItemType)
            externalIds.forEachIndexed { index, externalIds_ ->
          bindString(index + 1, externalIds_)
        }
        // A queryId of -1 also selects items that have no external id yet
        bindLong(externalIds.size + 1, queryId)
      }
    }

    override fun toString(): String =
        "DomainItem.sq:findByExternalIdsForTypeAlongWithNewItems"
  }
}
