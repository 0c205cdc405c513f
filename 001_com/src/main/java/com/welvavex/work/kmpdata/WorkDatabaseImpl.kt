/*
 * Builds the concrete work store: the companion factory in WorkDatabase calls the two KClass
 * extensions here, which hand back the Schema object or a new WorkDatabaseImpl. Construction wires
 * every query object to the same driver that TransacterImpl also holds, so statements issued
 * through any of them take part in a transaction opened on the database. Schema.create issues one
 * CREATE TABLE IF NOT EXISTS per table in a fixed sequence with no cross-table references, and
 * migrate leaves an existing file untouched. Many tables declare ON CONFLICT REPLACE keys, so
 * writers can insert fresh rows over old ones without deleting first.
 */
package com.welvavex.work.kmpdata

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import pelnetix.CWCaseQueryResultsQueries
import pelnetix.CWCaseTaskQueryResultsQueries
import pelnetix.CWCaseViolationQueryResultsQueries
import pelnetix.CWInspectionQueryResultsQueries
import pelnetix.CWQueryResultsQueries
import pelnetix.CWSavedQueriesQueries
import pelnetix.CWServiceRequestQueryResultsQueries
import pelnetix.CWWorkOrderQueryResultsQueries
import pelnetix.PelnetixInspectionAnswersQueries
import tables.AddressQueries
import tables.AttachmentQueries
import tables.AuditQueries
import tables.CustomFormAttributeQueries
import tables.CustomFormQueries
import tables.DomainItemQueries
import tables.DomainItemRelationshipQueries
import tables.FileQueries
import tables.FolderQueries
import tables.OperationQueueItemQueries
import tables.PelnetixTemplateQuestionsQueries
import tables.TemplateFormAttributeQueries
import tables.Work_SyncQueries
import zenbemex.ZenbemexChannelConfigQueries
import zenbemex.ZenbemexMeasurementQueries
import zenbemex.ZenbemexMeasurementTypeQueries
import zenbemex.ZenbemexMeasurementUnitQueries
import zenbemex.ZenbemexSensorChannelQueries
import zenbemex.ZenbemexSiteTypeQueries
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvavex.work.WorkDatabase

import kotlin.Unit
import kotlin.reflect.KClass

import tables.DomainItem

/**
 * The public interface reaches Schema only through this extension, because WorkDatabaseImpl is
 * internal to the module.
 */
internal val KClass<WorkDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = WorkDatabaseImpl.Schema

/**
 * Each call builds a new WorkDatabaseImpl with its own set of query objects; two instances made on
 * one driver share that driver but not these objects.
 */
internal fun KClass<WorkDatabase>.newInstance(driver: SqlDriver,
    DomainItemAdapter: DomainItem.Adapter): WorkDatabase = WorkDatabaseImpl(driver, DomainItemAdapter)

/**
 * Work database entry point with one query object per table, all on the driver handed to
 * TransacterImpl. DomainItemAdapter goes to the DomainItem queries, the only ones with a
 * custom-typed column.
 */
