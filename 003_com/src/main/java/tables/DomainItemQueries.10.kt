package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Query objects for the DomainItem table and its parent/child links in DomainItemRelationship.
 * TransacterImpl supplies transactions and the createArguments helper that builds the IN list.
 */
class DomainItemQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {

  /**
   * Uses EXISTS rather than a join, so a child appears once even when several relationship rows
   * link it to the same parent. Rows with status 'DELETED' are left out.
   */
  private inner class FindChildrenByDomainItemIdQuery<out T : Any>(
    val domainItemId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both tables the query reads, so a change to either one tells observers to re-run
     * it.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    /**
     * This SQL text never changes, so it gets a fixed identifier and the driver can reuse the
     * prepared statement. The queries below pass null because their text changes with the
     * arguments.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = -426280229,
      sql = """
          |SELECT di.user_id, di.internalid, di.version, di.geometry, di.externalid, di.domainitemtype_id, di.domainitemstatus_id, di.domainitempriority_id, di.domainitemreason_id, di.organisationalunit_id, di.address_id, di.notes, di.creationdate, di.createdbyuser_id, di.lastupdated, di.lastupdatedbyuser_id, di.assignedtouser_id, di.extras, di.projectedstartdate, di.projectedenddate, di.extensions, di.server_id, di.is_new, di.values_json, di.displaytype, di.displayname, di.externaldomainitemurl, di.externaldomainitemid, di.status, di.relateditemtype, di.relateditemid1, di.relateditemid2, di.subtenant, di.guid, di.sync_status, di.requires_user_action
          |FROM DomainItem di
          |WHERE EXISTS (
          |      SELECT 1 FROM DomainItemRelationship dir
          |      WHERE di.internalid = dir.childDomainItem AND dir.parentDomainItem = ?
          |) AND di.status <> 'DELETED'
      """
      .trimMargin(),
      mapper = mapper,
      parameters = 1,
    ) {
      bindLong(0, domainItemId)
    }

    override fun toString(): String = "DomainItem.sq:findChildrenByDomainItemId"
  }

  private inner class FindChildrenByDomainItemIdAndAttributeDefinitionIdQuery<out T : Any>(
    val domainItemId: Long,
    val attributeDefinition: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    /**
     * The identifier is null because the operator switches between IS and =. SQL's "= NULL" is
     * never true, so a null attributeDefinition must use IS to match rows whose
     * parentAttributeDefinition is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = null,
      sql = """
          |SELECT di.user_id, di.internalid, di.version, di.geometry, di.externalid, di.domainitemtype_id, di.domainitemstatus_id, di.domainitempriority_id, di.domainitemreason_id, di.organisationalunit_id, di.address_id, di.notes, di.creationdate, di.createdbyuser_id, di.lastupdated, di.lastupdatedbyuser_id, di.assignedtouser_id, di.extras, di.projectedstartdate, di.projectedenddate, di.extensions, di.server_id, di.is_new, di.values_json, di.displaytype, di.displayname, di.externaldomainitemurl, di.externaldomainitemid, di.status, di.relateditemtype, di.relateditemid1, di.relateditemid2, di.subtenant, di.guid, di.sync_status, di.requires_user_action
          |FROM DomainItem di
          |WHERE EXISTS (
          |      SELECT 1 FROM DomainItemRelationship dir
          |      WHERE di.internalid = dir.childDomainItem AND dir.parentDomainItem = ? AND dir.parentAttributeDefinition ${ if (attributeDefinition == null) "IS" else "=" } ?
          |) AND di.status <> 'DELETED'
      """
      .trimMargin(),
      mapper = mapper,
      parameters = 2,
    ) {
      bindLong(0, domainItemId)
      // This may bind null. That lines up with the IS form chosen above.
      bindString(1, attributeDefinition)
    }

    override fun toString(): String =
      "DomainItem.sq:findChildrenByDomainItemIdAndAttributeDefinitionId"
  }

  /**
   * Returns only internalid values, so the mapper reads a single column.
   */
  private inner class FindChildIdsByParentExcludingQuery<out T : Any>(
    val parentDomainItem: Long,
    val childInternalIdsThatShouldNotBeDeleted: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Builds one placeholder per id, for example "(?, ?, ?)" for three ids. The statement text
      // therefore depends on the collection size and cannot be cached under one identifier.
      val childInternalIdsThatShouldNotBeDeletedIndexes = createArguments(count =
          childInternalIdsThatShouldNotBeDeleted.size)
      return driver.executeQuery(
        identifier = null,
        sql = """
          |SELECT DomainItem.internalid FROM DomainItem
          |WHERE EXISTS (
          |             SELECT 1 FROM DomainItemRelationship dir
          |             WHERE DomainItem.internalid = dir.childDomainItem AND dir.parentDomainItem = ?
          |             )
          |AND DomainItem.internalid NOT IN $childInternalIdsThatShouldNotBeDeletedIndexes
          """
        .trimMargin(),
        mapper = mapper,
        parameters = 1 + childInternalIdsThatShouldNotBeDeleted.size,
      ) {
        // The parent takes index 0 and the ids take 1..n. With three ids, that is four parameters,
        // matching 1 + size above.
        bindLong(0, parentDomainItem)
        childInternalIdsThatShouldNotBeDeleted.forEachIndexed { index, childInternalid ->
          bindLong(index + 1, childInternalid)
        }
      }
    }

    override fun toString(): String = "DomainItem.sq:findChildIdsByParentExcluding"
  }

