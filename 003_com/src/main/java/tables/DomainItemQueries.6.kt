/*
 * Maps rows of the domainitem table to caller-chosen objects and writes whole DomainItem records
 * into it through a SQLDelight driver. Each find method hands its arguments to a query object and
 * supplies a row mapper that reads the same 36 columns in the same order. Column 23 is decoded
 * through the values_json adapter given to the constructor, and insert does the reverse by
 * encoding that field with the same adapter before binding it. After an insert, the class emits
 * the "DomainItem" key so that queries listening on that key re-run. The column order in the
 * mappers and the binding order in insert must both match the column list in the INSERT statement.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver
import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * Typed queries and inserts for the DomainItem table.
 */
public class DomainItemQueries(
  driver: SqlDriver,
  private val DomainItemAdapter: DomainItem.Adapter,
) : TransacterImpl(driver) {
  /**
   * Builds a lazy Query whose mapper turns each row into T. Nothing runs until the caller executes
   * the Query, and the lambda then runs once per row. Columns are read by zero-based position, so
   * index 0 is user_id and index 35 is requires_user_action. Positions 1, 2, 5, 6, 22, 28 and 34
   * are unwrapped with !!, so a NULL in any of them throws NullPointerException while mapping.
   * Column 23 is decoded only when non-null, so a NULL values_json reaches the mapper as null
   * without the adapter being called. A null externalid is passed to the query object unchanged.
   */
  public fun <T : Any> findByExternalIds(
    externalid: String?,
    mapper: (
      user_id: String?,
      internalid: Long,
      version: Long,
      geometry: String?,
      externalid: String?,
      domainitemtype_id: String,
      domainitemstatus_id: String,
      domainitempriority_id: String?,
      domainitemreason_id: String?,
      organisationalunit_id: String?,
      address_id: Long?,
      notes: String?,
      creationdate: Long?,
      createdbyuser_id: String?,
      lastupdated: Long?,
      lastupdatedbyuser_id: String?,
      assignedtouser_id: String?,
      extras: String?,
      projectedstartdate: Long?,
      projectedenddate: Long?,
      extensions: String?,
      server_id: String?,
      is_new: Boolean,
      values_json: ValuesJson?,
      displaytype: String?,
      displayname: String?,
      externaldomainitemurl: String?,
      externaldomainitemid: String?,
      status: String,
      relateditemtype: String?,
      relateditemid1: String?,
      relateditemid2: String?,
      subtenant: String?,
      guid: String?,
      sync_status: String,
      requires_user_action: Boolean?,
    ) -> T,
  ): Query<T> = FindByExternalIdsQuery(externalid) { cursor ->
    mapper(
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
      cursor.getBoolean(35)
    )
  }

  /**
   * Uses the same 36-column row mapping as findByExternalIds, including the !! positions and the
   * values_json decoding. Any change to the column order must therefore be made in every mapper of
   * this class at once. The non-null domainitemtype_id is the only argument given to the query
   * object.
   */
  public fun <T : Any> findByDomainItemTypeId(
    domainitemtype_id: String,
    mapper: (
      user_id: String?,
      internalid: Long,
      version: Long,
      geometry: String?,
      externalid: String?,
      domainitemtype_id: String,
      domainitemstatus_id: String,
      domainitempriority_id: String?,
      domainitemreason_id: String?,
      organisationalunit_id: String?,
      address_id: Long?,
      notes: String?,
      creationdate: Long?,
      createdbyuser_id: String?,
      lastupdated: Long?,
      lastupdatedbyuser_id: String?,
      assignedtouser_id: String?,
      extras: String?,
      projectedstartdate: Long?,
      projectedenddate: Long?,
      extensions: String?,
      server_id: String?,
      is_new: Boolean,
      values_json: ValuesJson?,
      displaytype: String?,
      displayname: String?,
      externaldomainitemurl: String?,
      externaldomainitemid: String?,
      status: String,
      relateditemtype: String?,
      relateditemid1: String?,
      relateditemid2: String?,
      subtenant: String?,
      guid: String?,
      sync_status: String,
      requires_user_action: Boolean?,
    ) -> T,
  ): Query<T> = FindByDomainItemTypeIdQuery(domainitemtype_id) { cursor ->
    mapper(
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
      cursor.getBoolean(35)
    )
  }

  /**
   * Takes a single non-null domainitemstatus_id and otherwise maps rows exactly as the other
   * finders do. Which rows are returned is decided by FindDeletedFormsQuery, which receives only
   * this id.
   */
  public fun <T : Any> findDeletedForms(
    domainitemstatus_id: String,
    mapper: (
      user_id: String?,
      internalid: Long,
      version: Long,
      geometry: String?,
      externalid: String?,
      domainitemtype_id: String,
      domainitemstatus_id: String,
      domainitempriority_id: String?,
      domainitemreason_id: String?,
      organisationalunit_id: String?,
      address_id: Long?,
      notes: String?,
      creationdate: Long?,
      createdbyuser_id: String?,
      lastupdated: Long?,
      lastupdatedbyuser_id: String?,
      assignedtouser_id: String?,
      extras: String?,
      projectedstartdate: Long?,
      projectedenddate: Long?,
      extensions: String?,
      server_id: String?,
      is_new: Boolean,
      values_json: ValuesJson?,
      displaytype: String?,
      displayname: String?,
      externaldomainitemurl: String?,
      externaldomainitemid: String?,
      status: String,
      relateditemtype: String?,
      relateditemid1: String?,
      relateditemid2: String?,
      subtenant: String?,
      guid: String?,
      sync_status: String,
      requires_user_action: Boolean?,
    ) -> T,
  ): Query<T> = FindDeletedFormsQuery(domainitemstatus_id) { cursor ->
    mapper(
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
      cursor.getBoolean(35)
    )
  }

  /**
   * Passes four arguments to the query object in this order: relateditemtype, domainitemtype_id,
   * domainitemtype_id_ and domainitemstatus_id. domainitemtype_id is non-null while
   * domainitemtype_id_ is nullable, so callers can leave only the second type id empty. Rows are
   * mapped with the shared 36-column mapper, so a NULL in a column read with !! still throws
   * during mapping.
   */
  public fun <T : Any> findDeletedAssociatedAssetsWithRelatedItemTypeOf(
    relateditemtype: String?,
    domainitemtype_id: String,
    domainitemtype_id_: String?,
    domainitemstatus_id: String,
    mapper: (
      user_id: String?,
      internalid: Long,
      version: Long,
      geometry: String?,
      externalid: String?,
      domainitemtype_id: String,
      domainitemstatus_id: String,
      domainitempriority_id: String?,
      domainitemreason_id: String?,
      organisationalunit_id: String?,
      address_id: Long?,
      notes: String?,
      creationdate: Long?,
      createdbyuser_id: String?,
      lastupdated: Long?,
      lastupdatedbyuser_id: String?,
      assignedtouser_id: String?,
      extras: String?,
      projectedstartdate: Long?,
      projectedenddate: Long?,
      extensions: String?,
      server_id: String?,
      is_new: Boolean,
      values_json: ValuesJson?,
      displaytype: String?,
      displayname: String?,
      externaldomainitemurl: String?,
      externaldomainitemid: String?,
      status: String,
      relateditemtype: String?,
      relateditemid1: String?,
      relateditemid2: String?,
      subtenant: String?,
      guid: String?,
      sync_status: String,
      requires_user_action: Boolean?,
    ) -> T,
  ): Query<T> = FindDeletedAssociatedAssetsWithRelatedItemTypeOfQuery(
    relateditemtype,
    domainitemtype_id,
    domainitemtype_id_,
    domainitemstatus_id
  ) { cursor ->
    mapper(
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
      cursor.getBoolean(35)
    )
  }

  /**
   * Takes three arguments, relateditemid2 first, and hands them to its query object in that order.
   * relateditemid2 is nullable, while the type and status ids are not. The mapper is identical to
   * the other finders', so T is built from the full row rather than from only the arguments'
   * columns.
   */
  public fun <T : Any> findDeletedAssociatedAssetsForParentInternalId(
    relateditemid2: String?,
    domainitemtype_id: String,
    domainitemstatus_id: String,
    mapper: (
      user_id: String?,
      internalid: Long,
      version: Long,
      geometry: String?,
      externalid: String?,
      domainitemtype_id: String,
      domainitemstatus_id: String,
      domainitempriority_id: String?,
      domainitemreason_id: String?,
      organisationalunit_id: String?,
      address_id: Long?,
      notes: String?,
      creationdate: Long?,
      createdbyuser_id: String?,
      lastupdated: Long?,
      lastupdatedbyuser_id: String?,
      assignedtouser_id: String?,
      extras: String?,
      projectedstartdate: Long?,
      projectedenddate: Long?,
      extensions: String?,
      server_id: String?,
      is_new: Boolean,
      values_json: ValuesJson?,
      displaytype: String?,
      displayname: String?,
      externaldomainitemurl: String?,
      externaldomainitemid: String?,
      status: String,
      relateditemtype: String?,
      relateditemid1: String?,
      relateditemid2: String?,
      subtenant: String?,
      guid: String?,
      sync_status: String,
      requires_user_action: Boolean?,
    ) -> T,
  ): Query<T> = FindDeletedAssociatedAssetsForParentInternalIdQuery(
    relateditemid2,
    domainitemtype_id,
    domainitemstatus_id
  ) { cursor ->
    mapper(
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
      cursor.getBoolean(35)
    )
  }

  /**
   * Has the same four-argument signature and argument order as
   * findDeletedAssociatedAssetsWithRelatedItemTypeOf but passes them to a different query object.
   * Swapping the two methods would change which rows are returned, while the mapped shape of each
   * row stays the same.
   */
  public fun <T : Any> findDeletedWorkActivitiesWithRelatedItemTypeOf(
    relateditemtype: String?,
    domainitemtype_id: String,
    domainitemtype_id_: String?,
    domainitemstatus_id: String,
    mapper: (
      user_id: String?,
      internalid: Long,
      version: Long,
      geometry: String?,
      externalid: String?,
      domainitemtype_id: String,
      domainitemstatus_id: String,
      domainitempriority_id: String?,
      domainitemreason_id: String?,
      organisationalunit_id: String?,
      address_id: Long?,
      notes: String?,
      creationdate: Long?,
      createdbyuser_id: String?,
      lastupdated: Long?,
      lastupdatedbyuser_id: String?,
      assignedtouser_id: String?,
      extras: String?,
      projectedstartdate: Long?,
      projectedenddate: Long?,
      extensions: String?,
      server_id: String?,
      is_new: Boolean,
      values_json: ValuesJson?,
      displaytype: String?,
      displayname: String?,
      externaldomainitemurl: String?,
      externaldomainitemid: String?,
      status: String,
      relateditemtype: String?,
      relateditemid1: String?,
      relateditemid2: String?,
      subtenant: String?,
      guid: String?,
      sync_status: String,
      requires_user_action: Boolean?,
    ) -> T,
  ): Query<T> = FindDeletedWorkActivitiesWithRelatedItemTypeOfQuery(
    relateditemtype,
    domainitemtype_id,
    domainitemtype_id_,
    domainitemstatus_id
  ) { cursor ->
    mapper(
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
      cursor.getBoolean(35)
    )
  }

  /**
   * Writes one row from a DomainItem, covering every column the mappers read, so a row inserted
   * here can be read back by any finder at the same positions. The statement is a plain INSERT
   * with no conflict clause. A row that breaks a table constraint is therefore left for the driver
   * to report rather than being replaced or skipped.
   */
  public fun insert(DomainItem: DomainItem) {
    // The integer is the statement identifier the driver may use to reuse the prepared statement,
    // and the same identifier is passed to notifyQueries below. The final 36 is the parameter
    // count and must equal both the number of placeholders and the number of bind calls.
    // trimMargin strips everything up to each | so the SQL carries no leading indentation.
    driver.execute(-869412508, """
        |INSERT INTO domainitem (user_id, internalid, version, geometry,
        |externalid, domainitemtype_id, domainitemstatus_id, domainitempriority_id,
        |domainitemreason_id, organisationalunit_id, address_id, notes, creationdate,
        |createdbyuser_id, lastupdated, lastupdatedbyuser_id, assignedtouser_id,
        |extras, projectedstartdate, projectedenddate, extensions, server_id,
        |is_new, values_json, displaytype, displayname, externaldomainitemurl,
        |externaldomainitemid, status, relateditemtype, relateditemid1,
        |relateditemid2, subtenant, guid, sync_status, requires_user_action)
        |VALUES (?, ?, ?, ?,
        |?, ?, ?, ?, 
        |?, ?, ?, ?,
        |?, ?, ?, ?,
        |?, ?, ?, ?,
        |?, ?, ?, ?,
        |?, ?, ?, ?,
        |?, ?, ?, ?,
        |?, ?, ?, ?)
    """.trimMargin(), 36) {
      // Bind indices are zero-based and follow the column list exactly: index 0 fills the first
      // placeholder, user_id, and index 35 fills the last, requires_user_action. bindString
      // accepts a nullable String, and a null value binds SQL NULL.
      bindString(0, DomainItem.user_id)
      // Every mapper reads internalid (position 1) and version (position 2) back with !!, so a
      // stored NULL in either would make later finds throw.
      bindLong(1, DomainItem.internalid)
      bindLong(2, DomainItem.version)
      bindString(3, DomainItem.geometry)
      bindString(4, DomainItem.externalid)
      // domainitemtype_id and domainitemstatus_id are the columns named by the non-null parameters
      // of several finders, and both are read back with !! at positions 5 and 6.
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
      // is_new is read back with !! at position 22, while requires_user_action at position 35 is
      // read as a nullable Boolean. Only is_new must therefore hold a value for the row to be
      // readable.
      bindBoolean(22, DomainItem.is_new)
      // values_json is stored as text, and the adapter encodes it only when it is present. The
      // same adapter's decode turns it back into ValuesJson in every mapper. Encode and decode
      // must stay inverses of each other for a row to read back unchanged.
      bindString(23, DomainItem.values_json?.let { DomainItemAdapter.values_jsonAdapter.encode(it) })
      bindString(24, DomainItem.displaytype)
      bindString(25, DomainItem.displayname)
      bindString(26, DomainItem.externaldomainitemurl)
      bindString(27, DomainItem.externaldomainitemid)
      // status at position 28 is unwrapped with !! when read, so it must be non-null here for any
      // finder to map the row.
      bindString(28, DomainItem.status)
      bindString(29, DomainItem.relateditemtype)
      bindString(30, DomainItem.relateditemid1)
      bindString(31, DomainItem.relateditemid2)
      bindString(32, DomainItem.subtenant)
      bindString(33, DomainItem.guid)
      // sync_status at position 34 is also read back with !!, the last of the seven required
      // columns.
      bindString(34, DomainItem.sync_status)
      bindBoolean(35, DomainItem.requires_user_action)
    }
    // Emits the "DomainItem" key so that Query objects listening on it re-run. Under
    // TransacterImpl, a call made inside a transaction has its notifications delivered after the
    // transaction completes rather than immediately. Without this call, live queries would keep
    // showing results from before the insert.
    notifyQueries(-869412508) { emit ->
      emit("DomainItem")
    }
  }

}
