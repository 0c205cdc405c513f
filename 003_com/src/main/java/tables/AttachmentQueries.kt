/*
 * Reads and writes the Attachment table through a SqlDriver, often joining each row to a File row
 * where fileGlobalId equals globalId. Each read comes in two forms. The generic form hands the
 * cursor's columns, by position, to a mapper the caller supplies. The fixed form passes a
 * row-class constructor as that mapper. Reads return lazy Query objects, whose private inner
 * classes bind arguments only at execution and register listeners on the tables they read. Each
 * write runs one statement and then calls notifyQueries with the table it changed, so queries
 * listening on that table are told to re-run.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, so driver, notifyQueries and createArguments come from that base. Every
 * method below and every inner query class uses them.
 */
public class AttachmentQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Builds an unfiltered Query over the eleven Attachment columns. It takes no arguments, so the
   * library's Query factory gets the SQL, label and table list directly instead of a custom inner
   * class. Columns are read by position 0 to 10 in SELECT order. The !! on positions 0, 1, 3, 7
   * and 8 (internalId, fileGlobalId, relatedItemInternalId, status, unitynotifiedstatus) throws if
   * the cursor yields NULL for any of them.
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
    secondaryRelatedItemDescription: String?
  ) -> T): Query<T> = Query(2026735007, arrayOf("Attachment"), driver, "Attachment.sq",
      "selectAll",
      """
  |SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId, Attachment.secondaryRelatedItemDescription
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
      cursor.getLong(9),
      cursor.getString(10)
    )
  }

  /**
   * Supplies the Attachment constructor as the mapper, with parameters in SELECT order. Swapping
   * two same-typed arguments, such as description and status, would still compile but would store
   * values in the wrong fields.
   */
  public fun selectAll(): Query<Attachment> = selectAll { internalId, fileGlobalId, serverId,
      relatedItemInternalId, attributeDefinitionId, active, description, status,
      unitynotifiedstatus, secondaryRelatedItemInternalId, secondaryRelatedItemDescription ->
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
      secondaryRelatedItemInternalId,
      secondaryRelatedItemDescription
    )
  }

  /**
   * Returns rows whose serverId matches and whose relatedItemInternalId equals relatedInternalId.
   * A null serverId is compared with IS, so it finds the rows that have no serverId instead of
   * finding nothing. The mapper reads the same eleven positions as selectAll.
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
      secondaryRelatedItemDescription: String?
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
      cursor.getLong(9),
      cursor.getString(10)
    )
  }

  /**
   * The lambda names its third parameter serverId_ so it does not shadow this method's serverId.
   * It carries the row's stored value, not the filter value.
   */
  public fun findByServerIdAndFormId(serverId: String?, relatedInternalId: Long):
      Query<Attachment> = findByServerIdAndFormId(serverId, relatedInternalId) { internalId,
      fileGlobalId, serverId_, relatedItemInternalId, attributeDefinitionId, active, description,
      status, unitynotifiedstatus, secondaryRelatedItemInternalId, secondaryRelatedItemDescription
      ->
    Attachment(
      internalId,
      fileGlobalId,
      serverId_,
      relatedItemInternalId,
      attributeDefinitionId,
      active,
      description,
      status,
      unitynotifiedstatus,
      secondaryRelatedItemInternalId,
      secondaryRelatedItemDescription
    )
  }

  /**
   * Looks up rows by internalId. The result is a Query, so the caller decides whether to take one
   * row or a list when executing it.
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
    secondaryRelatedItemDescription: String?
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
      cursor.getLong(9),
      cursor.getString(10)
    )
  }

  /**
   * Same pattern as above; internalId_ keeps the row's value apart from the method argument of the
   * same name.
   */
  public fun findByInternalId(internalId: Long): Query<Attachment> = findByInternalId(internalId) {
      internalId_, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active,
      description, status, unitynotifiedstatus, secondaryRelatedItemInternalId,
      secondaryRelatedItemDescription ->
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
      secondaryRelatedItemInternalId,
      secondaryRelatedItemDescription
    )
  }

  /**
   * Joins each attachment to its File row and maps 25 columns: positions 0 to 10 come from
   * Attachment, 11 to 24 from File. The File description arrives last as description_, because
   * description already names the attachment's own column. The inner join drops any attachment
   * whose fileGlobalId has no File globalId. On the File side, the !! at positions 12, 16, 17, 20
   * and 21 throws when one of those columns is NULL.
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
    secondaryRelatedItemDescription: String?,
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
    description_: String?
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
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22),
      cursor.getLong(23),
      cursor.getString(24)
    )
  }

  /**
   * Passes the AttachmentsByRelatedInternalId constructor as the mapper. Its 25 parameters must
   * keep the column order of the cursor reads above.
   */
  public fun attachmentsByRelatedInternalId(domainItemInternalId: Long):
      Query<AttachmentsByRelatedInternalId> =
      attachmentsByRelatedInternalId(domainItemInternalId, ::AttachmentsByRelatedInternalId)

  /**
   * Returns only the internalId of active attachments that belong to the item, have the given
   * attributeDefinitionId and have a File row. A null attributeDefinitionId matches rows where
   * that column is NULL. A NULL internalId throws at the !!.
   */
  public fun attachmentIdByRelatedInternalIdAndAttributeId(domainItemInternalId: Long,
      attributeDefinitionId: String?): Query<Long> =
      AttachmentIdByRelatedInternalIdAndAttributeIdQuery(domainItemInternalId,
      attributeDefinitionId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Lists attachments with active = 0 and the given status, together with their File columns.
   * markAsInActiveToDelete writes active = 0 together with a status, which is the pair this query
   * filters on.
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
    secondaryRelatedItemDescription: String?,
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
    description_: String?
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
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22),
      cursor.getLong(23),
      cursor.getString(24)
    )
  }

  /**
   * Fixed form: each row becomes a FindInactiveAttachments built from the 25 columns in order.
   */
  public fun findInactiveAttachments(attachmentStatus: String): Query<FindInactiveAttachments> =
      findInactiveAttachments(attachmentStatus, ::FindInactiveAttachments)

  /**
   * Selects active attachments with the given status whose File.uploaded equals uploadSyncStatus.
   * The parameter spelled attachmetStatus is the value bound against attachment.status.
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
      secondaryRelatedItemDescription: String?,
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
      description_: String?
    ) -> T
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
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22),
      cursor.getLong(23),
      cursor.getString(24)
    )
  }

  /**
   * Fixed form of the upload lookup; the two filter arguments are passed through in the same
   * order.
   */
  public fun findAttachmentsToUpload(uploadSyncStatus: Long, attachmetStatus: String):
      Query<FindAttachmentsToUpload> = findAttachmentsToUpload(uploadSyncStatus, attachmetStatus,
      ::FindAttachmentsToUpload)

  /**
   * Filters only by relatedItemInternalId, status and active = 1. Unlike
   * attachmentsByRelatedInternalId, it never looks at secondaryRelatedItemInternalId.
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
      secondaryRelatedItemDescription: String?,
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
      description_: String?
    ) -> T
  ): Query<T> = FindByRelatedInternalIdAndStatusAndActiveQuery(relatedInternalId,
      attachmetStatus) { cursor ->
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
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22),
      cursor.getLong(23),
      cursor.getString(24)
    )
  }

  /**
   * Fixed form; each joined row becomes a FindByRelatedInternalIdAndStatusAndActive.
   */
  public fun findByRelatedInternalIdAndStatusAndActive(relatedInternalId: Long,
      attachmetStatus: String): Query<FindByRelatedInternalIdAndStatusAndActive> =
      findByRelatedInternalIdAndStatusAndActive(relatedInternalId, attachmetStatus,
      ::FindByRelatedInternalIdAndStatusAndActive)

  /**
   * Returns every joined row whose relatedItemInternalId is in the collection, with no active or
   * status filter. The IN list is sized when the query executes, from the collection the query
   * object keeps. If that collection changes between runs, a re-run binds the new contents.
   */
  public fun <T : Any> findByRelatedInternalIds(relatedInternalIds: Collection<Long>, mapper: (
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
    secondaryRelatedItemDescription: String?,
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
    description_: String?
  ) -> T): Query<T> = FindByRelatedInternalIdsQuery(relatedInternalIds) { cursor ->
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
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22),
      cursor.getLong(23),
      cursor.getString(24)
    )
  }

  /**
   * Fixed form for the multi-id lookup.
   */
  public fun findByRelatedInternalIds(relatedInternalIds: Collection<Long>):
      Query<FindByRelatedInternalIds> = findByRelatedInternalIds(relatedInternalIds,
      ::FindByRelatedInternalIds)

  /**
   * The second argument is compared with atc.active, not with status. Passing 1 returns active
   * rows and 0 inactive ones. Passing null matches rows whose active is NULL, through IS. Status
   * is not filtered at all.
   */
  public fun <T : Any> findActiveAttachmentsByRelatedItemIdAndStatus(
    domainItemInternalId: Long,
    active: Long?,
    mapper: (
      internalId: Long,
      fileGlobalId: String,
      serverId: String?,
      relatedItemInternalId: Long,
      attributeDefinitionId: String?,
      active_: Long?,
      description: String?,
      status: String,
      unitynotifiedstatus: Long,
      secondaryRelatedItemInternalId: Long?,
      secondaryRelatedItemDescription: String?,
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
      description_: String?
    ) -> T
  ): Query<T> = FindActiveAttachmentsByRelatedItemIdAndStatusQuery(domainItemInternalId,
      active) { cursor ->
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
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22),
      cursor.getLong(23),
      cursor.getString(24)
    )
  }

  /**
   * Fixed form; the nullable active argument is passed through unchanged.
   */
  public fun findActiveAttachmentsByRelatedItemIdAndStatus(domainItemInternalId: Long, active:
      Long?): Query<FindActiveAttachmentsByRelatedItemIdAndStatus> =
      findActiveAttachmentsByRelatedItemIdAndStatus(domainItemInternalId, active,
      ::FindActiveAttachmentsByRelatedItemIdAndStatus)

  /**
   * Returns active joined rows of one item for one attributeDefinitionId. The mapper's
   * attributeDefinitionId_ avoids a clash with the filter argument. A null argument selects rows
   * whose attributeDefinitionId is NULL.
   */
  public fun <T : Any> findActiveAttachmentsByRelatedItemIdAndAttributeId(
    domainItemInternalId: Long,
    attributeDefinitionId: String?,
    mapper: (
      internalId: Long,
      fileGlobalId: String,
      serverId: String?,
      relatedItemInternalId: Long,
      attributeDefinitionId_: String?,
      active: Long?,
      description: String?,
      status: String,
      unitynotifiedstatus: Long,
      secondaryRelatedItemInternalId: Long?,
      secondaryRelatedItemDescription: String?,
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
      description_: String?
    ) -> T
  ): Query<T> = FindActiveAttachmentsByRelatedItemIdAndAttributeIdQuery(domainItemInternalId,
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
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22),
      cursor.getLong(23),
      cursor.getString(24)
    )
  }

  /**
   * Fixed form of the attribute lookup.
   */
  public fun findActiveAttachmentsByRelatedItemIdAndAttributeId(domainItemInternalId: Long,
      attributeDefinitionId: String?): Query<FindActiveAttachmentsByRelatedItemIdAndAttributeId> =
      findActiveAttachmentsByRelatedItemIdAndAttributeId(domainItemInternalId,
      attributeDefinitionId, ::FindActiveAttachmentsByRelatedItemIdAndAttributeId)

  /**
   * Matches active joined rows of the item whose serverId equals the argument regardless of letter
   * case, since both sides pass through LOWER. LOWER of NULL is NULL and the comparison then
   * fails. So a null argument returns nothing, and rows whose serverId is NULL never match.
   */
  public fun <T : Any> findLocalGisAttachmentsByRelatedItemId(
    domainItemInternalId: Long,
    serverId: String?,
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
      secondaryRelatedItemDescription: String?,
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
      description_: String?
    ) -> T
  ): Query<T> = FindLocalGisAttachmentsByRelatedItemIdQuery(domainItemInternalId, serverId) { cursor
      ->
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
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22),
      cursor.getLong(23),
      cursor.getString(24)
    )
  }

  /**
   * Fixed form of the case-insensitive serverId lookup.
   */
  public fun findLocalGisAttachmentsByRelatedItemId(domainItemInternalId: Long, serverId: String?):
      Query<FindLocalGisAttachmentsByRelatedItemId> =
      findLocalGisAttachmentsByRelatedItemId(domainItemInternalId, serverId,
      ::FindLocalGisAttachmentsByRelatedItemId)

  /**
   * Returns active joined rows of the item whose serverId differs from defaultAttachmentId,
   * ignoring case, and whose File.uploaded is 0. A NULL on either side of != gives NULL, not true.
   * So rows without a serverId are left out, and a null argument returns no rows.
   */
  public fun <T : Any> findUpdatedGisAttachmentsByRelatedItemId(
    domainItemInternalId: Long,
    defaultAttachmentId: String?,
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
      secondaryRelatedItemDescription: String?,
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
      description_: String?
    ) -> T
  ): Query<T> = FindUpdatedGisAttachmentsByRelatedItemIdQuery(domainItemInternalId,
      defaultAttachmentId) { cursor ->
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
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22),
      cursor.getLong(23),
      cursor.getString(24)
    )
  }

  /**
   * Fixed form; defaultAttachmentId is passed through as the serverId comparison value.
   */
  public fun findUpdatedGisAttachmentsByRelatedItemId(domainItemInternalId: Long,
      defaultAttachmentId: String?): Query<FindUpdatedGisAttachmentsByRelatedItemId> =
      findUpdatedGisAttachmentsByRelatedItemId(domainItemInternalId, defaultAttachmentId,
      ::FindUpdatedGisAttachmentsByRelatedItemId)

  /**
   * Uses the same pair of filters as findActiveAttachmentsByRelatedItemIdAndAttributeId but drops
   * active = 1, so inactive attachments come back too. Note that relatedInternalId is the first
   * argument here.
   */
  public fun <T : Any> findByAttributeDefinitionIdAndRelatedInternalId(
    relatedInternalId: Long,
    attributeDefinitionId: String?,
    mapper: (
      internalId: Long,
      fileGlobalId: String,
      serverId: String?,
      relatedItemInternalId: Long,
      attributeDefinitionId_: String?,
      active: Long?,
      description: String?,
      status: String,
      unitynotifiedstatus: Long,
      secondaryRelatedItemInternalId: Long?,
      secondaryRelatedItemDescription: String?,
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
      description_: String?
    ) -> T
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
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22),
      cursor.getLong(23),
      cursor.getString(24)
    )
  }

  /**
   * Fixed form; the argument order matches the generic method.
   */
  public fun findByAttributeDefinitionIdAndRelatedInternalId(relatedInternalId: Long,
      attributeDefinitionId: String?):
      Query<FindByAttributeDefinitionIdAndRelatedInternalId> =
      findByAttributeDefinitionIdAndRelatedInternalId(relatedInternalId, attributeDefinitionId,
      ::FindByAttributeDefinitionIdAndRelatedInternalId)

  /**
   * Returns joined rows whose File.lastModifiedDate is strictly below the argument. File rows with
   * a NULL date never qualify. A null argument matches nothing, because any comparison with NULL
   * is not true.
   */
  public fun <T : Any> findBeforeLastModifiedDate(lastModifiedDate: Long?, mapper: (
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
    secondaryRelatedItemDescription: String?,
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
    lastModifiedDate_: Long?,
    lastDownloadedDate: Long?,
    description_: String?
  ) -> T): Query<T> = FindBeforeLastModifiedDateQuery(lastModifiedDate) { cursor ->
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
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22),
      cursor.getLong(23),
      cursor.getString(24)
    )
  }

  /**
   * Fixed form of the date cut-off lookup.
   */
  public fun findBeforeLastModifiedDate(lastModifiedDate: Long?): Query<FindBeforeLastModifiedDate>
      = findBeforeLastModifiedDate(lastModifiedDate, ::FindBeforeLastModifiedDate)

  /**
   * Writes one Attachment as a new row. A null nullable field is stored as SQL NULL. If the row
   * breaks a uniqueness constraint, driver.execute throws, and notifyQueries below is never
   * reached.
   */
  public fun insert(Attachment: Attachment): QueryResult<Long> {
    // The final 11 is the parameter count and must equal the number of ? placeholders.
    val result = driver.execute(-1596281249, """INSERT INTO Attachment (internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId, secondaryRelatedItemDescription) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        11) {
          // Binding indexes 0 to 10 follow the column list in the INSERT, not the declaration
          // order of Attachment. Adding a column means changing the SQL, the count and these binds
          // together.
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
          bindString(10, Attachment.secondaryRelatedItemDescription)
        }
    // Runs only after the statement returns. It tells every query listening on Attachment to
    // re-run, which includes the joined queries, since they listen on both tables.
    notifyQueries(-1596281249, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Differs from insert only in INSERT OR REPLACE. If the new row conflicts on a uniqueness
   * constraint, SQLite deletes the old row and writes this one. Every column then takes the new
   * value, including nulls the caller left unset.
   */
  public fun updateOrInsert(Attachment: Attachment): QueryResult<Long> {
    // Same eleven-column order as insert; both statements must change together with the binds
    // below.
    val result = driver.execute(-1265946613, """INSERT OR REPLACE INTO Attachment (internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId, secondaryRelatedItemDescription) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        11) {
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
          bindString(10, Attachment.secondaryRelatedItemDescription)
        }
    notifyQueries(-1265946613, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Sets one status on every row whose serverId is in the collection. The status placeholder comes
   * before the IN list, so status binds at 0 and the ids bind from 1. With three ids the SQL ends
   * IN (?,?,?) and four parameters are declared.
   */
  public fun updateStatusByServerIds(status: String, serverIds: Collection<String>): QueryResult<Long>
      {
    // createArguments builds one ? per element, for example (?,?) for two. An empty collection
    // gives (), and SQLite's IN () matches no row, so the statement changes nothing.
    val serverIdsIndexes = createArguments(count = serverIds.size)
    // The SQL text depends on the collection size. The identifier passed is null here, as in every
    // statement whose SQL is built per call.
    val result = driver.execute(null, """UPDATE Attachment SET status = ? WHERE serverId IN $serverIdsIndexes""",
        1 + serverIds.size) {
          bindString(0, status)
          // Offset by one, because index 0 already holds status.
          serverIds.forEachIndexed { index, serverId ->
            bindString(index + 1, serverId)
          }
        }
    // Listeners are told even when no row matched.
    notifyQueries(-927302179, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Deletes the row with this internalId only while its status also matches; a row in any other
   * status is kept.
   */
  public fun deleteByIdAndStatus(internalid: Long, status: String): QueryResult<Long> {
    val result = driver.execute(-2142940378, """DELETE FROM Attachment
        |WHERE internalId = ? AND status = ?""".trimMargin(), 2) {
          bindLong(0, internalid)
          bindString(1, status)
        }
    notifyQueries(-2142940378, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Deletes rows of several related items that are in one status. The placeholders come in the
   * opposite order to updateStatusByServerIds: ids first, status last.
   */
  public fun deleteByRelatedItemInternalIdsAndStatus(relatedItemInternalIds: Collection<Long>,
      status: String): QueryResult<Long> {
    val relatedItemInternalIdsIndexes = createArguments(count = relatedItemInternalIds.size)
    val result = driver.execute(null, """
        |DELETE FROM Attachment
        |WHERE relatedItemInternalId IN $relatedItemInternalIdsIndexes AND status = ?
        """.trimMargin(), 1 + relatedItemInternalIds.size) {
          // Ids take indexes 0 to n-1, in the collection's iteration order.
          relatedItemInternalIds.forEachIndexed { index, relatedItemInternalId ->
            bindLong(index, relatedItemInternalId)
          }
          // Status takes index n, the slot after the last id. For ids [4, 9] the SQL is IN (?,?)
          // AND status = ?, and status binds at 2.
          bindString(relatedItemInternalIds.size, status)
        }
    notifyQueries(-415224700, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Same shape as the previous delete but keyed on internalId. Ids bind first and status binds
   * last.
   */
  public fun deleteByIdsAndStatus(internalIds: Collection<Long>, status: String): QueryResult<Long>
      {
    val internalIdsIndexes = createArguments(count = internalIds.size)
    val result = driver.execute(null, """
        |DELETE FROM Attachment
        |WHERE internalId IN $internalIdsIndexes AND status = ?
        """.trimMargin(), 1 + internalIds.size) {
          internalIds.forEachIndexed { index, internalId ->
            bindLong(index, internalId)
          }
          // Index internalIds.size is the status slot. With an empty collection that is 0, and IN
          // () makes the WHERE false.
          bindString(internalIds.size, status)
        }
    notifyQueries(-1988197767, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Deletes by serverId with no status check. The parameter count equals the collection size,
   * because nothing else is bound.
   */
  public fun deleteByServerIds(serverIds: Collection<String>): QueryResult<Long> {
    val serverIdsIndexes = createArguments(count = serverIds.size)
    val result = driver.execute(null, """DELETE FROM Attachment WHERE serverId IN $serverIdsIndexes""",
        serverIds.size) {
          serverIds.forEachIndexed { index, serverId ->
            bindString(index, serverId)
          }
        }
    notifyQueries(-2067926067, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Matches on fileGlobalId, the column the joins use to reach File. Only Attachment rows are
   * deleted here.
   */
  public fun deleteByGlobalIdAndStatus(globalId: String, status: String): QueryResult<Long> {
    val result = driver.execute(-614989437, """DELETE FROM Attachment
        |WHERE fileGlobalId = ? AND status = ?""".trimMargin(), 2) {
          bindString(0, globalId)
          bindString(1, status)
        }
    notifyQueries(-614989437, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Marks every Attachment row with this fileGlobalId instead of deleting it. active becomes 0,
   * and status and unitynotifiedstatus take the given values. The row then drops out of the
   * queries that require active = 1 and shows up in findInactiveAttachments for that status.
   */
  public fun markAsInActiveToDelete(
    status: String,
    syncStatus: Long,
    globalId: String
  ): QueryResult<Long> {
    val result = driver.execute(744783702, """UPDATE Attachment SET active = 0, status = ?, unitynotifiedstatus = ? WHERE fileGlobalId = ?""",
        3) {
          bindString(0, status)
          bindLong(1, syncStatus)
          bindString(2, globalId)
        }
    notifyQueries(744783702, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Turns the DRAFT rows of one related item into COMPLETE, using literal strings.
   * attachmentsByRelatedInternalId and deleteLocalDrafts test the same literals, so renaming a
   * status means changing all of them. Rows linked to the item only through
   * secondaryRelatedItemInternalId are not touched.
   */
  public fun updateDraftsToComplete(relatedDomainItemId: Long): QueryResult<Long> {
    val result = driver.execute(-1155812363, """UPDATE Attachment SET status = 'COMPLETE' WHERE relatedItemInternalId = ? AND status = 'DRAFT'""",
        1) {
          bindLong(0, relatedDomainItemId)
        }
    notifyQueries(-1155812363, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Deletes rows of one related item whose Attachment unitynotifiedstatus equals the argument. The
   * camel-cased parameter name refers to that lower-case Attachment column, not to File's.
   */
  public fun deleteByRelatedInternalIdAndSyncStatus(relatedItemInternalId: Long,
      unityNotifiedStatus: Long): QueryResult<Long> {
    val result = driver.execute(1290159305, """DELETE FROM Attachment
        |WHERE relatedItemInternalId = ? AND unitynotifiedstatus = ?""".trimMargin(), 2) {
          bindLong(0, relatedItemInternalId)
          bindLong(1, unityNotifiedStatus)
        }
    notifyQueries(1290159305, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Chooses = or IS from the argument's nullness before binding, because = NULL is never true in
   * SQL. With null the SQL reads WHERE attributeDefinitionId IS ? and removes every row that lacks
   * an attribute id. No related item limits the delete, so matching rows go across the whole
   * table.
   */
  public fun deleteByAttributeDefinitionlId(attributeDefinitionId: String?): QueryResult<Long> {
    val result = driver.execute(null, """
        |DELETE FROM Attachment
        |WHERE attributeDefinitionId ${ if (attributeDefinitionId == null) "IS" else "=" } ?
        """.trimMargin(), 1) {
          bindString(0, attributeDefinitionId)
        }
    notifyQueries(395273952, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Rewrites relatedItemInternalId, serverId and status for rows with this fileGlobalId, but only
   * where active = 1. An inactive row with the same fileGlobalId keeps its old values. A null
   * serverId is stored as NULL.
   */
  public fun updateAttachment(
    relatedItemInternalId: Long,
    serverId: String?,
    status: String,
    fileGlobalId: String
  ): QueryResult<Long> {
    val result = driver.execute(855628530, """
        |UPDATE Attachment
        |SET
        |    relatedItemInternalId = ?,
        |    serverId = ?,
        |    status = ?
        |WHERE fileGlobalId = ?
        |  AND active = 1
        """.trimMargin(), 4) {
          bindLong(0, relatedItemInternalId)
          bindString(1, serverId)
          bindString(2, status)
          bindString(3, fileGlobalId)
        }
    notifyQueries(855628530, { emit -> emit("Attachment") })
    return result
  }

  /**
   * In one statement, sets status COMPLETE, unitynotifiedstatus 2 and a new fileGlobalId on the
   * rows still holding oldGlobalId. The WHERE reads the old value while SET writes the new one.
   * File is not changed here, so the joined queries find these rows again only if a File row has
   * globalId equal to newGlobalId.
   */
  public fun updateAttachmentGlobalIdAndSetAsUploaded(newGlobalId: String, oldGlobalId: String):
      QueryResult<Long> {
    val result = driver.execute(1642344301, """UPDATE Attachment SET status = 'COMPLETE',
        |unitynotifiedstatus = 2,
        |fileGlobalId = ?
        |WHERE fileGlobalId = ?""".trimMargin(), 2) {
          bindString(0, newGlobalId)
          bindString(1, oldGlobalId)
        }
    notifyQueries(1642344301, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Sets COMPLETE and unitynotifiedstatus 2 on every row of the related item, whatever its current
   * status or active value. This is the same pair as updateAttachmentGlobalIdAndSetAsUploaded, but
   * fileGlobalId is left as it is.
   */
  public fun setAttachmentAsUploadedByRelatedItemInternalId(relatedItemInternalId: Long):
      QueryResult<Long> {
    val result = driver.execute(1550809870, """UPDATE Attachment SET status = 'COMPLETE', unitynotifiedstatus = 2 WHERE relatedItemInternalId = ?""",
        1) {
          bindLong(0, relatedItemInternalId)
        }
    notifyQueries(1550809870, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Deletes DRAFT rows of every related item. It has no parameters, so 0 is declared and no binder
   * block is given.
   */
  public fun deleteLocalDrafts(): QueryResult<Long> {
    val result = driver.execute(-578227156, """DELETE FROM Attachment WHERE status = 'DRAFT'""",
        0)
    notifyQueries(-578227156, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Deletes File rows, not Attachment rows. The subquery collects the fileGlobalId of the item's
   * attachments whose serverId matches, using IS when serverId is null, and the outer DELETE
   * removes File rows with those globalIds. Afterwards those attachments have no File row, so the
   * inner-join reads stop returning them.
   */
  public fun deleteLocalGISAttachmentsAndFilesByInternalId(relatedInternalId: Long, serverId: String?):
      QueryResult<Long> {
    val result = driver.execute(null, """
        |DELETE FROM File
        |WHERE globalId IN (
        |    SELECT fileGlobalId
        |    FROM Attachment
        |    WHERE relatedItemInternalId = ? AND serverId ${ if (serverId == null) "IS" else "=" } ?
        |)
        """.trimMargin(), 2) {
          // relatedInternalId binds first and serverId second, matching the placeholder order
          // inside the subquery.
          bindLong(0, relatedInternalId)
          bindString(1, serverId)
        }
    // Emits File, the table this statement changes. Queries that listen only on Attachment are not
    // told.
    notifyQueries(-924215448, { emit -> emit("File") })
    return result
  }

  /**
   * Same subquery shape, selected by serverId and status across all related items. Matching File
   * rows are deleted, while the Attachment rows remain and lose their join partner.
   */
  public fun deleteLocalGISAttachmentsAndFilesByStatus(serverId: String?, attachmentStatus: String):
      QueryResult<Long> {
    val result = driver.execute(null, """
        |DELETE FROM File
        |WHERE globalId IN (
        |    SELECT fileGlobalId
        |    FROM Attachment
        |    WHERE serverId ${ if (serverId == null) "IS" else "=" } ? AND status = ?
        |)
        """.trimMargin(), 2) {
          // serverId binds first, because its placeholder comes before status in the subquery.
          bindString(0, serverId)
          bindString(1, attachmentStatus)
        }
    notifyQueries(-484758878, { emit -> emit("File") })
    return result
  }

  /**
   * Deletes by fileGlobalId for a whole collection. Each value binds at its own index from 0, and
   * the parameter count equals the collection size.
   */
  public fun deleteByGlobalIds(globalIds: Collection<String>): QueryResult<Long> {
    val globalIdsIndexes = createArguments(count = globalIds.size)
    val result = driver.execute(null, """DELETE FROM Attachment WHERE fileGlobalId IN $globalIdsIndexes""",
        globalIds.size) {
          globalIds.forEachIndexed { index, globalId ->
            bindString(index, globalId)
          }
        }
    notifyQueries(-1482538131, { emit -> emit("Attachment") })
    return result
  }

  /**
   * Keeps findByServerIdAndFormId's arguments and runs its SQL on every execute. A re-run after a
   * notification therefore uses the same filter values. Being an inner class gives it the
   * enclosing driver.
   */
  private inner class FindByServerIdAndFormIdQuery<out T : Any>(
    public val serverId: String?,
    public val relatedInternalId: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Registers the listener under Attachment only, the one table this query reads, so changes to
     * File do not re-run it.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", listener = listener)
    }

    /**
     * Must name the same tables as addListener, or the listener stays registered with the driver
     * after removal.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", listener = listener)
    }

    /**
     * Chooses = or IS from serverId at execution. With null the SQL reads serverId IS ? and NULL
     * is bound, which matches rows that have no serverId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId, Attachment.secondaryRelatedItemDescription FROM Attachment WHERE serverId ${ if (serverId == null) "IS" else "=" } ? AND relatedItemInternalId = ?""",
        mapper, 2) {
      // Binds in placeholder order: serverId at 0, relatedInternalId at 1.
      bindString(0, serverId)
      bindLong(1, relatedInternalId)
    }

    /**
     * Labels the query with its source file and query name, in the same format as the label given
     * to selectAll's Query.
     */
    override fun toString(): String = "Attachment.sq:findByServerIdAndFormId"
  }

  /**
   * Holds the single internalId filter for findByInternalId.
   */
  private inner class FindByInternalIdQuery<out T : Any>(
    public val internalId: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", listener = listener)
    }

    /**
     * The SQL never changes, so a fixed identifier is passed, and the one argument binds at 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1543785710, """SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId, Attachment.secondaryRelatedItemDescription FROM Attachment WHERE internalId = ?""",
        mapper, 1) {
      bindLong(0, internalId)
    }

    override fun toString(): String = "Attachment.sq:findByInternalId"
  }

  /**
   * Listens on both Attachment and File, because its rows combine both tables. A write to either
   * one re-runs it.
   */
  private inner class AttachmentsByRelatedInternalIdQuery<out T : Any>(
    public val domainItemInternalId: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * An attachment matches when the item is its primary or its secondary related item, so
     * domainItemInternalId binds twice. The text after -- on the first WHERE line is an SQL line
     * comment that ends at the newline trimMargin keeps, so the AND on the next line still
     * applies. That line keeps DRAFT rows, and COMPLETE rows only when no Attachment row with the
     * same internalId is DRAFT. Any other status is excluded.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2029029502, """SELECT atc.internalId, atc.fileGlobalId, atc.serverId, atc.relatedItemInternalId, atc.attributeDefinitionId, atc.active, atc.description, atc.status, atc.unitynotifiedstatus, atc.secondaryRelatedItemInternalId, atc.secondaryRelatedItemDescription, file.contentType, file.downloaded, file.filename, file.folderId, file.applicationId, file.globalId, file.name, file.size, file.type, file.unityNotifiedStatus, file.uploaded, file.lastModifiedDate, file.lastDownloadedDate, file.description FROM Attachment atc INNER JOIN File file ON atc.fileGlobalId = file.globalId
        |WHERE (atc.relatedItemInternalId = ? OR atc.secondaryRelatedItemInternalId = ?) AND atc.active = 1 --AND file.name NOT LIKE "sig_%";
        |AND (atc.status = 'DRAFT' OR (atc.status = 'COMPLETE' AND NOT EXISTS (SELECT 1 FROM Attachment foo WHERE foo.internalId = atc.internalId AND foo.status = 'DRAFT')))""".trimMargin(),
        mapper, 2) {
      // Same value at both indexes: one for relatedItemInternalId, one for
      // secondaryRelatedItemInternalId.
      bindLong(0, domainItemInternalId)
      bindLong(1, domainItemInternalId)
    }

    override fun toString(): String = "Attachment.sq:attachmentsByRelatedInternalId"
  }

  /**
   * Keeps the arguments for the id-only lookup. It listens on both tables even though it returns
   * one column, because the join with File decides which ids appear.
   */
  private inner class AttachmentIdByRelatedInternalIdAndAttributeIdQuery<out T : Any>(
    public val domainItemInternalId: Long,
    public val attributeDefinitionId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * The inner join drops attachments that have no File row, so only ids of attachments with a
     * file come back. = or IS is chosen from attributeDefinitionId when the query executes.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT internalId FROM Attachment atc INNER JOIN File file ON atc.fileGlobalId = file.globalId
    |WHERE atc.relatedItemInternalId = ? AND atc.active = 1 AND atc.attributeDefinitionId ${ if (attributeDefinitionId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, domainItemInternalId)
      bindString(1, attributeDefinitionId)
    }

    override fun toString(): String =
        "Attachment.sq:attachmentIdByRelatedInternalIdAndAttributeId"
  }

  /**
   * Keeps the status used to select inactive attachments.
   */
  private inner class FindInactiveAttachmentsQuery<out T : Any>(
    public val attachmentStatus: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * The select list writes File. while the join aliases the table as file. SQLite matches
     * identifiers regardless of case, so both name the joined table. active must be 0, and only
     * the status is bound.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(783771878, """SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId, Attachment.secondaryRelatedItemDescription, File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description FROM Attachment
        |INNER JOIN
        |    File file ON fileGlobalId = file.globalId
        | WHERE
        |    active = 0 AND status = ?""".trimMargin(), mapper, 1) {
      bindString(0, attachmentStatus)
    }

    override fun toString(): String = "Attachment.sq:findInactiveAttachments"
  }

  /**
   * Keeps the two filters for the upload lookup.
   */
  private inner class FindAttachmentsToUploadQuery<out T : Any>(
    public val uploadSyncStatus: Long,
    public val attachmetStatus: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * == is SQLite's alternate spelling of =. uploadSyncStatus binds at 0 against file.uploaded,
     * and the status binds at 1 against attachment.status.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(105394893, """SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId, Attachment.secondaryRelatedItemDescription, File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description FROM Attachment attachment
        |INNER JOIN
        |    File file ON attachment.fileGlobalId = file.globalId
        |WHERE
        |    file.uploaded == ? AND attachment.status = ? AND attachment.active = 1""".trimMargin(),
        mapper, 2) {
      bindLong(0, uploadSyncStatus)
      bindString(1, attachmetStatus)
    }

    override fun toString(): String = "Attachment.sq:findAttachmentsToUpload"
  }

  /**
   * Keeps the related item id and status for the active-only lookup.
   */
  private inner class FindByRelatedInternalIdAndStatusAndActiveQuery<out T : Any>(
    public val relatedInternalId: Long,
    public val attachmetStatus: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * Binds relatedInternalId at 0 and attachmetStatus at 1, matching the placeholder order;
     * active = 1 is fixed in the text.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1384641089, """SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId, Attachment.secondaryRelatedItemDescription, File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description FROM Attachment
        |INNER JOIN
        |    File file ON fileGlobalId = file.globalId
        |WHERE
        |    relatedItemInternalId = ? AND status = ? AND active = 1""".trimMargin(),
        mapper, 2) {
      bindLong(0, relatedInternalId)
      bindString(1, attachmetStatus)
    }

    override fun toString(): String =
        "Attachment.sq:findByRelatedInternalIdAndStatusAndActive"
  }

  /**
   * Keeps the id collection. The placeholder list is rebuilt from it on each execute, not when the
   * query is created.
   */
  private inner class FindByRelatedInternalIdsQuery<out T : Any>(
    public val relatedInternalIds: Collection<Long>,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * Counts the placeholders again on every run. For ids [3, 5, 8] the SQL ends IN (?,?,?), three
     * parameters are declared, and the values bind at 0 to 2.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val relatedInternalIdsIndexes = createArguments(count = relatedInternalIds.size)
      return driver.executeQuery(null, """
          |SELECT atc.internalId, atc.fileGlobalId, atc.serverId, atc.relatedItemInternalId, atc.attributeDefinitionId, atc.active, atc.description, atc.status, atc.unitynotifiedstatus, atc.secondaryRelatedItemInternalId, atc.secondaryRelatedItemDescription, file.contentType, file.downloaded, file.filename, file.folderId, file.applicationId, file.globalId, file.name, file.size, file.type, file.unityNotifiedStatus, file.uploaded, file.lastModifiedDate, file.lastDownloadedDate, file.description FROM Attachment atc
          |INNER JOIN
          |    File file ON atc.fileGlobalId = file.globalId
          |WHERE
          |    atc.relatedItemInternalId IN $relatedInternalIdsIndexes
          """.trimMargin(), mapper, relatedInternalIds.size) {
        // The bind index equals the iteration index, because no other placeholder precedes the IN
        // list.
        relatedInternalIds.forEachIndexed { index, relatedInternalId ->
          bindLong(index, relatedInternalId)
        }
      }
    }

    override fun toString(): String = "Attachment.sq:findByRelatedInternalIds"
  }

  /**
   * Keeps the related item id and the nullable active value that decides between = and IS.
   */
  private inner class FindActiveAttachmentsByRelatedItemIdAndStatusQuery<out T : Any>(
    public val domainItemInternalId: Long,
    public val active: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * When active is null the SQL reads atc.active IS ?, and bindLong with null binds NULL, so
     * rows whose active is NULL match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT atc.internalId, atc.fileGlobalId, atc.serverId, atc.relatedItemInternalId, atc.attributeDefinitionId, atc.active, atc.description, atc.status, atc.unitynotifiedstatus, atc.secondaryRelatedItemInternalId, atc.secondaryRelatedItemDescription, file.contentType, file.downloaded, file.filename, file.folderId, file.applicationId, file.globalId, file.name, file.size, file.type, file.unityNotifiedStatus, file.uploaded, file.lastModifiedDate, file.lastDownloadedDate, file.description
    |FROM Attachment atc
    |INNER JOIN File file ON atc.fileGlobalId = file.globalId
    |WHERE
    |    atc.relatedItemInternalId = ?
    |    AND atc.active ${ if (active == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, domainItemInternalId)
      bindLong(1, active)
    }

    override fun toString(): String =
        "Attachment.sq:findActiveAttachmentsByRelatedItemIdAndStatus"
  }

  /**
   * Keeps the related item id and the nullable attributeDefinitionId.
   */
  private inner class FindActiveAttachmentsByRelatedItemIdAndAttributeIdQuery<out T : Any>(
    public val domainItemInternalId: Long,
    public val attributeDefinitionId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * IS is used for a null attributeDefinitionId. active = 1 is fixed in the text, so inactive
     * rows never come back here.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT atc.internalId, atc.fileGlobalId, atc.serverId, atc.relatedItemInternalId, atc.attributeDefinitionId, atc.active, atc.description, atc.status, atc.unitynotifiedstatus, atc.secondaryRelatedItemInternalId, atc.secondaryRelatedItemDescription, file.contentType, file.downloaded, file.filename, file.folderId, file.applicationId, file.globalId, file.name, file.size, file.type, file.unityNotifiedStatus, file.uploaded, file.lastModifiedDate, file.lastDownloadedDate, file.description
    |FROM Attachment atc
    |INNER JOIN File file ON atc.fileGlobalId = file.globalId
    |WHERE
    |    atc.relatedItemInternalId = ?
    |    AND atc.attributeDefinitionId ${ if (attributeDefinitionId == null) "IS" else "=" } ?
    |    AND atc.active = 1
    """.trimMargin(), mapper, 2) {
      bindLong(0, domainItemInternalId)
      bindString(1, attributeDefinitionId)
    }

    override fun toString(): String =
        "Attachment.sq:findActiveAttachmentsByRelatedItemIdAndAttributeId"
  }

  /**
   * Keeps the arguments for the case-insensitive serverId match.
   */
  private inner class FindLocalGisAttachmentsByRelatedItemIdQuery<out T : Any>(
    public val domainItemInternalId: Long,
    public val serverId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * The text does not vary with serverId's nullness, unlike the IS/= queries, so a fixed
     * identifier is passed. Both sides go through LOWER, so for example ABC and abc compare equal.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(752755447, """SELECT atc.internalId, atc.fileGlobalId, atc.serverId, atc.relatedItemInternalId, atc.attributeDefinitionId, atc.active, atc.description, atc.status, atc.unitynotifiedstatus, atc.secondaryRelatedItemInternalId, atc.secondaryRelatedItemDescription, file.contentType, file.downloaded, file.filename, file.folderId, file.applicationId, file.globalId, file.name, file.size, file.type, file.unityNotifiedStatus, file.uploaded, file.lastModifiedDate, file.lastDownloadedDate, file.description
        |FROM Attachment atc
        |INNER JOIN File file ON atc.fileGlobalId = file.globalId
        |WHERE
        |    atc.relatedItemInternalId = ?
        |    AND LOWER(atc.serverId) = LOWER(?)
        |    AND atc.active = 1""".trimMargin(), mapper, 2) {
      bindLong(0, domainItemInternalId)
      bindString(1, serverId)
    }

    override fun toString(): String = "Attachment.sq:findLocalGisAttachmentsByRelatedItemId"
  }

  /**
   * Keeps the arguments for the not-equal serverId match.
   */
  private inner class FindUpdatedGisAttachmentsByRelatedItemIdQuery<out T : Any>(
    public val domainItemInternalId: Long,
    public val defaultAttachmentId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * defaultAttachmentId is compared with atc.serverId, not with any id column. file.uploaded = 0
     * limits results to files whose uploaded flag is 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1979027431, """SELECT atc.internalId, atc.fileGlobalId, atc.serverId, atc.relatedItemInternalId, atc.attributeDefinitionId, atc.active, atc.description, atc.status, atc.unitynotifiedstatus, atc.secondaryRelatedItemInternalId, atc.secondaryRelatedItemDescription, file.contentType, file.downloaded, file.filename, file.folderId, file.applicationId, file.globalId, file.name, file.size, file.type, file.unityNotifiedStatus, file.uploaded, file.lastModifiedDate, file.lastDownloadedDate, file.description
        |FROM Attachment atc
        |INNER JOIN File file ON atc.fileGlobalId = file.globalId
        |WHERE
        |    atc.relatedItemInternalId = ?
        |    AND LOWER(atc.serverId) != LOWER(?)
        |    AND atc.active = 1
        |    AND file.uploaded = 0""".trimMargin(), mapper, 2) {
      bindLong(0, domainItemInternalId)
      bindString(1, defaultAttachmentId)
    }

    override fun toString(): String =
        "Attachment.sq:findUpdatedGisAttachmentsByRelatedItemId"
  }

  /**
   * Keeps the filters for the attribute lookup that includes inactive rows.
   */
  private inner class FindByAttributeDefinitionIdAndRelatedInternalIdQuery<out T : Any>(
    public val relatedInternalId: Long,
    public val attributeDefinitionId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * Unqualified relatedItemInternalId and attributeDefinitionId are read from the Attachment
     * side. The operator switches to IS when attributeDefinitionId is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId, Attachment.secondaryRelatedItemDescription, File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description FROM Attachment
    |INNER JOIN
    |    File file ON fileGlobalId = file.globalId
    |WHERE relatedItemInternalId = ? AND attributeDefinitionId ${ if (attributeDefinitionId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, relatedInternalId)
      bindString(1, attributeDefinitionId)
    }

    override fun toString(): String =
        "Attachment.sq:findByAttributeDefinitionIdAndRelatedInternalId"
  }

  /**
   * Keeps the nullable cut-off date.
   */
  private inner class FindBeforeLastModifiedDateQuery<out T : Any>(
    public val lastModifiedDate: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Attachment", "File", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Attachment", "File", listener = listener)
    }

    /**
     * Compares File.lastModifiedDate with the bound value using <. bindLong accepts null, and a
     * NULL cut-off makes every comparison not true.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-771853525, """SELECT Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId, Attachment.secondaryRelatedItemDescription, File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description FROM Attachment
        |INNER JOIN
        |    File file ON fileGlobalId = file.globalId
        |WHERE file.lastModifiedDate < ?""".trimMargin(), mapper, 1) {
      bindLong(0, lastModifiedDate)
    }

    override fun toString(): String = "Attachment.sq:findBeforeLastModifiedDate"
  }
}
