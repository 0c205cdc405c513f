package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class DomainItemQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  private inner class FindIdsByExternalDomainItemIdsAndBaseURLQuery<out T : Any>(
    public val externaldomainitemids: kotlin.collections.Collection<String>,
    public val externaldomainitemurl: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    // A null argument needs "IS", since "= NULL" never matches in SQL.
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One placeholder is made per id, so the SQL text and the parameter count both grow with the
      // collection.
      val externaldomainitemidsIndexes = createArguments(count = externaldomainitemids.size)
      return driver.executeQuery(null, """
          |SELECT internalid
          |FROM DomainItem
          |WHERE externaldomainitemid IN $externaldomainitemidsIndexes AND externaldomainitemurl ${if (externaldomainitemurl == null) "IS" else "="} ?
          """.trimMargin(), mapper, 1 + externaldomainitemids.size) {
            // Ids fill indexes 0 to n-1 and the URL takes n. With 3 ids the URL binds at 3 and the
            // parameter count is 4.
            externaldomainitemids.forEachIndexed { index, externaldomainitemid ->
          bindString(index, externaldomainitemid)
        }
        bindString(externaldomainitemids.size, externaldomainitemurl)
      }
    }

    public override fun toString(): String = "DomainItem.sq:findIdsByExternalDomainItemIdsAndBaseURL"
  }

  private inner class FindNewDomainItemsQuery<out T : Any>(
    public val queryId: Long,
    public val relateditemtype: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    /**
     * Only a queryId of -1 can return rows, since any other value makes the first group false. A
     * DRAFT row is always kept, but a COMPLETE row is kept only when no DRAFT row shares its
     * internalid, so a draft hides its completed copy. Rows come newest lastupdated first.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT wo.user_id, wo.internalid, wo.version, wo.geometry, wo.externalid, wo.domainitemtype_id, wo.domainitemstatus_id, wo.domainitempriority_id, wo.domainitemreason_id, wo.organisationalunit_id, wo.address_id, wo.notes, wo.creationdate, wo.createdbyuser_id, wo.lastupdated, wo.lastupdatedbyuser_id, wo.assignedtouser_id, wo.extras, wo.projectedstartdate, wo.projectedenddate, wo.extensions, wo.server_id, wo.is_new, wo.values_json, wo.displaytype, wo.displayname, wo.externaldomainitemurl, wo.externaldomainitemid, wo.status, wo.relateditemtype, wo.relateditemid1, wo.relateditemid2, wo.subtenant, wo.guid, wo.sync_status, wo.requires_user_action
    |FROM DomainItem wo
    |WHERE
    |  (
    |    ? = -1
    |    AND wo.externaldomainitemid IS NULL
    |    AND wo.relateditemtype ${if (relateditemtype == null) "IS" else "="} ?
    |  )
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
    """.trimMargin(), mapper, 2) {
      bindLong(0, queryId)
      bindString(1, relateditemtype)
    }

    public override fun toString(): String = "DomainItem.sq:findNewDomainItems"
  }

  private inner class FindParentsQuery<out T : Any>(
    public val childDomainItemId: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Both tables are read, so a change to either must notify listeners.
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    /**
     * This SQL text never changes, so it carries a fixed identifier and the driver can reuse its
     * statement. The other queries pass null because their text varies with list sizes and null
     * arguments. EXISTS returns each parent once even when several relationship rows link it to
     * the child, and only links with linkType 0 count.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_561_279_958, """
        |SELECT di.user_id, di.internalid, di.version, di.geometry, di.externalid, di.domainitemtype_id, di.domainitemstatus_id, di.domainitempriority_id, di.domainitemreason_id, di.organisationalunit_id, di.address_id, di.notes, di.creationdate, di.createdbyuser_id, di.lastupdated, di.lastupdatedbyuser_id, di.assignedtouser_id, di.extras, di.projectedstartdate, di.projectedenddate, di.extensions, di.server_id, di.is_new, di.values_json, di.displaytype, di.displayname, di.externaldomainitemurl, di.externaldomainitemid, di.status, di.relateditemtype, di.relateditemid1, di.relateditemid2, di.subtenant, di.guid, di.sync_status, di.requires_user_action
        |FROM DomainItem di
        |WHERE EXISTS (
        |      SELECT 1 FROM DomainItemRelationship dir
        |      WHERE di.internalid = dir.parentDomainItem AND dir.childDomainItem = ? AND dir.linkType = 0
        |)
        """.trimMargin(), mapper, 1) {
      bindLong(0, childDomainItemId)
    }

    public override fun toString(): String = "DomainItem.sq:findParents"
  }

  private inner class GetActiveDomainItemCountsForUserQuery<out T : Any>(
    public val userId: String?,
    public val domainItemStatusIds: kotlin.collections.Collection<String>,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    /**
     * Counts are grouped by domainitemtype_id over the same DRAFT/COMPLETE rule as
     * findNewDomainItems. A NULL is_new counts as not new, and any sync_status other than SYNCED
     * counts as not synced.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val domainItemStatusIdsIndexes = createArguments(count = domainItemStatusIds.size)
      return driver.executeQuery(null, """
          |SELECT domainitemtype_id,
          |COUNT(*) typeCount,
          |SUM(CASE WHEN is_new IS (1) THEN 1 ELSE 0 END) newCount,
          |SUM(CASE WHEN di.sync_status = "SYNCED" THEN 1 ELSE 0 END) syncCount
          |FROM DomainItem di
          |WHERE (di.status = "DRAFT" OR (di.status = "COMPLETE" AND NOT EXISTS (SELECT 1 FROM DomainItem di1 WHERE di1.internalid = di.internalid AND di1.status = "DRAFT")))
          |AND assignedtouser_id ${if (userId == null) "IS" else "="} ?
          |AND domainitemstatus_id IN $domainItemStatusIdsIndexes
          |GROUP BY domainitemtype_id
          """.trimMargin(), mapper, 1 + domainItemStatusIds.size) {
        // The user id comes first in the SQL, so it takes index 0 and the status ids start at 1.
        bindString(0, userId)
        domainItemStatusIds.forEachIndexed { index, domainItemStatusId ->
          bindString(index + 1, domainItemStatusId)
        }
      }
    }

    public override fun toString(): String = "DomainItem.sq:getActiveDomainItemCountsForUser"
  }

  private inner class GetActiveDomainItemCountsWithPriorityForUserQuery<out T : Any>(
    public val priorityIds: kotlin.collections.Collection<String>,
    public val userId: String?,
    public val domainItemStatusIds: kotlin.collections.Collection<String>,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    /**
     * priorityCount counts only rows whose priority is in priorityIds, while typeCount counts
     * every matching row of the type, so priorityCount never exceeds typeCount.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val priorityIdsIndexes = createArguments(count = priorityIds.size)
      val domainItemStatusIdsIndexes = createArguments(count = domainItemStatusIds.size)
      return driver.executeQuery(null, """
          |SELECT domainitemtype_id,
          |COUNT(*) typeCount,
          |SUM(CASE WHEN domainitempriority_id IN $priorityIdsIndexes THEN 1 ELSE 0 END) priorityCount,
          |SUM(CASE WHEN is_new IS (1) THEN 1 ELSE 0 END) newCount
          |FROM DomainItem di
          |WHERE (di.status = "DRAFT" OR (di.status = "COMPLETE" AND NOT EXISTS (SELECT 1 FROM DomainItem di1 WHERE di1.internalid = di.internalid AND di1.status = "DRAFT")))
          |AND assignedtouser_id ${if (userId == null) "IS" else "="} ?
          |AND domainitemstatus_id IN $domainItemStatusIdsIndexes
          |GROUP BY domainitemtype_id
          """.trimMargin(), mapper, 1 + priorityIds.size + domainItemStatusIds.size) {
            // Placeholders bind in the order they appear in the SQL text, and the priority list
            // comes first because it sits in the SELECT clause. With 2 priority ids and 3 status
            // ids, priorities take 0 and 1, the user id takes 2 and statuses take 3 to 5, for 6
            // parameters in all.
            priorityIds.forEachIndexed { index, domainitempriorityId ->
          bindString(index, domainitempriorityId)
        }
        bindString(priorityIds.size, userId)
        domainItemStatusIds.forEachIndexed { index, domainItemStatusId ->
          bindString(index + priorityIds.size + 1, domainItemStatusId)
        }
      }
    }

    public override fun toString(): String =
        "DomainItem.sq:getActiveDomainItemCountsWithPriorityForUser"
  }
}
