/*
 * Wraps a SqlDriver with typed reads and writes on the File table, plus one read that joins File
 * to Attachment. Each read comes in two forms: a generic one that passes each cursor row's columns
 * by position to a caller's mapper, and a convenience one that builds File (or
 * FindPendingUploadByFile) from them. Reads return lazy Query objects that register listeners on
 * the tables they read. Every write calls notifyQueries for "File" after it runs, so live queries
 * over File re-run after any change made here. Filters on nullable columns pick IS or = at run
 * time, so a null argument matches NULL rows.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Gets notifyQueries, createArguments and transaction support from TransacterImpl. The one driver
 * passed in serves every statement and the inner query classes, which reach it as the outer
 * instance's driver.
 */
public class FileQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads every File row with no filter or ordering, so row order is whatever the database
   * returns. Columns are read by position 0 to 13 in SELECT order, so changing the column list
   * means changing these indexes too. Columns read with !! (downloaded, globalId, name,
   * unityNotifiedStatus, uploaded) throw NullPointerException if the database returns NULL there.
   * The other values reach the mapper as nullable.
   */
  public fun <T : Any> selectAll(mapper: (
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
    description: String?,
  ) -> T): Query<T> = Query(11040294, arrayOf("File"), driver, "File.sq", "selectAll", """
  |SELECT File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description
  |FROM File
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * Maps each row straight into File, passing the 14 values in the same order as the columns were
   * read.
   */
  public fun selectAll(): Query<File> = selectAll { contentType, downloaded, filename, folderId,
      applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate,
      lastDownloadedDate, description ->
    File(
      contentType,
      downloaded,
      filename,
      folderId,
      applicationId,
      globalId,
      name,
      size,
      type,
      unityNotifiedStatus,
      uploaded,
      lastModifiedDate,
      lastDownloadedDate,
      description
    )
  }

  /**
   * Builds a FilesInFolderQuery that captures folderId; no SQL runs until the Query is executed. A
   * null folderId selects files whose folderId is NULL rather than returning nothing. Row mapping
   * matches selectAll.
   */
  public fun <T : Any> filesInFolder(folderId: String?, mapper: (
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
    description: String?,
  ) -> T): Query<T> = FilesInFolderQuery(folderId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * The row's folder value is named folderId_ so it does not shadow this method's folderId
   * argument. For a non-null argument the two are equal on every returned row.
   */
  public fun filesInFolder(folderId: String?): Query<File> = filesInFolder(folderId) { contentType,
      downloaded, filename, folderId_, applicationId, globalId, name, size, type, unityNotifiedStatus,
      uploaded, lastModifiedDate, lastDownloadedDate, description ->
    File(
      contentType,
      downloaded,
      filename,
      folderId_,
      applicationId,
      globalId,
      name,
      size,
      type,
      unityNotifiedStatus,
      uploaded,
      lastModifiedDate,
      lastDownloadedDate,
      description
    )
  }

  /**
   * globalId is non-null, so the filter is always globalId = ? with a fixed SQL text. No match
   * gives an empty result; whether more than one row can match depends on the table's keys.
   */
  public fun <T : Any> findByGlobalId(globalId: String, mapper: (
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
    description: String?,
  ) -> T): Query<T> = FindByGlobalIdQuery(globalId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * globalId_ keeps the row's value apart from the method's globalId argument.
   */
  public fun findByGlobalId(globalId: String): Query<File> = findByGlobalId(globalId) {
      contentType, downloaded, filename, folderId, applicationId, globalId_, name, size, type,
      unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description ->
    File(
      contentType,
      downloaded,
      filename,
      folderId,
      applicationId,
      globalId_,
      name,
      size,
      type,
      unityNotifiedStatus,
      uploaded,
      lastModifiedDate,
      lastDownloadedDate,
      description
    )
  }

  /**
   * Maps 25 columns: positions 0 to 13 are the File columns in the usual order, and 14 to 24 are
   * Attachment columns. The Attachment description arrives as description_ because File already
   * uses description. Attachment values read with !! (internalId, fileGlobalId,
   * relatedItemInternalId, status, unitynotifiedstatus) throw if NULL. A file with several
   * qualifying attachments yields one result per attachment.
   */
  public fun <T : Any> findPendingUploadByFile(syncStatus: Long, mapper: (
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
    description: String?,
    internalId: Long,
    fileGlobalId: String,
    serverId: String?,
    relatedItemInternalId: Long,
    attributeDefinitionId: String?,
    active: Long?,
    description_: String?,
    status: String,
    unitynotifiedstatus: Long,
    secondaryRelatedItemInternalId: Long?,
    secondaryRelatedItemDescription: String?,
  ) -> T): Query<T> = FindPendingUploadByFileQuery(syncStatus) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getString(18),
      cursor.getLong(19),
      cursor.getString(20),
      cursor.getString(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23),
      cursor.getString(24)
    )
  }

  /**
   * Passes the FindPendingUploadByFile constructor as the mapper, so its parameter order must stay
   * in step with the 25 columns read above.
   */
  public fun findPendingUploadByFile(syncStatus: Long):
      Query<FindPendingUploadByFile> = findPendingUploadByFile(syncStatus, ::FindPendingUploadByFile)

  /**
   * Substring search on name within one application. See SearchFilesQuery for how the pattern is
   * matched and how a null applicationId is handled.
   */
  public fun <T : Any> searchFiles(applicationId: String?, searchPattern: String, mapper: (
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
    description: String?,
  ) -> T): Query<T> = SearchFilesQuery(applicationId, searchPattern) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * applicationId_ keeps the row's value apart from the method argument of the same name.
   */
  public fun searchFiles(applicationId: String?, searchPattern: String): Query<File> =
      searchFiles(applicationId, searchPattern) { contentType, downloaded, filename, folderId,
      applicationId_, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate,
      lastDownloadedDate, description ->
    File(
      contentType,
      downloaded,
      filename,
      folderId,
      applicationId_,
      globalId,
      name,
      size,
      type,
      unityNotifiedStatus,
      uploaded,
      lastModifiedDate,
      lastDownloadedDate,
      description
    )
  }

  /**
   * Same search as searchFiles, but it also keeps only rows whose downloaded column equals 2. That
   * value is written into the SQL, not passed in.
   */
  public fun <T : Any> searchDownloadedFiles(applicationId: String?, searchPattern: String, mapper: (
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
    description: String?,
  ) -> T): Query<T> = SearchDownloadedFilesQuery(applicationId, searchPattern) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  public fun searchDownloadedFiles(applicationId: String?, searchPattern: String): Query<File> =
      searchDownloadedFiles(applicationId, searchPattern) { contentType, downloaded, filename,
      folderId, applicationId_, globalId, name, size, type, unityNotifiedStatus, uploaded,
      lastModifiedDate, lastDownloadedDate, description ->
    File(
      contentType,
      downloaded,
      filename,
      folderId,
      applicationId_,
      globalId,
      name,
      size,
      type,
      unityNotifiedStatus,
      uploaded,
      lastModifiedDate,
      lastDownloadedDate,
      description
    )
  }

  /**
   * Filters on an exact downloaded value within one application. Example: (null, 0) returns files
   * whose applicationId is NULL and whose downloaded is 0.
   */
  public fun <T : Any> findByDownloadStatus(applocationId: String?, downloaded: Long, mapper: (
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
    description: String?,
  ) -> T): Query<T> = FindByDownloadStatusQuery(applocationId, downloaded) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * downloaded_ keeps the row's value apart from the downloaded argument. On every returned row it
   * equals that argument, because the filter is downloaded = ?.
   */
  public fun findByDownloadStatus(applocationId: String?, downloaded: Long): Query<File> =
      findByDownloadStatus(applocationId, downloaded) { contentType, downloaded_, filename, folderId,
      applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate,
      lastDownloadedDate, description ->
    File(
      contentType,
      downloaded_,
      filename,
      folderId,
      applicationId,
      globalId,
      name,
      size,
      type,
      unityNotifiedStatus,
      uploaded,
      lastModifiedDate,
      lastDownloadedDate,
      description
    )
  }

  /**
   * Returns only the globalId column, read with !!. The size of globalIds sets how many
   * placeholders the SQL gets, so the statement text changes with the collection size.
   */
  public fun findGlobalIdsWithSameFileName(globalIds: Collection<String>): Query<String> =
      FindGlobalIdsWithSameFileNameQuery(globalIds) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Plain INSERT with each column passed separately. It binds the same 14 values in the same order
   * as insert. A constraint conflict makes the statement fail instead of replacing a row;
   * updateOrInsert replaces.
   */
  public fun addFile(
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
    description: String?,
  ): QueryResult<Long> {
    // Bind indexes are zero-based: index 0 is the first ? (contentType) and 13 the last
    // (description). The 14 passed to execute is the parameter count and must match the number of
    // ? in the SQL.
    val result = driver.execute(577935646, """
        |INSERT INTO File(contentType, downloaded, filename, folderId, applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,?, ?, ?, ?)
        """.trimMargin(), 14) {
          bindString(0, contentType)
          bindLong(1, downloaded)
          bindString(2, filename)
          bindString(3, folderId)
          bindString(4, applicationId)
          bindString(5, globalId)
          bindString(6, name)
          // Nullable values such as size are bound as they are, so a null becomes NULL in the
          // column.
          bindLong(7, size)
          bindString(8, type)
          bindLong(9, unityNotifiedStatus)
          bindLong(10, uploaded)
          bindLong(11, lastModifiedDate)
          bindLong(12, lastDownloadedDate)
          bindString(13, description)
        }
    // Runs after the statement, so listeners re-query data that already holds the new row. Inside
    // a transaction, TransacterImpl holds the notification until the transaction ends.
    notifyQueries(577935646) { emit ->
      emit("File")
    }
    return result
  }

  /**
   * Passing null deletes only rows whose applicationId is NULL, not every row.
   */
  public fun deleteByApplicationId(applicationId: String?): QueryResult<Long> {
    // The operator is chosen per call because = NULL is never true in SQL. With null the text
    // reads applicationId IS ?, and the bound NULL matches NULL rows. Because the text varies
    // between calls, the statement identifier is null.
    val result = driver.execute(null, """DELETE FROM File WHERE applicationId ${ if (applicationId == null) "IS" else "=" } ?""", 1) {
          bindString(0, applicationId)
        }
    // The notify key is a fixed number even though the statement had no identifier. Listeners are
    // reached through the "File" table name emitted here.
    notifyQueries(-1643193366) { emit ->
      emit("File")
    }
    return result
  }

  /**
   * Same pattern as deleteByApplicationId. For example, "f1" runs folderId = ? and null runs
   * folderId IS ?.
   */
  public fun deleteByFolderId(folderId: String?): QueryResult<Long> {
    val result = driver.execute(null, """DELETE FROM File WHERE folderId ${ if (folderId == null) "IS" else "=" } ?""", 1) {
          bindString(0, folderId)
        }
    notifyQueries(-126664342) { emit ->
      emit("File")
    }
    return result
  }

  /**
   * Same INSERT as addFile, with values taken from a File. The parameter named File shadows the
   * File type inside the body, so File.contentType here reads the argument's property.
   */
  public fun insert(File: File): QueryResult<Long> {
    val result = driver.execute(1227219768, """INSERT INTO File (contentType, downloaded, filename, folderId, applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 14) {
          bindString(0, File.contentType)
          bindLong(1, File.downloaded)
          bindString(2, File.filename)
          bindString(3, File.folderId)
          bindString(4, File.applicationId)
          bindString(5, File.globalId)
          bindString(6, File.name)
          bindLong(7, File.size)
          bindString(8, File.type)
          bindLong(9, File.unityNotifiedStatus)
          bindLong(10, File.uploaded)
          bindLong(11, File.lastModifiedDate)
          bindLong(12, File.lastDownloadedDate)
          bindString(13, File.description)
        }
    notifyQueries(1227219768) { emit ->
      emit("File")
    }
    return result
  }

  /**
   * INSERT OR REPLACE: if the new row breaks a uniqueness constraint, SQLite deletes the
   * conflicting row and then inserts this one. Every column comes from the argument and nothing is
   * kept from the old row. Which columns trigger a replace depends on the table's keys.
   */
  public fun updateOrInsert(File: File): QueryResult<Long> {
    val result = driver.execute(1986296804, """INSERT OR REPLACE INTO File (contentType, downloaded, filename, folderId, applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 14) {
          bindString(0, File.contentType)
          bindLong(1, File.downloaded)
          bindString(2, File.filename)
          bindString(3, File.folderId)
          bindString(4, File.applicationId)
          bindString(5, File.globalId)
          bindString(6, File.name)
          bindLong(7, File.size)
          bindString(8, File.type)
          bindLong(9, File.unityNotifiedStatus)
          bindLong(10, File.uploaded)
          bindLong(11, File.lastModifiedDate)
          bindLong(12, File.lastDownloadedDate)
          bindString(13, File.description)
        }
    notifyQueries(1986296804) { emit ->
      emit("File")
    }
    return result
  }

  /**
   * Changes only uploaded, lastModifiedDate and name on rows matching fileGlobalId and leaves the
   * other columns as they are. A null lastModifiedDate clears that column. If no row matches,
   * nothing changes, no error is raised, and listeners are still notified.
   */
  public fun updateFileUploadedStatusAndName(
    uploaded: Long,
    lastModifiedDate: Long?,
    name: String,
    fileGlobalId: String,
  ): QueryResult<Long> {
    val result = driver.execute(1726238124, """
        |UPDATE File
        |SET uploaded = ?,
        |    lastModifiedDate = ?,
        |    name = ?
        |WHERE globalId = ?
        """.trimMargin(), 4) {
          // Binding follows the SET list and then the WHERE key: uploaded, lastModifiedDate, name,
          // fileGlobalId.
          bindLong(0, uploaded)
          bindLong(1, lastModifiedDate)
          bindString(2, name)
          bindString(3, fileGlobalId)
        }
    notifyQueries(1726238124) { emit ->
      emit("File")
    }
    return result
  }

  /**
   * Writes one value into two columns. Example: (1, "g") sets both downloaded and
   * unityNotifiedStatus to 1 on the row with globalId "g". updateFileDownloadStatus changes
   * downloaded alone.
   */
  public fun updateDownloadedStatus(downloadStatus: Long, globalId: String): QueryResult<Long> {
    val result = driver.execute(-275487903, """UPDATE File SET downloaded = ?, unityNotifiedStatus = ? WHERE globalId = ?""", 3) {
          bindLong(0, downloadStatus)
          bindLong(1, downloadStatus)
          bindString(2, globalId)
        }
    notifyQueries(-275487903) { emit ->
      emit("File")
    }
    return result
  }

  /**
   * Sets downloaded together with size, contentType and type in one statement, leaving
   * unityNotifiedStatus and the dates unchanged. A null size, contentType or type overwrites the
   * stored value with NULL.
   */
  public fun updateDownloadedFileData(
    downloadedStatus: Long,
    size: Long?,
    contentType: String?,
    type: String?,
    globalId: String,
  ): QueryResult<Long> {
    val result = driver.execute(-510611723, """
        |UPDATE File SET downloaded = ?, size = ?, contentType = ?, type = ?
        |WHERE globalId = ?
        """.trimMargin(), 5) {
          bindLong(0, downloadedStatus)
          bindLong(1, size)
          bindString(2, contentType)
          bindString(3, type)
          bindString(4, globalId)
        }
    notifyQueries(-510611723) { emit ->
      emit("File")
    }
    return result
  }

  /**
   * Removes every row whose globalId is in the collection, in one statement.
   */
  public fun deleteByGlobalIds(globalIds: Collection<String>): QueryResult<Long> {
    // createArguments builds a parenthesised placeholder list with one ? per id; three ids give
    // three placeholders. The text depends on the collection size, so the identifier passed below
    // is null.
    val globalIdsIndexes = createArguments(count = globalIds.size)
    val result = driver.execute(null, "DELETE FROM File WHERE globalId IN $globalIdsIndexes", globalIds.size) {
      // Ids are bound to indexes 0 to n-1 in the collection's iteration order. A duplicate id just
      // binds the same value twice.
      globalIds.forEachIndexed { index, globalId ->
          bindString(index, globalId)
        }
    }
    notifyQueries(228834548) { emit ->
      emit("File")
    }
    return result
  }

  /**
   * Changes only downloaded, unlike updateDownloadedStatus, which also writes unityNotifiedStatus.
   */
  public fun updateFileDownloadStatus(downloadedStatus: Long, globalId: String):
      QueryResult<Long> {
    // trimMargin strips the pipe on the second line; the first line has no margin and keeps its
    // text.
    val result = driver.execute(-1414215010, """UPDATE File SET downloaded = ?
        |WHERE globalId = ?""".trimMargin(), 2) {
          bindLong(0, downloadedStatus)
          bindString(1, globalId)
        }
    notifyQueries(-1414215010) { emit ->
      emit("File")
    }
    return result
  }

  /**
   * Moves matching rows from oldGlobalId to newGlobalId. Only File is written and only File
   * listeners are notified. Attachment rows refer to files through fileGlobalId, as the join in
   * FindPendingUploadByFileQuery shows, and this statement does not change them.
   */
  public fun updateFileGlobalId(newGlobalId: String, oldGlobalId: String): QueryResult<Long> {
    val result = driver.execute(-1237397726, """UPDATE File SET globalId = ? WHERE globalId = ?""", 2) {
          bindString(0, newGlobalId)
          bindString(1, oldGlobalId)
        }
    notifyQueries(-1237397726) { emit ->
      emit("File")
    }
    return result
  }

  /**
   * Holds its parameter fixed from construction; each execution re-runs the SQL with it. The
   * listener hooks tie it to the File table, so a "File" notification makes observers re-query.
   */
  private inner class FilesInFolderQuery<out T : Any>(
    public val folderId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("File", listener = listener)
    }

    /**
     * The identifier is null because the text differs between the IS and = forms.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description
    |FROM File
    |WHERE folderId ${ if (folderId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
    // Index 0 is the only placeholder. A null folderId binds NULL, which the IS form then
    // compares.
    bindString(0, folderId)
  }

    override fun toString(): String = "File.sq:filesInFolder"
  }

  /**
   * Its SQL text never changes, so unlike the IS/= queries it passes a fixed identifier to the
   * driver.
   */
  private inner class FindByGlobalIdQuery<out T : Any>(
    public val globalId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("File", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1663551917, """SELECT File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description FROM File WHERE globalId = ?""",
        mapper, 1) {
    bindString(0, globalId)
  }

    override fun toString(): String = "File.sq:findByGlobalId"
  }

  /**
   * Listens on both File and Attachment because its result depends on both tables. A write that
   * notifies either table makes observers re-query.
   */
  private inner class FindPendingUploadByFileQuery<out T : Any>(
    public val syncStatus: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("File", "Attachment", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("File", "Attachment", listener = listener)
    }

    /**
     * The inner join on file.globalId = attachment.fileGlobalId leaves out files with no
     * attachment. A row qualifies when the attachment's status is COMPLETE, the file's uploaded
     * differs from syncStatus, and its downloaded equals syncStatus.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1824455181, """
    |SELECT File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description, Attachment.internalId, Attachment.fileGlobalId, Attachment.serverId, Attachment.relatedItemInternalId, Attachment.attributeDefinitionId, Attachment.active, Attachment.description, Attachment.status, Attachment.unitynotifiedstatus, Attachment.secondaryRelatedItemInternalId, Attachment.secondaryRelatedItemDescription FROM File file INNER JOIN Attachment attachment ON file.globalId = attachment.fileGlobalId
    |WHERE file.uploaded <> ?
    |AND attachment.status = "COMPLETE" AND file.downloaded = ?
    """.trimMargin(), mapper, 2) {
        // The same syncStatus fills both placeholders. Example: with 2, a file with downloaded 2
        // and uploaded 0 is kept, and one with downloaded 2 and uploaded 2 is dropped.
        bindLong(0, syncStatus)
        bindLong(1, syncStatus)
      }

    override fun toString(): String = "File.sq:findPendingUploadByFile"
  }

  /**
   * Captures an application filter and a name fragment; it re-runs on every "File" notification.
   */
  private inner class SearchFilesQuery<out T : Any>(
    public val applicationId: String?,
    public val searchPattern: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("File", listener = listener)
    }

    /**
     * The pattern is wrapped as '%' || ? || '%', so it matches anywhere in name: "port" matches
     * "report.pdf". Any % or _ inside searchPattern acts as a LIKE wildcard, and an empty pattern
     * matches every non-null name. SQLite's LIKE ignores ASCII case by default.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description
    |FROM File
    |WHERE applicationId ${ if (applicationId == null) "IS" else "=" } ? AND name LIKE ('%' || ? || '%')
    """.trimMargin(), mapper, 2) {
        bindString(0, applicationId)
        bindString(1, searchPattern)
      }

    override fun toString(): String = "File.sq:searchFiles"
  }

  private inner class SearchDownloadedFilesQuery<out T : Any>(
    public val applicationId: String?,
    public val searchPattern: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("File", listener = listener)
    }

    /**
     * downloaded = 2 is part of the SQL text, not a bound value, so only two parameters are bound.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description
    |FROM File
    |WHERE applicationId ${ if (applicationId == null) "IS" else "=" } ? AND name LIKE ('%' || ? || '%') AND downloaded = 2
    """.trimMargin(), mapper, 2) {
        bindString(0, applicationId)
        bindString(1, searchPattern)
      }

    override fun toString(): String = "File.sq:searchDownloadedFiles"
  }

  private inner class FindByDownloadStatusQuery<out T : Any>(
    public val applocationId: String?,
    public val downloaded: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("File", listener = listener)
    }

    /**
     * Both conditions must hold. applocationId switches between IS and =, while downloaded is
     * always compared with =.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT File.contentType, File.downloaded, File.filename, File.folderId, File.applicationId, File.globalId, File.name, File.size, File.type, File.unityNotifiedStatus, File.uploaded, File.lastModifiedDate, File.lastDownloadedDate, File.description
    |FROM File
    |WHERE applicationId ${ if (applocationId == null) "IS" else "=" } ? AND downloaded = ?
    """.trimMargin(), mapper, 2) {
        bindString(0, applocationId)
        bindLong(1, downloaded)
      }

    override fun toString(): String = "File.sq:findByDownloadStatus"
  }

  /**
   * Finds which of the given ids belong to files whose filename also appears on another row.
   */
  private inner class FindGlobalIdsWithSameFileNameQuery<out T : Any>(
    public val globalIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("File", listener = listener)
    }

    /**
     * The placeholder list is rebuilt on each execution from the captured collection's current
     * size.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val globalIdsIndexes = createArguments(count = globalIds.size)
      // The subquery collects filenames used by more than one row in the whole table, not just
      // among globalIds; the outer filter then keeps only the given ids. Example: A and B are
      // named report.pdf and C is notes.txt; with globalIds [A, C] only A is returned. NULL
      // filenames never match, since IN never holds for NULL. There is no ORDER BY.
      return driver.executeQuery(null, """
          |SELECT globalId
          |FROM File
          |WHERE filename IN (
          |    SELECT filename FROM File GROUP BY filename HAVING COUNT(*) > 1
          |)
          |AND globalId IN $globalIdsIndexes
          """.trimMargin(), mapper, globalIds.size) {
            // Ids are bound to indexes 0 to n-1 in iteration order, matching the placeholders
            // built above.
            globalIds.forEachIndexed { index, globalId ->
              bindString(index, globalId)
            }
          }
    }

    override fun toString(): String = "File.sq:findGlobalIdsWithSameFileName"
  }
}
