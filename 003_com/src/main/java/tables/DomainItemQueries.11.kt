package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class DomainItemQueries(driver: SqlDriver) : TransacterImpl(driver) {

  private inner class FindChildrenWithParentAttributeByDomainItemIdQuery<out
      T : Any>(
    public val domainItemId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    // The query reads both tables, so a change to either one must notify listeners and re-run it.
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    // The INNER JOIN yields one row per relationship, so a child linked to the same parent more
    // than once is returned once per link. The last two columns come from that relationship row.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-273056445,
        """
        |SELECT child.user_id, child.internalid, child.version, child.geometry, child.externalid, child.domainitemtype_id, child.domainitemstatus_id, child.domainitempriority_id, child.domainitemreason_id, child.organisationalunit_id, child.address_id, child.notes, child.creationdate, child.createdbyuser_id, child.lastupdated, child.lastupdatedbyuser_id, child.assignedtouser_id, child.extras, child.projectedstartdate, child.projectedenddate, child.extensions, child.server_id, child.is_new, child.values_json, child.displaytype, child.displayname, child.externaldomainitemurl, child.externaldomainitemid, child.status, child.relateditemtype, child.relateditemid1, child.relateditemid2, child.subtenant, child.guid, child.sync_status, child.requires_user_action, dir.parentAttributeDefinition, dir.linkType
        |      FROM DomainItem child
        |      INNER JOIN DomainItemRelationship dir
        |        ON child.internalid = dir.childDomainItem
        |      WHERE dir.parentDomainItem = ?
        |          AND (
        |              child.status = 'DRAFT'
        |              OR (
        |                  child.status = 'COMPLETE'
        |                  AND NOT EXISTS (
        |                      SELECT 1 FROM DomainItem di1
        |                      WHERE di1.internalid = child.internalid
        |                      AND di1.status = 'DRAFT'
        |                  )
        |              )
        |          )
        """.trimMargin(), mapper, 1) {
      bindLong(0, domainItemId)
    }

    override fun toString(): String = "DomainItem.sq:findChildrenWithParentAttributeByDomainItemId"
  }

  private inner class FindPelnetixRelatedChildrenQuery<out T : Any>(
    public val domainItemId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    /**
     * The EXISTS returns each child at most once, however many qualifying links it has.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(635929638,
        """
        |SELECT di.user_id, di.internalid, di.version, di.geometry, di.externalid, di.domainitemtype_id, di.domainitemstatus_id, di.domainitempriority_id, di.domainitemreason_id, di.organisationalunit_id, di.address_id, di.notes, di.creationdate, di.createdbyuser_id, di.lastupdated, di.lastupdatedbyuser_id, di.assignedtouser_id, di.extras, di.projectedstartdate, di.projectedenddate, di.extensions, di.server_id, di.is_new, di.values_json, di.displaytype, di.displayname, di.externaldomainitemurl, di.externaldomainitemid, di.status, di.relateditemtype, di.relateditemid1, di.relateditemid2, di.subtenant, di.guid, di.sync_status, di.requires_user_action
        |FROM DomainItem di
        |WHERE EXISTS (
        |      SELECT 1 FROM DomainItemRelationship dir
        |      WHERE di.internalid = dir.childDomainItem AND dir.linkType != 0 AND  dir.parentDomainItem = ?
        |) AND di.status <> 'DELETED'
        """.trimMargin(), mapper, 1) {
      bindLong(0, domainItemId)
    }

    override fun toString(): String = "DomainItem.sq:findPelnetixRelatedChildren"
  }

  private inner class FindDeletableActivityChildIdsByParentQuery<out T : Any>(
    public val parentDomainItem: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    /**
     * Only internal ids are returned, and the status is not filtered, so children of any status
     * qualify when their link type is 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(172461613,
        """
        |SELECT DomainItem.internalid FROM DomainItem
        |WHERE EXISTS (
        |             SELECT 1 FROM DomainItemRelationship dir
        |             WHERE DomainItem.internalid = dir.childDomainItem AND dir.parentDomainItem = ? AND dir.linkType = 0)
        """.trimMargin(), mapper, 1) {
      bindLong(0, parentDomainItem)
    }

    override fun toString(): String = "DomainItem.sq:findDeletableActivityChildIdsByParent"
  }

  private inner class FindDeletedAssociatedAssetsForParentInternalIdQuery<out T : Any>(
    public val childRelatedItemType: String?,
    public val parentInternalId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    /**
     * The SQL text differs depending on whether childRelatedItemType is null, so no fixed
     * statement identifier is passed; one cached statement could not serve both the IS and the =
     * form.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT child.user_id, child.internalid, child.version, child.geometry, child.externalid, child.domainitemtype_id, child.domainitemstatus_id, child.domainitempriority_id, child.domainitemreason_id, child.organisationalunit_id, child.address_id, child.notes, child.creationdate, child.createdbyuser_id, child.lastupdated, child.lastupdatedbyuser_id, child.assignedtouser_id, child.extras, child.projectedstartdate, child.projectedenddate, child.extensions, child.server_id, child.is_new, child.values_json, child.displaytype, child.displayname, child.externaldomainitemurl, child.externaldomainitemid, child.status, child.relateditemtype, child.relateditemid1, child.relateditemid2, child.subtenant, child.guid, child.sync_status, child.requires_user_action
        |FROM DomainItem child
        |WHERE child.status = 'DELETED'
        |  AND child.relateditemtype ${ if (childRelatedItemType == null) "IS" else "=" } ?
        |  AND EXISTS (
        |    SELECT 1
        |    FROM DomainItemRelationship dir
        |    WHERE dir.childDomainItem = child.internalid
        |    AND dir.status = 'DELETED'
        |    AND EXISTS (
        |      SELECT 1
        |      FROM DomainItem parent
        |      WHERE parent.internalid = ?
        |      AND parent.status = 'COMPLETE'
        |    )
        |)
        """.trimMargin(), mapper, 2) {
      // Bind indexes are zero-based and follow the order of the ? placeholders: the child type
      // goes first, then the parent id. The 2 passed to executeQuery must match this count.
      bindString(0, childRelatedItemType)
      bindLong(1, parentInternalId)
    }

    override fun toString(): String =
        "DomainItem.sq:findDeletedAssociatedAssetsForParentInternalId"
  }

  private inner class FindDeletedAssociatedAssetsWithRelatedItemTypeOfQuery<out T : Any>(
    public val childRelatedItemType: String?,
    public val parentRelatedItemType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    /**
     * Both type filters change the SQL text, so there are four possible statements and none is
     * cached under a fixed identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT child.user_id, child.internalid, child.version, child.geometry, child.externalid, child.domainitemtype_id, child.domainitemstatus_id, child.domainitempriority_id, child.domainitemreason_id, child.organisationalunit_id, child.address_id, child.notes, child.creationdate, child.createdbyuser_id, child.lastupdated, child.lastupdatedbyuser_id, child.assignedtouser_id, child.extras, child.projectedstartdate, child.projectedenddate, child.extensions, child.server_id, child.is_new, child.values_json, child.displaytype, child.displayname, child.externaldomainitemurl, child.externaldomainitemid, child.status, child.relateditemtype, child.relateditemid1, child.relateditemid2, child.subtenant, child.guid, child.sync_status, child.requires_user_action
        |FROM DomainItem child
        |WHERE child.status = 'DELETED'
        |  AND child.relateditemtype ${ if (childRelatedItemType == null) "IS" else "=" } ?
        |  AND EXISTS (
        |    SELECT 1
        |    FROM DomainItemRelationship dir
        |    WHERE dir.childDomainItem = child.internalid
        |    AND dir.status = 'DELETED'
        |    AND EXISTS (
        |      SELECT 1
        |      FROM DomainItem parent
        |      WHERE parent.internalid = dir.parentDomainItem
        |      AND parent.relateditemtype ${ if (parentRelatedItemType == null) "IS" else "=" } ?
        |      AND parent.status = 'COMPLETE'
        |    )
        |)
        """.trimMargin(), mapper, 2) {
      // A null type is bound as SQL NULL and is matched by the IS form chosen above.
      bindString(0, childRelatedItemType)
      bindString(1, parentRelatedItemType)
    }

    override fun toString(): String =
        "DomainItem.sq:findDeletedAssociatedAssetsWithRelatedItemTypeOf"
  }

  private inner class FindDeletedFormsQuery<out T : Any>(
    public val relatedItemType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Unlike the other queries, this one reads only DomainItem, so changes to relationships do not
     * re-run it.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    /**
     * The type filter changes the SQL text, so no fixed identifier is passed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT DomainItem.user_id, DomainItem.internalid, DomainItem.version, DomainItem.geometry, DomainItem.externalid, DomainItem.domainitemtype_id, DomainItem.domainitemstatus_id, DomainItem.domainitempriority_id, DomainItem.domainitemreason_id, DomainItem.organisationalunit_id, DomainItem.address_id, DomainItem.notes, DomainItem.creationdate, DomainItem.createdbyuser_id, DomainItem.lastupdated, DomainItem.lastupdatedbyuser_id, DomainItem.assignedtouser_id, DomainItem.extras, DomainItem.projectedstartdate, DomainItem.projectedenddate, DomainItem.extensions, DomainItem.server_id, DomainItem.is_new, DomainItem.values_json, DomainItem.displaytype, DomainItem.displayname, DomainItem.externaldomainitemurl, DomainItem.externaldomainitemid, DomainItem.status, DomainItem.relateditemtype, DomainItem.relateditemid1, DomainItem.relateditemid2, DomainItem.subtenant, DomainItem.guid, DomainItem.sync_status, DomainItem.requires_user_action FROM DomainItem
        |WHERE status = 'DELETED' AND sync_status = 'UNSYNCED' AND relateditemtype ${ if (relatedItemType == null) "IS" else "=" } ?
        """.trimMargin(), mapper, 1) {
      bindString(0, relatedItemType)
    }

    override fun toString(): String = "DomainItem.sq:findDeletedForms"
  }
}
