package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Generated query holder for the DomainItem tables. It extends TransacterImpl, so these queries
 * can run inside its transactions.
 */
public class DomainItemQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns non-DELETED children whose link to a COMPLETE parent is marked DELETED. The child and
   * parent must each have the given relateditemtype.
   */
  private inner class FindDeletedWorkActivitiesWithRelatedItemTypeOfQuery<out T : Any>(
    public val childRelatedItemType: String?,
    public val parentRelatedItemType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // The query reads both tables, so a change to either must notify the listener. Add and
      // remove must name the same tables.
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    // A null related item type has to be matched with IS, since "= NULL" never matches.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT child.user_id, child.internalid, child.version, child.geometry, child.externalid, child.domainitemtype_id, child.domainitemstatus_id, child.domainitempriority_id, child.domainitemreason_id, child.organisationalunit_id, child.address_id, child.notes, child.creationdate, child.createdbyuser_id, child.lastupdated, child.lastupdatedbyuser_id, child.assignedtouser_id, child.extras, child.projectedstartdate, child.projectedenddate, child.extensions, child.server_id, child.is_new, child.values_json, child.displaytype, child.displayname, child.externaldomainitemurl, child.externaldomainitemid, child.status, child.relateditemtype, child.relateditemid1, child.relateditemid2, child.subtenant, child.guid, child.sync_status, child.requires_user_action FROM DomainItem child
    |WHERE child.relateditemtype ${ if (childRelatedItemType == null) "IS" else "=" } ?
    |  AND child.status <> 'DELETED'
    |  AND EXISTS (
    |    SELECT 1
    |    FROM DomainItemRelationship dir
    |    WHERE dir.childDomainItem = child.internalid
    |      AND dir.status = 'DELETED'
    |      AND EXISTS (
    |      SELECT 1
    |      FROM DomainItem parent
    |      WHERE parent.internalid = dir.parentDomainItem
    |      AND parent.relateditemtype ${ if (parentRelatedItemType == null) "IS" else "=" } ?
    |      AND parent.status = 'COMPLETE'
    |    )
    |  )
    """.trimMargin(), mapper, 2) {
      // Indexes follow placeholder order in the SQL: the child type comes first, then the parent
      // type. A null binds as SQL NULL, which the IS form above can match.
      bindString(0, childRelatedItemType)
      bindString(1, parentRelatedItemType)
    }

    override fun toString(): String = "DomainItem.sq:findDeletedWorkActivitiesWithRelatedItemTypeOf"
  }

  private inner class FindDomainItemsForApplicationQuery<out T : Any>(
    public val domainitemtypeIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // The address text and related-item counts come from Address and DomainItemRelationship.
      // Changes there must also refresh the results.
      driver.addListener("DomainItem", "DomainItemRelationship", "Address", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", "Address", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Builds one "?" placeholder per id. An empty collection gives an empty IN list, which
      // matches no rows.
      val domainitemtypeIdsIndexes = createArguments(count = domainitemtypeIds.size)
      // DRAFT rows are always returned. A COMPLETE row is returned only when no DRAFT row shares
      // its internalid, so a draft shadows the completed copy of the same item. The address join
      // also requires equal status, so a draft item only picks up a draft address. addressText
      // joins the non-blank address parts with ", ", and RTRIM strips the trailing separator. For
      // example, address1 "1 High St" and city "Town" with every other part null gives "1 High St,
      // Town". relatedItemCounts holds one "definition_count" entry per parentAttributeDefinition,
      // with a null definition written as 'null'. Two links under A and one with no definition
      // give entries "A_2" and "null_1".
      return driver.executeQuery(null, """
          |SELECT wo.user_id, wo.internalid, wo.version, wo.geometry, wo.externalid, wo.domainitemtype_id, wo.domainitemstatus_id, wo.domainitempriority_id, wo.domainitemreason_id, wo.organisationalunit_id, wo.address_id, wo.notes, wo.creationdate, wo.createdbyuser_id, wo.lastupdated, wo.lastupdatedbyuser_id, wo.assignedtouser_id, wo.extras, wo.projectedstartdate, wo.projectedenddate, wo.extensions, wo.server_id, wo.is_new, wo.values_json, wo.displaytype, wo.displayname, wo.externaldomainitemurl, wo.externaldomainitemid, wo.status, wo.relateditemtype, wo.relateditemid1, wo.relateditemid2, wo.subtenant, wo.guid, wo.sync_status, wo.requires_user_action, children.relatedItemCounts, children.assetCount,
          |RTRIM(CASE WHEN address1 IS NULL OR TRIM(address1) = '' THEN '' ELSE address1 || ', ' END ||
          |      CASE WHEN address2 IS NULL OR TRIM(address2) = '' THEN '' ELSE address2 || ', ' END ||
          |      CASE WHEN address3 IS NULL OR TRIM(address3) = '' THEN '' ELSE address3 || ', ' END ||
          |      CASE WHEN address4 IS NULL OR TRIM(address4) = '' THEN '' ELSE address4 || ', ' END ||
          |      CASE WHEN address5 IS NULL OR TRIM(address5) = '' THEN '' ELSE address5 || ', ' END ||
          |      CASE WHEN address6 IS NULL OR TRIM(address6) = '' THEN '' ELSE address6 || ', ' END ||
          |      CASE WHEN city IS NULL OR TRIM(city) = '' THEN '' ELSE city || ', ' END ||
          |      CASE WHEN county IS NULL OR TRIM(county) = '' THEN '' ELSE county || ', ' END ||
          |      CASE WHEN state IS NULL OR TRIM(state) = '' THEN '' ELSE state || ', ' END ||
          |      CASE WHEN postcode IS NULL OR TRIM(postcode) = '' THEN '' ELSE postcode || ', ' END,
          |      ', ') addressText, ad.id, ad.address1, ad.address2, ad.address3, ad.address4, ad.address5, ad.address6, ad.city, ad.county, ad.state, ad.postcode, ad.server_id, ad.status
          |FROM DomainItem wo
          |    LEFT OUTER JOIN (
          |        SELECT parentDomainItem, group_concat(parentAttributeDefinition || '_' || relatedItemCount) relatedItemCounts, assetCount
          |        FROM (
          |            SELECT parentDomainItem, COALESCE(parentAttributeDefinition, 'null') parentAttributeDefinition, count(*) relatedItemCount,
          |        ${'\t'} SUM(CASE WHEN EXISTS(SELECT internalid
          |        ${'\t'}     FROM DomainItem
          |        ${'\t'}     WHERE internalid = childDomainItem AND relateditemtype = 'GeoServices') THEN 1 ELSE 0 END) assetCount
          |            FROM DomainItemRelationship dir
          |            GROUP BY dir.parentDomainItem, parentAttributeDefinition
          |          )
          |          GROUP BY parentDomainItem
          |        ) children ON wo.internalid = children.parentDomainItem
          |    LEFT OUTER JOIN Address ad ON wo.address_id = ad.id AND wo.status = ad.status
          |WHERE
          |  (
          |    wo.status = 'DRAFT'
          |    OR (
          |      wo.status = 'COMPLETE'
          |      AND NOT EXISTS (
          |        SELECT 1
          |        FROM
          |          DomainItem foo
          |        WHERE
          |          foo.internalid = wo.internalid
          |          AND foo.status = 'DRAFT'
          |      )
          |    )
          |  )
          |  AND domainitemtype_id
          |  IN $domainitemtypeIdsIndexes
          |ORDER BY lastupdated DESC
          """.trimMargin(), mapper, domainitemtypeIds.size) {
            // Binding index equals the id's position in the IN list. The declared parameter count
            // above must equal domainitemtypeIds.size.
            domainitemtypeIds.forEachIndexed { index, domainitemtypeIds_ ->
              bindString(index, domainitemtypeIds_)
            }
          }
    }

    override fun toString(): String = "DomainItem.sq:findDomainItemsForApplication"
  }

  /**
   * Like FindDomainItemsForApplicationQuery, with an extra assignee filter taken from userIds.
   */
  private inner class FindDomainItemsForUsersAndApplicationQuery<out T : Any>(
    public val userIds: Collection<String>,
    public val domainitemtypeIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", "Address", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", "Address", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val userIdsIndexes = createArguments(count = userIds.size)
      // Two separate placeholder lists are built. Their sizes decide where the type ids start when
      // binding.
      val domainitemtypeIdsIndexes = createArguments(count = domainitemtypeIds.size)
      // Same filters and columns as findDomainItemsForApplication. Rows with no assignedtouser_id
      // pass whatever userIds holds; assigned rows must match one of them.
      return driver.executeQuery(null, """
          |SELECT wo.user_id, wo.internalid, wo.version, wo.geometry, wo.externalid, wo.domainitemtype_id, wo.domainitemstatus_id, wo.domainitempriority_id, wo.domainitemreason_id, wo.organisationalunit_id, wo.address_id, wo.notes, wo.creationdate, wo.createdbyuser_id, wo.lastupdated, wo.lastupdatedbyuser_id, wo.assignedtouser_id, wo.extras, wo.projectedstartdate, wo.projectedenddate, wo.extensions, wo.server_id, wo.is_new, wo.values_json, wo.displaytype, wo.displayname, wo.externaldomainitemurl, wo.externaldomainitemid, wo.status, wo.relateditemtype, wo.relateditemid1, wo.relateditemid2, wo.subtenant, wo.guid, wo.sync_status, wo.requires_user_action, children.relatedItemCounts, children.assetCount,
          |RTRIM(CASE WHEN address1 IS NULL OR TRIM(address1) = '' THEN '' ELSE address1 || ', ' END ||
          |      CASE WHEN address2 IS NULL OR TRIM(address2) = '' THEN '' ELSE address2 || ', ' END ||
          |      CASE WHEN address3 IS NULL OR TRIM(address3) = '' THEN '' ELSE address3 || ', ' END ||
          |      CASE WHEN address4 IS NULL OR TRIM(address4) = '' THEN '' ELSE address4 || ', ' END ||
          |      CASE WHEN address5 IS NULL OR TRIM(address5) = '' THEN '' ELSE address5 || ', ' END ||
          |      CASE WHEN address6 IS NULL OR TRIM(address6) = '' THEN '' ELSE address6 || ', ' END ||
          |      CASE WHEN city IS NULL OR TRIM(city) = '' THEN '' ELSE city || ', ' END ||
          |      CASE WHEN county IS NULL OR TRIM(county) = '' THEN '' ELSE county || ', ' END ||
          |      CASE WHEN state IS NULL OR TRIM(state) = '' THEN '' ELSE state || ', ' END ||
          |      CASE WHEN postcode IS NULL OR TRIM(postcode) = '' THEN '' ELSE postcode || ', ' END,
          |      ', ') addressText, ad.id, ad.address1, ad.address2, ad.address3, ad.address4, ad.address5, ad.address6, ad.city, ad.county, ad.state, ad.postcode, ad.server_id, ad.status
          |FROM DomainItem wo
          |    LEFT OUTER JOIN (
          |        SELECT parentDomainItem, group_concat(parentAttributeDefinition || '_' || relatedItemCount) relatedItemCounts, assetCount
          |        FROM (
          |          SELECT parentDomainItem, COALESCE(parentAttributeDefinition, 'null') parentAttributeDefinition, count(*) relatedItemCount,
          |           SUM(CASE WHEN EXISTS (SELECT internalid
          |              FROM DomainItem
          |              WHERE internalid = childDomainItem AND relateditemtype = 'GeoServices') THEN 1 ELSE 0 END) assetCount
          |          FROM DomainItemRelationship dir
          |          GROUP BY dir.parentDomainItem, parentAttributeDefinition
          |        )
          |        GROUP BY parentDomainItem
          |        )
          |        children ON wo.internalid = children.parentDomainItem
          |    LEFT OUTER JOIN Address ad ON wo.address_id = ad.id AND wo.status = ad.status
          |WHERE
          |  (
          |    wo.status = 'DRAFT'
          |    OR (
          |      wo.status = 'COMPLETE'
          |      AND NOT EXISTS (
          |        SELECT 1
          |        FROM
          |          DomainItem foo
          |        WHERE
          |          foo.internalid = wo.internalid
          |          AND foo.status = 'DRAFT'
          |      )
          |    )
          |  )
          |  AND
          |    (
          |        assignedtouser_id IS NULL
          |        OR assignedtouser_id
          |        IN $userIdsIndexes
          |    )
          |    AND domainitemtype_id
          |  IN $domainitemtypeIdsIndexes
          |ORDER BY lastupdated DESC
          """.trimMargin(), mapper, userIds.size + domainitemtypeIds.size) {
            // User ids take indexes 0 to userIds.size - 1 because their IN list comes first in the
            // SQL. The total bound must equal userIds.size + domainitemtypeIds.size.
            userIds.forEachIndexed { index, userIds_ ->
              bindString(index, userIds_)
            }
            // Type ids are bound after all user ids.
            domainitemtypeIds.forEachIndexed { index, domainitemtypeIds_ ->
              bindString(index + userIds.size, domainitemtypeIds_)
            }
          }
    }

    override fun toString(): String = "DomainItem.sq:findDomainItemsForUsersAndApplication"
  }
}
