/*
 * Gives one database entry point that hands out a query object for each table or result set in the
 * pelnetix, tables and zenbemex packages. It inherits Transacter, so calls on several of those
 * objects can be grouped in one transaction. Callers get an instance through the companion invoke
 * by passing a SqlDriver and the DomainItem adapter. Schema is used to create or migrate the
 * database. Reads go through the query properties. Writes made through them notify the queries
 * that watch the affected tables.
 */
package com.welvavex.work

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import pelnetix.CWCaseMapLogicQueries
import pelnetix.CWCaseQueryResultsQueries
import pelnetix.CWCaseTaskQueryResultsQueries
import pelnetix.CWCaseViolationQueryResultsQueries
import pelnetix.CWInspectionQueryResultsQueries
import pelnetix.CWMapLogicQueries
import pelnetix.CWQueryResultsQueries
import pelnetix.CWSavedQueriesQueries
import pelnetix.CWServiceRequestQueryResultsQueries
import pelnetix.CWWorkOrderQueryResultsQueries
import pelnetix.PelnetixInspectionAnswersQueries

import com.welvavex.work.kmpdata.getSchema
import com.welvavex.work.kmpdata.newInstance

import tables.AddressQueries
import tables.AttachmentQueries
import tables.AuditQueries
import tables.PelnetixTemplateQuestionsQueries
import tables.DomainItem
import tables.DomainItemQueries
import tables.DomainItemRelationshipQueries
import tables.FileQueries
import tables.FolderQueries
import tables.OperationQueueItemQueries
import tables.TemplateFormAttributeQueries
import tables.Work_SyncQueries

import zenbemex.ZenbemexChannelConfigQueries
import zenbemex.ZenbemexMeasurementQueries
import zenbemex.ZenbemexMeasurementTypeQueries
import zenbemex.ZenbemexMeasurementUnitQueries
import zenbemex.ZenbemexSensorChannelQueries
import zenbemex.ZenbemexSiteTypeQueries

/**
 * Extending Transacter lets callers wrap statements from any of the properties below in a
 * transaction block, so a change that spans several tables can be committed or rolled back
 * together.
 */
public interface WorkDatabase : Transacter {
  public val addressQueries: AddressQueries

  public val attachmentQueries: AttachmentQueries

  public val auditQueries: AuditQueries

  public val cWCaseMapLogicQueries: CWCaseMapLogicQueries

  public val cWCaseQueryResultsQueries: CWCaseQueryResultsQueries

  public val cWCaseTaskQueryResultsQueries: CWCaseTaskQueryResultsQueries

  public val cWCaseViolationQueryResultsQueries: CWCaseViolationQueryResultsQueries

  public val cWInspectionQueryResultsQueries: CWInspectionQueryResultsQueries

  public val cWMapLogicQueries: CWMapLogicQueries

  public val cWQueryResultsQueries: CWQueryResultsQueries

  public val cWSavedQueriesQueries: CWSavedQueriesQueries

  public val cWServiceRequestQueryResultsQueries: CWServiceRequestQueryResultsQueries

  public val cWWorkOrderQueryResultsQueries: CWWorkOrderQueryResultsQueries

  public val pelnetixInspectionAnswersQueries: PelnetixInspectionAnswersQueries

  public val pelnetixTemplateQuestionsQueries: PelnetixTemplateQuestionsQueries

  public val domainItemQueries: DomainItemQueries

  public val domainItemRelationshipQueries: DomainItemRelationshipQueries

  public val fileQueries: FileQueries

  public val folderQueries: FolderQueries

  public val operationQueueItemQueries: OperationQueueItemQueries

  public val zenbemexChannelConfigQueries: ZenbemexChannelConfigQueries

  public val zenbemexMeasurementQueries: ZenbemexMeasurementQueries

  public val zenbemexMeasurementTypeQueries: ZenbemexMeasurementTypeQueries

  public val zenbemexMeasurementUnitQueries: ZenbemexMeasurementUnitQueries

  public val zenbemexSensorChannelQueries: ZenbemexSensorChannelQueries

  public val zenbemexSiteTypeQueries: ZenbemexSiteTypeQueries

  public val templateFormAttributeQueries: TemplateFormAttributeQueries

  public val work_SyncQueries: Work_SyncQueries

  public companion object {
    /**
     * It is computed on every read by calling getSchema with this interface's class, and is not
     * stored; SqlSchema is what creates the tables and runs migrations on a driver.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = getSchema(WorkDatabase::class)

    /**
     * The invoke operator lets callers write WorkDatabase(driver, adapter); the DomainItem adapter
     * converts DomainItem column values between their Kotlin types and what the driver stores, and
     * newInstance builds the concrete instance from this interface's class.
     */
    public operator fun invoke(driver: SqlDriver, DomainItemAdapter: DomainItem.Adapter): WorkDatabase =
        newInstance(WorkDatabase::class, driver, DomainItemAdapter)
  }
}
