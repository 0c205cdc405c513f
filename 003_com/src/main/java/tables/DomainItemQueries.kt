/*
 * Reads and writes the DomainItem table through a SqlDriver. Each read is a Query that maps cursor
 * rows, and each write returns the driver's QueryResult. Most reads come in pairs: a generic form
 * hands the 36 item columns, read by position, to a caller's mapper, and a second form passes a
 * lambda that builds DomainItem or a row type. Reads whose SQL text varies are private inner Query
 * subclasses that build the text at execute time, bind arguments in placeholder order and register
 * listeners on every table they read. Each write then calls notifyQueries with the tables it
 * touches, so listening queries re-run.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import com.welvavex.data.repository.domainitem.ValuesJson

// Queries on DomainItem: lookups by parent, relation, external id and type, plus the insert,
// update-or-insert and draft-completion statements.
class DomainItemQueries (
  driver: SqlDriver,
  private val DomainItemAdapter: DomainItem.Adapter,
) : TransacterImpl(driver) {
  /**
   * Builds the query for the external ids of the children of any listed parent and hands column 0,
   * which can be NULL, to mapper. The outer test is internalid IN a subquery, so each matching
   * DomainItem row yields one value even when the child is linked to several listed parents. A
   * child stored as both a DRAFT and a COMPLETE row yields two values.
   */
  public fun <T : Any> getChildExternalIdsByParentDomainItemIds(parentInternalIds: Collection<Long>,
      mapper: (externalid: String?) -> T): Query<T> =
      GetChildExternalIdsByParentDomainItemIdsQuery(parentInternalIds) { cursor ->
    mapper(cursor.getString(0))
  }

  /**
   * Wraps each value in GetChildExternalIdsByParentDomainItemIds. A child without an external id
   * produces a row holding null rather than being skipped, so callers that need real ids must
   * filter those out.
   */
  public fun getChildExternalIdsByParentDomainItemIds(parentInternalIds: Collection<Long>):
      Query<GetChildExternalIdsByParentDomainItemIds> = getChildExternalIdsByParentDomainItemIds(parentInternalIds)
      { externalid ->
    GetChildExternalIdsByParentDomainItemIds(
      externalid
    )
  }

  /**
   * The cursor is read by position, so the indexes 0 to 35 must follow the SELECT column order
   * exactly. Columns read with "!!" (1, 2, 5, 6, 22, 28 and 34) throw if the stored value is
   * NULL. The others come through as null. Column 23 is decoded through the adapter only when it
   * is non-null; for example, stored NULL gives values_json = null.
   */
  public fun <T : Any> getChildItemsByParentAttributeDefinition(attributeDefinition: String?, mapper: (
    user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
    creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
    assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
    extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
    displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: String, requires_user_action: Boolean?,
  ) -> T): Query<T> = GetChildItemsByParentAttributeDefinitionQuery(attributeDefinition) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * Returns, as DomainItem, every item that is the child side of some relationship carrying this
   * parent attribute definition, from any parent and in any status, DELETED included. A null
   * argument matches relationships stored without an attribute definition, because the query class
   * switches the test to IS.
   */
  public fun getChildItemsByParentAttributeDefinition(attributeDefinition: String?):
      Query<DomainItem> =
      getChildItemsByParentAttributeDefinition(attributeDefinition) {
       // The lambda receives the 36 values in cursor order and passes them to the DomainItem
       // constructor in the same order. A new column therefore has to be added to the SELECT, the
       // cursor reads, the mapper type and this list together.
       user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id,
      domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes,
      creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras,
      projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json, displaytype,
      displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1,
      relateditemid2, subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Returns the internal id of each DomainItem row that a relationship with linkType 0 attaches to
   * the parent. No status is tested, so DRAFT, COMPLETE and DELETED rows all count, and an id
   * stored under two statuses appears once per row.
   */
  public fun findDeletableActivityChildIdsByParent(parentDomainItem: Long): Query<Long> = FindDeletableActivityChildIdsByParentQuery(parentDomainItem) {
      // Column 0 is the only column selected. The '!!' makes a NULL internalid throw here instead
      // of reaching the caller as null.
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Matches rows with this external domain item id and this exact status whose url equals either
   * externaldomainitemurl or relatedBaseUrlWithTrailingSlash, so one call finds an item stored
   * under either form of its base url. Each nullable argument picks IS or = for its own test. A
   * null externaldomainitemid, for example, finds rows that have none.
   */
  public fun <T : Any> findByRelatedIdAndBaseUrlAndStatus(
    externaldomainitemid: String?,
    status: String,
    externaldomainitemurl: String?,
    relatedBaseUrlWithTrailingSlash: String?,
    mapper: (
      user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
      domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
      domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
      creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
      assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
      extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
      displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
      relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
      guid: String?, sync_status: String, requires_user_action: Boolean?,
    ) -> T,
  ): Query<T> = FindByRelatedIdAndBaseUrlAndStatusQuery(externaldomainitemid, status,
      externaldomainitemurl, relatedBaseUrlWithTrailingSlash) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * Builds DomainItem from each match. Nothing narrows the result further, so an item stored once
   * under each url form comes back twice.
   */
  public fun findByRelatedIdAndBaseUrlAndStatus(
    externaldomainitemid: String?,
    status: String,
    externaldomainitemurl: String?,
    relatedBaseUrlWithTrailingSlash: String?,
  ): Query<DomainItem> =
      findByRelatedIdAndBaseUrlAndStatus(externaldomainitemid, status, externaldomainitemurl,
      relatedBaseUrlWithTrailingSlash) {
        // externaldomainitemurl_, externaldomainitemid_ and status_ carry a trailing underscore so
        // they do not shadow the method parameters of the same names. The constructor receives the
        // stored values of the row, and the url can differ from the argument when the other form
        // matched.
        user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id,
        domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes, creationdate,
        createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, projectedstartdate,
        projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname,
        externaldomainitemurl_, externaldomainitemid_, status_, relateditemtype, relateditemid1, relateditemid2,
        subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl_,
      externaldomainitemid_,
      status_,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Passes every non-DELETED child of the parent to mapper, whatever the link type or parent
   * attribute. EXISTS keeps one output row per DomainItem row, so a child linked to this parent
   * twice is not duplicated. Its DRAFT and COMPLETE rows, however, both pass the filter.
   */
  public fun <T : Any> findChildrenByDomainItemId(domainItemId: Long, mapper: (
    user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
    creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
    assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
    extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
    displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: String, requires_user_action: Boolean?,
  ) -> T): Query<T> = FindChildrenByDomainItemIdQuery(domainItemId) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * DomainItem form of the unfiltered child lookup. It applies no DRAFT-over-COMPLETE choice, so
   * an item with both rows is returned twice.
   */
  public fun findChildrenByDomainItemId(domainItemId: Long): Query<DomainItem> =
      findChildrenByDomainItemId(domainItemId) {
           // Positional arguments in SELECT order, passed unchanged to the DomainItem constructor.
           user_id, internalid, version, geometry, externalid, domainitemtype_id,
      domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id,
      notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id,
      extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json,
      displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype,
      relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Narrows the child lookup to relationships whose linkType is 0, with DELETED children left out.
   * A relationship with a NULL linkType matches neither this query nor the non-zero variant, since
   * both "== 0" and "!= 0" evaluate to NULL for it.
   */
  public fun <T : Any> findAssociatedAssetsByParentId(domainItemId: Long, mapper: (
    user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
    creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
    assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
    extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
    displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: String, requires_user_action: Boolean?,
  ) -> T): Query<T> = FindAssociatedAssetsByParentIdQuery(domainItemId) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * DomainItem form of the linkType 0 children of one parent.
   */
  public fun findAssociatedAssetsByParentId(domainItemId: Long): Query<DomainItem> =
      findAssociatedAssetsByParentId(domainItemId) {
           // The 36 names follow the column order of the SELECT. Reordering them here without
           // reordering the constructor arguments would swap fields silently wherever the types
           // agree.
           user_id, internalid, version, geometry, externalid, domainitemtype_id,
      domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id,
      notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id,
      extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json,
      displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype,
      relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * The link-type complement of findAssociatedAssetsByParentId: it returns children of the parent
   * whose relationship has a linkType other than 0, with DELETED rows left out. A child linked
   * with linkType 2 appears here, one linked with 0 appears in the asset query, and one with a
   * NULL linkType appears in neither.
   */
  public fun <T : Any> findPelnetixRelatedChildren(domainItemId: Long, mapper: (
    user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
    creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
    assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
    extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
    displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: String, requires_user_action: Boolean?,
  ) -> T): Query<T> = FindPelnetixRelatedChildrenQuery(domainItemId) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * DomainItem form of findPelnetixRelatedChildren.
   */
  public fun findPelnetixRelatedChildren(domainItemId: Long): Query<DomainItem> =
      findPelnetixRelatedChildren(domainItemId) {
           // Same argument order as the cursor reads; the constructor receives the values without
           // conversion.
           user_id, internalid, version, geometry, externalid, domainitemtype_id,
      domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id,
      notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id,
      extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json,
      displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype,
      relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Returns children of one parent linked under one parent attribute definition, with DELETED rows
   * excluded. A null attributeDefinition selects the links stored without one, not all links. To
   * get every child regardless of attribute, use findChildrenByDomainItemId.
   */
  public fun <T : Any> findChildrenByDomainItemIdAndAttributeDefinitionId(
    domainItemId: Long,
    attributeDefinition: String?,
    mapper: (
      user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
      domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
      domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
      creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
      assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
      extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
      displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
      relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
      guid: String?, sync_status: String, requires_user_action: Boolean?,
    ) -> T,
  ): Query<T> = FindChildrenByDomainItemIdAndAttributeDefinitionIdQuery(domainItemId,
      attributeDefinition) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * Returns DomainItem rows. Both filters sit inside the same EXISTS, so the parent and the
   * attribute definition must be on the same relationship row.
   */
  public fun findChildrenByDomainItemIdAndAttributeDefinitionId(domainItemId: Long,
      attributeDefinition: String?): Query<DomainItem> =
      findChildrenByDomainItemIdAndAttributeDefinitionId(domainItemId, attributeDefinition) {
           // The row values go to the constructor in cursor order, one to one.
           user_id, internalid, version, geometry, externalid, domainitemtype_id,
      domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id,
      notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id,
      extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json,
      displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype,
      relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Passes on items with this external domain item id and one fixed related item type that are the
   * child side of at least one relationship with a linkType other than 0. The INNER JOIN is tied
   * to no parent, so an item with three such links is delivered three times.
   */
  public fun <T : Any> findChildrenByExternalId(externaldomainitemid: String?, mapper: (
    user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
    creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
    assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
    extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
    displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: String, requires_user_action: Boolean?,
  ) -> T): Query<T> = FindChildrenByExternalIdQuery(externaldomainitemid) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * DomainItem form. No status test is applied, so DRAFT, COMPLETE and DELETED rows of a matching
   * item can all appear.
   */
  public fun findChildrenByExternalId(externaldomainitemid: String?): Query<DomainItem> =
      findChildrenByExternalId(externaldomainitemid) {
           // externaldomainitemid_ avoids shadowing the method's externaldomainitemid parameter,
           // so the constructor gets the stored value of each row.
           user_id, internalid, version, geometry, externalid, domainitemtype_id,
      domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id,
      notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id,
      extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json,
      displaytype, displayname, externaldomainitemurl, externaldomainitemid_, status, relateditemtype,
      relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid_,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Returns only items that are both COMPLETE and UNSYNCED. DRAFT items stay out even when
   * unsynced, and rows with a NULL sync_status never match the "=" test.
   */
  public fun <T : Any> getUnsyncedDomainItems(mapper: (
    user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
    creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
    assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
    extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
    displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: String, requires_user_action: Boolean?,
  ) -> T): Query<T> = Query(-84581555, arrayOf("DomainItem"), driver, "DomainItem.sq",
      "getUnsyncedDomainItems",
      "SELECT DomainItem.user_id, DomainItem.internalid, DomainItem.version, DomainItem.geometry, DomainItem.externalid, DomainItem.domainitemtype_id, DomainItem.domainitemstatus_id, DomainItem.domainitempriority_id, DomainItem.domainitemreason_id, DomainItem.organisationalunit_id, DomainItem.address_id, DomainItem.notes, DomainItem.creationdate, DomainItem.createdbyuser_id, DomainItem.lastupdated, DomainItem.lastupdatedbyuser_id, DomainItem.assignedtouser_id, DomainItem.extras, DomainItem.projectedstartdate, DomainItem.projectedenddate, DomainItem.extensions, DomainItem.server_id, DomainItem.is_new, DomainItem.values_json, DomainItem.displaytype, DomainItem.displayname, DomainItem.externaldomainitemurl, DomainItem.externaldomainitemid, DomainItem.status, DomainItem.relateditemtype, DomainItem.relateditemid1, DomainItem.relateditemid2, DomainItem.subtenant, DomainItem.guid, DomainItem.sync_status, DomainItem.requires_user_action FROM DomainItem\nWHERE sync_status = 'UNSYNCED' AND status = 'COMPLETE'") { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * Builds DomainItem for each row. These are the same rows that findCountOfUnsyncedDomainItems
   * counts per related item type, so the list and the counts agree when both read the same state.
   */
  public fun getUnsyncedDomainItems(): Query<DomainItem> =
      getUnsyncedDomainItems {
             // Cursor-ordered values handed straight to DomainItem.
             user_id, internalid, version, geometry, externalid, domainitemtype_id,
      domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id,
      notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id,
      extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json,
      displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype,
      relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Reads 38 columns, not 36. Indexes 36 and 37 are the relationship's parentAttributeDefinition
   * and linkType, both nullable and read without "!!". This is why the result is its own row type
   * rather than DomainItem.
   */
  public fun <T : Any> findChildrenWithParentAttributeByDomainItemId(domainItemId: Long, mapper: (
    user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
    creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
    assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
    extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
    displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: String, requires_user_action: Boolean?, parentAttributeDefinition: String?,
      linkType: Long?,
  ) -> T): Query<T> = FindChildrenWithParentAttributeByDomainItemIdQuery(domainItemId) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35), cursor.getString(36), cursor.getLong(37)
    )
  }

  /**
   * Wraps each row in FindChildrenWithParentAttributeByDomainItemId, keeping the relationship's
   * columns next to the item's own columns.
   */
  public fun findChildrenWithParentAttributeByDomainItemId(domainItemId: Long):
      Query<FindChildrenWithParentAttributeByDomainItemId> =
      findChildrenWithParentAttributeByDomainItemId(domainItemId) {
       // The relationship columns come last, matching cursor indexes 36 and 37 above.
       user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id,
      domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes, creationdate,
      createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, projectedstartdate,
      projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname,
      externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1, relateditemid2,
      subtenant, guid, sync_status, requires_user_action, parentAttributeDefinition, linkType, ->
    FindChildrenWithParentAttributeByDomainItemId(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action,
      parentAttributeDefinition,
      linkType
    )
  }

  /**
   * Same 38 columns as findChildrenWithParentAttributeByDomainItemId, narrowed by a nullable
   * linkType given as a Long.
   */
  public fun <T : Any> findChildrenWithParentAttributeByDomainItemIdAndLinkType(
    domainItemId: Long,
    linkType: Long?,
    mapper: (
      user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
      domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
      domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
      creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
      assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
      extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
      displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
      relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
      guid: String?, sync_status: String, requires_user_action: Boolean?, parentAttributeDefinition: String?,
      linkType: Long?,
    ) -> T,
  ): Query<T> = FindChildrenWithParentAttributeByDomainItemIdAndLinkTypeQuery(domainItemId,
      linkType) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35), cursor.getString(36), cursor.getLong(37)
    )
  }

  /**
   * Wraps each row in FindChildrenWithParentAttributeByDomainItemIdAndLinkType, with the
   * relationship columns last.
   */
  public fun findChildrenWithParentAttributeByDomainItemIdAndLinkType(domainItemId: Long,
      linkType: Long?): Query<FindChildrenWithParentAttributeByDomainItemIdAndLinkType> =
      findChildrenWithParentAttributeByDomainItemIdAndLinkType(domainItemId, linkType) {
       // Positional order must match the 38-argument constructor. linkType_ is the 38th value.
       user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id,
      domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes, creationdate,
      createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, projectedstartdate,
      projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname,
      externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1, relateditemid2,
      subtenant, guid, sync_status, requires_user_action, parentAttributeDefinition, linkType_, ->
    FindChildrenWithParentAttributeByDomainItemIdAndLinkType(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action,
      parentAttributeDefinition,
      linkType_
    )
  }

  /**
   * Passes on items that have no related item type or have one fixed related item type, in every
   * status, DRAFT and DELETED included. The SQL text never changes, so it is built with the shared
   * Query factory, which gets a fixed identifier and listens only to DomainItem.
   */
  public fun <T : Any> findUnityDomainItems(mapper: (
    user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
    creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
    assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
    extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
    displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: String, requires_user_action: Boolean?,
  ) -> T): Query<T> = Query(578250874, arrayOf("DomainItem"), driver, "DomainItem.sq",
      "findUnityDomainItems",
      "SELECT di.user_id, di.internalid, di.version, di.geometry, di.externalid, di.domainitemtype_id, di.domainitemstatus_id, di.domainitempriority_id, di.domainitemreason_id, di.organisationalunit_id, di.address_id, di.notes, di.creationdate, di.createdbyuser_id, di.lastupdated, di.lastupdatedbyuser_id, di.assignedtouser_id, di.extras, di.projectedstartdate, di.projectedenddate, di.extensions, di.server_id, di.is_new, di.values_json, di.displaytype, di.displayname, di.externaldomainitemurl, di.externaldomainitemid, di.status, di.relateditemtype, di.relateditemid1, di.relateditemid2, di.subtenant, di.guid, di.sync_status, di.requires_user_action\nFROM DomainItem di\nWHERE di.relateditemtype IS NULL OR di.relateditemtype = 'GeoServices'") { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * DomainItem form of the query above; the same rows, with no extra filtering.
   */
  public fun findUnityDomainItems(): Query<DomainItem> = findUnityDomainItems {
             // The lambda parameters mirror the mapper signature one to one. Any added column must
             // be added here in the same slot.
             user_id, internalid, version, geometry, externalid, domainitemtype_id,
      domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id,
      notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id,
      extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json,
      displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype,
      relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Yields exactly one row, because SELECT EXISTS returns 0 or 1 and never NULL, so the '!!' on
   * column 0 holds. true means a row with this internal id and this exact status is stored. Asking
   * for COMPLETE gives false for an item that exists only as a DRAFT.
   */
  public fun checkIfDomainItemExists(internalid: Long, status: String): Query<Boolean> =
      CheckIfDomainItemExistsQuery(internalid, status) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Looks up by the externalid column and compares domainItemClassificationId with the
   * relateditemtype column. When an internal id has a DRAFT row, only that row is passed on;
   * otherwise its COMPLETE row is. DELETED rows never match.
   */
  public fun <T : Any> findByExternalIdAndDomainItemClassificationId(
    externalId: String?,
    domainItemClassificationId: String?,
    mapper: (
      user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
      domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
      domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
      creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
      assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
      extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
      displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
      relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
      guid: String?, sync_status: String, requires_user_action: Boolean?,
    ) -> T,
  ): Query<T> = FindByExternalIdAndDomainItemClassificationIdQuery(externalId,
      domainItemClassificationId) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * DomainItem form. With both arguments null it returns the items that have neither an externalid
   * nor a related item type.
   */
  public fun findByExternalIdAndDomainItemClassificationId(externalId: String?,
      domainItemClassificationId: String?): Query<DomainItem> =
      findByExternalIdAndDomainItemClassificationId(externalId, domainItemClassificationId) {
       // Positional values from the cursor, in SELECT order.
       user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id,
      domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes, creationdate,
      createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, projectedstartdate,
      projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname,
      externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1, relateditemid2,
      subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Matches the externalid column, not externaldomainitemid, against every value in the
   * collection. There is no status test, so a DRAFT, a COMPLETE and a DELETED row of one item all
   * appear.
   */
  public fun <T : Any> findByExternalIds(externalid: Collection<String>, mapper: (
    user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
    creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
    assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
    extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
    displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: String, requires_user_action: Boolean?,
  ) -> T): Query<T> = FindByExternalIdsQuery(externalid) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * DomainItem form of the lookup by a collection of externalid values.
   */
  public fun findByExternalIds(externalid: Collection<String>): Query<DomainItem> =
      findByExternalIds(externalid) {
       // externalid_ keeps the row's value apart from the method's externalid collection
       // parameter, which the lambda parameter would otherwise shadow.
       user_id, internalid, version, geometry, externalid_, domainitemtype_id, domainitemstatus_id,
      domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes, creationdate,
      createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, projectedstartdate,
      projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname,
      externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1, relateditemid2,
      subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid_,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Returns all rows of one domain item type in any status. domainItemTypeId is non-null, so the
   * SQL text is fixed with "=" and the query keeps one identifier.
   */
  public fun <T : Any> findByDomainItemTypeId(domainItemTypeId: String, mapper: (
    user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
    creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
    assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
    extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
    displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: String, requires_user_action: Boolean?,
  ) -> T): Query<T> = FindByDomainItemTypeIdQuery(domainItemTypeId) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * DomainItem form. The result includes DELETED rows, and both rows of an item that has a DRAFT
   * and a COMPLETE.
   */
  public fun findByDomainItemTypeId(domainItemTypeId: String): Query<DomainItem> =
      findByDomainItemTypeId(domainItemTypeId) {
       // Values in cursor order, passed unchanged.
       user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id,
      domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes, creationdate,
      createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, projectedstartdate,
      projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname,
      externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1, relateditemid2,
      subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Returns rows of one related item type that are DELETED and still UNSYNCED.
   * updateDeleteStatusForDomainItems sets exactly this pair of values, so an item it marks is
   * found here until its sync_status is changed, for example through updateDomainItemSyncStatus.
   */
  public fun <T : Any> findDeletedForms(relatedItemType: String?, mapper: (
    user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
    creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
    assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
    extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
    displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: String, requires_user_action: Boolean?,
  ) -> T): Query<T> = FindDeletedFormsQuery(relatedItemType) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * DomainItem form of the pending deletions of one related item type.
   */
  public fun findDeletedForms(relatedItemType: String?): Query<DomainItem> =
      findDeletedForms(relatedItemType) {
             // Cursor-ordered arguments to the DomainItem constructor.
             user_id, internalid, version, geometry, externalid, domainitemtype_id,
      domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id,
      notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id,
      extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json,
      displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype,
      relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Returns children that are DELETED, are reached through a DELETED relationship whose parent is
   * COMPLETE and has parentRelatedItemType, and whose own type is childRelatedItemType. All of
   * these conditions must hold together. A DELETED child whose link is still active is left out.
   */
  public fun <T : Any> findDeletedAssociatedAssetsWithRelatedItemTypeOf(
    childRelatedItemType: String?,
    parentRelatedItemType: String?,
    mapper: (
      user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
      domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
      domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
      creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
      assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
      extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
      displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
      relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
      guid: String?, sync_status: String, requires_user_action: Boolean?,
    ) -> T,
  ): Query<T> = FindDeletedAssociatedAssetsWithRelatedItemTypeOfQuery(childRelatedItemType,
      parentRelatedItemType) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * DomainItem form. The nested EXISTS tests keep one row per child row even when several deleted
   * links qualify.
   */
  public fun findDeletedAssociatedAssetsWithRelatedItemTypeOf(childRelatedItemType: String?,
      parentRelatedItemType: String?): Query<DomainItem> =
      findDeletedAssociatedAssetsWithRelatedItemTypeOf(childRelatedItemType, parentRelatedItemType) {
             // Values passed in SELECT order.
             user_id, internalid, version, geometry, externalid, domainitemtype_id,
      domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id,
      notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id,
      extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json,
      displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype,
      relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Same test as findDeletedAssociatedAssetsWithRelatedItemTypeOf, except that the parent is fixed
   * by internal id instead of by type. The parent must still be COMPLETE, so a parent that exists
   * only as a DRAFT yields nothing.
   */
  public fun <T : Any> findDeletedAssociatedAssetsForParentInternalId(
    childRelatedItemType: String?,
    parentInternalId: Long,
    mapper: (
      user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
      domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
      domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
      creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
      assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
      extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
      displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
      relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
      guid: String?, sync_status: String, requires_user_action: Boolean?,
    ) -> T,
  ): Query<T> = FindDeletedAssociatedAssetsForParentInternalIdQuery(childRelatedItemType,
      parentInternalId) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * DomainItem form for one parent.
   */
  public fun findDeletedAssociatedAssetsForParentInternalId(childRelatedItemType: String?,
      parentInternalId: Long): Query<DomainItem> =
      findDeletedAssociatedAssetsForParentInternalId(childRelatedItemType, parentInternalId) {
             // Values passed in SELECT order to DomainItem.
             user_id, internalid, version, geometry, externalid, domainitemtype_id,
      domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id,
      notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id,
      extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json,
      displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype,
      relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Differs from the associated-asset form in the child test: here the child must not be DELETED.
   * It therefore finds live children whose link to a COMPLETE parent of the given type has been
   * deleted, while the asset form finds children deleted together with their link.
   */
  public fun <T : Any> findDeletedWorkActivitiesWithRelatedItemTypeOf(
    childRelatedItemType: String?,
    parentRelatedItemType: String?,
    mapper: (
      user_id: String?, internalid: Long, version: Long, geometry: String?, externalid: String?,
      domainitemtype_id: String, domainitemstatus_id: String, domainitempriority_id: String?,
      domainitemreason_id: String?, organisationalunit_id: String?, address_id: Long?, notes: String?,
      creationdate: Long?, createdbyuser_id: String?, lastupdated: Long?, lastupdatedbyuser_id: String?,
      assignedtouser_id: String?, extras: String?, projectedstartdate: Long?, projectedenddate: Long?,
      extensions: String?, server_id: String?, is_new: Boolean, values_json: ValuesJson?, displaytype: String?,
      displayname: String?, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
      relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
      guid: String?, sync_status: String, requires_user_action: Boolean?,
    ) -> T,
  ): Query<T> = FindDeletedWorkActivitiesWithRelatedItemTypeOfQuery(childRelatedItemType,
      parentRelatedItemType) { cursor ->
    mapper(
      cursor.getString(0), cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3),
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11),
      cursor.getLong(12), cursor.getString(13), cursor.getLong(14), cursor.getString(15),
      cursor.getString(16), cursor.getString(17), cursor.getLong(18), cursor.getLong(19),
      cursor.getString(20), cursor.getString(21), cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * DomainItem form, with one row per qualifying child row.
   */
  public fun findDeletedWorkActivitiesWithRelatedItemTypeOf(childRelatedItemType: String?,
      parentRelatedItemType: String?): Query<DomainItem> =
      findDeletedWorkActivitiesWithRelatedItemTypeOf(childRelatedItemType, parentRelatedItemType) {
             // Cursor-ordered values handed to the constructor.
             user_id, internalid, version, geometry, externalid, domainitemtype_id,
      domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id,
      notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id,
      extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json,
      displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype,
      relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action, ->
    DomainItem(
      user_id,
      internalid,
      version,
      geometry,
      externalid,
      domainitemtype_id,
      domainitemstatus_id,
      domainitempriority_id,
      domainitemreason_id,
      organisationalunit_id,
      address_id,
      notes,
      creationdate,
      createdbyuser_id,
      lastupdated,
      lastupdatedbyuser_id,
      assignedtouser_id,
      extras,
      projectedstartdate,
      projectedenddate,
      extensions,
      server_id,
      is_new,
      values_json,
      displaytype,
      displayname,
      externaldomainitemurl,
      externaldomainitemid,
      status,
      relateditemtype,
      relateditemid1,
      relateditemid2,
      subtenant,
      guid,
      sync_status,
      requires_user_action
    )
  }

  /**
   * Adds one row with all 36 columns. Unlike updateOrInsert it uses plain INSERT, so a row that
   * breaks a uniqueness or primary key constraint makes the driver fail instead of replacing the
   * stored row.
   */
  public fun insert(DomainItem : DomainItem): QueryResult<Long> {
    // trimMargin strips each leading bar and its indentation, leaving one statement with 36
    // placeholders, the same number passed as the parameter count. The fixed identifier lets the
    // driver reuse the prepared statement.
    val _result = driver.execute(922492467, """
        |INSERT INTO DomainItem (user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 36) {
          // Bind indexes are 0-based and follow the column list. Shifting one index stores every
          // later value in the wrong column, and a swap between two columns of the same type would
          // not be caught here.
          bindString(0, DomainItem.user_id)
          // internalid and version are non-null Long values, matching the '!!' reads at cursor
          // indexes 1 and 2.
          bindLong(1, DomainItem.internalid)
          bindLong(2, DomainItem.version)
          bindString(3, DomainItem.geometry)
          bindString(4, DomainItem.externalid)
          // externalid is nullable; the next two fields are non-null, matching the '!!' reads at
          // indexes 5 and 6.
          bindString(5, DomainItem.domainitemtype_id)
          bindString(6, DomainItem.domainitemstatus_id)
          bindString(7, DomainItem.domainitempriority_id)
          bindString(8, DomainItem.domainitemreason_id)
          bindString(9, DomainItem.organisationalunit_id)
          // address_id is a nullable Long; a null binds SQL NULL.
          bindLong(10, DomainItem.address_id)
          bindString(11, DomainItem.notes)
          bindLong(12, DomainItem.creationdate)
          bindString(13, DomainItem.createdbyuser_id)
          bindLong(14, DomainItem.lastupdated)
          bindString(15, DomainItem.lastupdatedbyuser_id)
          bindString(16, DomainItem.assignedtouser_id)
          bindString(17, DomainItem.extras)
          bindLong(18, DomainItem.projectedstartdate)
          bindLong(19, DomainItem.projectedenddate)
          bindString(20, DomainItem.extensions)
          bindString(21, DomainItem.server_id)
          // is_new is bound as a Boolean and read back with getBoolean at index 22, where '!!'
          // requires it to be present.
          bindBoolean(22, DomainItem.is_new)
          // The adapter turns values_json into text. A null object binds NULL and is never passed
          // to encode, mirroring the null check before decode in the readers.
          bindString(23, DomainItem.values_json?.let { DomainItemAdapter.values_jsonAdapter.encode(it) })
          bindString(24, DomainItem.displaytype)
          bindString(25, DomainItem.displayname)
          bindString(26, DomainItem.externaldomainitemurl)
          bindString(27, DomainItem.externaldomainitemid)
          // status holds the value the readers compare with DRAFT, COMPLETE and DELETED.
          bindString(28, DomainItem.status)
          bindString(29, DomainItem.relateditemtype)
          bindString(30, DomainItem.relateditemid1)
          bindString(31, DomainItem.relateditemid2)
          bindString(32, DomainItem.subtenant)
          bindString(33, DomainItem.guid)
          // sync_status is bound from a non-null field. The readers compare it with UNSYNCED and
          // SYNCED and read it with '!!'.
          bindString(34, DomainItem.sync_status)
          // requires_user_action is nullable and read back without '!!' at index 35.
          bindBoolean(35, DomainItem.requires_user_action)
        }
    // Notifies every listener registered on DomainItem, so live Query objects re-run. The
    // identifier matches the one passed to execute.
    notifyQueries(922492467) { emit ->
      emit("DomainItem")
    }
    // Returns the driver's result unchanged; nothing here reads it.
    return _result
  }

  /**
   * INSERT OR REPLACE removes any stored row that conflicts with the new one on a uniqueness or
   * primary key constraint, then inserts. All 36 columns therefore come from the argument, and no
   * old value survives, values_json included.
   */
  public fun updateOrInsert(DomainItem : DomainItem): QueryResult<Long> {
    // trimIndent is used because this SQL has no bar prefixes. The statement text and placeholder
    // count are the same as in insert.
    val _result = driver.execute(242846687, """
        INSERT OR REPLACE INTO DomainItem (user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent(), 36) {
          // Same indexes and types as insert. The two bind blocks must stay in step with each
          // other and with the column list.
          bindString(0, DomainItem.user_id)
          bindLong(1, DomainItem.internalid)
          bindLong(2, DomainItem.version)
          bindString(3, DomainItem.geometry)
          bindString(4, DomainItem.externalid)
          bindString(5, DomainItem.domainitemtype_id)
          bindString(6, DomainItem.domainitemstatus_id)
          bindString(7, DomainItem.domainitempriority_id)
          bindString(8, DomainItem.domainitemreason_id)
          bindString(9, DomainItem.organisationalunit_id)
          bindLong(10, DomainItem.address_id)
          bindString(11, DomainItem.notes)
          bindLong(12, DomainItem.creationdate)
          bindString(13, DomainItem.createdbyuser_id)
          bindLong(14, DomainItem.lastupdated)
          bindString(15, DomainItem.lastupdatedbyuser_id)
          bindString(16, DomainItem.assignedtouser_id)
          bindString(17, DomainItem.extras)
          bindLong(18, DomainItem.projectedstartdate)
          bindLong(19, DomainItem.projectedenddate)
          bindString(20, DomainItem.extensions)
          bindString(21, DomainItem.server_id)
          bindBoolean(22, DomainItem.is_new)
          // A null values_json binds NULL, which leaves the replaced row with no JSON at all.
          bindString(23, DomainItem.values_json?.let { DomainItemAdapter.values_jsonAdapter.encode(it) })
          bindString(24, DomainItem.displaytype)
          bindString(25, DomainItem.displayname)
          bindString(26, DomainItem.externaldomainitemurl)
          bindString(27, DomainItem.externaldomainitemid)
          bindString(28, DomainItem.status)
          bindString(29, DomainItem.relateditemtype)
          bindString(30, DomainItem.relateditemid1)
          bindString(31, DomainItem.relateditemid2)
          bindString(32, DomainItem.subtenant)
          bindString(33, DomainItem.guid)
          bindString(34, DomainItem.sync_status)
          bindBoolean(35, DomainItem.requires_user_action)
        }
    // Listeners on DomainItem re-run after the replace, with the same single table emitted as for
    // insert.
    notifyQueries(242846687) { emit ->
      emit("DomainItem")
    }
    return _result
  }

  /**
   * Promotes to COMPLETE the DRAFT children of one parent whose relateditemtype equals
   * relatedType. Children of other types, and the parent itself, keep their status.
   */
  public fun updateChildDraftsToComplete(relatedType: String?, parentDomainItemId: Long):
      QueryResult<Long> {
    // The operator depends on null because "= NULL" never matches in SQL.
    val _result = driver.execute(null, """
        |UPDATE DomainItem SET status = 'COMPLETE'
        |WHERE status = 'DRAFT' AND relateditemtype ${ if (relatedType == null) "IS" else "=" } ?
        |    AND internalid IN (SELECT childDomainItem FROM DomainItemRelationship WHERE parentDomainItem = ?)
        """.trimMargin(), 2) {
          // relatedType fills the placeholder after IS or =, and parentDomainItemId fills the one
          // inside the subquery; the order follows their position in the SQL text.
          bindString(0, relatedType)
          bindLong(1, parentDomainItemId)
        }
    // Notifies listeners of both tables, so queries that join DomainItemRelationship re-run as
    // well, although only DomainItem rows change.
    notifyQueries(-610623969) { emit ->
      emit("DomainItem")
      emit("DomainItemRelationship")
    }
    // The result is the driver's, returned unchanged.
    return _result
  }

  // The public reads over the query classes below. Each row goes through the row reader named
  // for its query, and the DomainItem forms pass the constructor as the mapper.

  public fun selectAll(): Query<DomainItem> = Query(-1101549101, arrayOf("DomainItem"), driver,
      "DomainItem.sq", "selectAll", "SELECT DomainItem.user_id, DomainItem.internalid, DomainItem.version, DomainItem.geometry, DomainItem.externalid, DomainItem.domainitemtype_id, DomainItem.domainitemstatus_id, DomainItem.domainitempriority_id, DomainItem.domainitemreason_id, DomainItem.organisationalunit_id, DomainItem.address_id, DomainItem.notes, DomainItem.creationdate, DomainItem.createdbyuser_id, DomainItem.lastupdated, DomainItem.lastupdatedbyuser_id, DomainItem.assignedtouser_id, DomainItem.extras, DomainItem.projectedstartdate, DomainItem.projectedenddate, DomainItem.extensions, DomainItem.server_id, DomainItem.is_new, DomainItem.values_json, DomainItem.displaytype, DomainItem.displayname, DomainItem.externaldomainitemurl, DomainItem.externaldomainitemid, DomainItem.status, DomainItem.relateditemtype, DomainItem.relateditemid1, DomainItem.relateditemid2, DomainItem.subtenant, DomainItem.guid, DomainItem.sync_status, DomainItem.requires_user_action\nFROM DomainItem") { cursor ->
    mapSelectAllRow(::DomainItem, cursor)
  }

  /**
   * Counts the rows that getUnsyncedDomainItems returns, grouped by related item type. For
   * example, three unsynced COMPLETE rows of type A and two with no type give (A, 3) and (null,
   * 2). COUNT(*) is never NULL, so the '!!' on column 1 holds.
   */
  public fun <T : Any> findCountOfUnsyncedDomainItems(mapper: (relateditemtype: String?, COUNT: Long) -> T):
      Query<T> = Query(-1584135270, arrayOf("DomainItem"), driver, "DomainItem.sq",
      "findCountOfUnsyncedDomainItems",
      "SELECT relateditemtype, COUNT(*)\nFROM DomainItem\nWHERE sync_status = 'UNSYNCED' AND status = 'COMPLETE'\nGROUP BY relateditemtype") { cursor ->
    mapper(cursor.getString(0), cursor.getLong(1)!!)
  }

  /**
   * Wraps each group in FindCountOfUnsyncedDomainItems. A type with no pending rows produces no
   * row rather than a zero count.
   */
  public fun findCountOfUnsyncedDomainItems(): Query<FindCountOfUnsyncedDomainItems> = findCountOfUnsyncedDomainItems { relateditemtype, COUNT ->
    FindCountOfUnsyncedDomainItems(relateditemtype, COUNT)
  }

  /**
   * Per domain item type, typeCount counts the rows a DRAFT-over-COMPLETE lookup would show, and
   * syncedCount counts those marked SYNCED. For example, item 1 stored as COMPLETE and DRAFT plus
   * item 2 stored as a SYNCED COMPLETE give typeCount 2, because item 1's COMPLETE row is skipped,
   * and syncedCount 1 if item 1's draft is not synced.
   */
  public fun getDomainItemCounts(): Query<GetDomainItemCounts> = Query(-1946217373,
      arrayOf("DomainItem"), driver, "DomainItem.sq", "getDomainItemCounts", """
      |SELECT domainitemtype_id,
      |COUNT(*) typeCount,
      |SUM(CASE WHEN di.sync_status = 'SYNCED' THEN 1 ELSE 0 END) syncedCount
      |FROM DomainItem di
      |WHERE (di.status = 'DRAFT' OR (di.status = 'COMPLETE' AND NOT EXISTS (SELECT 1 FROM DomainItem di1 WHERE di1.internalid = di.internalid AND di1.status = 'DRAFT')))
      |GROUP BY domainitemtype_id
      """.trimMargin()) { cursor ->
    getDomainItemCountsMapper(::getDomainItemCountsCreator, cursor)
  }

  /**
   * The rows whose externaldomainitemid is in externalIds, together with the new items (no
   * externaldomainitemid yet) of each related item type whose query id is -1.
   */
  public fun findByExternalDomainItemIdsAlongWithNewDomainItems(
    externalIds: Collection<String>,
    queryId1: Long, relatedItemType1: String?,
    queryId2: Long, relatedItemType2: String?,
    queryId3: Long, relatedItemType3: String?,
    queryId4: Long, relatedItemType4: String?,
    queryId5: Long, relatedItemType5: String?,
    queryId6: Long, relatedItemType6: String?,
  ): Query<DomainItem> = FindByExternalDomainItemIdsAlongWithNewDomainItemsQuery(externalIds,
      listOf(queryId1 to relatedItemType1, queryId2 to relatedItemType2,
      queryId3 to relatedItemType3, queryId4 to relatedItemType4, queryId5 to relatedItemType5,
      queryId6 to relatedItemType6)) { cursor -> mapSelectAllRow(::DomainItem, cursor) }

  /**
   * Goes through mapFindByInternalIdRow with the DomainItem constructor as mapper. An id whose
   * only stored row is DELETED gives an empty result, which callers see as no item.
   */
  public fun findByInternalId(id: Long): Query<DomainItem> =
      FindByInternalIdQuery(id) { cursor -> mapFindByInternalIdRow(::DomainItem, cursor) }

  /**
   * Applies the same per-id choice as findByInternalId to a whole collection, with one placeholder
   * per id. There is no ORDER BY, so rows come in whatever order the database yields.
   */
  public fun findByInternalIds(ids: Collection<Long>): Query<DomainItem> =
      FindByInternalIdsQuery(ids) { cursor -> mapFindByInternalIdsRow(::DomainItem, cursor) }

  /**
   * Matches the externalid column with the DRAFT-over-COMPLETE choice. A null externalId finds
   * items that have no externalid.
   */
  public fun findByExternalId(externalId: String?): Query<DomainItem> =
      FindByExternalIdQuery(externalId) { cursor -> mapFindByExternalIdRow(::DomainItem, cursor) }

  /**
   * Unlike findByInternalId, the caller names the status and no preference applies, so asking for
   * COMPLETE returns the COMPLETE row even when a DRAFT exists.
   */
  public fun findByIdAndStatus(id: Long, status: String): Query<DomainItem> =
      FindByIdAndStatusQuery(id, status) { cursor -> mapFindByIdAndStatusRow(::DomainItem, cursor) }

  /**
   * Returns rows of one related item type in one exact status. The row reader's parameter names
   * differ from DomainItem's, but values pass by position, so DomainItem receives the columns in
   * SELECT order.
   */
  public fun findByRelatedItemTypeAndStatus(relateditemtype: String?, status: String):
      Query<DomainItem> = FindByRelatedItemTypeAndStatusQuery(relateditemtype, status) { cursor ->
    findByRelatedItemTypeAndStatusMapper(::DomainItem, cursor)
  }

  /**
   * server_id travels into the query class as its id field and is compared with IS when null. A
   * null argument therefore finds the rows of that status that have no server_id.
   */
  public fun findByServerIdAndStatus(server_id: String?, status: String): Query<DomainItem> =
      FindByServerIdAndStatusQuery(server_id, status) { cursor ->
    findByServerIdAndStatusMapper(::DomainItem, cursor)
  }

  /**
   * Each row carries the 36 item columns followed by the relationship summary and the joined
   * address columns, read by position into FindDomainItemsForApplication. Only DRAFT rows, and
   * COMPLETE rows without a DRAFT, of the listed types are included, newest lastupdated first.
   */
  public fun findDomainItemsForApplication(domainitemtypeIds: Collection<String>):
      Query<FindDomainItemsForApplication> = FindDomainItemsForApplicationQuery(domainitemtypeIds)
      { cursor -> findDomainItemsForApplicationMapper(::FindDomainItemsForApplication, cursor) }

  /**
   * Same selection as findDomainItemsForApplication, further limited to items assigned to one of
   * userIds or to nobody. An unassigned item is therefore returned for every caller.
   */
  public fun findDomainItemsForUsersAndApplication(userIds: Collection<String>,
      domainitemtypeIds: Collection<String>): Query<FindDomainItemsForUsersAndApplication> =
      FindDomainItemsForUsersAndApplicationQuery(userIds, domainitemtypeIds) { cursor ->
    findDomainItemsForUsersAndApplicationMapper(::FindDomainItemsForUsersAndApplication, cursor)
  }

  /**
   * Returns parents linked to the child through relationships with linkType 0, in any status. It
   * is the upward counterpart of findAssociatedAssetsByParentId.
   */
  public fun findParents(childDomainItemId: Long): Query<DomainItem> =
      FindParentsQuery(childDomainItemId) { cursor -> findParentsMapper(::DomainItem, cursor) }

  /**
   * The query class tests queryId = -1 inside the WHERE clause, so any other value returns no rows
   * at all. With -1 it returns the items of the type that have no external domain item id, DRAFT
   * preferred over COMPLETE, newest first.
   */
  public fun findNewDomainItems(queryId: Long, relateditemtype: String?): Query<DomainItem> =
      FindNewDomainItemsQuery(queryId, relateditemtype) { cursor ->
    mapSelectAllRow(::DomainItem, cursor)
  }

  /**
   * Returns rows whose externaldomainitemid is in the list, DRAFT preferred over COMPLETE, newest
   * lastupdated first. The type is not tested.
   */
  public fun findByExternalDomainItemIds(externalIds: Collection<String>): Query<DomainItem> =
      FindByExternalDomainItemIdsQuery(externalIds) { cursor ->
    findByExternalDomainItemIdsMapper(::DomainItem, cursor)
  }

  /**
   * Returns rows whose externaldomainitemid is in the list and whose relateditemtype matches the
   * argument (IS for null), DRAFT preferred over COMPLETE, newest first. A NULL
   * externaldomainitemid never satisfies the IN test, so items without one are not in the result.
   */
  public fun findByExternalDomainItemIdsAndRelatedItemTypeAlongWithNewDomainItems(
      externalIds: Collection<String>, relateditemtype: String?): Query<DomainItem> =
      FindByExternalDomainItemIdsAndRelatedItemTypeAlongWithNewDomainItemsQuery(externalIds,
      relateditemtype) { cursor -> mapSelectAllRow(::DomainItem, cursor) }

  /**
   * A queryId of -1 adds the items of the type that have no external domain item id; any other
   * value returns only the listed ids. For example, ids [a, b] with queryId 7 give only the rows
   * for a and b, while the same ids with -1 also give every new item of the type.
   */
  public fun findByExternalIdsForTypeAlongWithNewItems(relatedItemType: String?,
      externalIds: Collection<String>, queryId: Long): Query<DomainItem> =
      FindByExternalIdsForTypeAlongWithNewItemsQuery(relatedItemType, externalIds, queryId) {
      // Rows are read by the selectAll reader, since the SELECT lists the same 36 columns in the
      // same order.
      cursor -> mapSelectAllRow(::DomainItem, cursor) }

  /**
   * Returns internal ids of the rows with a listed external domain item id under the given url, in
   * any status. An item stored as DRAFT and COMPLETE yields its id twice.
   */
  public fun findIdsByExternalDomainItemIdsAndBaseURL(externaldomainitemids: Collection<String>,
      externaldomainitemurl: String?): Query<Long> =
      FindIdsByExternalDomainItemIdsAndBaseURLQuery(externaldomainitemids, externaldomainitemurl) {
      // The reader takes column 0 with '!!'.
      cursor -> findIdsByExternalDomainItemIdsAndBaseURLMapper(cursor) }

  /**
   * Returns the internal ids of every child of the parent, whatever the link type or status, minus
   * the ids in childInternalIdsThatShouldNotBeDeleted.
   */
  public fun findChildIdsByParentExcluding(parentDomainItem: Long,
      childInternalIdsThatShouldNotBeDeleted: Collection<Long>): Query<Long> =
      FindChildIdsByParentExcludingQuery(parentDomainItem, childInternalIdsThatShouldNotBeDeleted) {
      // Single-column read of the child id; the '!!' makes a NULL throw.
      cursor -> cursor.getLong(0)!! }

  /**
   * Returns internal ids of the rows whose externalid column is in the list, in any status.
   * Duplicates come back when several rows share an externalid.
   */
  public fun getInternalIdsByExternalIds(externalIds: Collection<String>): Query<Long> =
      GetInternalIdsByExternalIdsQuery(externalIds) { cursor -> cursor.getLong(0)!! }

  /**
   * Per domain item type, counts the items assigned to userId whose domainitemstatus_id is listed,
   * after the DRAFT-over-COMPLETE choice. A new count and a synced count come alongside.
   */
  public fun getActiveDomainItemCountsForUser(userId: String?,
      domainItemStatusIds: Collection<String>): Query<GetActiveDomainItemCountsForUser> =
      GetActiveDomainItemCountsForUserQuery(userId, domainItemStatusIds) { cursor ->
    getActiveDomainItemCountsForUserMapper(::getActiveDomainItemCountsForUserCreator, cursor)
  }

  /**
   * Like getActiveDomainItemCountsForUser, but the extra column counts items whose priority is in
   * priorityIds, and there is no synced count.
   */
  public fun getActiveDomainItemCountsWithPriorityForUser(priorityIds: Collection<String>,
      userId: String?, domainItemStatusIds: Collection<String>):
      Query<GetActiveDomainItemCountsWithPriorityForUser> =
      GetActiveDomainItemCountsWithPriorityForUserQuery(priorityIds, userId, domainItemStatusIds) {
      // The row reader builds GetActiveDomainItemCountsWithPriorityForUser through its creator.
      // Columns are read in the order type, count, priority count, new count.
      cursor -> getActiveDomainItemCountsWithPriorityForUserMapper(
      ::getActiveDomainItemCountsWithPriorityForUserCreator, cursor) }

  /**
   * Counts per type the items with neither relateditemid1 nor relateditemtype, after the
   * DRAFT-over-COMPLETE choice. The query binds this single string to one placeholder inside IN,
   * so it is compared whole against domainitemtype_id.
   */
  public fun getExternalDomainItemCounts(domainItemTypeIds: String):
      Query<GetExternalDomainItemCounts> = GetExternalDomainItemCountsQuery(domainItemTypeIds) {
      // COUNT comes first in the SELECT, so the reader takes the Long at index 0 and the type at
      // index 1.
      cursor -> getExternalDomainItemCountsMapper(::getExternalDomainItemCountsCreator, cursor) }

  /**
   * Removes only the row with this exact status. Deleting the DRAFT of an item leaves its COMPLETE
   * row, which findByInternalId then returns again.
   */
  public fun deleteByIdAndStatus(internalid: Long, status: String): QueryResult<Long> {
    // The SQL is fixed, so the identifier is too. The two placeholders take the internal id, then
    // the status.
    val result = driver.execute(-572834862, """
        |DELETE FROM DomainItem
        |WHERE internalid = ? AND status = ?
        """.trimMargin(), 2) {
      bindLong(0, internalid)
      bindString(1, status)
    }
    // DomainItem listeners re-run after the delete.
    notifyQueries(-572834862) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Deletes the rows of the listed ids that have this status. For ids [4, 7, 9], the ids bind at
   * 0, 1 and 2 and the status at 3, four parameters in all.
   */
  public fun deleteByIdsAndStatus(internalid: Collection<Long>, status: String):
      QueryResult<Long> {
    // createArguments builds the parenthesised list with one '?' per id, so the SQL text depends
    // on the collection size. That is why execute gets a null identifier instead of a reusable
    // statement.
    val internalidIndexes = createArguments(count = internalid.size)
    val result = driver.execute(null, """
        |DELETE FROM DomainItem
        |WHERE internalid IN $internalidIndexes AND status = ?
        """.trimMargin(), 1 + internalid.size) {
      // A manual counter walks the collection in iteration order, which is the order of the
      // placeholders.
      var parameterIndex = 0
      for (item in internalid) {
        bindLong(parameterIndex, item)
        parameterIndex++
      }
      // The status placeholder follows all id placeholders, so its index equals the collection
      // size.
      bindString(internalid.size, status)
    }
    // A fixed identifier is still passed to notifyQueries, with DomainItem as the only table
    // emitted.
    notifyQueries(-559567027) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Deletes the COMPLETE domain items linked as children of the parent through
   * DomainItemRelationship, except the listed internal ids.
   */
  public fun deletePelnetixDomainItemByParent(parentDomainItem: Long, internalid: Collection<Long>):
      QueryResult<Long> {
    // Builds the placeholder list for the ids to keep, one '?' each.
    val internalidIndexes = createArguments(count = internalid.size)
    // The identifier is null because the NOT IN list varies with the collection size.
    val result = driver.execute(null, """
        |DELETE FROM DomainItem
        |WHERE internalid IN (SELECT childDomainItem FROM DomainItemRelationship WHERE parentDomainItem = ?)
        |    AND status = 'COMPLETE' AND internalid NOT IN $internalidIndexes
        """.trimMargin(), 1 + internalid.size) {
      // The parent id takes index 0, since its placeholder comes first in the SQL text.
      bindLong(0, parentDomainItem)
      // Kept ids bind from index 1 onward; for [5, 6] they go to indexes 1 and 2, three parameters
      // in all.
      internalid.forEachIndexed { index, item ->
        bindLong(index + 1, item)
      }
    }
    // Only DomainItem is emitted; relationship rows are not deleted here.
    notifyQueries(1209764188) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Deletes the COMPLETE domain items linked as children of the parent through
   * DomainItemRelationship.
   */
  public fun deletePelnetixActivityByParent(parentDomainItem: Long): QueryResult<Long> {
    // Removes every COMPLETE child of the parent, whatever the link type. DRAFT and DELETED child
    // rows stay, and relationship rows are left in place.
    val result = driver.execute(-1937604221, """
        |DELETE FROM DomainItem
        |WHERE internalid IN (SELECT childDomainItem FROM DomainItemRelationship WHERE parentDomainItem = ?)
        |    AND status = 'COMPLETE'
        """.trimMargin(), 1) {
      // The one placeholder is the parent id in the subquery.
      bindLong(0, parentDomainItem)
    }
    notifyQueries(-1937604221) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Removes every row with this internal id regardless of status, DRAFT and COMPLETE alike.
   * deleteByIdAndStatus is the form that spares one of them.
   */
  public fun deleteById(internalid: Long): QueryResult<Long> {
    val result = driver.execute(843224727, """
        |DELETE FROM DomainItem
        |WHERE internalid = ?
        """.trimMargin(), 1) {
      bindLong(0, internalid)
    }
    notifyQueries(843224727) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Changes domainitemstatus_id, not the status column, on every row with this internal id, DRAFT
   * and COMPLETE alike.
   */
  public fun updateDomainItemStatus(domainItemStatusId: String, internalid: Long):
      QueryResult<Long> {
    val result = driver.execute(-1569400020, """
        |UPDATE DomainItem
        |SET domainitemstatus_id = ?
        |WHERE internalid = ?
        """.trimMargin(), 2) {
      // The new status id is bound first because SET comes before WHERE in the SQL text.
      bindString(0, domainItemStatusId)
      bindLong(1, internalid)
    }
    notifyQueries(-1569400020) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Sets values_json on the rows of this internal id that also pass the status test in the WHERE
   * clause. A null values_json clears the column.
   */
  public fun updateValuesJsonByInternalidAndStatus(values_json: ValuesJson?, internalid:
      Long): QueryResult<Long> {
    val result = driver.execute(1036946765,
        """
        |UPDATE DomainItem
        |SET values_json = ?
        |WHERE internalid = ? AND status = "COMPLETE"
        """.trimMargin(), 2) {
      // The adapter encodes the object to text; a null binds NULL without calling encode.
      bindString(0, values_json?.let{ DomainItemAdapter.values_jsonAdapter.encode(it) })
      bindLong(1, internalid)
    }
    notifyQueries(1036946765) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Sets values_json on every row with this internal id, whatever its status.
   */
  public fun updateValuesJsonByInternalId(values_json: ValuesJson?, internalid: Long):
      QueryResult<Long> {
    val result = driver.execute(1104517852, """
        |UPDATE DomainItem
        |SET values_json = ?
        |WHERE internalid = ?
        """.trimMargin(), 2) {
      // Uses the same encoding as the status-limited form.
      bindString(0, values_json?.let{ DomainItemAdapter.values_jsonAdapter.encode(it) })
      bindLong(1, internalid)
    }
    notifyQueries(1104517852) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Deletes every row of one related item type, in any status. A null argument deletes the rows
   * that have no related item type, through the IS test.
   */
  public fun deleteByRelatedItemType(relateditemtype: String?): QueryResult<Long> {
    // The identifier is null because the operator before the placeholder depends on the argument.
    val result = driver.execute(null, """
        |DELETE FROM DomainItem
        |WHERE relateditemtype ${ if (relateditemtype == null) "IS" else "=" } ?
        """.trimMargin(), 1) {
      bindString(0, relateditemtype)
    }
    notifyQueries(-662822340) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Deletes all domain items of the given type, but keeps items whose
   * domainitemstatus_id is '-1' and items whose sync_status is UNSYNCED.
   */
  public fun deleteByRelatedItemTypeKeepingDraftsAndUnsynced(relateditemtype: String?):
      QueryResult<Long> {
    // A != comparison with NULL evaluates to NULL, so rows whose domainitemstatus_id or
    // sync_status is NULL are kept as well. A SYNCED row with the excluded status id stays, while
    // a SYNCED row with any other status id is removed.
    val result = driver.execute(null, """
        |DELETE FROM DomainItem
        |WHERE relateditemtype ${ if (relateditemtype == null) "IS" else "=" } ? AND
        |    domainitemstatus_id != '-1' AND
        |    sync_status != 'UNSYNCED'
        """.trimMargin(), 1) {
      // The single placeholder takes the type after IS or =.
      bindString(0, relateditemtype)
    }
    notifyQueries(1911533207) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Marks every row with this internal id UNSYNCED. A COMPLETE row then joins
   * getUnsyncedDomainItems, and a DELETED one joins findDeletedForms.
   */
  public fun setSyncStatusToUnsynced(internalid: Long): QueryResult<Long> {
    val result = driver.execute(-451736189, """
        |UPDATE DomainItem
        |  SET sync_status = 'UNSYNCED'
        |  WHERE internalid = ?
        """.trimMargin(), 1) {
      bindLong(0, internalid)
    }
    notifyQueries(-451736189) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Sets the externalid column, not externaldomainitemid, on every row with this internal id.
   */
  public fun updateExternalId(externalid: String?, internalid: Long): QueryResult<Long> {
    val result = driver.execute(-629219607, """
        |UPDATE DomainItem
        |  SET externalid = ?
        |  WHERE internalid = ?
        """.trimMargin(), 2) {
      bindString(0, externalid)
      bindLong(1, internalid)
    }
    notifyQueries(-629219607) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Sets sync_status to any given value on every row with this internal id.
   * setSyncStatusToUnsynced is the fixed-value form.
   */
  public fun updateDomainItemSyncStatus(syncStatus: String, internalid: Long):
      QueryResult<Long> {
    val result = driver.execute(-944892761, """
        |UPDATE DomainItem
        |  SET sync_status = ?
        |  WHERE internalid = ?
        """.trimMargin(), 2) {
      bindString(0, syncStatus)
      bindLong(1, internalid)
    }
    notifyQueries(-944892761) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Sets COMPLETE on every row with this internal id, including a DRAFT or a DELETED row.
   */
  public fun updateDomainItemStatusToComplete(internalid: Long): QueryResult<Long> {
    val result = driver.execute(-1349342944, """
        |UPDATE DomainItem
        |  SET status = 'COMPLETE'
        |  WHERE internalid = ?
        """.trimMargin(), 1) {
      bindLong(0, internalid)
    }
    notifyQueries(-1349342944) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Remove all DomainItems that have a status DRAFT
   */
  public fun deleteLocalDrafts(): QueryResult<Long> {
    // There are no parameters, so the count passed is 0. Afterwards, an item that also had a
    // COMPLETE row is seen through that row by the DRAFT-preferring queries.
    val result = driver.execute(1050220504, """DELETE FROM DomainItem WHERE status = 'DRAFT'""",
        0)
    notifyQueries(1050220504) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Marks the listed items DELETED and UNSYNCED on every row of each id, which puts them in
   * findDeletedForms for their related item type.
   */
  public fun updateDeleteStatusForDomainItems(internalids: Collection<Long>):
      QueryResult<Long> {
    // Builds one '?' per id. The count passed to execute is the collection size, with no further
    // parameters.
    val internalidsIndexes = createArguments(count = internalids.size)
    val result = driver.execute(null, """
        |UPDATE DomainItem
        |SET status = 'DELETED' , sync_status = 'UNSYNCED'
        |WHERE internalid IN $internalidsIndexes
        """.trimMargin(), internalids.size) {
      // Ids bind from index 0 in iteration order.
      internalids.forEachIndexed { index, internalids_ ->
          bindLong(index, internalids_)
      }
    }
    notifyQueries(1959298643) { emit -> emit("DomainItem") }
    return result
  }

  // Reads one selectAll row from the cursor and hands its 36 columns to mapper.
  private fun <T : Any> mapSelectAllRow(
    mapper: (
      String?,
      Long,
      Long,
      String?,
      String?,
      String,
      String,
      String?,
      String?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      String?,
      String?,
      Long?,
      Long?,
      String?,
      String?,
      Boolean,
      ValuesJson?,
      String?,
      String?,
      String?,
      String?,
      String,
      String?,
      String?,
      String?,
      String?,
      String?,
      String,
      Boolean?,
    ) -> T,
    cursor: SqlCursor,
  ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
  )

  // Reads one findByInternalId row from the cursor and hands its 36 columns to mapper.
  private fun <T : Any> mapFindByInternalIdRow(
    mapper: (
      String?,
      Long,
      Long,
      String?,
      String?,
      String,
      String,
      String?,
      String?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      String?,
      String?,
      Long?,
      Long?,
      String?,
      String?,
      Boolean,
      ValuesJson?,
      String?,
      String?,
      String?,
      String?,
      String,
      String?,
      String?,
      String?,
      String?,
      String?,
      String,
      Boolean?,
    ) -> T,
    cursor: SqlCursor,
  ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
  )

  // Reads one findByExternalId row from the cursor and hands its 36 columns to mapper.
  private fun <T : Any> mapFindByExternalIdRow(
    mapper: (
      String?,
      Long,
      Long,
      String?,
      String?,
      String,
      String,
      String?,
      String?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      String?,
      String?,
      Long?,
      Long?,
      String?,
      String?,
      Boolean,
      ValuesJson?,
      String?,
      String?,
      String?,
      String?,
      String,
      String?,
      String?,
      String?,
      String?,
      String?,
      String,
      Boolean?,
    ) -> T,
    cursor: SqlCursor,
  ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
  )

  // Reads one findByInternalIds row from the cursor and hands its 36 columns to mapper.
  private fun <T : Any> mapFindByInternalIdsRow(
    mapper: (
      String?,
      Long,
      Long,
      String?,
      String?,
      String,
      String,
      String?,
      String?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      String?,
      String?,
      Long?,
      Long?,
      String?,
      String?,
      Boolean,
      ValuesJson?,
      String?,
      String?,
      String?,
      String?,
      String,
      String?,
      String?,
      String?,
      String?,
      String?,
      String,
      Boolean?,
    ) -> T,
    cursor: SqlCursor,
  ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
  )

  // Reads one findByIdAndStatus row from the cursor and hands its 36 columns to mapper.
  private fun <T : Any> mapFindByIdAndStatusRow(
    mapper: (
      String?,
      Long,
      Long,
      String?,
      String?,
      String,
      String,
      String?,
      String?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      String?,
      String?,
      Long?,
      Long?,
      String?,
      String?,
      Boolean,
      ValuesJson?,
      String?,
      String?,
      String?,
      String?,
      String,
      String?,
      String?,
      String?,
      String?,
      String?,
      String,
      Boolean?,
    ) -> T,
    cursor: SqlCursor,
  ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
  )


  // Row-mapping helpers that turn a database cursor into domain item rows and count results.
  // Column 23 holds the values JSON, which is decoded through the DomainItem adapter.
  private fun <T : Any> findByServerIdAndStatusMapper(
        mapper: (
          id: String?,
          server_id: Long,
          expires: Long,
          content_version: String?,
          user_id: String?,
          status: String,
          item_type_name: String,
          text1: String?,
          text2: String?,
          text3: String?,
          text4: Long?,
          text5: String?,
          date1: Long?,
          date2: String?,
          date3: Long?,
          date4: String?,
          date5: String?,
          date6: String?,
          long1: Long?,
          long2: Long?,
          geofence1: String?,
          geofence2: String?,
          deleted: Boolean,
          help_info_content_values_json: ValuesJson?,
          default_icon_name: String?,
          default_icon_file_name: String?,
          color_background: String?,
          license_code: String?,
          system_id: String,
          domain_item_type_plural_name: String?,
          domain_item_bundle: String?,
          domain_item_type_external_id: String?,
          domain_item_type_can_add: String?,
          domain_item_type_status: String?,
          domain_item_type_cloud_data_type: String,
          has_user_feedback__status: Boolean?,
        ) -> T,
        cursor: SqlCursor,
      ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
  )

  /**
   * Reads the four columns of one priority-count row: the type and total with '!!', the two sums
   * as nullable values.
   */
  private fun <T : Any> getActiveDomainItemCountsWithPriorityForUserMapper(
      mapper: (
        domainitemtype_id: String,
        typeCount: Long,
        priorityCount: Long?,
        newCount: Long?,
      ) -> T,
      cursor: SqlCursor,
    ): T = mapper(
    cursor.getString(0)!!,
    cursor.getLong(1)!!,
    cursor.getLong(2),
    cursor.getLong(3)
  )

  /**
   * Used as the mapper, so the public query returns GetActiveDomainItemCountsWithPriorityForUser
   * rows.
   */
  private fun getActiveDomainItemCountsWithPriorityForUserCreator(
      domainitemtype_id: String,
      typeCount: Long,
      priorityCount: Long?,
      newCount: Long?,
    ): GetActiveDomainItemCountsWithPriorityForUser = GetActiveDomainItemCountsWithPriorityForUser(
        domainitemtype_id,
        typeCount,
        priorityCount,
        newCount
    )

  /**
   * Reads the type, total, new count and synced count in that order.
   */
  private fun <T : Any> getActiveDomainItemCountsForUserMapper(
      mapper: (
        domainitemtype_id: String,
        typeCount: Long,
        newCount: Long?,
        syncCount: Long?,
      ) -> T,
      cursor: SqlCursor,
    ): T = mapper(cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2), cursor.getLong(3)
  )

  /**
   * Builds GetActiveDomainItemCountsForUser from the four values, unchanged.
   */
  private fun getActiveDomainItemCountsForUserCreator(
      domainitemtype_id: String,
      typeCount: Long,
      newCount: Long?,
      syncCount: Long?,
    ): GetActiveDomainItemCountsForUser = GetActiveDomainItemCountsForUser(domainitemtype_id,
        typeCount, newCount, syncCount
    )

  /**
   * Three-column reader for getDomainItemCounts; syncedCount is read as nullable.
   */
  private fun <T : Any> getDomainItemCountsMapper(
      mapper: (
        domainitemtype_id: String,
        typeCount: Long,
        syncedCount: Long?,
      ) -> T,
      cursor: SqlCursor,
    ): T = mapper(cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2))

  /**
   * Builds GetDomainItemCounts for each grouped row.
   */
  private fun getDomainItemCountsCreator(
      domainitemtype_id: String,
      typeCount: Long,
      syncedCount: Long?,
    ): GetDomainItemCounts = GetDomainItemCounts(
        domainitemtype_id,
        typeCount,
        syncedCount
    )

  /**
   * COUNT is column 0 and the type is column 1, the reverse of the other count readers.
   */
  private fun <T : Any> getExternalDomainItemCountsMapper(
      mapper: (COUNT: Long, domainitemtype_id: String) -> T,
      cursor: SqlCursor,
    ): T = mapper(cursor.getLong(0)!!, cursor.getString(1)!!)

  /**
   * Builds GetExternalDomainItemCounts with its arguments in the same reversed order.
   */
  private fun getExternalDomainItemCountsCreator(COUNT: Long, domainitemtype_id: String):
        GetExternalDomainItemCounts = GetExternalDomainItemCounts(COUNT,
        domainitemtype_id
    )

  /**
   * Reads 52 columns. Indexes 0 to 35 are the item, 36 and 37 the relationship summary and its
   * asset count, and 39 to 51 the joined address columns. Index 38 is the built address text, read
   * with '!!' because the RTRIM expression yields an empty string rather than NULL when there is
   * no address. The mapper's parameter names do not decide what is read; position does.
   */
  private fun <T : Any> findDomainItemsForApplicationMapper(
        mapper: (
          id: String?,
          server_id: Long,
          expires: Long,
          content_version: String?,
          user_id: String?,
          status: String,
          item_type_name: String,
          text1: String?,
          text2: String?,
          text3: String?,
          text4: Long?,
          text5: String?,
          date1: Long?,
          date2: String?,
          date3: Long?,
          date4: String?,
          date5: String?,
          date6: String?,
          long1: Long?,
          long2: Long?,
          geofence1: String?,
          geofence2: String?,
          deleted: Boolean,
          help_info_content_values_json: ValuesJson?,
          default_icon_name: String?,
          default_icon_file_name: String?,
          color_background: String?,
          license_code: String?,
          system_id: String,
          domain_item_type_plural_name: String?,
          domain_item_bundle: String?,
          domain_item_type_external_id: String?,
          domain_item_type_can_add: String?,
          domain_item_type_status: String?,
          domain_item_type_cloud_data_type: String,
          has_user_feedback__status: Boolean?,
          user_id_1: String?,
          application_id: Long?,
          id_1: String,
          server_id_1: Long?,
          rootUserIdentifier: String?,
          product_code: String?,
          mobile_code: String?,
          published: String?,
          base_url: String?,
          allow_sign_up: String?,
          allow_sign_in: String?,
          description: String?,
          default_locale_tag: String?,
          authentication_provider_code: String?,
          logo_name: String?,
          label: String?,
        ) -> T,
        cursor: SqlCursor,
      ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
    cursor.getString(36),
    cursor.getLong(37),
    cursor.getString(38)!!,
    cursor.getLong(39),
    cursor.getString(40),
    cursor.getString(41),
    cursor.getString(42),
    cursor.getString(43),
    cursor.getString(44),
    cursor.getString(45),
    cursor.getString(46),
    cursor.getString(47),
    cursor.getString(48),
    cursor.getString(49),
    cursor.getString(50),
    cursor.getString(51),
  )

  /**
   * Same 52-column layout as the application reader. The two readers must change together with the
   * two SELECT lists.
   */
  private fun <T : Any> findDomainItemsForUsersAndApplicationMapper(
        mapper: (
          id: String?,
          server_id: Long,
          expires: Long,
          content_version: String?,
          user_id: String?,
          status: String,
          item_type_name: String,
          text1: String?,
          text2: String?,
          text3: String?,
          text4: Long?,
          text5: String?,
          date1: Long?,
          date2: String?,
          date3: Long?,
          date4: String?,
          date5: String?,
          date6: String?,
          long1: Long?,
          long2: Long?,
          geofence1: String?,
          geofence2: String?,
          deleted: Boolean,
          help_info_content_values_json: ValuesJson?,
          default_icon_name: String?,
          default_icon_file_name: String?,
          color_background: String?,
          license_code: String?,
          system_id: String,
          domain_item_type_plural_name: String?,
          domain_item_bundle: String?,
          domain_item_type_external_id: String?,
          domain_item_type_can_add: String?,
          domain_item_type_status: String?,
          domain_item_type_cloud_data_type: String,
          has_user_feedback__status: Boolean?,
          user_id_1: String?,
          application_id: Long?,
          id_1: String,
          server_id_1: Long?,
          rootUserIdentifier: String?,
          product_code: String?,
          mobile_code: String?,
          published: String?,
          base_url: String?,
          allow_sign_up: String?,
          allow_sign_in: String?,
          description: String?,
          default_locale_tag: String?,
          authentication_provider_code: String?,
          logo_name: String?,
          label: String?,
        ) -> T,
        cursor: SqlCursor,
      ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
    cursor.getString(36),
    cursor.getLong(37),
    cursor.getString(38)!!,
    cursor.getLong(39),
    cursor.getString(40),
    cursor.getString(41),
    cursor.getString(42),
    cursor.getString(43),
    cursor.getString(44),
    cursor.getString(45),
    cursor.getString(46),
    cursor.getString(47),
    cursor.getString(48),
    cursor.getString(49),
    cursor.getString(50),
    cursor.getString(51),
  )

  /**
   * Reads one 36-column row for findByRelatedItemTypeAndStatus. Values pass by position, whatever
   * the parameter names say.
   */
  private fun <T : Any> findByRelatedItemTypeAndStatusMapper(
        mapper: (
          id: String?,
          server_id: Long,
          expires: Long,
          content_version: String?,
          user_id: String?,
          status: String,
          item_type_name: String,
          text1: String?,
          text2: String?,
          text3: String?,
          text4: Long?,
          text5: String?,
          date1: Long?,
          date2: String?,
          date3: Long?,
          date4: String?,
          date5: String?,
          date6: String?,
          long1: Long?,
          long2: Long?,
          geofence1: String?,
          geofence2: String?,
          deleted: Boolean,
          help_info_content_values_json: ValuesJson?,
          default_icon_name: String?,
          default_icon_file_name: String?,
          color_background: String?,
          license_code: String?,
          system_id: String,
          domain_item_type_plural_name: String?,
          domain_item_bundle: String?,
          domain_item_type_external_id: String?,
          domain_item_type_can_add: String?,
          domain_item_type_status: String?,
          domain_item_type_cloud_data_type: String,
          has_user_feedback__status: Boolean?,
        ) -> T,
        cursor: SqlCursor,
      ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
  )

  /**
   * 36-column reader for findParents, identical in layout to mapSelectAllRow.
   */
  private fun <T : Any> findParentsMapper(
        mapper: (
          id: String?,
          server_id: Long,
          expires: Long,
          content_version: String?,
          user_id: String?,
          status: String,
          item_type_name: String,
          text1: String?,
          text2: String?,
          text3: String?,
          text4: Long?,
          text5: String?,
          date1: Long?,
          date2: String?,
          date3: Long?,
          date4: String?,
          date5: String?,
          date6: String?,
          long1: Long?,
          long2: Long?,
          geofence1: String?,
          geofence2: String?,
          deleted: Boolean,
          help_info_content_values_json: ValuesJson?,
          default_icon_name: String?,
          default_icon_file_name: String?,
          color_background: String?,
          license_code: String?,
          system_id: String,
          domain_item_type_plural_name: String?,
          domain_item_bundle: String?,
          domain_item_type_external_id: String?,
          domain_item_type_can_add: String?,
          domain_item_type_status: String?,
          domain_item_type_cloud_data_type: String,
          has_user_feedback__status: Boolean?,
        ) -> T,
        cursor: SqlCursor,
      ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
  )

  /**
   * Reads the single internalid column with '!!'.
   */
  private fun findIdsByExternalDomainItemIdsAndBaseURLMapper(cursor: SqlCursor): Long =
      cursor.getLong(0)!!

  /**
   * 36-column reader for findByExternalDomainItemIds, in SELECT order.
   */
  private fun <T : Any> findByExternalDomainItemIdsMapper(
        mapper: (
          id: String?,
          server_id: Long,
          expires: Long,
          content_version: String?,
          user_id: String?,
          status: String,
          item_type_name: String,
          text1: String?,
          text2: String?,
          text3: String?,
          text4: Long?,
          text5: String?,
          date1: Long?,
          date2: String?,
          date3: Long?,
          date4: String?,
          date5: String?,
          date6: String?,
          long1: Long?,
          long2: Long?,
          geofence1: String?,
          geofence2: String?,
          deleted: Boolean,
          help_info_content_values_json: ValuesJson?,
          default_icon_name: String?,
          default_icon_file_name: String?,
          color_background: String?,
          license_code: String?,
          system_id: String,
          domain_item_type_plural_name: String?,
          domain_item_bundle: String?,
          domain_item_type_external_id: String?,
          domain_item_type_can_add: String?,
          domain_item_type_status: String?,
          domain_item_type_cloud_data_type: String,
          has_user_feedback__status: Boolean?,
        ) -> T,
        cursor: SqlCursor,
      ): T = mapper(
    cursor.getString(0),
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3),
    cursor.getString(4),
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9),
    cursor.getLong(10),
    cursor.getString(11),
    cursor.getLong(12),
    cursor.getString(13),
    cursor.getLong(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getLong(18),
    cursor.getLong(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getBoolean(22)!!,
    cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28)!!,
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34)!!,
    cursor.getBoolean(35),
  )

  /**
   * Holds the two arguments as fields. execute binds them through bindExecuteParameters each time
   * the query runs, so a re-run after a DomainItem change uses the same values.
   */
  private inner class CheckIfDomainItemExistsQuery<out T : Any>(
    public val internalid: Long,
    public val status: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    // Registers only on DomainItem, the one table the SQL reads.
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    // The fixed SQL keeps one identifier. The mapper passed in receives the cursor for the single
    // result row.
    override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(-501236898, """SELECT EXISTS (SELECT 1 FROM DomainItem WHERE internalid = ? AND status = ?)""",
        mapper, 2) {
      bindExecuteParameters(this@CheckIfDomainItemExistsQuery, this)
    }

    // The label, made of the source file and the query name, is what the query shows when printed.
    override fun toString(): String = "DomainItem.sq:checkIfDomainItemExists"

    // Binds internalid at index 0 and status at index 1, the order of the placeholders.
    private fun bindExecuteParameters(query: CheckIfDomainItemExistsQuery<*>,
        preparedStatement: SqlPreparedStatement) {
      preparedStatement.bindLong(0, query.internalid)
      preparedStatement.bindString(1, query.status)
    }
  }

  /**
   * Carries the parent id for the linkType 0 child lookup.
   */
  private inner class FindAssociatedAssetsByParentIdQuery<out T : Any>(
    public val domainItemId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listens to both tables, since adding or removing a relationship changes the result as much
      // as changing an item.
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    /**
     * The identifier is fixed because no part of the SQL varies. In SQLite, "==" means the same as
     * "=".
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-414545928, """
    |SELECT di.user_id, di.internalid, di.version, di.geometry, di.externalid, di.domainitemtype_id, di.domainitemstatus_id, di.domainitempriority_id, di.domainitemreason_id, di.organisationalunit_id, di.address_id, di.notes, di.creationdate, di.createdbyuser_id, di.lastupdated, di.lastupdatedbyuser_id, di.assignedtouser_id, di.extras, di.projectedstartdate, di.projectedenddate, di.extensions, di.server_id, di.is_new, di.values_json, di.displaytype, di.displayname, di.externaldomainitemurl, di.externaldomainitemid, di.status, di.relateditemtype, di.relateditemid1, di.relateditemid2, di.subtenant, di.guid, di.sync_status, di.requires_user_action
    |FROM DomainItem di
    |WHERE EXISTS (
    |      SELECT 1 FROM DomainItemRelationship dir
    |      WHERE di.internalid = dir.childDomainItem AND dir.linkType == 0 AND  dir.parentDomainItem = ?
    |) AND di.status <> 'DELETED'
    """.trimMargin(), mapper, 1) {
      bindExecuteParameters(this@FindAssociatedAssetsByParentIdQuery, this)
    }

    override fun toString(): String = "DomainItem.sq:findAssociatedAssetsByParentId"

    private fun bindExecuteParameters(query: FindAssociatedAssetsByParentIdQuery<*>,
        preparedStatement: SqlPreparedStatement) {
      // The parent id fills the only placeholder.
      preparedStatement.bindLong(0, query.domainItemId)
    }
  }

  /**
   * Carries the type id for the by-type lookup.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    /**
     * Fixed SQL with one placeholder, so a fixed identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-930428330, """
    |SELECT di.user_id, di.internalid, di.version, di.geometry, di.externalid, di.domainitemtype_id, di.domainitemstatus_id, di.domainitempriority_id, di.domainitemreason_id, di.organisationalunit_id, di.address_id, di.notes, di.creationdate, di.createdbyuser_id, di.lastupdated, di.lastupdatedbyuser_id, di.assignedtouser_id, di.extras, di.projectedstartdate, di.projectedenddate, di.extensions, di.server_id, di.is_new, di.values_json, di.displaytype, di.displayname, di.externaldomainitemurl, di.externaldomainitemid, di.status, di.relateditemtype, di.relateditemid1, di.relateditemid2, di.subtenant, di.guid, di.sync_status, di.requires_user_action
    |FROM DomainItem di
    |WHERE di.domainitemtype_id = ?
    """.trimMargin(), mapper, 1) {
      bindExecuteParameters(this@FindByDomainItemTypeIdQuery, this)
    }

    override fun toString(): String = "DomainItem.sq:findByDomainItemTypeId"

    private fun bindExecuteParameters(query: FindByDomainItemTypeIdQuery<*>,
        preparedStatement: SqlPreparedStatement) {
      preparedStatement.bindString(0, query.domainItemTypeId)
    }
  }

  /**
   * Holds the external ids and the related item type. The SQL is rebuilt on every execute, because
   * both the IN list length and the IS/= choice depend on them.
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

    // The result is ordered by lastupdated, newest first.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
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
            // External ids take indexes 0 to size minus one, in iteration order.
            externalIds.forEachIndexed { index, externalIds_ ->
          bindString(index, externalIds_)
        }
        // The type placeholder comes last, so its index equals the number of external ids; for
        // three ids it is 3 and the parameter count is 4.
        bindString(externalIds.size, relateditemtype)
      }
    }

    override fun toString(): String =
        "DomainItem.sq:findByExternalDomainItemIdsAndRelatedItemTypeAlongWithNewDomainItems"
  }

  /**
   * Holds the external domain item ids; the IN list is built on each execute.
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

    /**
     * DRAFT is preferred over COMPLETE and rows come newest first; the parameter count equals the
     * number of ids.
     */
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
            // Binds each id at its position in the list.
            externalIds.forEachIndexed { index, externalIds_ ->
          bindString(index, externalIds_)
        }
      }
    }

    override fun toString(): String = "DomainItem.sq:findByExternalDomainItemIds"
  }

  /**
   * Keeps externalId and the classification id; each picks IS or = for its own test.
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
     * The identifier is null because the two operators depend on the arguments.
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
          // externalId fills the externalid test, and the classification id fills the
          // relateditemtype test.
          bindString(0, externalId)
          bindString(1, domainItemClassificationId)
        }

    override fun toString(): String =
        "DomainItem.sq:findByExternalIdAndDomainItemClassificationId"
  }

  /**
   * Holds the externalid to look up.
   */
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
     * The identifier is null because IS or = depends on the argument.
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
   * Holds the type, the external ids and the queryId.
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

    /**
     * Placeholders appear in the order type, id list, queryId, and are bound in that order.
     */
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
            // The type placeholder comes first in the WHERE clause, so it takes index 0 and the
            // ids start at 1. For ids [a, b], the queryId lands at index 3, four parameters in
            // all.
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

  /**
   * Holds the externalid values.
   */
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

    /**
     * No status filter and no ordering; one placeholder per value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val externalidIndexes = createArguments(count = externalid.size)
      return driver.executeQuery(null, """
          |SELECT di.user_id, di.internalid, di.version, di.geometry, di.externalid, di.domainitemtype_id, di.domainitemstatus_id, di.domainitempriority_id, di.domainitemreason_id, di.organisationalunit_id, di.address_id, di.notes, di.creationdate, di.createdbyuser_id, di.lastupdated, di.lastupdatedbyuser_id, di.assignedtouser_id, di.extras, di.projectedstartdate, di.projectedenddate, di.extensions, di.server_id, di.is_new, di.values_json, di.displaytype, di.displayname, di.externaldomainitemurl, di.externaldomainitemid, di.status, di.relateditemtype, di.relateditemid1, di.relateditemid2, di.subtenant, di.guid, di.sync_status, di.requires_user_action
          |  FROM DomainItem di
          |  WHERE  di.externalid IN $externalidIndexes
          """.trimMargin(), mapper, externalid.size) {
            externalid.forEachIndexed { index, externalid_ ->
              bindString(index, externalid_)
            }
          }
    }

    override fun toString(): String = "DomainItem.sq:findByExternalIds"
  }

  /**
   * Holds the id and status. The SQL never changes, so one identifier serves every call.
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
      // The id goes to index 0 and the status to index 1.
      bindLong(0, id)
      bindString(1, status)
    }

    override fun toString(): String = "DomainItem.sq:findByIdAndStatus"
  }

  /**
   * Holds the internal id.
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
      // The id fills the outer placeholder. The NOT EXISTS subquery reuses wo.internalid rather
      // than a second parameter.
      bindLong(0, id)
    }

    override fun toString(): String = "DomainItem.sq:findByInternalId"
  }

  /**
   * Holds the id collection.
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

    /**
     * The placeholder list is built on each execute from the current size.
     */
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
            // Ids are bound in iteration order.
            ids.forEachIndexed { index, ids_ ->
              bindLong(index, ids_)
            }
          }
    }

    override fun toString(): String = "DomainItem.sq:findByInternalIds"
  }

  /**
   * Holds all four arguments of the url-based lookup.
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
      // Binds the external id, status, url and url with trailing slash, in the order of the four
      // placeholders.
      bindString(0, externaldomainitemid)
      bindString(1, status)
      bindString(2, externaldomainitemurl)
      bindString(3, relatedBaseUrlWithTrailingSlash)
    }

    override fun toString(): String = "DomainItem.sq:findByRelatedIdAndBaseUrlAndStatus"
  }

  /**
   * Holds the type and the status.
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
      // The type goes to index 0 and the status to index 1.
      bindString(0, relatedItemType)
      bindString(1, status)
    }

    override fun toString(): String = "DomainItem.sq:findByRelatedItemTypeAndStatus"
  }


  /**
   * Holds the parent id of the unfiltered child lookup.
   */
  private inner class FindChildrenByDomainItemIdQuery<out T : Any>(
    val domainItemId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    /**
     * Uses named arguments; the identifier is fixed since nothing in the SQL varies.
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

  /**
   * Holds the parent id and the attribute definition.
   */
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
     * The identifier is null since the attribute test switches between IS and =.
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
      bindString(1, attributeDefinition)
    }

    override fun toString(): String =
      "DomainItem.sq:findChildrenByDomainItemIdAndAttributeDefinitionId"
  }

  /**
   * Holds the parent id and the ids to leave out.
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

    /**
     * The parameter count is 1 plus the size of the exclusion list.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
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
        // The parent goes to index 0, and the excluded ids follow from index 1.
        bindLong(0, parentDomainItem)
        childInternalIdsThatShouldNotBeDeleted.forEachIndexed { index, childInternalid ->
          bindLong(index + 1, childInternalid)
        }
      }
    }

    override fun toString(): String = "DomainItem.sq:findChildIdsByParentExcluding"
  }

  /**
   * Holds the external domain item id.
   */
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

    /**
     * The join condition also carries the linkType test, so links with linkType 0 or NULL produce
     * no row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = null,
      sql = """
          |SELECT di.user_id, di.internalid, di.version, di.geometry, di.externalid, di.domainitemtype_id, di.domainitemstatus_id, di.domainitempriority_id, di.domainitemreason_id, di.organisationalunit_id, di.address_id, di.notes, di.creationdate, di.createdbyuser_id, di.lastupdated, di.lastupdatedbyuser_id, di.assignedtouser_id, di.extras, di.projectedstartdate, di.projectedenddate, di.extensions, di.server_id, di.is_new, di.values_json, di.displaytype, di.displayname, di.externaldomainitemurl, di.externaldomainitemid, di.status, di.relateditemtype, di.relateditemid1, di.relateditemid2, di.subtenant, di.guid, di.sync_status, di.requires_user_action
          |FROM DomainItem di
          |INNER JOIN DomainItemRelationship dir
          |ON di.internalid = dir.childDomainItem AND dir.linkType != 0
          |WHERE di.externaldomainitemid ${ if (externaldomainitemid == null) "IS" else "=" } ? AND di.relateditemtype = 'CaseChildTasks'
      """
      .trimMargin(),
      mapper = mapper,
      parameters = 1,
    ) {
      bindString(0, externaldomainitemid)
    }

    override fun toString(): String = "DomainItem.sq:findChildrenByExternalId"
  }

  /**
   * Holds the parent id and the link type.
   */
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
     * Returns one row per relationship of the parent with the given link type, DRAFT preferred
     * over COMPLETE. Columns 36 and 37 come from the relationship.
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
      // A null linkType binds NULL, which the IS test matches against relationships stored without
      // a link type.
      bindLong(1, linkType)
    }

    override fun toString(): String =
      "DomainItem.sq:findChildrenWithParentAttributeByDomainItemIdAndLinkType"
  }

  /**
   * id holds the value compared with the server_id column.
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

    /**
     * The identifier is null because the server id test switches operator.
     */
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
      bindString(0, id)
      bindString(1, status)
    }

    override fun toString(): String = "DomainItem.sq:findByServerIdAndStatus"
  }


  /**
   * Holds the parent id for the 38-column join.
   */
  private inner class FindChildrenWithParentAttributeByDomainItemIdQuery<out
      T : Any>(
    public val domainItemId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    // The INNER JOIN gives one row per relationship, so a child linked to the parent under two
    // attribute definitions appears twice, once with each.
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

  /**
   * Holds the parent id for the lookup of children with a non-zero link type.
   */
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
     * Fixed SQL, so a fixed identifier and a single placeholder.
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

  /**
   * Holds the parent id for the linkType 0 id lookup.
   */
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
     * No status test, so ids of DELETED children are included.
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

  /**
   * Holds the child type and the parent internal id.
   */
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
     * The parent subquery requires both parent.internalid = dir.parentDomainItem and equality with
     * the argument, so only links to that one parent count.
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
        |      WHERE parent.internalid = dir.parentDomainItem AND parent.internalid = ?
        |      AND parent.status = 'COMPLETE'
        |    )
        |)
        """.trimMargin(), mapper, 2) {
      bindString(0, childRelatedItemType)
      bindLong(1, parentInternalId)
    }

    override fun toString(): String =
        "DomainItem.sq:findDeletedAssociatedAssetsForParentInternalId"
  }

  /**
   * Holds the child and parent related item types.
   */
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
     * Each type picks its own operator, so the identifier is null.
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
      bindString(0, childRelatedItemType)
      bindString(1, parentRelatedItemType)
    }

    override fun toString(): String =
        "DomainItem.sq:findDeletedAssociatedAssetsWithRelatedItemTypeOf"
  }

  /**
   * Holds the related item type of the pending deletions.
   */
  private inner class FindDeletedFormsQuery<out T : Any>(
    public val relatedItemType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    /**
     * The identifier is null because of the IS/= switch on the type.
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

  /**
   * Holds the child and parent related item types for the live-children variant.
   */
  private inner class FindDeletedWorkActivitiesWithRelatedItemTypeOfQuery<out T : Any>(
    public val childRelatedItemType: String?,
    public val parentRelatedItemType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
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
      bindString(0, childRelatedItemType)
      bindString(1, parentRelatedItemType)
    }

    override fun toString(): String = "DomainItem.sq:findDeletedWorkActivitiesWithRelatedItemTypeOf"
  }

  /**
   * Holds the type ids that limit the application listing.
   */
  private inner class FindDomainItemsForApplicationQuery<out T : Any>(
    public val domainitemtypeIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Also listens to Address, since the address columns and the address text come from a join
      // on that table.
      driver.addListener("DomainItem", "DomainItemRelationship", "Address", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", "Address", listener = listener)
    }

    /**
     * For an address with address1 A1, city C1 and the rest empty, the CASE chain gives 'A1, C1,
     * ', and RTRIM strips the trailing commas and spaces, leaving 'A1, C1'. relatedItemCounts
     * joins one attribute_count entry per attribute group. A parent with two children under X and
     * one without an attribute gets X_2 and null_1, comma-separated.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val domainitemtypeIdsIndexes = createArguments(count = domainitemtypeIds.size)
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
            // Type ids are bound in iteration order from index 0.
            domainitemtypeIds.forEachIndexed { index, domainitemtypeIds_ ->
              bindString(index, domainitemtypeIds_)
            }
          }
    }

    override fun toString(): String = "DomainItem.sq:findDomainItemsForApplication"
  }

  /**
   * Holds the user ids and the type ids.
   */
  private inner class FindDomainItemsForUsersAndApplicationQuery<out T : Any>(
    public val userIds: Collection<String>,
    public val domainitemtypeIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Listens to the same three tables as the application query, since it reads the same joins.
      driver.addListener("DomainItem", "DomainItemRelationship", "Address", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", "Address", listener = listener)
    }

    /**
     * Two placeholder lists are built, one for users and one for types; the user list comes first
     * in the SQL text.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val userIdsIndexes = createArguments(count = userIds.size)
      val domainitemtypeIdsIndexes = createArguments(count = domainitemtypeIds.size)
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
            // User ids take the first indexes. For users [u1, u2] and types [t1, t2, t3], users
            // bind at 0 and 1, types at 2, 3 and 4, five parameters in all.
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

  /**
   * Holds the external domain item ids and the url.
   */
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
      // The IN list is built per execute, and the url test switches operator, so the SQL varies.
      val externaldomainitemidsIndexes = createArguments(count = externaldomainitemids.size)
      return driver.executeQuery(null, """
          |SELECT internalid
          |FROM DomainItem
          |WHERE externaldomainitemid IN $externaldomainitemidsIndexes AND externaldomainitemurl ${if (externaldomainitemurl == null) "IS" else "="} ?
          """.trimMargin(), mapper, 1 + externaldomainitemids.size) {
            // Ids are bound from index 0 in iteration order.
            externaldomainitemids.forEachIndexed { index, externaldomainitemid ->
          bindString(index, externaldomainitemid)
        }
        // The url placeholder follows the list, so its index equals the number of ids.
        bindString(externaldomainitemids.size, externaldomainitemurl)
      }
    }

    public override fun toString(): String = "DomainItem.sq:findIdsByExternalDomainItemIdsAndBaseURL"
  }

  /**
   * Holds the queryId and the related item type.
   */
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
     * The queryId test sits inside the parenthesised condition, so with any value other than -1 no
     * row passes.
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
      // queryId fills the first placeholder and the type the second, matching their order in the
      // SQL text.
      bindLong(0, queryId)
      bindString(1, relateditemtype)
    }

    public override fun toString(): String = "DomainItem.sq:findNewDomainItems"
  }

  /**
   * Holds the child id whose linkType 0 parents are wanted.
   */
  private inner class FindParentsQuery<out T : Any>(
    public val childDomainItemId: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    /**
     * The underscores in the identifier are only Kotlin digit separators.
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
      // The child id fills the only placeholder.
      bindLong(0, childDomainItemId)
    }

    public override fun toString(): String = "DomainItem.sq:findParents"
  }

  /**
   * Holds the user id and the domain item status ids.
   */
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
     * newCount counts rows with is_new IS 1, so a NULL is_new adds 0. For example, rows with
     * is_new 1, 0 and 1 give newCount 2.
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
        // The user id goes to index 0, and status ids follow from index 1.
        bindString(0, userId)
        domainItemStatusIds.forEachIndexed { index, domainItemStatusId ->
          bindString(index + 1, domainItemStatusId)
        }
      }
    }

    public override fun toString(): String = "DomainItem.sq:getActiveDomainItemCountsForUser"
  }

  /**
   * Holds the priority ids, the user id and the status ids.
   */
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
     * The priority IN list sits inside the SUM in the SELECT, before the WHERE placeholders, so
     * its values are bound first.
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
            // For priorities [p1, p2], user u and statuses [s1, s2, s3], the priorities bind at 0
            // and 1, u at 2 and the statuses at 3, 4 and 5.
            priorityIds.forEachIndexed { index, domainitempriorityId ->
          bindString(index, domainitempriorityId)
        }
        // The user id index equals the number of priority ids.
        bindString(priorityIds.size, userId)
        // Status ids start right after the user id.
        domainItemStatusIds.forEachIndexed { index, domainItemStatusId ->
          bindString(index + priorityIds.size + 1, domainItemStatusId)
        }
      }
    }

    public override fun toString(): String =
        "DomainItem.sq:getActiveDomainItemCountsWithPriorityForUser"
  }

  /**
   * Holds the externalid values to translate into internal ids.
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
     * There is no status filter; the parameter count equals the number of ids.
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
        // Ids are bound in iteration order.
        externalIds.forEachIndexed { index, external_id ->
          bindString(index, external_id)
        }
      }
    }

    override fun toString(): String = "DomainItem.sq:getInternalIdsByExternalIds"
  }

  /**
   * Holds the parent internal ids.
   */
  private inner class GetChildExternalIdsByParentDomainItemIdsQuery<out T : Any>(
    public val parentInternalIds: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    /**
     * The IN list inside the subquery is built per execute.
     */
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
        // Parent ids are bound from index 0.
        parentInternalIds.forEachIndexed { index, parent_internal_id ->
          bindLong(index, parent_internal_id)
        }
      }
    }

    override fun toString(): String =
        "DomainItem.sq:getChildExternalIdsByParentDomainItemIds"
  }

  /**
   * Holds the attribute definition.
   */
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
     * Neither the parent nor the status is tested; only the attribute definition on some
     * relationship must match.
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
      // The attribute definition fills the single placeholder, IS or = depending on null.
      bindString(0, attributeDefinition)
    }

    override fun toString(): String =
        "DomainItem.sq:getChildItemsByParentAttributeDefinition"
  }

  /**
   * Holds the single type id string.
   */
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
     * The SQL is fixed, so the identifier is fixed; the one placeholder sits inside IN.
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
      // The whole string is bound as one value.
      bindString(0, domainItemTypeIds)
    }

    override fun toString(): String = "DomainItem.sq:getExternalDomainItemCounts"
  }

  /**
   * newItemTypes holds the six queryId and type pairs in argument order.
   */
  private inner class FindByExternalDomainItemIdsAlongWithNewDomainItemsQuery<out T : Any>(
    public val externalIds: Collection<String>,
    public val newItemTypes: List<Pair<Long, String?>>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    /**
     * Each pair's own type decides IS or = in its alternative, so a null type in one pair does not
     * affect the others.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val externalIdsIndexes = createArguments(count = externalIds.size)
      // One "(? = -1 AND relateditemtype = ?)" alternative per query id and type pair.
      val newItemConditions = newItemTypes.joinToString(" OR ") { (_, relatedItemType) ->
        "(? = -1 AND wo.relateditemtype ${ if (relatedItemType == null) "IS" else "=" } ?)"
      }
      // The parameter count is the number of ids plus two per pair. For two ids and six pairs it
      // is 14, with pair k binding its queryId at 2 + 2k and its type at 3 + 2k.
      return driver.executeQuery(null, """
          |SELECT wo.user_id, wo.internalid, wo.version, wo.geometry, wo.externalid, wo.domainitemtype_id, wo.domainitemstatus_id, wo.domainitempriority_id, wo.domainitemreason_id, wo.organisationalunit_id, wo.address_id, wo.notes, wo.creationdate, wo.createdbyuser_id, wo.lastupdated, wo.lastupdatedbyuser_id, wo.assignedtouser_id, wo.extras, wo.projectedstartdate, wo.projectedenddate, wo.extensions, wo.server_id, wo.is_new, wo.values_json, wo.displaytype, wo.displayname, wo.externaldomainitemurl, wo.externaldomainitemid, wo.status, wo.relateditemtype, wo.relateditemid1, wo.relateditemid2, wo.subtenant, wo.guid, wo.sync_status, wo.requires_user_action
          |FROM DomainItem wo
          |WHERE
          |  (
          |    wo.externaldomainitemid IN $externalIdsIndexes
          |    OR (wo.externaldomainitemid IS NULL AND ($newItemConditions))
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
          """.trimMargin(), mapper, externalIds.size + 2 * newItemTypes.size) {
        // External ids take the first indexes, matching the IN list that comes first in the SQL
        // text.
        externalIds.forEachIndexed { index, externalId ->
          bindString(index, externalId)
        }
        // A pair whose queryId is not -1 makes its alternative false, so with no -1 at all only
        // the listed external ids match.
        newItemTypes.forEachIndexed { index, (queryId, relatedItemType) ->
          bindLong(externalIds.size + 2 * index, queryId)
          // The type follows its queryId, in the same order as the two placeholders of the
          // alternative.
          bindString(externalIds.size + 2 * index + 1, relatedItemType)
        }
      }
    }

    /**
     * The label pairs the source file with this query's name.
     */
    override fun toString(): String = "DomainItem.sq:findByExternalDomainItemIdsAlongWithNewDomainItems"
  }
}
