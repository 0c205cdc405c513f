package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

// Queries on DomainItem: lookups by parent, relation, external id and type, plus the insert,
// update-or-insert and draft-completion statements.
class DomainItemQueries (
  driver: SqlDriver,
  private val DomainItemAdapter: DomainItem.Adapter,
) : TransacterImpl(driver) {
  /**
   * Each externalid comes back wrapped in its own GetChildExternalIdsByParentDomainItemIds row. A
   * parent id with no children adds nothing to the result.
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
   * exactly. Columns read with "!!" (0, 1, 2, 3, 5, 13, 14, 15, 22, 24, 25, 28 and 35) throw if
   * the stored value is NULL. The others come through as null. Column 34 is decoded through the
   * adapter only when it is non-null; for example, stored NULL gives sync_status = null.
   */
  public fun <T : Any> getChildItemsByParentAttributeDefinition(attributeDefinition: String?, mapper: (
    user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
    creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
    assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
    extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
    displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
  ) -> T): Query<T> = GetChildItemsByParentAttributeDefinitionQuery(attributeDefinition) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * Maps each row straight into DomainItem. The lambda's parameter order must match the
   * constructor's, because both are positional.
   */
  public fun getChildItemsByParentAttributeDefinition(attributeDefinition: String?):
      Query<DomainItem> =
      getChildItemsByParentAttributeDefinition(attributeDefinition) {
       // These names match DomainItem's constructor one to one. Swapping two adjacent String
       // columns would still compile but put the values in the wrong fields.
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
   * Returns bare internalid values. A NULL in the first column throws at the "!!".
   */
  public fun findDeletableActivityChildIdsByParent(parentDomainItem: Long): Query<Long> = FindDeletableActivityChildIdsByParentQuery(parentDomainItem) {
      // Only column 0 is read, so the query must keep the id as its first selected column.
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Filters on four values at once. externaldomainitemid, externaldomainitemurl and
   * relatedBaseUrlWithTrailingSlash may be null, while status may not. Rows map positionally just
   * as in the other typed readers.
   */
  public fun <T : Any> findByRelatedIdAndBaseUrlAndStatus(
    externaldomainitemid: String?,
    status: String,
    externaldomainitemurl: String?,
    relatedBaseUrlWithTrailingSlash: String?,
    mapper: (
      user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
      domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
      domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
      creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
      assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
      extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
      displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
      relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
      guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
    ) -> T,
  ): Query<T> = FindByRelatedIdAndBaseUrlAndStatusQuery(externaldomainitemid, status,
      externaldomainitemurl, relatedBaseUrlWithTrailingSlash) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of findByRelatedIdAndBaseUrlAndStatus, taking the same four arguments.
   */
  public fun findByRelatedIdAndBaseUrlAndStatus(
    externaldomainitemid: String?,
    status: String,
    externaldomainitemurl: String?,
    relatedBaseUrlWithTrailingSlash: String?,
  ): Query<DomainItem> =
      findByRelatedIdAndBaseUrlAndStatus(externaldomainitemid, status, externaldomainitemurl,
      relatedBaseUrlWithTrailingSlash) {
        // The row's externaldomainitemurl, externaldomainitemid and status are renamed with a
        // trailing underscore. Without the rename they would shadow this function's parameters of
        // the same names. Keep the underscored names in the DomainItem call below so each object
        // carries the stored values, not the search arguments.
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
   * Typed reader for the children of one DomainItem, keyed by its internalid.
   */
  public fun <T : Any> findChildrenByDomainItemId(domainItemId: Long, mapper: (
    user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
    creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
    assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
    extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
    displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
  ) -> T): Query<T> = FindChildrenByDomainItemIdQuery(domainItemId) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of findChildrenByDomainItemId.
   */
  public fun findChildrenByDomainItemId(domainItemId: Long): Query<DomainItem> =
      findChildrenByDomainItemId(domainItemId) {
           // Parameter names match DomainItem's constructor order. None of them shadow the
           // domainItemId argument, so no renaming is needed here.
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
   * Typed reader keyed by the parent's internalid. Its rows carry the same 36 columns as
   * DomainItem.
   */
  public fun <T : Any> findAssociatedAssetsByParentId(domainItemId: Long, mapper: (
    user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
    creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
    assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
    extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
    displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
  ) -> T): Query<T> = FindAssociatedAssetsByParentIdQuery(domainItemId) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of findAssociatedAssetsByParentId.
   */
  public fun findAssociatedAssetsByParentId(domainItemId: Long): Query<DomainItem> =
      findAssociatedAssetsByParentId(domainItemId) {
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
   * Typed reader for one kind of related child of the given internalid. The positional read is the
   * same as in the other 36-column readers.
   */
  public fun <T : Any> findPelnetixRelatedChildren(domainItemId: Long, mapper: (
    user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
    creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
    assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
    extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
    displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
  ) -> T): Query<T> = FindPelnetixRelatedChildrenQuery(domainItemId) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of findPelnetixRelatedChildren.
   */
  public fun findPelnetixRelatedChildren(domainItemId: Long): Query<DomainItem> =
      findPelnetixRelatedChildren(domainItemId) {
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
   * Narrows the children of domainItemId by attributeDefinition, which may be null.
   */
  public fun <T : Any> findChildrenByDomainItemIdAndAttributeDefinitionId(
    domainItemId: Long,
    attributeDefinition: String?,
    mapper: (
      user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
      domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
      domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
      creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
      assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
      extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
      displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
      relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
      guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
    ) -> T,
  ): Query<T> = FindChildrenByDomainItemIdAndAttributeDefinitionIdQuery(domainItemId,
      attributeDefinition) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of findChildrenByDomainItemIdAndAttributeDefinitionId.
   */
  public fun findChildrenByDomainItemIdAndAttributeDefinitionId(domainItemId: Long,
      attributeDefinition: String?): Query<DomainItem> =
      findChildrenByDomainItemIdAndAttributeDefinitionId(domainItemId, attributeDefinition) {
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
   * Looks items up by externaldomainitemid, which may be null.
   */
  public fun <T : Any> findChildrenByExternalId(externaldomainitemid: String?, mapper: (
    user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
    creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
    assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
    extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
    displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
  ) -> T): Query<T> = FindChildrenByExternalIdQuery(externaldomainitemid) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of findChildrenByExternalId.
   */
  public fun findChildrenByExternalId(externaldomainitemid: String?): Query<DomainItem> =
      findChildrenByExternalId(externaldomainitemid) {
           // externaldomainitemid_ is the row's own value. The plain name is the search argument
           // of this function, and passing that instead would stamp the argument onto every
           // returned item.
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
   * unsynced, and rows with a NULL sync_status never match the "=" test. The status literal is
   * compared with the adapter's stored text, so it matches only if the adapter encodes that
   * SyncStatus as 'UNSYNCED'.
   */
  public fun <T : Any> getUnsyncedDomainItems(mapper: (
    user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
    creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
    assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
    extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
    displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
  ) -> T): Query<T> = Query(-84581555, arrayOf("DomainItem"), driver, "DomainItem.sq",
      "getUnsyncedDomainItems",
      "SELECT DomainItem.user_id, DomainItem.internalid, DomainItem.version, DomainItem.geometry, DomainItem.externalid, DomainItem.domainitemtype_id, DomainItem.domainitemstatus_id, DomainItem.domainitempriority_id, DomainItem.domainitemreason_id, DomainItem.organisationalunit_id, DomainItem.address_id, DomainItem.notes, DomainItem.creationdate, DomainItem.createdbyuser_id, DomainItem.lastupdated, DomainItem.lastupdatedbyuser_id, DomainItem.assignedtouser_id, DomainItem.extras, DomainItem.projectedstartdate, DomainItem.projectedenddate, DomainItem.extensions, DomainItem.server_id, DomainItem.is_new, DomainItem.values_json, DomainItem.displaytype, DomainItem.displayname, DomainItem.externaldomainitemurl, DomainItem.externaldomainitemid, DomainItem.status, DomainItem.relateditemtype, DomainItem.relateditemid1, DomainItem.relateditemid2, DomainItem.subtenant, DomainItem.guid, DomainItem.sync_status, DomainItem.requires_user_action FROM DomainItem\nWHERE sync_status = 'UNSYNCED' AND status = 'COMPLETE'") { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of getUnsyncedDomainItems, built column by column in SELECT order.
   */
  public fun getUnsyncedDomainItems(): Query<DomainItem> =
      getUnsyncedDomainItems {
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
   * Reads 37 columns, not 36. Index 36 is parent_attribute, which is nullable and read without
   * "!!". This is why the result is its own row type rather than DomainItem.
   */
  public fun <T : Any> findChildrenWithParentAttributeByDomainItemId(domainItemId: Long, mapper: (
    user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
    creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
    assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
    extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
    displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: SyncStatus?, requires_user_action: Long, parent_attribute: String?,
  ) -> T): Query<T> = FindChildrenWithParentAttributeByDomainItemIdQuery(domainItemId) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!, cursor.getString(36)
    )
  }

  /**
   * Wraps each row in FindChildrenWithParentAttributeByDomainItemId, keeping parent_attribute next
   * to the item's own columns.
   */
  public fun findChildrenWithParentAttributeByDomainItemId(domainItemId: Long):
      Query<FindChildrenWithParentAttributeByDomainItemId> =
      findChildrenWithParentAttributeByDomainItemId(domainItemId) {
       // parent_attribute comes last, matching cursor index 36 in the typed reader above.
       user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id,
      domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes, creationdate,
      createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, projectedstartdate,
      projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname,
      externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1, relateditemid2,
      subtenant, guid, sync_status, requires_user_action, parent_attribute, ->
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
      parent_attribute
    )
  }

  /**
   * Same 37 columns as findChildrenWithParentAttributeByDomainItemId, narrowed by a nullable
   * linkType given as a Long.
   */
  public fun <T : Any> findChildrenWithParentAttributeByDomainItemIdAndLinkType(
    domainItemId: Long,
    linkType: Long?,
    mapper: (
      user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
      domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
      domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
      creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
      assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
      extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
      displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
      relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
      guid: String?, sync_status: SyncStatus?, requires_user_action: Long, parent_attribute: String?,
    ) -> T,
  ): Query<T> = FindChildrenWithParentAttributeByDomainItemIdAndLinkTypeQuery(domainItemId,
      linkType) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!, cursor.getString(36)
    )
  }

  /**
   * Wraps each row in FindChildrenWithParentAttributeByDomainItemIdAndLinkType, with
   * parent_attribute last.
   */
  public fun findChildrenWithParentAttributeByDomainItemIdAndLinkType(domainItemId: Long,
      linkType: Long?): Query<FindChildrenWithParentAttributeByDomainItemIdAndLinkType> =
      findChildrenWithParentAttributeByDomainItemIdAndLinkType(domainItemId, linkType) {
       // Positional order must match the 37-argument constructor. parent_attribute is the 37th
       // value.
       user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id,
      domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes, creationdate,
      createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, projectedstartdate,
      projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname,
      externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1, relateditemid2,
      subtenant, guid, sync_status, requires_user_action, parent_attribute, ->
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
      parent_attribute
    )
  }

  /**
   * The OR keeps rows whose relateditemtype is NULL. An "= literal" test alone would drop them,
   * because NULL never equals anything in SQL. The query has no ORDER BY, so row order is whatever
   * SQLite yields.
   */
  public fun <T : Any> findUnityDomainItems(mapper: (
    user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
    creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
    assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
    extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
    displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
  ) -> T): Query<T> = Query(578250874, arrayOf("DomainItem"), driver, "DomainItem.sq",
      "findUnityDomainItems",
      "SELECT di.user_id, di.internalid, di.version, di.geometry, di.externalid, di.domainitemtype_id, di.domainitemstatus_id, di.domainitempriority_id, di.domainitemreason_id, di.organisationalunit_id, di.address_id, di.notes, di.creationdate, di.createdbyuser_id, di.lastupdated, di.lastupdatedbyuser_id, di.assignedtouser_id, di.extras, di.projectedstartdate, di.projectedenddate, di.extensions, di.server_id, di.is_new, di.values_json, di.displaytype, di.displayname, di.externaldomainitemurl, di.externaldomainitemid, di.status, di.relateditemtype, di.relateditemid1, di.relateditemid2, di.subtenant, di.guid, di.sync_status, di.requires_user_action\nFROM DomainItem di\nWHERE di.relateditemtype IS NULL OR di.relateditemtype = 'GeoServices'") { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of findUnityDomainItems. It returns every item whose relateditemtype is NULL
   * or equals the literal in the SQL.
   */
  public fun findUnityDomainItems(): Query<DomainItem> = findUnityDomainItems {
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
   * Reads a single boolean from column 0. A NULL there throws at the "!!", so the query must
   * always yield a non-null value in that column.
   */
  public fun checkIfDomainItemExists(internalid: Long, status: String): Query<Boolean> =
      CheckIfDomainItemExistsQuery(internalid, status) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Both lookup values are nullable. Rows map through the shared 36-column layout.
   */
  public fun <T : Any> findByExternalIdAndDomainItemClassificationId(
    externalId: String?,
    domainItemClassificationId: String?,
    mapper: (
      user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
      domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
      domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
      creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
      assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
      extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
      displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
      relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
      guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
    ) -> T,
  ): Query<T> = FindByExternalIdAndDomainItemClassificationIdQuery(externalId,
      domainItemClassificationId) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of findByExternalIdAndDomainItemClassificationId.
   */
  public fun findByExternalIdAndDomainItemClassificationId(externalId: String?,
      domainItemClassificationId: String?): Query<DomainItem> =
      findByExternalIdAndDomainItemClassificationId(externalId, domainItemClassificationId) {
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
   * Takes a collection of non-null external ids and returns the matching items. The rows use the
   * same 36-column layout.
   */
  public fun <T : Any> findByExternalIds(externalid: Collection<String>, mapper: (
    user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
    creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
    assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
    extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
    displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
  ) -> T): Query<T> = FindByExternalIdsQuery(externalid) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of findByExternalIds.
   */
  public fun findByExternalIds(externalid: Collection<String>): Query<DomainItem> =
      findByExternalIds(externalid) {
       // externalid_ is the row's own externalid. Inside this lambda the plain name externalid
       // refers to the Collection<String> argument, which would not even be the String? the
       // constructor expects.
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
   * Looks items up by domainitemtype_id. The argument is non-null, matching the non-null column.
   */
  public fun <T : Any> findByDomainItemTypeId(domainItemTypeId: String, mapper: (
    user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
    creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
    assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
    extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
    displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
  ) -> T): Query<T> = FindByDomainItemTypeIdQuery(domainItemTypeId) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of findByDomainItemTypeId.
   */
  public fun findByDomainItemTypeId(domainItemTypeId: String): Query<DomainItem> =
      findByDomainItemTypeId(domainItemTypeId) {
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
   * Filters by relatedItemType, which may be null.
   */
  public fun <T : Any> findDeletedForms(relatedItemType: String?, mapper: (
    user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
    domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
    domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
    creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
    assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
    extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
    displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
    relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
    guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
  ) -> T): Query<T> = FindDeletedFormsQuery(relatedItemType) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of findDeletedForms.
   */
  public fun findDeletedForms(relatedItemType: String?): Query<DomainItem> =
      findDeletedForms(relatedItemType) {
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
   * Takes separate relateditemtype filters for the child and for the parent. Both may be null.
   */
  public fun <T : Any> findDeletedAssociatedAssetsWithRelatedItemTypeOf(
    childRelatedItemType: String?,
    parentRelatedItemType: String?,
    mapper: (
      user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
      domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
      domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
      creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
      assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
      extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
      displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
      relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
      guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
    ) -> T,
  ): Query<T> = FindDeletedAssociatedAssetsWithRelatedItemTypeOfQuery(childRelatedItemType,
      parentRelatedItemType) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of findDeletedAssociatedAssetsWithRelatedItemTypeOf. Arguments are in child,
   * then parent order.
   */
  public fun findDeletedAssociatedAssetsWithRelatedItemTypeOf(childRelatedItemType: String?,
      parentRelatedItemType: String?): Query<DomainItem> =
      findDeletedAssociatedAssetsWithRelatedItemTypeOf(childRelatedItemType, parentRelatedItemType) {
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
   * Child relateditemtype filter plus the parent's internalid. The id is non-null.
   */
  public fun <T : Any> findDeletedAssociatedAssetsForParentInternalId(
    childRelatedItemType: String?,
    parentInternalId: Long,
    mapper: (
      user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
      domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
      domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
      creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
      assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
      extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
      displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
      relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
      guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
    ) -> T,
  ): Query<T> = FindDeletedAssociatedAssetsForParentInternalIdQuery(childRelatedItemType,
      parentInternalId) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of findDeletedAssociatedAssetsForParentInternalId.
   */
  public fun findDeletedAssociatedAssetsForParentInternalId(childRelatedItemType: String?,
      parentInternalId: Long): Query<DomainItem> =
      findDeletedAssociatedAssetsForParentInternalId(childRelatedItemType, parentInternalId) {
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
   * Child and parent relateditemtype filters, in that order. Swapping the two arguments still
   * compiles, since both are String?.
   */
  public fun <T : Any> findDeletedWorkActivitiesWithRelatedItemTypeOf(
    childRelatedItemType: String?,
    parentRelatedItemType: String?,
    mapper: (
      user_id: String, internalid: Long, version: Long, geometry: ByteArray, externalid: String?,
      domainitemtype_id: String, domainitemstatus_id: String?, domainitempriority_id: String?,
      domainitemreason_id: String?, organisationalunit_id: String?, address_id: String?, notes: String?,
      creationdate: String?, createdbyuser_id: String, lastupdated: String, lastupdatedbyuser_id: String,
      assignedtouser_id: String?, extras: String?, projectedstartdate: String?, projectedenddate: String?,
      extensions: String?, server_id: String?, is_new: Long, values_json: String?, displaytype: String,
      displayname: String, externaldomainitemurl: String?, externaldomainitemid: String?, status: String,
      relateditemtype: String?, relateditemid1: String?, relateditemid2: String?, subtenant: String?,
      guid: String?, sync_status: SyncStatus?, requires_user_action: Long,
    ) -> T,
  ): Query<T> = FindDeletedWorkActivitiesWithRelatedItemTypeOfQuery(childRelatedItemType,
      parentRelatedItemType) { cursor ->
    mapper(
      cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!,
      cursor.getString(4), cursor.getString(5)!!, cursor.getString(6), cursor.getString(7),
      cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
      cursor.getString(12), cursor.getString(13)!!, cursor.getString(14)!!, cursor.getString(15)!!,
      cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19),
      cursor.getString(20), cursor.getString(21), cursor.getLong(22)!!, cursor.getString(23),
      cursor.getString(24)!!, cursor.getString(25)!!, cursor.getString(26), cursor.getString(27),
      cursor.getString(28)!!, cursor.getString(29), cursor.getString(30), cursor.getString(31),
      cursor.getString(32), cursor.getString(33),
      cursor.getString(34)?.let { DomainItemAdapter.sync_statusAdapter.decode(it) },
      cursor.getLong(35)!!
    )
  }

  /**
   * DomainItem form of findDeletedWorkActivitiesWithRelatedItemTypeOf.
   */
  public fun findDeletedWorkActivitiesWithRelatedItemTypeOf(childRelatedItemType: String?,
      parentRelatedItemType: String?): Query<DomainItem> =
      findDeletedWorkActivitiesWithRelatedItemTypeOf(childRelatedItemType, parentRelatedItemType) {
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
   * Adds one row with all 36 columns bound from the given DomainItem. A row that breaks a
   * uniqueness constraint makes the driver throw, and no notification is sent because
   * notifyQueries is never reached. updateOrInsert is the overwriting form.
   */
  public fun insert(DomainItem : DomainItem): QueryResult<Long> {
    // The placeholder order must match the column list exactly, and the final argument 36 must
    // equal the number of "?" marks. The identifier ties this statement to the notifyQueries call
    // below.
    val _result = driver.execute(922492467, """
        |INSERT INTO DomainItem (user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 36) {
          // Bind indexes run from 0 to 35 in the same order as the column list. Inserting a column
          // in the middle shifts every later index by one.
          bindString(0, DomainItem.user_id)
          bindLong(1, DomainItem.internalid)
          bindLong(2, DomainItem.version)
          // The geometry bytes are stored as given. This column is non-null in DomainItem, and
          // every read path below asserts it with "!!".
          bindBytes(3, DomainItem.geometry)
          bindString(4, DomainItem.externalid)
          bindString(5, DomainItem.domainitemtype_id)
          bindString(6, DomainItem.domainitemstatus_id)
          bindString(7, DomainItem.domainitempriority_id)
          bindString(8, DomainItem.domainitemreason_id)
          bindString(9, DomainItem.organisationalunit_id)
          bindString(10, DomainItem.address_id)
          bindString(11, DomainItem.notes)
          bindString(12, DomainItem.creationdate)
          bindString(13, DomainItem.createdbyuser_id)
          bindString(14, DomainItem.lastupdated)
          bindString(15, DomainItem.lastupdatedbyuser_id)
          bindString(16, DomainItem.assignedtouser_id)
          bindString(17, DomainItem.extras)
          bindString(18, DomainItem.projectedstartdate)
          bindString(19, DomainItem.projectedenddate)
          bindString(20, DomainItem.extensions)
          bindString(21, DomainItem.server_id)
          // is_new and requires_user_action are stored as Long. The readers take them back with
          // getLong and "!!", so they must never be written as NULL.
          bindLong(22, DomainItem.is_new)
          bindString(23, DomainItem.values_json)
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
          // A null sync_status is bound as NULL without calling the adapter. A non-null one is
          // stored as the adapter's encoded text, which is the text the 'UNSYNCED' filter in
          // getUnsyncedDomainItems compares against.
          bindString(34, DomainItem.sync_status?.let { DomainItemAdapter.sync_statusAdapter.encode(it) })
          bindLong(35, DomainItem.requires_user_action)
        }
    // Every Query built in this class listens on "DomainItem". Emitting it makes live queries
    // re-run after this insert.
    notifyQueries(922492467) { emit ->
      emit("DomainItem")
    }
    // The result carries the driver's changed-row count, normally 1 for a single successful
    // insert.
    return _result
  }

  /**
   * Writes the item whether or not a row with the same key already exists. Use insert when a clash
   * should fail instead of overwriting.
   */
  public fun updateOrInsert(DomainItem : DomainItem): QueryResult<Long> {
    // INSERT OR REPLACE makes SQLite delete any row that clashes on a unique key and then insert
    // this one whole. Every column of the stored row therefore ends up with exactly the values
    // bound below, and nothing from the old row survives. The bind list must stay complete: a
    // column dropped from the statement falls back to its default on replace rather than keeping
    // the old value.
    val _result = driver.execute(242846687, """
        INSERT OR REPLACE INTO DomainItem (user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent(), 36) {
          // Same positions as insert, 0 to 35. Both statements must change together or the two
          // paths will store different columns.
          bindString(0, DomainItem.user_id)
          bindLong(1, DomainItem.internalid)
          bindLong(2, DomainItem.version)
          bindBytes(3, DomainItem.geometry)
          bindString(4, DomainItem.externalid)
          bindString(5, DomainItem.domainitemtype_id)
          bindString(6, DomainItem.domainitemstatus_id)
          bindString(7, DomainItem.domainitempriority_id)
          bindString(8, DomainItem.domainitemreason_id)
          bindString(9, DomainItem.organisationalunit_id)
          bindString(10, DomainItem.address_id)
          bindString(11, DomainItem.notes)
          bindString(12, DomainItem.creationdate)
          bindString(13, DomainItem.createdbyuser_id)
          bindString(14, DomainItem.lastupdated)
          bindString(15, DomainItem.lastupdatedbyuser_id)
          bindString(16, DomainItem.assignedtouser_id)
          bindString(17, DomainItem.extras)
          bindString(18, DomainItem.projectedstartdate)
          bindString(19, DomainItem.projectedenddate)
          bindString(20, DomainItem.extensions)
          bindString(21, DomainItem.server_id)
          bindLong(22, DomainItem.is_new)
          bindString(23, DomainItem.values_json)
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
          // Encoded the same way as in insert, so replaced rows stay visible to the unsynced
          // filter.
          bindString(34, DomainItem.sync_status?.let { DomainItemAdapter.sync_statusAdapter.encode(it) })
          bindLong(35, DomainItem.requires_user_action)
        }
    // Listeners on DomainItem re-run after a replace just as after an insert.
    notifyQueries(242846687) { emit ->
      emit("DomainItem")
    }
    return _result
  }

  /**
   * Marks the given parent's DRAFT children with the given relateditemtype as COMPLETE. Children
   * are found through DomainItemRelationship rows whose parentDomainItem equals
   * parentDomainItemId. Rows with any other status are left alone, so running it twice changes
   * nothing the second time. The returned QueryResult holds the driver's count of changed rows,
   * which is zero when the parent has no DRAFT children of that type.
   */
  public fun updateChildDraftsToComplete(relatedType: String?, parentDomainItemId: Long):
      QueryResult<Long> {
    // The operator depends on null because "= NULL" never matches in SQL.
    val _result = driver.execute(null, """
        |UPDATE DomainItem SET status = 'COMPLETE'
        |WHERE status = 'DRAFT' AND relateditemtype ${ if (relatedType == null) "IS" else "=" } ?
        |    AND internalid IN (SELECT childDomainItem FROM DomainItemRelationship WHERE parentDomainItem = ?)
        """.trimMargin(), 2) {
          // When relatedType is null the SQL reads "relateditemtype IS ?" and this binds NULL, so
          // only children whose relateditemtype is NULL are updated. With a non-null value it
          // reads "= ?" and matches that exact text. Either way there are still two placeholders,
          // which is why the count passed above stays 2.
          bindString(0, relatedType)
          // The parent id goes into the sub-select, not into DomainItem itself. Passing a child's
          // own internalid here updates that child's children instead.
          bindLong(1, parentDomainItemId)
        }
    // The statement text changes with relatedType, so the execute call above passes a null
    // identifier and the driver does not reuse a prepared statement for it. Listeners are still
    // notified under this fixed key.
    notifyQueries(-610623969) { emit ->
      emit("DomainItem")
      // DomainItemRelationship is emitted as well because the statement reads it. Queries that
      // list relationships refresh together with the DomainItem queries.
      emit("DomainItemRelationship")
    }
    return _result
  }
}
