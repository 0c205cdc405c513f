/*
 * Reads and writes rows of the Attachment table through a SqlDriver, and some reads join each row
 * to the File table on fileGlobalId = globalId. Each read returns a lazy Query backed by a private
 * inner class, which binds the arguments and runs the SQL only when the Query is executed. A
 * positional cursor reader turns the columns into the caller's type, or into a row class in the
 * overloads without a mapper. Every write runs one statement and then calls notifyQueries for
 * "Attachment", so Query objects listening on that table re-run. The joined queries also listen on
 * "File", but no write here emits that name.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits driver, notifyQueries and createArguments from TransacterImpl and declares no fields of
 * its own, so each call stands alone unless the caller wraps it in a transaction.
 */
class AttachmentQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Reads every Attachment row with no filter or ORDER BY, so row order is whatever SQLite
     * returns. The reader takes columns 0 to 9 by position, which must match the table's column
     * order because the SQL uses SELECT *. Columns read with !! throw a NullPointerException if
     * the stored value is NULL, while the others pass null through to the mapper.
     */
    fun <T : Any> selectAll(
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
        ) -> T,
    ): Query<T> = Query(2026735007, arrayOf("Attachment"), driver, "Attachment.sq", "selectAll", """
        |SELECT *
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
     * Passes the ten values in column order to the Attachment constructor. Reordering either list
     * would silently swap fields of the same type, for example serverId and attributeDefinitionId,
     * which are both String?.
     */
    fun selectAll(): Query<Attachment> = selectAll { internalId, fileGlobalId, serverId, relatedItemInternalId,
        attributeDefinitionId, active, description, status, unitynotifiedstatus,
        secondaryRelatedItemInternalId ->
      Attachment(
          internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId,
          active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId
      )
    }

    /**
     * Matches on serverId together with relatedItemInternalId; the SQL is built in
     * FindByServerIdAndFormIdQuery. There a null serverId switches the comparison to IS, so rows
     * whose serverId is NULL are found instead of none.
     */
    fun <T : Any> findByServerIdAndFormId(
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
        ) -> T,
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
     * Inside the lambda, serverId is the lambda parameter read from the row and shadows the method
     * parameter of the same name.
     */
    fun findByServerIdAndFormId(serverId: String?, relatedInternalId: Long): Query<Attachment> =
        findByServerIdAndFormId(serverId, relatedInternalId)
            { internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId,
                active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId
          ->
      Attachment(
          internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId,
          active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId
      )
    }

    /**
     * The SQL does not limit the result to one row. The caller decides how to read it, for example
     * with executeAsOneOrNull when at most one row is expected.
     */
    fun <T : Any> findByInternalId(
        internalId: Long,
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
        ) -> T,
    ): Query<T> = FindByInternalIdQuery(internalId) { cursor ->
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
     * The lambda parameter internalId shadows the method argument, so the Attachment gets the
     * value read from the row.
     */
    fun findByInternalId(internalId: Long): Query<Attachment> = findByInternalId(internalId) { internalId,
        fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active, description,
        status, unitynotifiedstatus, secondaryRelatedItemInternalId ->
      Attachment(
          internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId,
          active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId
      )
    }

    /**
     * Reads 24 columns. Positions 0 to 9 are the Attachment columns and 10 to 23 come from the
     * joined File row, because SELECT * over a join lists the columns of the first table first.
     * The row selection rules are in AttachmentsByRelatedInternalIdQuery.
     */
    fun <T : Any> attachmentsByRelatedInternalId(domainItemInternalId: Long, mapper: (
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
        globalId: String,
        addByUser: Long,
        finalUrl: String?,
        checksum: String?,
        pin: String?,
        fileType: String,
        name: String,
        lastModifiedDate: Long?,
        category: String?,
        uploaded: Long,
        encrypted: Long,
        originalFileSize: Long?,
        storageFileSize: Long?,
        keyHash: String?,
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
        cursor.getString(10)!!,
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
     * Because this is a constructor reference, AttachmentsByRelatedInternalId must declare its 24
     * parameters in exactly the mapper's order and types.
     */
    fun attachmentsByRelatedInternalId(domainItemInternalId: Long): Query<AttachmentsByRelatedInternalId>
        = attachmentsByRelatedInternalId(domainItemInternalId, ::AttachmentsByRelatedInternalId)

    /**
     * Returns only the internalId of each match, read from column 0 with !!, so a NULL there would
     * throw. A null attributeDefinitionId is compared with IS; see
     * AttachmentIdByRelatedInternalIdAndAttributeIdQuery.
     */
    fun attachmentIdByRelatedInternalIdAndAttributeId(domainItemInternalId: Long,
        attributeDefinitionId: String?): Query<Long> =
        AttachmentIdByRelatedInternalIdAndAttributeIdQuery(domainItemInternalId,
            attributeDefinitionId) { cursor ->
      cursor.getLong(0)!!
    }

    /**
     * Returns joined rows with active = 0 and the given status, which is the state
     * markAsInActiveToDeleteLater writes. The column layout is the same ten-plus-fourteen layout
     * as attachmentsByRelatedInternalId.
     */
    fun <T : Any> findInactiveAttachments(attachmentStatus: String, mapper: (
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
        globalId: String,
        addByUser: Long,
        finalUrl: String?,
        checksum: String?,
        pin: String?,
        fileType: String,
        name: String,
        lastModifiedDate: Long?,
        category: String?,
        uploaded: Long,
        encrypted: Long,
        originalFileSize: Long?,
        storageFileSize: Long?,
        keyHash: String?,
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
        cursor.getString(10)!!,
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
     * The FindInactiveAttachments constructor must keep the mapper's 24-parameter order for this
     * reference to compile and map correctly.
     */
    fun findInactiveAttachments(attachmentStatus: String): Query<FindInactiveAttachments> =
        findInactiveAttachments(attachmentStatus, ::FindInactiveAttachments)

    /**
     * The caller supplies both the upload flag value compared with file.uploaded and the
     * attachment status to match. Only rows with active = 1 are returned.
     */
    fun <T : Any> findAttachmentsToUpload(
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
            globalId: String,
            addByUser: Long,
            finalUrl: String?,
            checksum: String?,
            pin: String?,
            fileType: String,
            name: String,
            lastModifiedDate: Long?,
            category: String?,
            uploaded: Long,
            encrypted: Long,
            originalFileSize: Long?,
            storageFileSize: Long?,
            keyHash: String?,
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
        cursor.getString(10)!!,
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
     * Builds FindAttachmentsToUpload from the 24 values unchanged, in mapper order.
     */
    fun findAttachmentsToUpload(uploadSyncStatus: Long, attachmetStatus: String):
        Query<FindAttachmentsToUpload> = findAttachmentsToUpload(uploadSyncStatus, attachmetStatus) {
        // These names are bound by position, not read by column name, so only their order matters.
        internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active,
        description, status, unitynotifiedstatus, secondaryRelatedItemInternalId, globalId,
        addByUser, finalUrl, checksum, pin, fileType, name, lastModifiedDate, category, uploaded,
        encrypted, originalFileSize, storageFileSize, keyHash ->
      FindAttachmentsToUpload(
          internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active,
          description, status, unitynotifiedstatus, secondaryRelatedItemInternalId, globalId,
          addByUser, finalUrl, checksum, pin, fileType, name, lastModifiedDate, category, uploaded,
          encrypted, originalFileSize, storageFileSize, keyHash
      )
    }

    /**
     * Matches one related item through relatedItemInternalId only and ignores
     * secondaryRelatedItemInternalId. It requires an exact status and active = 1, with no DRAFT or
     * COMPLETE special case.
     */
    fun <T : Any> findByRelatedInternalIdAndStatusAndActive(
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
            globalId: String,
            addByUser: Long,
            finalUrl: String?,
            checksum: String?,
            pin: String?,
            fileType: String,
            name: String,
            lastModifiedDate: Long?,
            category: String?,
            uploaded: Long,
            encrypted: Long,
            originalFileSize: Long?,
            storageFileSize: Long?,
            keyHash: String?,
        ) -> T,
    ): Query<T> = FindByRelatedInternalIdAndStatusAndActiveQuery(relatedInternalId, attachmetStatus)
        { cursor ->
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
        cursor.getString(10)!!,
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
     * Same query, mapped into FindByRelatedInternalIdAndStatusAndActive in mapper order.
     */
    fun findByRelatedInternalIdAndStatusAndActive(relatedInternalId: Long,
        attachmetStatus: String): Query<FindByRelatedInternalIdAndStatusAndActive> =
        findByRelatedInternalIdAndStatusAndActive(relatedInternalId, attachmetStatus) {
        internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active,
        description, status, unitynotifiedstatus, secondaryRelatedItemInternalId, globalId,
        addByUser, finalUrl, checksum, pin, fileType, name, lastModifiedDate, category, uploaded,
        encrypted, originalFileSize, storageFileSize, keyHash ->
      FindByRelatedInternalIdAndStatusAndActive(
          internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active,
          description, status, unitynotifiedstatus, secondaryRelatedItemInternalId, globalId,
          addByUser, finalUrl, checksum, pin, fileType, name, lastModifiedDate, category, uploaded,
          encrypted, originalFileSize, storageFileSize, keyHash
      )
    }

    /**
     * Reads joined rows for several related items in one statement. It applies no active or status
     * filter, so inactive and draft rows are included.
     */
    fun <T : Any> findByRelatedInternalIds(relatedInternalIds: Collection<Long>, mapper: (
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
        globalId: String,
        addByUser: Long,
        finalUrl: String?,
        checksum: String?,
        pin: String?,
        fileType: String,
        name: String,
        lastModifiedDate: Long?,
        category: String?,
        uploaded: Long,
        encrypted: Long,
        originalFileSize: Long?,
        storageFileSize: Long?,
        keyHash: String?,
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
        cursor.getString(10)!!,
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
     * The FindByRelatedInternalIds constructor must list the 24 columns in mapper order.
     */
    fun findByRelatedInternalIds(relatedInternalIds: Collection<Long>): Query<FindByRelatedInternalIds>
        = findByRelatedInternalIds(relatedInternalIds, ::FindByRelatedInternalIds)

    /**
     * Filters by related item and attribute definition, with no active filter. A null
     * attributeDefinitionId returns the rows whose column is NULL.
     */
    fun <T : Any> findByAttributeDefinitionIdAndRelatedInternalId(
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
            globalId: String,
            addByUser: Long,
            finalUrl: String?,
            checksum: String?,
            pin: String?,
            fileType: String,
            name: String,
            lastModifiedDate: Long?,
            category: String?,
            uploaded: Long,
            encrypted: Long,
            originalFileSize: Long?,
            storageFileSize: Long?,
            keyHash: String?,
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
        cursor.getString(10)!!,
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
     * Lambda mapping into FindByAttributeDefinitionIdAndRelatedInternalId.
     */
    fun findByAttributeDefinitionIdAndRelatedInternalId(relatedInternalId: Long,
        attributeDefinitionId: String?): Query<FindByAttributeDefinitionIdAndRelatedInternalId> =
        findByAttributeDefinitionIdAndRelatedInternalId(relatedInternalId,
            attributeDefinitionId) {
        // As in the other overloads, the lambda's attributeDefinitionId shadows the method
        // argument.
        internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active,
        description, status, unitynotifiedstatus, secondaryRelatedItemInternalId, globalId,
        addByUser, finalUrl, checksum, pin, fileType, name, lastModifiedDate, category, uploaded,
        encrypted, originalFileSize, storageFileSize, keyHash ->
      FindByAttributeDefinitionIdAndRelatedInternalId(
          internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active,
          description, status, unitynotifiedstatus, secondaryRelatedItemInternalId, globalId,
          addByUser, finalUrl, checksum, pin, fileType, name, lastModifiedDate, category, uploaded,
          encrypted, originalFileSize, storageFileSize, keyHash
      )
    }

    /**
     * Returns joined rows whose File lastModifiedDate is earlier than the argument. Passing null
     * binds NULL, and any comparison with NULL is never true in SQL, so that call returns no rows.
     * Files whose own lastModifiedDate is NULL are likewise never returned.
     */
    fun <T : Any> findBeforeLastModifiedDate(lastModifiedDate: Long?, mapper: (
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
        globalId: String,
        addByUser: Long,
        finalUrl: String?,
        checksum: String?,
        pin: String?,
        fileType: String,
        name: String,
        lastModifiedDate: Long?,
        category: String?,
        uploaded: Long,
        encrypted: Long,
        originalFileSize: Long?,
        storageFileSize: Long?,
        keyHash: String?,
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
        cursor.getString(10)!!,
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
     * Maps the rows through the FindBeforeLastModifiedDate constructor reference.
     */
    fun findBeforeLastModifiedDate(lastModifiedDate: Long?): Query<FindBeforeLastModifiedDate> =
        findBeforeLastModifiedDate(lastModifiedDate, ::FindBeforeLastModifiedDate)

    /**
     * Writes all ten columns, including internalId, so the caller supplies the key. If a table
     * constraint such as a duplicate key is violated, the statement fails. If that failure is
     * thrown, the notifyQueries call below is not reached.
     */
    fun insert(attachment: Attachment) {
      // The last argument is the parameter count and must equal the ten ? markers. Bind indexes
      // start at 0 and follow the column list.
      driver.execute(-1596281249, "INSERT INTO Attachment (internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 10) {
        bindLong(0, attachment.internalId)
        bindString(1, attachment.fileGlobalId)
        bindString(2, attachment.serverId)
        bindLong(3, attachment.relatedItemInternalId)
        bindString(4, attachment.attributeDefinitionId)
        // Nullable properties such as active bind as SQL NULL when null; no default is substituted
        // here.
        bindLong(5, attachment.active)
        bindString(6, attachment.description)
        bindString(7, attachment.status)
        bindLong(8, attachment.unitynotifiedstatus)
        bindLong(9, attachment.secondaryRelatedItemInternalId)
      }
      // Emits the table name so that every Query registered on "Attachment" through addListener is
      // told to re-query and sees the new row.
      notifyQueries(-1596281249) { emit ->
        emit("Attachment")
      }
    }

    /**
     * Uses the same column list as insert. When the row collides with an existing row on a primary
     * key or unique constraint, SQLite deletes the old row and inserts this one, so the old row is
     * replaced whole, not merged.
     */
    fun updateOrInsert(attachment: Attachment) {
      // All ten values are bound in the same order as in insert; keep the two column lists in
      // step.
      driver.execute(-1265946613, "INSERT OR REPLACE INTO Attachment (internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 10) {
        bindLong(0, attachment.internalId)
        bindString(1, attachment.fileGlobalId)
        bindString(2, attachment.serverId)
        bindLong(3, attachment.relatedItemInternalId)
        bindString(4, attachment.attributeDefinitionId)
        bindLong(5, attachment.active)
        bindString(6, attachment.description)
        bindString(7, attachment.status)
        bindLong(8, attachment.unitynotifiedstatus)
        bindLong(9, attachment.secondaryRelatedItemInternalId)
      }
      // Listeners are notified whether this call inserted or replaced.
      notifyQueries(-1265946613) { emit ->
        emit("Attachment")
      }
    }

    /**
     * Deletes the row only while it still has the given status, so a row whose status has changed
     * is left alone. A miss is not an error.
     */
    fun deleteByIdAndStatus(internalid: Long, status: String) {
      driver.execute(-2142940378, """DELETE FROM Attachment
          |WHERE internalId = ? AND status = ?""".trimMargin(), 2) {
        bindLong(0, internalid)
        bindString(1, status)
      }
      notifyQueries(-2142940378) { emit ->
        emit("Attachment")
      }
    }

    /**
     * Sizes the IN list to the collection. For example, ids [5, 9] give (?,?) bound at indexes 0
     * and 1, and the status takes index 2, the last of the 1 + size parameters.
     */
    fun deleteByIdsAndStatus(internalIds: Collection<Long>, status: String) {
      val internalIdsIndexes = createArguments(count = internalIds.size)
      // The statement identifier is null because the SQL text depends on how many ids are passed,
      // so one cached statement cannot serve every call.
      driver.execute(null, """
          |DELETE FROM Attachment
          |WHERE internalId IN $internalIdsIndexes AND status = ?
          """.trimMargin(), 1 + internalIds.size) {
        internalIds.forEachIndexed { index, internalId ->
          bindLong(index, internalId)
        }
        // The status index equals the number of ids, placing it right after the IN placeholders,
        // as in the WHERE clause.
        bindString(internalIds.size, status)
      }
      // The same notification follows even when no row was deleted.
      notifyQueries(-1988197767) { emit ->
        emit("Attachment")
      }
    }

    /**
     * Removes every row whose serverId is in the collection. Rows with a NULL serverId never match
     * an IN list, and duplicate ids only repeat a placeholder.
     */
    fun deleteByServerIds(serverIds: Collection<String>) {
      val serverIdsIndexes = createArguments(count = serverIds.size)
      driver.execute(null, "DELETE FROM Attachment WHERE serverId IN $serverIdsIndexes", serverIds.size) {
        serverIds.forEachIndexed { index, serverId ->
          bindString(index, serverId)
        }
      }
      notifyQueries(-2067926067) { emit ->
        emit("Attachment")
      }
    }

    /**
     * Matches on fileGlobalId and deletes only while the row still has the given status.
     */
    fun deleteByGlobalIdAndStatus(globalId: String, status: String) {
      driver.execute(-614989437, """DELETE FROM Attachment
          |WHERE fileGlobalId = ? AND status = ?""".trimMargin(), 2) {
        bindString(0, globalId)
        bindString(1, status)
      }
      notifyQueries(-614989437) { emit ->
        emit("Attachment")
      }
    }

    /**
     * Keeps the rows but sets active to 0 and writes the new status and unitynotifiedstatus. This
     * is the state findInactiveAttachments selects. Every row sharing the fileGlobalId is changed,
     * not just one.
     */
    fun markAsInActiveToDeleteLater(
        status: String,
        syncStatus: Long,
        globalId: String,
    ) {
      // active = 0 is fixed in the SQL, so only the three bound values vary: status at 0,
      // syncStatus at 1, globalId at 2.
      driver.execute(1085307094, "UPDATE Attachment SET active = 0, status = ?, unitynotifiedstatus = ? WHERE fileGlobalId = ?", 3) {
        bindString(0, status)
        bindLong(1, syncStatus)
        bindString(2, globalId)
      }
      notifyQueries(1085307094) { emit ->
        emit("Attachment")
      }
    }

    /**
     * Moves one related item's rows from DRAFT to COMPLETE in a single statement. Rows linked only
     * through secondaryRelatedItemInternalId, and rows in any other status, are not touched.
     */
    fun updateDraftsToComplete(relatedDomainItemId: Long) {
      driver.execute(-1155812363, "UPDATE Attachment SET status = 'COMPLETE' WHERE relatedItemInternalId = ? AND status = 'DRAFT'", 1) {
        bindLong(0, relatedDomainItemId)
      }
      notifyQueries(-1155812363) { emit ->
        emit("Attachment")
      }
    }

    /**
     * Deletes a related item's rows whose unitynotifiedstatus equals the given value and leaves
     * that item's rows in other states.
     */
    fun deleteByRelatedInternalIdAndSyncStatus(relatedItemInternalId: Long, unityNotifiedStatus: Long) {
      driver.execute(1290159305, """DELETE FROM Attachment
          |WHERE relatedItemInternalId = ? AND unitynotifiedstatus = ?""".trimMargin(), 2) {
        bindLong(0, relatedItemInternalId)
        bindLong(1, unityNotifiedStatus)
      }
      notifyQueries(1290159305) { emit ->
        emit("Attachment")
      }
    }

    fun deleteByAttributeDefinitionlId(attributeDefinitionId: String?) {
      // A NULL value only matches with IS, not with =
      driver.execute(null, """
      |DELETE FROM Attachment
      |WHERE attributeDefinitionId ${ if (attributeDefinitionId == null) "IS" else "=" } ?
      """.trimMargin(), 1) {
        // With IS, a null argument produces attributeDefinitionId IS NULL, which deletes every row
        // without an attribute definition; a value deletes only exact matches.
        bindString(0, attributeDefinitionId)
      }
      // The statement identifier above is null because the operator text varies, but listeners are
      // still notified.
      notifyQueries(395273952) { emit ->
        emit("Attachment")
      }
    }

    /**
     * Renames the file link from oldGlobalId to newGlobalId and marks the row COMPLETE with
     * unitynotifiedstatus 2. The join queries match Attachment to File on fileGlobalId = globalId,
     * so afterwards the row appears in them only if a File row with newGlobalId exists.
     */
    fun updateAttachmentGlobalIdAndSetAsUploaded(newGlobalId: String, oldGlobalId: String) {
      driver.execute(1642344301, """UPDATE Attachment SET status = 'COMPLETE',
          |unitynotifiedstatus = 2,
          |fileGlobalId = ?
          |WHERE fileGlobalId = ?""".trimMargin(), 2) {
        // Index 0 is the new value used in SET and index 1 the old value used in WHERE. Swapping
        // them would match nothing or rename the wrong rows.
        bindString(0, newGlobalId)
        bindString(1, oldGlobalId)
      }
      notifyQueries(1642344301) { emit ->
        emit("Attachment")
      }
    }

    /**
     * Writes the same COMPLETE status and unitynotifiedstatus value as
     * updateAttachmentGlobalIdAndSetAsUploaded, but to every row of one related item and without
     * changing fileGlobalId.
     */
    fun setAttachmentAsUploadedByRelatedItemInternalId(relatedItemInternalId: Long) {
      driver.execute(1550809870, "UPDATE Attachment SET status = 'COMPLETE', unitynotifiedstatus = 2 WHERE relatedItemInternalId = ?", 1) {
        bindLong(0, relatedItemInternalId)
      }
      notifyQueries(1550809870) { emit ->
        emit("Attachment")
      }
    }

    /**
     * Deletes DRAFT rows of every related item at once. The statement has no parameters, so no
     * binder block is passed.
     */
    fun deleteLocalDrafts() {
      driver.execute(-578227156, "DELETE FROM Attachment WHERE status = 'DRAFT'", 0)
      notifyQueries(-578227156) { emit ->
        emit("Attachment")
      }
    }

    /**
     * Uses the same sized IN-list pattern as deleteByServerIds, matched on fileGlobalId, with a
     * null identifier for the same reason.
     */
    fun deleteByGlobalIds(globalIds: Collection<String>) {
      val globalIdsIndexes = createArguments(count = globalIds.size)
      driver.execute(null, "DELETE FROM Attachment WHERE fileGlobalId IN $globalIdsIndexes", globalIds.size) {
              globalIds.forEachIndexed { index, globalId ->
                bindString(index, globalId)
              }
            }
      notifyQueries(-1482538131) { emit ->
        emit("Attachment")
      }
    }

    /**
     * Keeps its arguments as public fields and binds them again on every execution, so one Query
     * object can be executed many times with the same arguments.
     */
    private inner class FindByServerIdAndFormIdQuery<out T : Any>(
        public val serverId: String?,
        public val relatedInternalId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      /**
       * Watches only Attachment, the only table this SQL reads.
       */
      override fun addListener(listener: Listener) {
        driver.addListener("Attachment", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("Attachment", listener = listener)
      }

      /**
       * The SQL text depends on serverId. Null gives serverId IS ? with NULL bound, which matches
       * NULL columns, while a value gives serverId = ?. Because the text varies, the identifier is
       * null.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(null,
          "SELECT * FROM Attachment WHERE serverId ${ if (serverId == null) "IS" else "=" } ? AND relatedItemInternalId = ?",
          mapper, 2) {
        bindString(0, serverId)
        bindLong(1, relatedInternalId)
      }

      /**
       * Label shown when the Query is printed, naming the query.
       */
      override fun toString(): String = "Attachment.sq:findByServerIdAndFormId"
    }

    /**
     * Uses fixed SQL with a numeric identifier, unlike the IS/= queries, because internalId is a
     * non-null Long.
     */
    private inner class FindByInternalIdQuery<out T : Any>(
        public val internalId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("Attachment", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("Attachment", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(1543785710, """SELECT * FROM Attachment WHERE internalId = ?""",
          mapper, 1) {
        bindLong(0, internalId)
      }

      /**
       * Label shown when the Query is printed.
       */
      override fun toString(): String = "Attachment.sq:findByInternalId"
    }

    /**
     * Listens on both tables because the result depends on the joined File row, so a File change
     * emitted elsewhere also re-runs this query.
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
       * Keeps active rows linked through either the primary or the secondary related id, which is
       * why the id is bound twice. A row passes the status clause if it is DRAFT, or if it is
       * COMPLETE and no Attachment row with its internalId is DRAFT. The -- turns the rest of its
       * line into an SQL comment. The line break that trimMargin keeps ends that comment, so the
       * status clause on the next line still applies.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-2029029502, """SELECT * FROM Attachment atc INNER JOIN File file ON atc.fileGlobalId = file.globalId
          |WHERE (atc.relatedItemInternalId = ? OR atc.secondaryRelatedItemInternalId = ?) AND atc.active = 1 --AND file.name NOT LIKE "sig_%";
          |AND (atc.status = 'DRAFT' OR (atc.status = 'COMPLETE' AND NOT EXISTS (SELECT 1 FROM Attachment foo WHERE foo.internalId = atc.internalId AND foo.status = 'DRAFT')))""".trimMargin(), mapper, 2) {
        // The same id is bound once for each side of the OR.
        bindLong(0, domainItemInternalId)
        bindLong(1, domainItemInternalId)
      }

      override fun toString(): String = "Attachment.sq:attachmentsByRelatedInternalId"
    }

    /**
     * Listens on File as well, because the inner join decides which ids come back even though only
     * one column is read.
     */
    private inner class AttachmentIdByRelatedInternalIdAndAttributeIdQuery<out T : Any>(
        public val domainItemInternalId: Long,
        public val attributeDefinitionId: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("Attachment", "File", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("Attachment", "File", listener = listener)
      }

      /**
       * Requires a matching File row and active = 1. attributeDefinitionId uses IS when null, so
       * the text varies and no statement identifier is passed.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(null, """
      |SELECT internalId FROM Attachment atc INNER JOIN File file ON atc.fileGlobalId = file.globalId
      |WHERE atc.relatedItemInternalId = ? AND atc.active = 1 AND atc.attributeDefinitionId ${ if (attributeDefinitionId == null) "IS" else "=" } ?
      """.trimMargin(), mapper, 2) {
        // Index 1 binds NULL when attributeDefinitionId is null, which pairs with the IS chosen
        // above.
        bindLong(0, domainItemInternalId)
        bindString(1, attributeDefinitionId)
      }

      override fun toString(): String = "Attachment.sq:attachmentIdByRelatedInternalIdAndAttributeId"
    }

    /**
     * Watches Attachment and File because both feed the joined result.
     */
    private inner class FindInactiveAttachmentsQuery<out T : Any>(
        public val attachmentStatus: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("Attachment", "File", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("Attachment", "File", listener = listener)
      }

      /**
       * Because of the inner join, an inactive attachment with no matching File row is not
       * returned.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(783771878,
          """SELECT * FROM Attachment
          |INNER JOIN
          |    File file ON fileGlobalId = file.globalId
          | WHERE
          |    active = 0 AND status = ?""".trimMargin(), mapper, 1) {
        bindString(0, attachmentStatus)
      }

      override fun toString(): String = "Attachment.sq:findInactiveAttachments"
    }

    /**
     * Holds the upload flag and status that are bound on each execution.
     */
    private inner class FindAttachmentsToUploadQuery<out T : Any>(
        public val uploadSyncStatus: Long,
        public val attachmetStatus: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("Attachment", "File", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("Attachment", "File", listener = listener)
      }

      /**
       * == is SQLite's alternative spelling of =, so file.uploaded is compared for plain equality
       * with the bound value.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(105394893,
          """SELECT * FROM Attachment attachment
          |INNER JOIN
          |    File file ON attachment.fileGlobalId = file.globalId
          |WHERE
          |    file.uploaded == ? AND attachment.status = ? AND attachment.active = 1""".trimMargin(),
          mapper, 2) {
        // Binds the upload flag at 0 and the status at 1, in the order they appear in the WHERE
        // clause.
        bindLong(0, uploadSyncStatus)
        bindString(1, attachmetStatus)
      }

      override fun toString(): String = "Attachment.sq:findAttachmentsToUpload"
    }

    /**
     * Holds the related id and status for the active-only lookup.
     */
    private inner class FindByRelatedInternalIdAndStatusAndActiveQuery<out T : Any>(
        public val relatedInternalId: Long,
        public val attachmetStatus: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("Attachment", "File", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("Attachment", "File", listener = listener)
      }

      /**
       * Only rows with active = 1 and a matching File row are returned.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(1384641089,
          """SELECT * FROM Attachment
          |INNER JOIN
          |    File file ON fileGlobalId = file.globalId
          |WHERE
          |    relatedItemInternalId = ? AND status = ? AND active = 1""".trimMargin(), mapper, 2) {
        bindLong(0, relatedInternalId)
        bindString(1, attachmetStatus)
      }

      override fun toString(): String =
          "Attachment.sq:findByRelatedInternalIdAndStatusAndActive"
    }

    /**
     * Stores the collection itself and reads it when the query runs, not when the Query is
     * created.
     */
    private inner class FindByRelatedInternalIdsQuery<out T : Any>(
        public val relatedInternalIds: Collection<Long>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("Attachment", "File", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("Attachment", "File", listener = listener)
      }

      /**
       * The placeholder count and the bindings come from relatedInternalIds at execution time. If
       * a mutable collection changes after the Query is created, later executions see the change.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
        // For three ids this produces (?,?,?); the parameter count passed below is the same size.
        val relatedInternalIdsIndexes = createArguments(count = relatedInternalIds.size)
        return driver.executeQuery(null,
            """
          |SELECT * FROM Attachment atc
          |INNER JOIN
          |    File file ON atc.fileGlobalId = file.globalId
          |WHERE
          |    atc.relatedItemInternalId IN $relatedInternalIdsIndexes
          """.trimMargin(), mapper, relatedInternalIds.size) {
          // Binds each id at its position in iteration order, one placeholder each.
          relatedInternalIds.forEachIndexed { index, relatedInternalId ->
            bindLong(index, relatedInternalId)
          }
        }
      }

      override fun toString(): String = "Attachment.sq:findByRelatedInternalIds"
    }

    /**
     * Holds the related id and the nullable attribute id; a null attribute id decides the operator
     * in execute.
     */
    private inner class FindByAttributeDefinitionIdAndRelatedInternalIdQuery<out T : Any>(
        public val relatedInternalId: Long,
        public val attributeDefinitionId: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("Attachment", "File", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("Attachment", "File", listener = listener)
      }

      /**
       * A null attributeDefinitionId gives IS ? with NULL bound, which matches rows without an
       * attribute definition. The varying text is why no identifier is passed.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(null, """
      |SELECT * FROM Attachment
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
     * Holds the nullable cutoff that is compared with file.lastModifiedDate.
     */
    private inner class FindBeforeLastModifiedDateQuery<out T : Any>(
        public val lastModifiedDate: Long?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("Attachment", "File", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("Attachment", "File", listener = listener)
      }

      /**
       * The comparison is strict, so a file whose lastModifiedDate equals the argument is left
       * out.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-771853525,
          """SELECT * FROM Attachment
          |INNER JOIN
          |    File file ON fileGlobalId = file.globalId
          |WHERE file.lastModifiedDate < ?""".trimMargin(), mapper, 1) {
        // A null cutoff binds NULL, which makes the comparison never true, so no rows are
        // returned.
        bindLong(0, lastModifiedDate)
      }

      /**
       * Label shown when the Query is printed.
       */
      override fun toString(): String = "Attachment.sq:findBeforeLastModifiedDate"
    }
}