internal class WorkDatabaseImpl(
  driver: SqlDriver,
  DomainItemAdapter: DomainItem.Adapter,
) : TransacterImpl(driver), WorkDatabase {
  // Every query field is created eagerly during construction and kept for the object's life;
  // AddressQueries only holds the driver and defines queries, so constructing it touches no table.
  override val addressQueries: AddressQueries = AddressQueries(driver)

  override val attachmentQueries: AttachmentQueries = AttachmentQueries(driver)

  override val auditQueries: AuditQueries = AuditQueries(driver)

  override val cWCaseQueryResultsQueries: CWCaseQueryResultsQueries = CWCaseQueryResultsQueries(driver)

  override val cWCaseTaskQueryResultsQueries: CWCaseTaskQueryResultsQueries = CWCaseTaskQueryResultsQueries(driver)

  override val cWCaseViolationQueryResultsQueries: CWCaseViolationQueryResultsQueries = CWCaseViolationQueryResultsQueries(driver)

  override val cWInspectionQueryResultsQueries: CWInspectionQueryResultsQueries = CWInspectionQueryResultsQueries(driver)

  override val cWQueryResultsQueries: CWQueryResultsQueries = CWQueryResultsQueries(driver)

  override val cWSavedQueriesQueries: CWSavedQueriesQueries = CWSavedQueriesQueries(driver)

  override val cWServiceRequestQueryResultsQueries: CWServiceRequestQueryResultsQueries = CWServiceRequestQueryResultsQueries(driver)

  override val cWWorkOrderQueryResultsQueries: CWWorkOrderQueryResultsQueries = CWWorkOrderQueryResultsQueries(driver)

  override val pelnetixInspectionAnswersQueries: PelnetixInspectionAnswersQueries = PelnetixInspectionAnswersQueries(driver)

  override val pelnetixTemplateQuestionsQueries: PelnetixTemplateQuestionsQueries = PelnetixTemplateQuestionsQueries(driver)

  override val customFormQueries: CustomFormQueries = CustomFormQueries(driver)

  override val customFormAttributeQueries: CustomFormAttributeQueries = CustomFormAttributeQueries(driver)

  override val domainItemQueries: DomainItemQueries = DomainItemQueries(driver, DomainItemAdapter)

  override val domainItemRelationshipQueries: DomainItemRelationshipQueries = DomainItemRelationshipQueries(driver)

  override val fileQueries: FileQueries = FileQueries(driver)

  override val folderQueries: FolderQueries = FolderQueries(driver)

  override val operationQueueItemQueries: OperationQueueItemQueries = OperationQueueItemQueries(driver)

  override val zenbemexChannelConfigQueries: ZenbemexChannelConfigQueries = ZenbemexChannelConfigQueries(driver)

  override val zenbemexMeasurementQueries: ZenbemexMeasurementQueries = ZenbemexMeasurementQueries(driver)

  override val zenbemexMeasurementTypeQueries: ZenbemexMeasurementTypeQueries = ZenbemexMeasurementTypeQueries(driver)

  override val zenbemexMeasurementUnitQueries: ZenbemexMeasurementUnitQueries = ZenbemexMeasurementUnitQueries(driver)

  override val zenbemexSensorChannelQueries: ZenbemexSensorChannelQueries = ZenbemexSensorChannelQueries(driver)

  override val zenbemexSiteTypeQueries: ZenbemexSiteTypeQueries = ZenbemexSiteTypeQueries(driver)

  override val templateFormAttributeQueries: TemplateFormAttributeQueries = TemplateFormAttributeQueries(driver)

  override val work_SyncQueries: Work_SyncQueries = Work_SyncQueries(driver)

  /**
   * Version 1 with no step migrations: create() builds every table of the work store.
   */
  object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // A constant 1; with a single version there is no older version below it for migrate to
    // bridge.
    override val version: Long
      get() = 1

    // Each statement is a raw string whose leading | markers trimMargin strips. execute gets a
    // null identifier, so the statement is not cached, and 0 bound parameters. IF NOT EXISTS lets
    // create() run again on a file that already has the tables without error, but it never changes
    // an existing table's columns.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Address rows are keyed by id together with status, so one id can hold several rows that
      // differ only in status. Inserting id 7 with status X twice keeps only the later row, while
      // id 7 with status Y sits beside it.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Address (
          |    id INTEGER NOT NULL,
          |    address1 TEXT,
          |    address2 TEXT,
          |    address3 TEXT,
          |    address4 TEXT,
          |    address5 TEXT,
          |    address6 TEXT,
          |    city TEXT,
          |    county TEXT,
          |    state TEXT,
          |    postcode TEXT,
          |    server_id TEXT,
          |    status TEXT NOT NULL,
          |    PRIMARY KEY (id, status) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Attachment uses the same id-plus-status key as Address. unitynotifiedstatus becomes 0 when
      // an insert omits it, and fileGlobalId must be present, though no constraint here ties it to
      // a File row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Attachment (
          |    internalId INTEGER NOT NULL,
          |    fileGlobalId TEXT NOT NULL,
          |    serverId TEXT,
          |    relatedItemInternalId INTEGER NOT NULL,
          |    attributeDefinitionId TEXT,
          |    active INTEGER,
          |    description TEXT,
          |    status TEXT NOT NULL,
          |    unitynotifiedstatus INTEGER NOT NULL DEFAULT 0,
          |    secondaryRelatedItemInternalId INTEGER,
          |    secondaryRelatedItemDescription TEXT,
          |    PRIMARY KEY (internalId, status) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // internalId INTEGER PRIMARY KEY makes it the rowid: an insert that leaves it null receives
      // the next free number, and with no ON CONFLICT clause a repeated internalId aborts the
      // statement instead of replacing the row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Audit (
          |    active INTEGER NOT NULL,
          |    auditDate INTEGER,
          |    auditMessage TEXT,
          |    auditType TEXT NOT NULL,
          |    description TEXT,
          |    id INTEGER,
          |    internalId INTEGER PRIMARY KEY,
          |    referenceClass TEXT,
          |    referenceInternalId INTEGER,
          |    source TEXT,
          |    userAccount TEXT,
          |    version INTEGER
          |)
          """.trimMargin(), 0)
      // This and the following per-type QueryResults tables link a query id to the ids it
      // returned. The pair key with REPLACE means saving the same pair again leaves a single row;
      // for example, (12, 3) inserted twice stays as one row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWCaseQueryResults (
          |    caObjectId INTEGER,
          |    queryId INTEGER,
          |    PRIMARY KEY (caObjectId, queryId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWCaseTaskQueryResults (
          |    caTaskId INTEGER,
          |    queryId INTEGER,
          |    PRIMARY KEY (caTaskId, queryId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWCaseViolationQueryResults (
          |    caViolationId INTEGER,
          |    queryId INTEGER,
          |    PRIMARY KEY (caViolationId, queryId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWInspectionQueryResults (
          |    inspectionId INTEGER,
          |    queryId INTEGER,
          |    PRIMARY KEY (inspectionId, queryId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // CWQueryResults has no key at all, so every insert adds a row; storing results for query 5
      // twice leaves two rows unless a caller deletes the old ones first.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWQueryResults (
          |    queryId INTEGER,
          |    queryType TEXT,
          |    resultJson TEXT
          |)
          """.trimMargin(), 0)
      // id is the rowid alias with REPLACE, so saving a query with an id already present
      // overwrites the whole row, including isDownloaded.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWSavedQueries (
          |    createdBySid INTEGER,
          |    id INTEGER PRIMARY KEY ON CONFLICT REPLACE,
          |    isDownloaded INTEGER,
          |    name TEXT,
          |    query TEXT,
          |    queryType TEXT,
          |    arcgisQuery TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWServiceRequestQueryResults (
          |    queryId INTEGER,
          |    requestId INTEGER,
          |    PRIMARY KEY (queryId, requestId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWWorkOrderQueryResults (
          |    queryId INTEGER,
          |    workOrderSid INTEGER,
          |    PRIMARY KEY (queryId, workOrderSid) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // One answer per question per inspection: a second answer for inspection 4, question 9
      // replaces the first. inspectionId is NOT NULL, while questionId may be null.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS PelnetixInspectionAnswers (
          |    answerId INTEGER,
          |    inspectionId INTEGER NOT NULL,
          |    questionId INTEGER,
          |    PRIMARY KEY (inspectionId, questionId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // There is no key, so the same template and question pair can be stored more than once.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS PelnetixTemplateQuestions (
          |    attributeColumnName TEXT,
          |    questionId INTEGER,
          |    templateId INTEGER,
          |    attributeDefinitionId TEXT
          |)
          """.trimMargin(), 0)
      // id is the rowid alias without a conflict clause, so a duplicate id aborts the insert.
      // bulk_data is 0 unless the insert sets it.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CustomForm (
          |    id INTEGER PRIMARY KEY,
          |    formdefinition_id TEXT NOT NULL,
          |    workorder_id INTEGER NOT NULL,
          |    geometry TEXT,
          |    summary_json TEXT,
          |    status TEXT NOT NULL,
          |    server_id TEXT,
          |    bulk_data INTEGER NOT NULL DEFAULT 0,
          |    pos_x REAL,
          |    pos_y REAL
          |)
          """.trimMargin(), 0)
      // Attribute values are attached to form_id; writing the same form and attribute definition
      // again replaces the earlier value and status.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CustomFormAttribute (
          |    form_id INTEGER NOT NULL,
          |    attributedefinition_id TEXT NOT NULL,
          |    value TEXT,
          |    status TEXT NOT NULL,
          |    PRIMARY KEY (form_id, attributedefinition_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Same id-plus-status key as Address, so a single internalid can hold one row per status
      // value. sync_status falls back to 'SYNCED' when an insert omits it, and is_new must always
      // be supplied.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DomainItem (
          |    user_id TEXT,
          |    internalid INTEGER NOT NULL,
          |    version INTEGER NOT NULL,
          |    geometry TEXT,
          |    externalid TEXT,
          |    domainitemtype_id TEXT NOT NULL,
          |    domainitemstatus_id TEXT NOT NULL,
          |    domainitempriority_id TEXT,
          |    domainitemreason_id TEXT,
          |    organisationalunit_id TEXT,
          |    address_id INTEGER,
          |    notes TEXT,
          |    creationdate INTEGER,
          |    createdbyuser_id TEXT,
          |    lastupdated INTEGER,
          |    lastupdatedbyuser_id TEXT,
          |    assignedtouser_id TEXT,
          |    extras TEXT,
          |    projectedstartdate INTEGER,
          |    projectedenddate INTEGER,
          |    extensions TEXT,
          |    server_id TEXT,
          |    is_new INTEGER NOT NULL,
          |    values_json TEXT,
          |    displaytype TEXT,
          |    displayname TEXT,
          |    externaldomainitemurl TEXT,
          |    externaldomainitemid TEXT,
          |    status TEXT NOT NULL,
          |    relateditemtype TEXT,
          |    relateditemid1 TEXT,
          |    relateditemid2 TEXT,
          |    subtenant TEXT,
          |    guid TEXT,
          |    sync_status TEXT NOT NULL DEFAULT 'SYNCED',
          |    requires_user_action INTEGER,
          |    PRIMARY KEY (internalid, status) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // A link is identified by parent, parent attribute, child and status together; linkType is
      // outside the key, so re-saving the same link with a different linkType replaces the old
      // row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DomainItemRelationship (
          |    childDomainItem INTEGER NOT NULL,
          |    linkType INTEGER,
          |    parentAttributeDefinition TEXT,
          |    parentDomainItem INTEGER NOT NULL,
          |    status TEXT NOT NULL,
          |    PRIMARY KEY (parentDomainItem, parentAttributeDefinition, childDomainItem, status) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // globalId is a TEXT primary key with no conflict clause, so inserting an existing globalId
      // aborts. downloaded, uploaded and unityNotifiedStatus start at 0 when omitted.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS File (
          |    contentType TEXT,
          |    downloaded INTEGER NOT NULL DEFAULT 0,
          |    filename TEXT,
          |    folderId TEXT,
          |    applicationId TEXT,
          |    globalId TEXT PRIMARY KEY NOT NULL,
          |    name TEXT NOT NULL,
          |    size INTEGER,
          |    type TEXT,
          |    unityNotifiedStatus INTEGER NOT NULL DEFAULT 0,
          |    uploaded INTEGER NOT NULL DEFAULT 0,
          |    lastModifiedDate INTEGER,
          |    lastDownloadedDate INTEGER,
          |    description TEXT
          |)
          """.trimMargin(), 0)
      // Re-saving a folder id overwrites the row; parentFolderId is a plain column with no
      // constraint.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Folder (
          |    id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    applicationId TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    canUpload INTEGER,
          |    parentFolderId TEXT
          |)
          """.trimMargin(), 0)
      // The key is operation_params alone, so queuing a second operation whose params text equals
      // an existing one replaces it even if operation_type differs. The date is overwritten with
      // the new value.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS OperationQueueItem (
          |    operation_type TEXT,
          |    operation_params TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    date INTEGER
          |)
          """.trimMargin(), 0)
      // There is one config per channelId within a recId; recId and channelId are the only NOT
      // NULL columns.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ZenbemexChannelConfig (
          |    bitsPerReading INTEGER,
          |    category INTEGER,
          |    channelId INTEGER NOT NULL,
          |    enabled INTEGER,
          |    impulseAvailable INTEGER,
          |    impulseOffset REAL,
          |    impulseSlope REAL,
          |    intervalLengthRequired INTEGER,
          |    intervalLengthSetId INTEGER,
          |    max REAL,
          |    measurementId INTEGER,
          |    min REAL,
          |    offset REAL,
          |    range INTEGER,
          |    recId TEXT NOT NULL,
          |    sampleRateRequired INTEGER,
          |    sampleRateSetId INTEGER,
          |    slope REAL,
          |    type INTEGER,
          |    PRIMARY KEY (recId, channelId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Measurement, MeasurementType and MeasurementUnit are each keyed by an integer id that
      // replaces the existing row on conflict.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ZenbemexMeasurement (
          |    id INTEGER PRIMARY KEY ON CONFLICT REPLACE,
          |    isHidden INTEGER,
          |    isRaw INTEGER,
          |    isVirtual INTEGER,
          |    name TEXT,
          |    siteId INTEGER,
          |    typeId INTEGER,
          |    unitId INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ZenbemexMeasurementType (
          |    classId INTEGER,
          |    id INTEGER PRIMARY KEY ON CONFLICT REPLACE,
          |    isHidden INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ZenbemexMeasurementUnit (
          |    classId INTEGER,
          |    conversion REAL,
          |    id INTEGER PRIMARY KEY ON CONFLICT REPLACE,
          |    isDefault INTEGER,
          |    longName TEXT,
          |    mediumName TEXT,
          |    shortName TEXT
          |)
          """.trimMargin(), 0)
      // Sensor channels are keyed by recId and sensorIndex, not channelIndex, so two rows with the
      // same sensorIndex under one recId collapse into one.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ZenbemexSensorChannel (
          |    category INTEGER,
          |    channelIndex INTEGER,
          |    channelName TEXT,
          |    chnlRange INTEGER,
          |    chnlType INTEGER,
          |    dataFormat INTEGER,
          |    displayOffset REAL,
          |    displaySlope REAL,
          |    displayedUnitId INTEGER,
          |    enabled INTEGER,
          |    measurementId INTEGER,
          |    nativeUnitId INTEGER,
          |    offset REAL,
          |    recId TEXT NOT NULL,
          |    sensorIndex INTEGER NOT NULL,
          |    slope REAL,
          |    storeAvg INTEGER,
          |    storeMax INTEGER,
          |    storeMin INTEGER,
          |    storeTotal INTEGER,
          |    PRIMARY KEY (recId, sensorIndex) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // name is both NOT NULL and the key, so a site type with an existing name replaces the old
      // row; the two default ids are declared REAL.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ZenbemexSiteType (
          |    defaultMeasTypeId REAL,
          |    defaultTemplateId REAL,
          |    description TEXT,
          |    isCore INTEGER,
          |    isDefault INTEGER,
          |    name TEXT NOT NULL PRIMARY KEY ON CONFLICT REPLACE,
          |    userField1Label TEXT,
          |    userField2Label TEXT,
          |    userField3Label TEXT,
          |    userField4Label TEXT,
          |    userField5Label TEXT
          |)
          """.trimMargin(), 0)
      // Template values are scoped per user: the same form definition and attribute keep one value
      // for each user_id.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS TemplateFormAttribute (
          |    user_id TEXT NOT NULL,
          |    formdefinition_id TEXT NOT NULL,
          |    attributedefinition_id TEXT NOT NULL,
          |    value TEXT,
          |    PRIMARY KEY (user_id, formdefinition_id, attributedefinition_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // There is one row per user_id, replaced each time a sync record for that user is written;
      // timestamp, serverurl and serverversion are required.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Work_Sync (
          |    user_id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    timestamp INTEGER NOT NULL,
          |    serverurl TEXT NOT NULL,
          |    serverversion TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // This is reached only after every statement has run; if any execute throws, the exception
      // leaves create() and the later tables are not created.
      return QueryResult.Unit
    }

    // This runs no SQL for any version pair and does not invoke the AfterVersion callbacks, so
    // every table shape comes from create() alone.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
