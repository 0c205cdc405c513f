package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

// Query wrappers that bind parameters and run lookups on DomainItem and DomainItemRelationship.
class DomainItemQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Placeholder count follows externalIds, so each call yields one internalid row per matching
   * DomainItem.
   */
  private inner class GetInternalIdsByExternalIdsQuery<out T : Any>(
    public val externalIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    /**
     * The IN list is rebuilt on each run to match externalIds.size, so the SQL text varies and
     * identifier stays null to keep the driver from caching one statement for every size.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val externalIdsIndexes = createArguments(count = externalIds.size)
      return driver.executeQuery(
        identifier = null,
        sql =
            """
            |SELECT internalid FROM DomainItem WHERE externalid IN $externalIdsIndexes
            """.trimMargin(),
        mapper = mapper,
        parameters = externalIds.size
      ) {
        // Bind indexes are 0-based and follow the collection's iteration order, matching the
        // generated placeholders one to one.
        externalIds.forEachIndexed { index, external_id ->
          bindString(index, external_id)
        }
      }
    }

    override fun toString(): String = "DomainItem.sq:getInternalIdsByExternalIds"
  }

  private inner class GetChildExternalIdsByParentDomainItemIdsQuery<out T : Any>(
    public val parentInternalIds: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Results depend on both tables, so a write to either one must notify this query's listeners.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val parentInternalIdsIndexes = createArguments(count = parentInternalIds.size)
      return driver.executeQuery(
        identifier = null,
        sql =
            """
            |SELECT externalid FROM DomainItem WHERE internalid IN (
            |SELECT childDomainItem FROM DomainItemRelationship WHERE parentDomainItem IN $parentInternalIdsIndexes)
            """.trimMargin(),
        mapper = mapper,
        parameters = parentInternalIds.size
      ) {
        parentInternalIds.forEachIndexed { index, parent_internal_id ->
          bindLong(index, parent_internal_id)
        }
      }
    }

    override fun toString(): String =
        "DomainItem.sq:getChildExternalIdsByParentDomainItemIds"
  }

  private inner class GetChildItemsByParentAttributeDefinitionQuery<out T : Any>(
    public val attributeDefinition: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    /**
     * The SQL text differs for null and non-null attributeDefinition, so no fixed identifier is
     * used.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = null,
      sql =
          """
          |SELECT di.user_id, di.internalid, di.version, di.geometry, di.externalid, di.domainitemtype_id, di.domainitemstatus_id, di.domainitempriority_id, di.domainitemreason_id, di.organisationalunit_id, di.address_id, di.notes, di.creationdate, di.createdbyuser_id, di.lastupdated, di.lastupdatedbyuser_id, di.assignedtouser_id, di.extras, di.projectedstartdate, di.projectedenddate, di.extensions, di.server_id, di.is_new, di.values_json, di.displaytype, di.displayname, di.externaldomainitemurl, di.externaldomainitemid, di.status, di.relateditemtype, di.relateditemid1, di.relateditemid2, di.subtenant, di.guid, di.sync_status, di.requires_user_action
          |FROM DomainItem di
          |WHERE EXISTS (
          |      SELECT 1 FROM DomainItemRelationship dir
          |      WHERE di.internalid = dir.childDomainItem AND dir.parentAttributeDefinition ${if (attributeDefinition == null) "IS" else "="} ?
          |)
          """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      // A null attributeDefinition binds SQL NULL; it is compared with IS because "= NULL" never
      // matches any row.
      bindString(0, attributeDefinition)
    }

    override fun toString(): String =
        "DomainItem.sq:getChildItemsByParentAttributeDefinition"
  }

  private inner class GetExternalDomainItemCountsQuery<out T : Any>(
    public val domainItemTypeIds: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    /**
     * The SQL text is constant, so a fixed identifier lets the driver reuse the prepared
     * statement.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 1443537474,
      sql =
          """
          |SELECT COUNT(internalid), domainitemtype_id  FROM DomainItem di WHERE domainitemtype_id IN (?)
          |AND (di.status = "DRAFT" OR (di.status = "COMPLETE" AND NOT EXISTS (SELECT 1 FROM DomainItem di1 WHERE di1.internalid = di.internalid AND di1.status = "DRAFT")))
          |AND relateditemid1 IS NULL AND relateditemtype IS NULL
          |GROUP BY domainitemtype_id
          """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      // The whole string is bound as one value, so IN (?) matches only rows whose
      // domainitemtype_id equals that entire string.
      bindString(0, domainItemTypeIds)
    }

    override fun toString(): String = "DomainItem.sq:getExternalDomainItemCounts"
  }
}
