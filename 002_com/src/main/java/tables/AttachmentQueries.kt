/*
 * Reads and writes rows of the Attachment table through a SQLDelight SqlDriver, and several
 * queries join each attachment to its File row on fileGlobalId = globalId. Most read methods come
 * in pairs. A generic overload builds a Query whose cursor lambda reads columns by position and
 * passes them to a caller's mapper, and a short overload supplies a mapper that builds a row type.
 * Parameterised reads are private inner Query subclasses that keep their arguments, bind them
 * again on each execution, and register listeners on the tables they read. Every write runs one
 * statement through the driver and then calls notifyQueries with "Attachment", so queries
 * listening on that table re-run.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl provides the driver, notifyQueries and createArguments used throughout, plus
 * transaction blocks. Apart from the driver, the class holds no state, so separate calls share
 * only the database.
 */
public class AttachmentQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Builds a Query over every Attachment row with no WHERE clause. Passing the table list
   * ["Attachment"] makes it re-run when a write here calls notifyQueries for that table. The
   * cursor lambda reads the ten columns by position 0–9 in SELECT order, so reordering the SELECT
   * list means changing every index. Columns the mapper types as non-null are read with !!. A NULL
   * in internalId, fileGlobalId, relatedItemInternalId, status or unitynotifiedstatus therefore
   * throws NullPointerException during mapping instead of reaching the mapper.
   */
  public fun <T : Any> selectAll(mapper: (
    internalId: Long,
    fileGlobalId: String,
    serverId: String?,
    relatedItemInternalId: Long,
    attributeDefinitionId: String?,
    active: Long?,
    description: String?,
    status: String,
    unitynotifiedstatus: Long,
    secondaryRelatedItemInternalId: Long?,
  ) -> T): Query<T> = Query(2026735007, arrayOf("Attachment"), driver, "Attachment.sq", "selectAll", """
  |SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId
  |FROM Attachment
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)
    )
  }

  /**
   * Forwards the ten columns to the Attachment constructor positionally. The constructor's
   * parameter order must therefore match the lambda's order, or values land in the wrong
   * properties without a compile error wherever the types coincide.
   */
  public fun selectAll(): Query<Attachment> = selectAll { internalId, fileGlobalId, serverId,
      relatedItemInternalId, attributeDefinitionId, active, description, status,
      unitynotifiedstatus, secondaryRelatedItemInternalId ->
    Attachment(
      internalId,
      fileGlobalId,
      serverId,
      relatedItemInternalId,
      attributeDefinitionId,
      active,
      description,
      status,
      unitynotifiedstatus,
      secondaryRelatedItemInternalId
    )
  }

  /**
   * Selects attachments whose serverId matches and whose relatedItemInternalId equals
   * relatedInternalId. The SQL in FindByServerIdAndFormIdQuery switches between IS and =, so a
   * null serverId matches rows whose serverId is NULL. Column positions and !! handling follow the
   * same ten-column layout as selectAll.
   */
  public fun <T : Any> findByServerIdAndFormId(
    serverId: String?,
    relatedInternalId: Long,
    mapper: (
      internalId: Long,
      fileGlobalId: String,
      serverId: String?,
      relatedItemInternalId: Long,
      attributeDefinitionId: String?,
      active: Long?,
      description: String?,
      status: String,
      unitynotifiedstatus: Long,
      secondaryRelatedItemInternalId: Long?,
    ) -> T
  ): Query<T> = FindByServerIdAndFormIdQuery(serverId, relatedInternalId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)
    )
  }

  /**
   * The lambda parameter is named serverId_ so it does not shadow this method's serverId argument
   * inside the lambda.
   */
  public fun findByServerIdAndFormId(serverId: String?, relatedInternalId: Long): Query<Attachment>
      = findByServerIdAndFormId(serverId, relatedInternalId) { internalId_, fileGlobalId, serverId_,
      relatedItemInternalId, attributeDefinitionId, active, description, status,
      unitynotifiedstatus, secondaryRelatedItemInternalId ->
    Attachment(
      internalId_,
      fileGlobalId,
      serverId_,
      relatedItemInternalId,
      attributeDefinitionId,
      active,
      description,
      status,
      unitynotifiedstatus,
      secondaryRelatedItemInternalId
    )
  }

  /**
   * Looks up rows by internalId through FindByInternalIdQuery. Nothing runs until the caller
   * executes the Query, for example with executeAsOneOrNull or executeAsList, and the id is bound
   * again on each execution.
   */
  public fun <T : Any> findByInternalId(internalId: Long, mapper: (
    internalId: Long,
    fileGlobalId: String,
    serverId: String?,
    relatedItemInternalId: Long,
    attributeDefinitionId: String?,
    active: Long?,
    description: String?,
    status: String,
    unitynotifiedstatus: Long,
    secondaryRelatedItemInternalId: Long?,
  ) -> T): Query<T> = FindByInternalIdQuery(internalId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)
    )
  }

  public fun findByInternalId(internalId: Long): Query<Attachment> = findByInternalId(internalId) {
      // The name internalId_ keeps the lambda parameter apart from the method's internalId
      // argument.
      internalId_, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active,
      description, status, unitynotifiedstatus, secondaryRelatedItemInternalId ->
    Attachment(
      internalId_,
      fileGlobalId,
      serverId,
      relatedItemInternalId,
      attributeDefinitionId,
      active,
      description,
      status,
      unitynotifiedstatus,
      secondaryRelatedItemInternalId
    )
  }

  /**
   * Joins each attachment to its File row and returns 24 columns. Positions 0–9 are the Attachment
   * columns as in selectAll, and positions 10–23 come from File. Both tables have a description
   * column, so the File one arrives as description_ at index 23. File columns read with !! are
   * downloaded, globalId, name, unityNotifiedStatus and uploaded (indices 11, 15, 16, 19, 20), and
   * a NULL in any of them throws during mapping. A row matches through either
   * relatedItemInternalId or secondaryRelatedItemInternalId.
   */
  public fun <T : Any> attachmentsByRelatedInternalId(domainItemInternalId: Long, mapper: (
    internalId: Long,
    fileGlobalId: String,
    serverId: String?,
    relatedItemInternalId: Long,
    attributeDefinitionId: String?,
    active: Long?,
    description: String?,
    status: String,
    unitynotifiedstatus: Long,
    secondaryRelatedItemInternalId: Long?,
    contentType: String?,
    downloaded: Long,
    filename: String?,
    folderId: String?,
    applicationId: String?,
    globalId: String,
    name: String,
    size: Long?,
    type: String?,
    unityNotifiedStatus: Long,
    uploaded: Long,
    lastModifiedDate: Long?,
    lastDownloadedDate: Long?,
    description_: String?,
  ) -> T): Query<T> = AttachmentsByRelatedInternalIdQuery(domainItemInternalId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22),
      cursor.getString(23)
    )
  }

  /**
   * Passes the AttachmentsByRelatedInternalId constructor as the mapper. The reference is applied
   * positionally, so its 24 parameters must follow the lambda's order exactly.
   */
  public fun attachmentsByRelatedInternalId(domainItemInternalId: Long):
      Query<AttachmentsByRelatedInternalId> = attachmentsByRelatedInternalId(domainItemInternalId,
      ::AttachmentsByRelatedInternalId)

  /**
   * Returns only the internalId of active attachments for one related item and attribute
   * definition, read with !! from column 0. Because of the inner join, an attachment counts only
   * if a File row with its fileGlobalId exists.
   */
  public fun attachmentIdByRelatedInternalIdAndAttributeId(domainItemInternalId: Long,
      attributeDefinitionId: String?): Query<Long> =
      AttachmentIdByRelatedInternalIdAndAttributeIdQuery(domainItemInternalId, attributeDefinitionId)
      { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns inactive attachments (active = 0) with the given status, joined to their File rows,
   * using the same 24-column layout as attachmentsByRelatedInternalId. Rows that
   * markAsInActiveToDeleteLater updated with the same status value show up here, provided a File
   * row with their fileGlobalId exists.
   */
  public fun <T : Any> findInactiveAttachments(attachmentStatus: String, mapper: (
    internalId: Long,
    fileGlobalId: String,
    serverId: String?,
    relatedItemInternalId: Long,
    attributeDefinitionId: String?,
    active: Long?,
    description: String?,
    status: String,
    unitynotifiedstatus: Long,
    secondaryRelatedItemInternalId: Long?,
    contentType: String?,
    downloaded: Long,
    filename: String?,
    folderId: String?,
    applicationId: String?,
    globalId: String,
    name: String,
    size: Long?,
    type: String?,
    unityNotifiedStatus: Long,
    uploaded: Long,
    lastModifiedDate: Long?,
    lastDownloadedDate: Long?,
    description_: String?,
  ) -> T): Query<T> = FindInactiveAttachmentsQuery(attachmentStatus) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22),
      cursor.getString(23)
    )
  }

  /**
   * Uses the FindInactiveAttachments constructor as the mapper, applied positionally to the 24
   * columns.
   */
  public fun findInactiveAttachments(attachmentStatus: String): Query<FindInactiveAttachments> =
      findInactiveAttachments(attachmentStatus, ::FindInactiveAttachments)

  /**
   * Lists active attachments with the given status whose File row's uploaded column equals
   * uploadSyncStatus. The two values are bound in that order, uploadSyncStatus first. The
   * 24-column layout matches attachmentsByRelatedInternalId.
   */
  public fun <T : Any> findAttachmentsToUpload(
    uploadSyncStatus: Long,
    attachmetStatus: String,
    mapper: (
      internalId: Long,
      fileGlobalId: String,
      serverId: String?,
      relatedItemInternalId: Long,
      attributeDefinitionId: String?,
      active: Long?,
      description: String?,
      status: String,
      unitynotifiedstatus: Long,
      secondaryRelatedItemInternalId: Long?,
      contentType: String?,
      downloaded: Long,
      filename: String?,
      folderId: String?,
      applicationId: String?,
      globalId: String,
      name: String,
      size: Long?,
      type: String?,
      unityNotifiedStatus: Long,
      uploaded: Long,
      lastModifiedDate: Long?,
      lastDownloadedDate: Long?,
      description_: String?,
    ) -> T,
  ): Query<T> = FindAttachmentsToUploadQuery(uploadSyncStatus, attachmetStatus) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22),
      cursor.getString(23)
    )
  }

  /**
   * Uses the FindAttachmentsToUpload constructor as the mapper, so its parameter order must match
   * the 24 columns.
   */
  public fun findAttachmentsToUpload(uploadSyncStatus: Long, attachmetStatus: String):
      Query<FindAttachmentsToUpload> = findAttachmentsToUpload(uploadSyncStatus, attachmetStatus,
      ::FindAttachmentsToUpload)

  /**
   * Returns active attachments of one related item with one status, joined to File. Unlike
   * attachmentsByRelatedInternalId, it checks only relatedItemInternalId and ignores
   * secondaryRelatedItemInternalId.
   */
  public fun <T : Any> findByRelatedInternalIdAndStatusAndActive(
    relatedInternalId: Long,
    attachmetStatus: String,
    mapper: (
      internalId: Long,
      fileGlobalId: String,
      serverId: String?,
      relatedItemInternalId: Long,
      attributeDefinitionId: String?,
      active: Long?,
      description: String?,
      status: String,
      unitynotifiedstatus: Long,
      secondaryRelatedItemInternalId: Long?,
      contentType: String?,
      downloaded: Long,
      filename: String?,
      folderId: String?,
      applicationId: String?,
      globalId: String,
      name: String,
      size: Long?,
      type: String?,
      unityNotifiedStatus: Long,
      uploaded: Long,
      lastModifiedDate: Long?,
      lastDownloadedDate: Long?,
      description_: String?,
    ) -> T,
  ): Query<T> = FindByRelatedInternalIdAndStatusAndActiveQuery(relatedInternalId, attachmetStatus) {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22),
      cursor.getString(23)
    )
  }

  /**
   * Uses the FindByRelatedInternalIdAndStatusAndActive constructor as the positional mapper.
   */
  public fun findByRelatedInternalIdAndStatusAndActive(relatedInternalId: Long,
      attachmetStatus: String): Query<FindByRelatedInternalIdAndStatusAndActive> =
      findByRelatedInternalIdAndStatusAndActive(relatedInternalId, attachmetStatus,
      ::FindByRelatedInternalIdAndStatusAndActive)

  /**
   * Returns attachment and File rows whose relatedItemInternalId is any of the given ids, with no
   * active or status filter. The query object keeps the collection itself and reads its size and
   * items on every execution. If the caller changes a mutable collection later, later executions
   * select by the new contents.
   */
  public fun <T : Any> findByRelatedInternalIds(
    relatedInternalIds: Collection<Long>,
    mapper: (
      internalId: Long,
      fileGlobalId: String,
      serverId: String?,
      relatedItemInternalId: Long,
      attributeDefinitionId: String?,
      active: Long?,
      description: String?,
      status: String,
      unitynotifiedstatus: Long,
      secondaryRelatedItemInternalId: Long?,
      contentType: String?,
      downloaded: Long,
      filename: String?,
      folderId: String?,
      applicationId: String?,
      globalId: String,
      name: String,
      size: Long?,
      type: String?,
      unityNotifiedStatus: Long,
      uploaded: Long,
      lastModifiedDate: Long?,
      lastDownloadedDate: Long?,
      description_: String?,
    ) -> T,
  ): Query<T> = FindByRelatedInternalIdsQuery(relatedInternalIds) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22),
      cursor.getString(23)
    )
  }

  /**
   * Uses the FindByRelatedInternalIds constructor as the positional mapper.
   */
  public fun findByRelatedInternalIds(relatedInternalIds: Collection<Long>):
      Query<FindByRelatedInternalIds> = findByRelatedInternalIds(relatedInternalIds,
      ::FindByRelatedInternalIds)

  /**
   * Takes relatedInternalId first and attributeDefinitionId second, the reverse of the method
   * name. No active or status filter applies. A null attributeDefinitionId matches rows whose
   * attributeDefinitionId is NULL.
   */
  public fun <T : Any> findByAttributeDefinitionIdAndRelatedInternalId(
    relatedInternalId: Long,
    attributeDefinitionId: String?,
    mapper: (
      internalId: Long,
      fileGlobalId: String,
      serverId: String?,
      relatedItemInternalId: Long,
      attributeDefinitionId: String?,
      active: Long?,
      description: String?,
      status: String,
      unitynotifiedstatus: Long,
      secondaryRelatedItemInternalId: Long?,
      contentType: String?,
      downloaded: Long,
      filename: String?,
      folderId: String?,
      applicationId: String?,
      globalId: String,
      name: String,
      size: Long?,
      type: String?,
      unityNotifiedStatus: Long,
      uploaded: Long,
      lastModifiedDate: Long?,
      lastDownloadedDate: Long?,
      description_: String?,
    ) -> T,
  ): Query<T> = FindByAttributeDefinitionIdAndRelatedInternalIdQuery(relatedInternalId,
      attributeDefinitionId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22),
      cursor.getString(23)
    )
  }

  /**
   * Uses the FindByAttributeDefinitionIdAndRelatedInternalId constructor as the positional mapper.
   */
  public fun findByAttributeDefinitionIdAndRelatedInternalId(relatedInternalId: Long,
      attributeDefinitionId: String?): Query<FindByAttributeDefinitionIdAndRelatedInternalId> =
      findByAttributeDefinitionIdAndRelatedInternalId(relatedInternalId, attributeDefinitionId,
      ::FindByAttributeDefinitionIdAndRelatedInternalId)

  /**
   * Returns rows whose File.lastModifiedDate is strictly below the argument. In SQL, comparing
   * with NULL yields NULL, so a null argument matches no row, and rows with a NULL
   * lastModifiedDate never match.
   */
  public fun <T : Any> findBeforeLastModifiedDate(
    lastModifiedDate: Long?,
    mapper: (
      internalId: Long,
      fileGlobalId: String,
      serverId: String?,
      relatedItemInternalId: Long,
      attributeDefinitionId: String?,
      active: Long?,
      description: String?,
      status: String,
      unitynotifiedstatus: Long,
      secondaryRelatedItemInternalId: Long?,
      contentType: String?,
      downloaded: Long,
      filename: String?,
      folderId: String?,
      applicationId: String?,
      globalId: String,
      name: String,
      size: Long?,
      type: String?,
      unityNotifiedStatus: Long,
      uploaded: Long,
      lastModifiedDate: Long?,
      lastDownloadedDate: Long?,
      description_: String?,
    ) -> T,
  ): Query<T> = FindBeforeLastModifiedDateQuery(lastModifiedDate) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22),
      cursor.getString(23)
    )
  }

  public fun findBeforeLastModifiedDate(lastModifiedDate: Long?):
      Query<FindBeforeLastModifiedDate> = findBeforeLastModifiedDate(lastModifiedDate,
      ::FindBeforeLastModifiedDate)

  /**
   * Inserts one row, binding the ten properties at indices 0–9 in the column order of the INSERT
   * list. A plain INSERT makes SQLite reject a row that breaks a unique or primary-key constraint.
   * That error surfaces from driver.execute, so notifyQueries is not reached. The returned
   * QueryResult carries the changed-row count the driver reports.
   */
  public fun insert(Attachment: Attachment): QueryResult<Long> {
    val result = driver.execute(-1596281249, """INSERT INTO Attachment (internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 10) {
      // Inside this method the name Attachment refers to the parameter, not the type, which is why
      // the property reads compile.
      bindLong(0, Attachment.internalId)
      bindString(1, Attachment.fileGlobalId)
      bindString(2, Attachment.serverId)
      bindLong(3, Attachment.relatedItemInternalId)
      bindString(4, Attachment.attributeDefinitionId)
      bindLong(5, Attachment.active)
      bindString(6, Attachment.description)
      bindString(7, Attachment.status)
      bindLong(8, Attachment.unitynotifiedstatus)
      bindLong(9, Attachment.secondaryRelatedItemInternalId)
    }
    // Notification comes after execute, so listening queries re-read only once the row is in the
    // table.
    notifyQueries(-1596281249) { emit ->
      emit("Attachment")
    }
    return result
  }

  /**
   * INSERT OR REPLACE deletes any row that conflicts on a unique or primary key, then inserts this
   * one. All ten columns come from the argument, so no value of the replaced row survives.
   */
  public fun updateOrInsert(Attachment: Attachment): QueryResult<Long> {
    val result = driver.execute(-1265946613, """INSERT OR REPLACE INTO Attachment (internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 10) {
      bindLong(0, Attachment.internalId)
      bindString(1, Attachment.fileGlobalId)
      bindString(2, Attachment.serverId)
      bindLong(3, Attachment.relatedItemInternalId)
      bindString(4, Attachment.attributeDefinitionId)
      bindLong(5, Attachment.active)
      bindString(6, Attachment.description)
      bindString(7, Attachment.status)
      bindLong(8, Attachment.unitynotifiedstatus)
      bindLong(9, Attachment.secondaryRelatedItemInternalId)
    }
    notifyQueries(-1265946613) { emit ->
      emit("Attachment")
    }
    return result
  }

  /**
   * Deletes a row only when both internalId and status match. For example, (7, "DRAFT") leaves row
   * 7 in place if its status is "COMPLETE", and the returned count is then 0.
   */
  public fun deleteByIdAndStatus(internalid: Long, status: String): QueryResult<Long> {
    val result = driver.execute(-2142940378, """
    |DELETE FROM Attachment
    |WHERE internalId = ? AND status = ?
    """.trimMargin(), 2) {
      bindLong(0, internalid)
      bindString(1, status)
    }
    notifyQueries(-2142940378) { emit ->
      emit("Attachment")
    }
    return result
  }

  /**
   * createArguments builds one ? per id, so the SQL text depends on the collection's size. That is
   * why execute gets a null identifier, while notifyQueries still uses a fixed key. Example: ids
   * [5, 9] give "IN (?, ?) AND status = ?", with 1 + 2 = 3 parameters.
   */
  public fun deleteByIdsAndStatus(internalIds: Collection<Long>, status: String):
      QueryResult<Long> {
    val internalIdsIndexes = createArguments(count = internalIds.size)
    val result = driver.execute(null, """
        |DELETE FROM Attachment
        |WHERE internalId IN $internalIdsIndexes AND status = ?
        """.trimMargin(), 1 + internalIds.size) {
          // Ids occupy bind positions 0 to size − 1, matching the ? marks inside the IN list.
          internalIds.forEachIndexed { index, internalId ->
              bindLong(index, internalId)
          }
          // Status goes at index size, just after the ids, because its ? follows the IN list. For
          // [5, 9], that is index 2.
          bindString(internalIds.size, status)
        }
    notifyQueries(-1988197767) { emit ->
      emit("Attachment")
    }
    return result
  }

  /**
   * Deletes every row whose serverId is in the collection, whatever its status. Rows with a NULL
   * serverId never match IN. Example: ["a", "b"] gives "IN (?, ?)" bound at 0 and 1.
   */
  public fun deleteByServerIds(serverIds: Collection<String>): QueryResult<Long> {
    val serverIdsIndexes = createArguments(count = serverIds.size)
    val result = driver.execute(null, """DELETE FROM Attachment WHERE serverId IN $serverIdsIndexes""",
            serverIds.size) {
              serverIds.forEachIndexed { index, serverId ->
                  bindString(index, serverId)
              }
            }
    notifyQueries(-2067926067) { emit ->
      emit("Attachment")
    }
    return result
  }

  /**
   * Deletes rows by fileGlobalId, but only those also having the given status. Other rows sharing
   * the same fileGlobalId stay.
   */
  public fun deleteByGlobalIdAndStatus(globalId: String, status: String): QueryResult<Long> {
    val result = driver.execute(-614989437, """
    |DELETE FROM Attachment
    |WHERE fileGlobalId = ? AND status = ?
    """.trimMargin(), 2) {
      bindString(0, globalId)
      bindString(1, status)
    }
    notifyQueries(-614989437) { emit ->
      emit("Attachment")
    }
    return result
  }

  /**
   * Keeps the rows in the table but sets active to 0 and writes status and unitynotifiedstatus on
   * every row with that fileGlobalId. findInactiveAttachments later finds them by active = 0 and
   * status. Values are bound in the order of their ? marks: status, syncStatus, globalId.
   */
  public fun markAsInActiveToDeleteLater(
    status: String,
    syncStatus: Long,
    globalId: String,
  ): QueryResult<Long> {
    val result = driver.execute(1085307094, """UPDATE Attachment SET active = 0, status = ?, unitynotifiedstatus = ? WHERE fileGlobalId = ?""", 3) {
      bindString(0, status)
      bindLong(1, syncStatus)
      bindString(2, globalId)
    }
    notifyQueries(1085307094) { emit ->
      emit("Attachment")
    }
    return result
  }

  /**
   * Changes DRAFT rows of one related item to COMPLETE. Rows with other statuses, and rows linked
   * only through secondaryRelatedItemInternalId, are untouched. 'COMPLETE' and 'DRAFT' are SQL
   * literals here, so status strings used elsewhere must spell them the same way to interact with
   * this statement.
   */
  public fun updateDraftsToComplete(relatedDomainItemId: Long): QueryResult<Long> {
    val result = driver.execute(-1155812363, """UPDATE Attachment SET status = 'COMPLETE' WHERE relatedItemInternalId = ? AND status = 'DRAFT'""", 1) {
      bindLong(0, relatedDomainItemId)
    }
    notifyQueries(-1155812363) { emit ->
      emit("Attachment")
    }
    return result
  }

  /**
   * Deletes the rows of one related item whose unitynotifiedstatus equals the given value. Rows
   * with another value, or linked only through secondaryRelatedItemInternalId, remain.
   */
  public fun deleteByRelatedInternalIdAndSyncStatus(relatedItemInternalId: Long,
      unityNotifiedStatus: Long): QueryResult<Long> {
    val result = driver.execute(1290159305, """
    |DELETE FROM Attachment
    |WHERE relatedItemInternalId = ? AND unitynotifiedstatus = ?
    """.trimMargin(), 2) {
      bindLong(0, relatedItemInternalId)
      bindLong(1, unityNotifiedStatus)
    }
    notifyQueries(1290159305) { emit ->
      emit("Attachment")
    }
    return result
  }

  /**
   * In SQL, "= NULL" is never true, so a null attributeDefinitionId switches the operator to IS.
   * The text therefore varies, and execute gets a null identifier. Example: null yields
   * "attributeDefinitionId IS ?" bound to NULL, which deletes every row without an attribute
   * definition. "x" yields "= ?". No related-item filter applies, so matching rows of all items
   * are removed.
   */
  public fun deleteByAttributeDefinitionlId(attributeDefinitionId: String?): QueryResult<Long> {
    val result = driver.execute(null, """
        |DELETE FROM Attachment
        |WHERE attributeDefinitionId ${if (attributeDefinitionId == null) "IS" else "="} ?
        """.trimMargin(), 1) {
          // bindString with null binds SQL NULL, which is what the IS branch compares against.
          bindString(0, attributeDefinitionId)
        }
    notifyQueries(395273952) { emit ->
      emit("Attachment")
    }
    return result
  }

  /**
   * Rewrites fileGlobalId from oldGlobalId to newGlobalId on every matching row. It also sets
   * status to 'COMPLETE' and unitynotifiedstatus to 2, the same values
   * setAttachmentAsUploadedByRelatedItemInternalId writes. Afterwards, the joined queries find
   * these rows only through a File row whose globalId is newGlobalId.
   */
  public fun updateAttachmentGlobalIdAndSetAsUploaded(newGlobalId: String, oldGlobalId: String):
      QueryResult<Long> {
    val result = driver.execute(1642344301, """
    |UPDATE Attachment SET status = 'COMPLETE',
    |unitynotifiedstatus = 2,
    |fileGlobalId = ?
    |WHERE fileGlobalId = ?
    """.trimMargin(), 2) {
      // newGlobalId fills the SET placeholder and oldGlobalId the WHERE placeholder. Swapping them
      // would select rows by the new id instead.
      bindString(0, newGlobalId)
      bindString(1, oldGlobalId)
    }
    notifyQueries(1642344301) { emit ->
      emit("Attachment")
    }
    return result
  }

  /**
   * Marks every row of the related item as COMPLETE with unitynotifiedstatus 2, whatever its
   * current status, DRAFT included. Only relatedItemInternalId is checked.
   */
  public fun setAttachmentAsUploadedByRelatedItemInternalId(relatedItemInternalId: Long):
      QueryResult<Long> {
    val result = driver.execute(1550809870, """UPDATE Attachment SET status = 'COMPLETE', unitynotifiedstatus = 2 WHERE relatedItemInternalId = ?""", 1) {
      bindLong(0, relatedItemInternalId)
    }
    notifyQueries(1550809870) { emit ->
      emit("Attachment")
    }
    return result
  }

  public fun deleteLocalDrafts(): QueryResult<Long> {
    // Deletes DRAFT rows across the whole table, for all related items. With zero parameters, no
    // binder lambda is passed.
    val result = driver.execute(-578227156, """DELETE FROM Attachment WHERE status = 'DRAFT'""", 0)
    notifyQueries(-578227156) { emit ->
      emit("Attachment")
    }
    return result
  }

  /**
   * Same pattern as deleteByServerIds, but matches fileGlobalId. The statement key is null because
   * the placeholder count follows globalIds.size.
   */
  public fun deleteByGlobalIds(globalIds: Collection<String>): QueryResult<Long> {
    val globalIdsIndexes = createArguments(count = globalIds.size)
    val result = driver.execute(null, """DELETE FROM Attachment WHERE fileGlobalId IN $globalIdsIndexes""",
            globalIds.size) {
              globalIds.forEachIndexed { index, globalId ->
                  bindString(index, globalId)
              }
            }
    notifyQueries(-1482538131) { emit ->
      emit("Attachment")
    }
    return result
  }

  /**
   * Keeps serverId and relatedInternalId as properties, so each execution binds the values given
   * at creation. As an inner class, it uses the outer driver. It listens only on Attachment
   * because it reads no other table.
   */
  private inner class FindByServerIdAndFormIdQuery<out T : Any>(
    public val serverId: String?,
    public val relatedInternalId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering under "Attachment" is what lets the notifyQueries calls in the write methods
     * reach this query's listeners.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Attachment", listener = listener)
    }

    /**
     * Removes the listener from the same table name it was added under. A mismatch would leave the
     * listener attached.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("Attachment", listener = listener)
    }

    /**
     * The text switches between IS and = on serverId, so no fixed identifier is used. Example:
     * ("S1", 4) gives "serverId = ? AND relatedItemInternalId = ?" bound to "S1" and 4. (null, 4)
     * gives "serverId IS ?" bound to NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId FROM Attachment WHERE serverId ${if (serverId == null) "IS" else "="} ? AND relatedItemInternalId = ?""", mapper, 2) {
      bindString(0, serverId)
      // relatedInternalId fills the second ?, the relatedItemInternalId comparison.
      bindLong(1, relatedInternalId)
    }

    /**
     * Gives the query a readable label made of the .sq file name and query name.
     */
    override fun toString(): String = "Attachment.sq:findByServerIdAndFormId"
  }

  /**
   * Holds only the id. Its SQL is fixed, so it is executed under a constant identifier.
   */
  private inner class FindByInternalIdQuery<out T : Any>(
    public val internalId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens only on Attachment, the single table it reads.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Attachment", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Attachment", listener = listener)
    }

    /**
     * With constant text and a fixed identifier, the driver can reuse the prepared statement
     * across executions.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1543785710, """SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId FROM Attachment WHERE internalId = ?""", mapper, 1) {
      bindLong(0, internalId)
    }

    override fun toString(): String = "Attachment.sq:findByInternalId"
  }

  /**
   * Joins Attachment and File, so it listens on both. A notification for either table re-runs it,
   * including File changes made outside this class.
   */
  private inner class AttachmentsByRelatedInternalIdQuery<out T : Any>(
    public val domainItemInternalId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * Keeps active rows linked to the item as primary or secondary. DRAFT rows always pass. A
     * COMPLETE row passes only when no Attachment row with the same internalId is DRAFT, and every
     * other status is dropped. The "--" comment runs only to the end of its line, so the AND on
     * the following line still belongs to the WHERE clause.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2029029502, """
    |SELECT atc.internalId, atc.fileGlobalId, atc.serverId, atc.relatedItemInternalId, atc.attributeDefinitionId, atc.active, atc.description, atc.status, atc.unitynotifiedstatus, atc.secondaryRelatedItemInternalId, file.contentType, file.downloaded, file.filename, file.folderId, file.applicationId, file.globalId, file.name, file.size, file.type, file.unityNotifiedStatus, file.uploaded, file.lastModifiedDate, file.lastDownloadedDate, file.description FROM Attachment atc INNER JOIN File file ON atc.fileGlobalId = file.globalId
    |WHERE (atc.relatedItemInternalId = ? OR atc.secondaryRelatedItemInternalId = ?) AND atc.active = 1 --AND file.name NOT LIKE "sig_%";
    |AND (atc.status = 'DRAFT' OR (atc.status = 'COMPLETE' AND NOT EXISTS (SELECT 1 FROM Attachment foo WHERE foo.internalId = atc.internalId AND foo.status = 'DRAFT')))
    """.trimMargin(), mapper, 2) {
      // The same id is bound twice, once for each ? in the OR. Position 0 tests
      // relatedItemInternalId.
      bindLong(0, domainItemInternalId)
      // Position 1 tests secondaryRelatedItemInternalId with the same value.
      bindLong(1, domainItemInternalId)
    }

    /**
     * Readable label naming the .sq file and this query.
     */
    override fun toString(): String = "Attachment.sq:attachmentsByRelatedInternalId"
  }

  /**
   * Its mapper receives a cursor whose only column is internalId, hence the Query<Long> built by
   * attachmentIdByRelatedInternalIdAndAttributeId.
   */
  private inner class AttachmentIdByRelatedInternalIdAndAttributeIdQuery<out T : Any>(
    public val domainItemInternalId: Long,
    public val attributeDefinitionId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both joined tables, since removing a File row can drop an attachment from the
     * join.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * A null attributeDefinitionId turns the last comparison into IS, so the statement is built
     * per call with a null identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT internalId FROM Attachment atc INNER JOIN File file ON atc.fileGlobalId = file.globalId
    |WHERE atc.relatedItemInternalId = ? AND atc.active = 1 AND atc.attributeDefinitionId ${if (attributeDefinitionId == null) "IS" else "="} ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, domainItemInternalId)
      // Binds NULL when attributeDefinitionId is null, matching the IS form of the text.
      bindString(1, attributeDefinitionId)
    }

    override fun toString(): String = "Attachment.sq:attachmentIdByRelatedInternalIdAndAttributeId"
  }

  /**
   * Keeps the status to filter inactive rows by. The active = 0 condition is fixed in the SQL.
   */
  private inner class FindInactiveAttachmentsQuery<out T : Any>(
    public val attachmentStatus: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on Attachment and File because of the join.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * Selects active = 0 rows with the bound status that still have a File row. Rows that
     * markAsInActiveToDeleteLater flagged appear here only while that File row exists.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(783771878, """
    |SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId, File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description FROM Attachment
    |INNER JOIN
    |    File file ON fileGlobalId = file.globalId
    | WHERE
    |    active = 0 AND status = ?
    """.trimMargin(), mapper, 1) {
      // The single ? takes the status. "active = 0" needs no binding.
      bindString(0, attachmentStatus)
    }

    override fun toString(): String = "Attachment.sq:findInactiveAttachments"
  }

  /**
   * Keeps the File upload value and the attachment status, bound in that order on each execution.
   */
  private inner class FindAttachmentsToUploadQuery<out T : Any>(
    public val uploadSyncStatus: Long,
    public val attachmetStatus: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both tables, so changing File.uploaded also re-runs it.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * "==" is SQLite's equality, the same as "=". Example: (0, "COMPLETE") returns active COMPLETE
     * attachments whose File row has uploaded = 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(105394893, """
    |SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId, File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description FROM Attachment attachment
    |INNER JOIN
    |    File file ON attachment.fileGlobalId = file.globalId
    |WHERE
    |    file.uploaded == ? AND attachment.status = ? AND attachment.active = 1
    """.trimMargin(), mapper, 2) {
      bindLong(0, uploadSyncStatus)
      // Status fills the second ?, after the uploaded value at position 0.
      bindString(1, attachmetStatus)
    }

    override fun toString(): String = "Attachment.sq:findAttachmentsToUpload"
  }

  /**
   * Keeps the item id and status, and filters on active = 1 in the SQL.
   */
  private inner class FindByRelatedInternalIdAndStatusAndActiveQuery<out T : Any>(
    public val relatedInternalId: Long,
    public val attachmetStatus: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both joined tables.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * Filters on relatedItemInternalId only, unlike attachmentsByRelatedInternalId, which also
     * checks secondaryRelatedItemInternalId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1384641089, """
    |SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId, File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description FROM Attachment
    |INNER JOIN
    |    File file ON fileGlobalId = file.globalId
    |WHERE
    |    relatedItemInternalId = ? AND status = ? AND active = 1
    """.trimMargin(), mapper, 2) {
      // Position 0 is the item id and position 1 the status, matching the order of the ? marks.
      bindLong(0, relatedInternalId)
      bindString(1, attachmetStatus)
    }

    override fun toString(): String = "Attachment.sq:findByRelatedInternalIdAndStatusAndActive"
  }

  /**
   * Stores the caller's collection, not a snapshot. Size and items are read when execute runs.
   */
  private inner class FindByRelatedInternalIdsQuery<out T : Any>(
    public val relatedInternalIds: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on Attachment and File since both feed the result.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * Unlike the other query classes, execute has a block body because the placeholder list must
     * be built before the SQL string.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One ? per id. For three ids, that is "(?, ?, ?)".
      val relatedInternalIdsIndexes = createArguments(count = relatedInternalIds.size)
      // A null identifier avoids caching the statement under one key, because its text changes
      // with the id count. The parameter count passed equals relatedInternalIds.size.
      return driver.executeQuery(null, """
          |SELECT atc.internalId, atc.fileGlobalId, atc.serverId, atc.relatedItemInternalId, atc.attributeDefinitionId, atc.active, atc.description, atc.status, atc.unitynotifiedstatus, atc.secondaryRelatedItemInternalId, file.contentType, file.downloaded, file.filename, file.folderId, file.applicationId, file.globalId, file.name, file.size, file.type, file.unityNotifiedStatus, file.uploaded, file.lastModifiedDate, file.lastDownloadedDate, file.description FROM Attachment atc
          |INNER JOIN
          |    File file ON atc.fileGlobalId = file.globalId
          |WHERE
          |    atc.relatedItemInternalId IN $relatedInternalIdsIndexes
          """.trimMargin(), mapper, relatedInternalIds.size) {
            // Each id is bound at its index in iteration order. For a collection with no ids,
            // nothing is bound.
            relatedInternalIds.forEachIndexed { index, relatedInternalId ->
                bindLong(index, relatedInternalId)
            }
          }
    }

    override fun toString(): String = "Attachment.sq:findByRelatedInternalIds"
  }

  /**
   * Keeps the item id and a nullable attribute definition id. Null selects the IS form of the
   * comparison.
   */
  private inner class FindByAttributeDefinitionIdAndRelatedInternalIdQuery<out T : Any>(
    public val relatedInternalId: Long,
    public val attributeDefinitionId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both tables used in the join.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * No active filter applies here, so inactive attachments of the item are returned too. The
     * IS/= switch makes the text variable, so the identifier is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId, File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description FROM Attachment
    |INNER JOIN
    |    File file ON fileGlobalId = file.globalId
    |WHERE relatedItemInternalId = ? AND attributeDefinitionId ${if (attributeDefinitionId == null) "IS" else "="} ?
    """.trimMargin(), mapper, 2) {
      // The item id fills position 0 and attributeDefinitionId position 1, in the order the ?
      // marks appear.
      bindLong(0, relatedInternalId)
      bindString(1, attributeDefinitionId)
    }

    override fun toString(): String = "Attachment.sq:findByAttributeDefinitionIdAndRelatedInternalId"
  }

  /**
   * Keeps a nullable cut-off for File.lastModifiedDate.
   */
  private inner class FindBeforeLastModifiedDateQuery<out T : Any>(
    public val lastModifiedDate: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both tables, so changing a File date re-runs it.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * Strict "<" excludes rows whose date equals the cut-off. Example: a cut-off of 100 keeps 99
     * and drops 100.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-771853525, """
    |SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId, File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description FROM Attachment
    |INNER JOIN
    |    File file ON fileGlobalId = file.globalId
    |WHERE file.lastModifiedDate < ?
    """.trimMargin(), mapper, 1) {
      // bindLong with null binds SQL NULL, and "< NULL" is never true, so a null cut-off returns
      // no rows.
      bindLong(0, lastModifiedDate)
    }

    /**
     * Readable label naming the .sq file and this query.
     */
    override fun toString(): String = "Attachment.sq:findBeforeLastModifiedDate"
  }
}
