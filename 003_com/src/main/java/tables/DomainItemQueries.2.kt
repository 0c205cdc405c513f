package tables

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * Write statements on the DomainItem table. Each method runs one statement, returns the affected
 * row count, and then notifies listeners on "DomainItem" so observed queries re-run.
 * DomainItemAdapter converts values_json between ValuesJson and its stored text.
 */
public class DomainItemQueries(
  driver: SqlDriver,
  private val DomainItemAdapter: DomainItem.Adapter,
) : TransacterImpl(driver) {
  /**
   * Deletes only when both id and status match; a row with the same id but another status stays,
   * and the call returns 0.
   */
  public fun deleteByIdAndStatus(internalid: Long, status: String): QueryResult<Long> {
    val result = driver.execute(-572834862, """
        |DELETE FROM DomainItem
        |WHERE internalid = ? AND status = ?
        """.trimMargin(), 2) {
      bindLong(0, internalid)
      bindString(1, status)
    }
    // Listeners are notified even when no row matched.
    notifyQueries(-572834862) { emit -> emit("DomainItem") }
    return result
  }

  public fun deleteByIdsAndStatus(internalid: Collection<Long>, status: String):
      QueryResult<Long> {
    val internalidIndexes = createArguments(count = internalid.size)
    // The null identifier skips statement caching, because the number of "?" placeholders, and so
    // the SQL text, changes with the collection size.
    val result = driver.execute(null, """
        |DELETE FROM DomainItem
        |WHERE internalid IN $internalidIndexes AND status = ?
        """.trimMargin(), 1 + internalid.size) {
      var parameterIndex = 0
      for (item in internalid) {
        bindLong(parameterIndex, item)
        parameterIndex++
      }
      // status takes the slot after the ids. With 3 ids, they bind at 0, 1 and 2 and status at 3,
      // which matches the 1 + size parameter count.
      bindString(internalid.size, status)
    }
    notifyQueries(-559567027) { emit -> emit("DomainItem") }
    return result
  }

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
   * This changes domainitemstatus_id, a column apart from status; updateDomainItemStatusToComplete
   * and the status-based deletes use status instead.
   */
  public fun updateDomainItemStatus(domainItemStatusId: String, internalid: Long):
      QueryResult<Long> {
    val result = driver.execute(-1569400020, """
        |UPDATE DomainItem
        |SET domainitemstatus_id = ?
        |WHERE internalid = ?
        """.trimMargin(), 2) {
      bindString(0, domainItemStatusId)
      bindLong(1, internalid)
    }
    notifyQueries(-1569400020) { emit -> emit("DomainItem") }
    return result
  }

  public fun updateValuesJsonByInternalidAndStatus(values_json: ValuesJson?, internalid:
      Long): QueryResult<Long> {
    // Only rows already in status COMPLETE are changed; any other status leaves the row as it is
    // and returns 0.
    val result = driver.execute(1036946765,
        """
        |UPDATE DomainItem
        |SET values_json = ?
        |WHERE internalid = ? AND status = "COMPLETE"
        """.trimMargin(), 2) {
      // A null values_json binds SQL NULL and clears the column; the adapter's encode runs only
      // for a non-null value.
      bindString(0, values_json?.let{ DomainItemAdapter.values_jsonAdapter.encode(it) })
      bindLong(1, internalid)
    }
    notifyQueries(1036946765) { emit -> emit("DomainItem") }
    return result
  }

  public fun updateValuesJsonByInternalId(values_json: ValuesJson?, internalid: Long):
      QueryResult<Long> {
    val result = driver.execute(1104517852, """
        |UPDATE DomainItem
        |SET values_json = ?
        |WHERE internalid = ?
        """.trimMargin(), 2) {
      // Unlike the COMPLETE-only variant, this overwrites values_json whatever the row's status. A
      // null value clears the column.
      bindString(0, values_json?.let{ DomainItemAdapter.values_jsonAdapter.encode(it) })
      bindLong(1, internalid)
    }
    notifyQueries(1104517852) { emit -> emit("DomainItem") }
    return result
  }

  public fun deleteByRelatedItemType(relateditemtype: String?): QueryResult<Long> {
    // Since "= ?" never matches a NULL column, a null type switches to IS so rows with no
    // relateditemtype can be deleted. The SQL text differs between the two cases, so the null
    // identifier keeps it out of the driver's prepared-statement cache.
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
    // Rows whose domainitemstatus_id or sync_status is NULL are kept as well. A != comparison with
    // NULL is never true, so those rows never match the filter.
    val result = driver.execute(null, """
        |DELETE FROM DomainItem
        |WHERE relateditemtype ${ if (relateditemtype == null) "IS" else "=" } ? AND
        |    domainitemstatus_id != '-1' AND
        |    sync_status != 'UNSYNCED'
        """.trimMargin(), 1) {
      bindString(0, relateditemtype)
    }
    notifyQueries(1911533207) { emit -> emit("DomainItem") }
    return result
  }

  /**
   * Rows marked UNSYNCED are skipped by deleteByRelatedItemTypeKeepingDraftsAndUnsynced.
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
   * A null externalid clears the column.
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
   * syncStatus is stored as given. In the statements shown, only the value 'UNSYNCED' protects a
   * row from deleteByRelatedItemTypeKeepingDraftsAndUnsynced.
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
   * Only status changes here; domainitemstatus_id and sync_status keep their values.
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
    // Filters on status alone, across every relateditemtype and sync_status, so unsynced drafts
    // are removed too.
    val result = driver.execute(1050220504, """DELETE FROM DomainItem WHERE status = 'DRAFT'""",
        0)
    notifyQueries(1050220504) { emit -> emit("DomainItem") }
    return result
  }

  public fun updateDeleteStatusForDomainItems(internalids: Collection<Long>):
      QueryResult<Long> {
    val internalidsIndexes = createArguments(count = internalids.size)
    // Rows are marked, not removed. Setting sync_status to 'UNSYNCED' in the same statement keeps
    // them out of deleteByRelatedItemTypeKeepingDraftsAndUnsynced. The null identifier skips
    // caching, since the placeholder list grows with the collection.
    val result = driver.execute(null, """
        |UPDATE DomainItem
        |SET status = 'DELETED' , sync_status = 'UNSYNCED'
        |WHERE internalid IN $internalidsIndexes
        """.trimMargin(), internalids.size) {
      // Ids bind in iteration order at 0 to size - 1; this statement has no other parameter.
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
}
