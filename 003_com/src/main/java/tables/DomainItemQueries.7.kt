/*
 * Wraps a SQLDelight SqlDriver with typed reads and writes on the DomainItem table, and maps each
 * 36-column row either to a caller's lambda or to PartialDomainItem. Reads return Query objects
 * built from the private inner classes. These keep their bound arguments, run SQL only when
 * executed, and register listeners on the tables they read. Every write runs its statement and
 * then calls notifyQueries with "DomainItem", so any live query listening on that table is told to
 * re-run. The ValuesJson column is stored as text: it is encoded through the adapter on write and
 * decoded on read, and NULL stays null both ways.
 */
package tables

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * Gets transaction support from TransacterImpl. DomainItemAdapter supplies values_jsonAdapter, the
 * only column adapter used here, for result column 23 and bind index 23.
 */
@StabilityInferred(parameters = 0)
class DomainItemQueries(
  driver: SqlDriver,
  private val DomainItemAdapter: DomainItem.Adapter,
) : TransacterImpl(driver) {
  /**
   * SELECT EXISTS always yields one row whose column 0 is 0 or 1, so the !! cannot fire. For
   * example, a stored row (7, 'DRAFT') gives 1 for (7, 'DRAFT') and 0 for (7, 'COMPLETE').
   */
  public fun <T : Any> checkIfDomainItemExists(
    internalid: Long,
    status: String,
    mapper: (Long) -> T,
  ): Query<T> = CheckIfDomainItemExistsQuery(internalid, status) { cursor ->
    mapper(
      cursor.getLong(0)!!
    )
  }

  /**
   * Identity mapper, so callers receive the raw 0 or 1 as a Long and must compare it with 1L
   * rather than getting a Boolean.
   */
  public fun checkIfDomainItemExists(internalid: Long, status: String): Query<Long> =
      checkIfDomainItemExists(internalid, status) { expr ->
    expr
  }

  /**
   * Columns are read by position, so the mapper arguments must match the SELECT list in
   * FindAssociatedAssetsByParentIdQuery one to one. Each !! throws NullPointerException if that
   * column holds NULL. The columns read without !! (geometry, values_json, displaytype,
   * displayname, the two external fields, relateditemtype and guid) pass null through, and
   * values_json text is decoded only when present.
   */
  public fun <T : Any> findAssociatedAssetsByParentId(domainItemId: Long, mapper: (
    user_id: String,
    internalid: Long,
    version: Long,
    geometry: String?,
    externalid: String,
    domainitemtype_id: String,
    domainitemstatus_id: String,
    domainitempriority_id: String,
    domainitemreason_id: String,
    organisationalunit_id: String,
    address_id: Long,
    notes: String,
    creationdate: Long,
    createdbyuser_id: String,
    lastupdated: Long,
    lastupdatedbyuser_id: String,
    assignedtouser_id: String,
    extras: String,
    projectedstartdate: Long,
    projectedenddate: Long,
    extensions: String,
    server_id: String,
    is_new: Boolean,
    values_json: ValuesJson?,
    displaytype: String?,
    displayname: String?,
    externaldomainitemurl: String?,
    externaldomainitemid: String?,
    status: String,
    relateditemtype: String?,
    relateditemid1: String,
    relateditemid2: String,
    subtenant: String,
    guid: String?,
    sync_status: String,
    requires_user_action: Boolean,
  ) -> T): Query<T> = FindAssociatedAssetsByParentIdQuery(domainItemId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)!!,
      cursor.getString(31)!!,
      cursor.getString(32)!!,
      cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)!!
    )
  }

  /**
   * Packs each row into PartialDomainItem in the same field order. The returned query also re-runs
   * when DomainItemRelationship is notified, not only DomainItem.
   */
  public fun findAssociatedAssetsByParentId(domainItemId: Long): Query<PartialDomainItem> =
      findAssociatedAssetsByParentId(domainItemId) { user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action ->
    PartialDomainItem(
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
   * Uses the same positional mapping as findAssociatedAssetsByParentId but is bound to
   * FindByDomainItemTypeIdQuery. Unlike that query it keeps rows whose status is 'DELETED', so
   * soft-deleted items show up here.
   */
  public fun <T : Any> findByDomainItemTypeId(domainItemTypeId: String, mapper: (
    user_id: String,
    internalid: Long,
    version: Long,
    geometry: String?,
    externalid: String,
    domainitemtype_id: String,
    domainitemstatus_id: String,
    domainitempriority_id: String,
    domainitemreason_id: String,
    organisationalunit_id: String,
    address_id: Long,
    notes: String,
    creationdate: Long,
    createdbyuser_id: String,
    lastupdated: Long,
    lastupdatedbyuser_id: String,
    assignedtouser_id: String,
    extras: String,
    projectedstartdate: Long,
    projectedenddate: Long,
    extensions: String,
    server_id: String,
    is_new: Boolean,
    values_json: ValuesJson?,
    displaytype: String?,
    displayname: String?,
    externaldomainitemurl: String?,
    externaldomainitemid: String?,
    status: String,
    relateditemtype: String?,
    relateditemid1: String,
    relateditemid2: String,
    subtenant: String,
    guid: String?,
    sync_status: String,
    requires_user_action: Boolean,
  ) -> T): Query<T> = FindByDomainItemTypeIdQuery(domainItemTypeId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30)!!,
      cursor.getString(31)!!,
      cursor.getString(32)!!,
      cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)!!
    )
  }

  /**
   * Same PartialDomainItem packing. Any change to the mapping above must be mirrored in this
   * overload and in the two findAssociatedAssetsByParentId functions.
   */
  public fun findByDomainItemTypeId(domainItemTypeId: String): Query<PartialDomainItem> =
      findByDomainItemTypeId(domainItemTypeId) { user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id, domainitempriority_id, domainitemreason_id, organisationalunit_id, address_id, notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras, projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action ->
    PartialDomainItem(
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
   * INSERT OR REPLACE means that a row clashing on a unique or primary key constraint is deleted
   * and the new one is inserted. The stored row then matches the object as a whole rather than
   * being merged field by field.
   */
  public fun updateOrInsert(DomainItem: DomainItem) {
    // With a null identifier the driver prepares this statement each call instead of reusing a
    // cached one.
    driver.execute(null, """
    |INSERT OR REPLACE INTO DomainItem(user_id, internalid, version, geometry, externalid, domainitemtype_id, domainitemstatus_id, domainitempriority_id, domainitemreason_id,
    |                            organisationalunit_id, address_id, notes, creationdate, createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id, extras,
    |                            projectedstartdate, projectedenddate, extensions, server_id, is_new, values_json, displaytype, displayname, externaldomainitemurl, externaldomainitemid, status, relateditemtype, relateditemid1, relateditemid2, subtenant, guid, sync_status, requires_user_action)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?,
    |        ?, ?, ?, ?, ?, ?, ?, ?, ?,
    |        ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 36) {
      // Bind indexes 0 to 35 follow the column list order exactly. Adding a column means shifting
      // every later index and raising the count of 36 passed above.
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
      // Only a non-null ValuesJson is encoded; null binds SQL NULL, which the readers decode back
      // to null.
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
    // Notifying "DomainItem" makes every query currently registered on that table re-run,
    // including the relationship lookup.
    notifyQueries(-1335155718, { emit -> emit("DomainItem") })
  }

  /**
   * Marks as COMPLETE the rows with is_new = 1 and status 'DRAFT' whose relateditemtype and
   * relateditemid1 match the arguments. Rows in any other status are left alone.
   */
  public fun updateChildDraftsToComplete(relatedType: String, parentDomainItemId: Long) {
    // Null identifier, so the statement is not cached by the driver.
    driver.execute(null, """
    |UPDATE DomainItem
    |SET status = 'COMPLETE'
    |WHERE server_id != '' AND is_new = 1 AND status = 'DRAFT' AND relateditemtype = ? AND relateditemid1 = ? AND status != 'COMPLETE' AND status != 'DELETED'
    """.trimMargin(), 2) {
      bindString(0, relatedType)
      bindLong(1, parentDomainItemId)
    }
    notifyQueries(-1559450839, { emit -> emit("DomainItem") })
  }

  /**
   * Deletes only when both id and status match. With a mismatched status nothing is removed, but
   * listeners are still notified.
   */
  public fun deleteByIdAndStatus(internalid: Long, status: String) {
    driver.execute(384473523, """
    |DELETE FROM DomainItem
    |WHERE (internalid = ? AND status = ?)
    """.trimMargin(), 2) {
      bindLong(0, internalid)
      bindString(1, status)
    }
    notifyQueries(384473523, { emit -> emit("DomainItem") })
  }

  public fun deleteByIdsAndStatus(internalid: Collection<Long>, status: String) {
    // Example: ids [4, 9] make createArguments produce "(?, ?)". The ids bind at 0 and 1, status
    // at 2, and the total parameter count is 3.
    val internalidIndexes = createArguments(count = internalid.size)
    // The SQL text changes with the collection size, so there is no single statement to cache and
    // the identifier is null.
    driver.execute(null, """
    |DELETE FROM DomainItem
    |WHERE (internalid IN $internalidIndexes AND status = ?)
    """.trimMargin(), 1 + internalid.size) {
      // Binds in the collection's iteration order. A duplicate id only repeats a value inside IN
      // and removes nothing extra.
      internalid.forEachIndexed { index, internalid_ ->
        bindLong(index, internalid_)
      }
      // The status placeholder follows the IN list placeholders.
      bindString(internalid.size, status)
    }
    notifyQueries(-1438858866, { emit -> emit("DomainItem") })
  }

  /**
   * Removes the row whatever its status, unlike deleteByIdAndStatus.
   */
  public fun deleteById(internalid: Long) {
    driver.execute(-1557781268, """DELETE FROM DomainItem WHERE internalid = ?""", 1) {
      bindLong(0, internalid)
    }
    notifyQueries(-1557781268, { emit -> emit("DomainItem") })
  }

  /**
   * Writes into the status column, which the draft, complete and deleted checks elsewhere read.
   * domainitemstatus_id is left untouched.
   */
  public fun updateDomainItemStatus(domainItemStatusId: String, internalid: Long) {
    driver.execute(668986114, """
    |UPDATE DomainItem
    |SET status = ?
    |WHERE internalid = ?
    """.trimMargin(), 2) {
      bindString(0, domainItemStatusId)
      bindLong(1, internalid)
    }
    notifyQueries(668986114, { emit -> emit("DomainItem") })
  }

  /**
   * Rows in 'DRAFT' are skipped, so a draft keeps its values_json. A null argument clears the
   * column to NULL on non-draft rows.
   */
  public fun updateValuesJsonByInternalidAndStatus(
    values_json: ValuesJson?,
    internalid: Long,
  ) {
    // The status guard is part of the WHERE clause, so an id that is a draft simply matches no row
    // and no error is raised.
    driver.execute(1816343731, """
    |UPDATE DomainItem 
    |SET values_json = ? 
    |WHERE internalid = ? AND status != 'DRAFT'
    """.trimMargin(), 2) {
      bindString(0, values_json?.let { DomainItemAdapter.values_jsonAdapter.encode(it) })
      bindLong(1, internalid)
    }
    notifyQueries(1816343731, { emit -> emit("DomainItem") })
  }

  /**
   * Same write without the status guard, so drafts are overwritten too.
   */
  public fun updateValuesJsonByInternalId(values_json: ValuesJson?, internalid: Long) {
    driver.execute(1019932897, """
    |UPDATE DomainItem 
    |SET values_json = ?
    |WHERE internalid = ?
    """.trimMargin(), 2) {
      bindString(0, values_json?.let { DomainItemAdapter.values_jsonAdapter.encode(it) })
      bindLong(1, internalid)
    }
    notifyQueries(1019932897, { emit -> emit("DomainItem") })
  }

  /**
   * Hard-deletes every row of that related type, whatever its status or sync state.
   */
  public fun deleteByRelatedItemType(relateditemtype: String) {
    driver.execute(788159631, """DELETE FROM DomainItem WHERE relateditemtype = ?""", 1) {
      bindString(0, relateditemtype)
    }
    notifyQueries(788159631, { emit -> emit("DomainItem") })
  }

  /**
   * Deletes a row only when it is both COMPLETE and SYNCED. A DRAFT row, or one whose sync_status
   * is 'NEW', survives.
   */
  public fun deleteByRelatedItemTypeKeepingDraftsAndUnsynced(relateditemtype: String) {
    driver.execute(971329277, """
    |DELETE FROM DomainItem
    |WHERE relateditemtype = ? AND status = 'COMPLETE' AND sync_status = 'SYNCED'
    """.trimMargin(), 1) {
      bindString(0, relateditemtype)
    }
    notifyQueries(971329277, { emit -> emit("DomainItem") })
  }

  /**
   * Writes the literal 'NEW'. updateDomainItemSyncStatus can set any value, including this one,
   * through its parameter.
   */
  public fun setSyncStatusToUnsynced(internalid: Long) {
    driver.execute(925338512, """
    |UPDATE DomainItem
    |SET sync_status = 'NEW'
    |WHERE internalid = ?
    """.trimMargin(), 1) {
      bindLong(0, internalid)
    }
    notifyQueries(925338512, { emit -> emit("DomainItem") })
  }

  /**
   * Uses named arguments to driver.execute, with the same identifier, bind and notify pattern as
   * the other single-row updates.
   */
  public fun updateExternalId(externalid: String, internalid: Long) {
    driver.execute(identifier = 1556607339, sql = "UPDATE DomainItem SET externalid = ? WHERE internalid = ?"
        , parameters = 2, binders = {
      bindString(0, externalid)
      bindLong(1, internalid)
    })
    notifyQueries(1556607339, { emit -> emit("DomainItem") })
  }

  /**
   * Takes the sync status as free text with no check on its value, so any string the caller passes
   * is stored.
   */
  public fun updateDomainItemSyncStatus(syncStatus: String, internalid: Long) {
    driver.execute(-776208664, """
    |UPDATE DomainItem
    |SET sync_status = ?
    |WHERE internalid = ?
    """.trimMargin(), 2) {
      bindString(0, syncStatus)
      bindLong(1, internalid)
    }
    notifyQueries(-776208664, { emit -> emit("DomainItem") })
  }

  /**
   * Sets COMPLETE regardless of the current status, so even a DELETED row becomes COMPLETE again.
   */
  public fun updateDomainItemStatusToComplete(internalid: Long) {
    driver.execute(1580345247, """
    |UPDATE DomainItem
    |SET status = 'COMPLETE'
    |WHERE internalid = ?
    """.trimMargin(), 1) {
      bindLong(0, internalid)
    }
    notifyQueries(1580345247, { emit -> emit("DomainItem") })
  }

  /**
   * Has no placeholders, so the parameter count is 0 and no binder is passed. Drafts with is_new
   * other than 1 are kept.
   */
  public fun deleteLocalDrafts() {
    driver.execute(34784951, """DELETE FROM DomainItem WHERE status = 'DRAFT' AND is_new = 1""",
        0)
    notifyQueries(34784951, { emit -> emit("DomainItem") })
  }

  /**
   * Soft delete: rows stay in the table with status 'DELETED'. That status hides them from
   * findAssociatedAssetsByParentId and from updateChildDraftsToComplete. Ids with no row are
   * ignored.
   */
  public fun updateDeleteStatusForDomainItems(internalids: Collection<Long>) {
    // Example: ids [3, 5] give "(?, ?)", bound at indexes 0 and 1, with a parameter count of 2.
    val internalidsIndexes = createArguments(count = internalids.size)
    driver.execute(null, """UPDATE DomainItem SET status = 'DELETED' WHERE internalid IN ${internalidsIndexes}""",
        internalids.size) {
      // The status is fixed in the SQL, so only the id placeholders are bound here.
      internalids.forEachIndexed { index, internalids_ ->
        bindLong(index, internalids_)
      }
    }
    notifyQueries(1388329860, { emit -> emit("DomainItem") })
  }

  /**
   * Stores its arguments as fields so each re-execution after a notification binds the same
   * values. It listens on DomainItem only, because that is the only table it reads.
   */
  private inner class CheckIfDomainItemExistsQuery<out T : Any>(
    public val internalid: Long,
    public val status: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * addListener and removeListener must name the same tables, or a listener would stay attached
     * after removal.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItem", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItem", listener = listener)
    }

    /**
     * The driver runs the statement each time the query is executed and hands the cursor to the
     * mapper supplied by Query.
     */
    override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(-501236898, """SELECT EXISTS (SELECT 1 FROM DomainItem WHERE internalid = ? AND status = ?)""",
        mapper, 2) {
      // Inside the binder lambda, this is the prepared statement, so the query itself has to be
      // passed with the labelled this.
      bindExecuteParameters(this@CheckIfDomainItemExistsQuery, this)
    }

    /**
     * The label, in the form file:query name, identifies this query in logs and debugging output.
     */
    override fun toString(): String = "DomainItem.sq:checkIfDomainItemExists"

    /**
     * Binds id at index 0 and status at index 1, matching the order of the placeholders in the
     * SQL.
     */
    private fun bindExecuteParameters(query: CheckIfDomainItemExistsQuery<*>,
        preparedStatement: SqlPreparedStatement) {
      preparedStatement.bindLong(0, query.internalid)
      preparedStatement.bindString(1, query.status)
    }
  }

  /**
   * Listens on both DomainItem and DomainItemRelationship because the EXISTS subquery reads the
   * relationship table. A notification for either table re-runs it.
   */
  private inner class FindAssociatedAssetsByParentIdQuery<out T : Any>(
    public val domainItemId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering both table names in one call keeps this query live for changes to either table.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItem", "DomainItemRelationship", listener = listener)
    }

    /**
     * Because EXISTS is used instead of a join, a child with several matching relationship rows
     * appears once. Example: relationships (parent 10 to child 11, linkType 0) and (10 to 12,
     * linkType 1) return only item 11, and not even that if 11 is 'DELETED'.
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
      // Binds only the parent id. The linkType 0 and 'DELETED' filters are literals in the SQL.
      bindExecuteParameters(this@FindAssociatedAssetsByParentIdQuery, this)
    }

    override fun toString(): String = "DomainItem.sq:findAssociatedAssetsByParentId"

    private fun bindExecuteParameters(query: FindAssociatedAssetsByParentIdQuery<*>,
        preparedStatement: SqlPreparedStatement) {
      // The single placeholder is the parent id, compared with dir.parentDomainItem.
      preparedStatement.bindLong(0, query.domainItemId)
    }
  }

  /**
   * Filters by type id alone and listens on DomainItem only.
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
     * Plain equality on domainitemtype_id with no status filter and no ORDER BY, so row order is
     * left to SQLite.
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
      // Binds the type id as text at index 0, the query's only placeholder.
      preparedStatement.bindString(0, query.domainItemTypeId)
    }
  }
}