  private inner class FindChildrenByExternalIdQuery<out T : Any>(
    val externaldomainitemid: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = null,
      sql = """
          |SELECT di.user_id, di.internalid, di.version, di.geometry, di.externalid, di.domainitemtype_id, di.domainitemstatus_id, di.domainitempriority_id, di.domainitemreason_id, di.organisationalunit_id, di.address_id, di.notes, di.creationdate, di.createdbyuser_id, di.lastupdated, di.lastupdatedbyuser_id, di.assignedtouser_id, di.extras, di.projectedstartdate, di.projectedenddate, di.extensions, di.server_id, di.is_new, di.values_json, di.displaytype, di.displayname, di.externaldomainitemurl, di.externaldomainitemid, di.status, di.relateditemtype, di.relateditemid1, di.relateditemid2, di.subtenant, di.guid, di.sync_status, di.requires_user_action
          |FROM DomainItem di
          |INNER JOIN DomainItemRelationship dir
          |ON dir.linkType != 0
          |WHERE di.externaldomainitemid ${ if (externaldomainitemid == null) "IS" else "=" } ? AND di.relateditemtype = 'CaseChildTasks'
      """
      .trimMargin(),
      mapper = mapper,
      parameters = 1,
    ) {
      // A null externaldomainitemid is bound as null, which the IS form above can match.
      bindString(0, externaldomainitemid)
    }

    override fun toString(): String = "DomainItem.sq:findChildrenByExternalId"
  }

  private inner class FindChildrenWithParentAttributeByDomainItemIdAndLinkTypeQuery<out T : Any>(
    val domainItemId: Long,
    val linkType: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    /**
     * Selects every child column plus dir.parentAttributeDefinition and dir.linkType at the end,
     * so the mapper reads two extra trailing columns. Because this is a join, a child linked to
     * the parent more than once yields one row per link.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = null,
      sql = """
          |SELECT child.user_id, child.internalid, child.version, child.geometry, child.externalid, child.domainitemtype_id, child.domainitemstatus_id, child.domainitempriority_id, child.domainitemreason_id, child.organisationalunit_id, child.address_id, child.notes, child.creationdate, child.createdbyuser_id, child.lastupdated, child.lastupdatedbyuser_id, child.assignedtouser_id, child.extras, child.projectedstartdate, child.projectedenddate, child.extensions, child.server_id, child.is_new, child.values_json, child.displaytype, child.displayname, child.externaldomainitemurl, child.externaldomainitemid, child.status, child.relateditemtype, child.relateditemid1, child.relateditemid2, child.subtenant, child.guid, child.sync_status, child.requires_user_action, dir.parentAttributeDefinition, dir.linkType
          |        FROM DomainItem child
          |       INNER JOIN DomainItemRelationship dir
          |       ON child.internalid = dir.childDomainItem
          |       WHERE dir.parentDomainItem = ?
          |       AND dir.linkType ${ if (linkType == null) "IS" else "=" } ?
          |       AND (
          |       child.status = 'DRAFT'
          |        OR (
          |        child.status = 'COMPLETE'
          |         AND NOT EXISTS (
          |          SELECT 1 FROM DomainItem di1
          |                 WHERE di1.internalid = child.internalid
          |                 AND di1.status = 'DRAFT'
          |                  )
          |             )
          |         )
      """
      .trimMargin(),
      mapper = mapper,
      parameters = 2,
    ) {
      bindLong(0, domainItemId)
      // A null linkType binds null, which pairs with the IS operator chosen in the SQL.
      bindLong(1, linkType)
    }

    override fun toString(): String =
      "DomainItem.sq:findChildrenWithParentAttributeByDomainItemIdAndLinkType"
  }

  /**
   * Reads DomainItem only, so listeners are registered on that table alone. The status argument is
   * non-null and always compared with =. Only id switches to IS when null.
   */
  private inner class FindByServerIdAndStatusQuery<out T : Any>(
    val id: String?,
    val status: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = null,
      sql = """
      |SELECT DomainItem.user_id, DomainItem.internalid, DomainItem.version, DomainItem.geometry, DomainItem.externalid, DomainItem.domainitemtype_id, DomainItem.domainitemstatus_id, DomainItem.domainitempriority_id, DomainItem.domainitemreason_id, DomainItem.organisationalunit_id, DomainItem.address_id, DomainItem.notes, DomainItem.creationdate, DomainItem.createdbyuser_id, DomainItem.lastupdated, DomainItem.lastupdatedbyuser_id, DomainItem.assignedtouser_id, DomainItem.extras, DomainItem.projectedstartdate, DomainItem.projectedenddate, DomainItem.extensions, DomainItem.server_id, DomainItem.is_new, DomainItem.values_json, DomainItem.displaytype, DomainItem.displayname, DomainItem.externaldomainitemurl, DomainItem.externaldomainitemid, DomainItem.status, DomainItem.relateditemtype, DomainItem.relateditemid1, DomainItem.relateditemid2, DomainItem.subtenant, DomainItem.guid, DomainItem.sync_status, DomainItem.requires_user_action
      |FROM DomainItem
      |WHERE server_id ${ if (id == null) "IS" else "=" } ? AND status = ?
      """
      .trimMargin(),
      mapper = mapper,
      parameters = 2,
    ) {
      // Binding order follows the placeholders: server_id first, then status.
      bindString(0, id)
      bindString(1, status)
    }

    override fun toString(): String = "DomainItem.sq:findByServerIdAndStatus"
  }
}
