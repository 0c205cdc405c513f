/*
 * Declares the database contract the rest of the program uses: one query object per table group,
 * each reached as a property, plus transaction control inherited from Transacter. The companion
 * object is the only way shown to build one. It forwards the driver and the DomainItem adapter to
 * extension functions on KClass<WorkDatabase>, which return the internal implementation, and it
 * exposes the schema from the same place. Tables must exist, through Schema.create on the same
 * driver, before the query objects read or write them.
 */
package com.welvavex.work

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import pelnetix.CWCaseQueryResultsQueries
import pelnetix.CWCaseTaskQueryResultsQueries
import pelnetix.CWCaseViolationQueryResultsQueries
import pelnetix.CWInspectionQueryResultsQueries
import pelnetix.CWQueryResultsQueries
import pelnetix.CWSavedQueriesQueries
import pelnetix.CWServiceRequestQueryResultsQueries
import pelnetix.CWWorkOrderQueryResultsQueries
import pelnetix.PelnetixInspectionAnswersQueries

import com.welvavex.work.kmpdata.newInstance
import com.welvavex.work.kmpdata.schema

import kotlin.Unit

import tables.AddressQueries
import tables.AttachmentQueries
import tables.AuditQueries
import tables.PelnetixTemplateQuestionsQueries
import tables.CustomFormAttributeQueries
import tables.CustomFormQueries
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
 * Each property here is implemented by a field set once at construction, so every get returns the
 * same query object for the life of the database.
 */
@Suppress("Unused", "UnusedReceiverParameter")
public interface WorkDatabase : Transacter {
    public val addressQueries: AddressQueries

    public val attachmentQueries: AttachmentQueries

    public val auditQueries: AuditQueries

    public val cWCaseQueryResultsQueries: CWCaseQueryResultsQueries

    public val cWCaseTaskQueryResultsQueries: CWCaseTaskQueryResultsQueries

    public val cWCaseViolationQueryResultsQueries: CWCaseViolationQueryResultsQueries

    public val cWInspectionQueryResultsQueries: CWInspectionQueryResultsQueries

    public val cWQueryResultsQueries: CWQueryResultsQueries

    public val cWSavedQueriesQueries: CWSavedQueriesQueries

    public val cWServiceRequestQueryResultsQueries: CWServiceRequestQueryResultsQueries

    public val cWWorkOrderQueryResultsQueries: CWWorkOrderQueryResultsQueries

    public val pelnetixInspectionAnswersQueries: PelnetixInspectionAnswersQueries

    public val pelnetixTemplateQuestionsQueries: PelnetixTemplateQuestionsQueries

    public val customFormQueries: CustomFormQueries

    public val customFormAttributeQueries: CustomFormAttributeQueries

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

    /**
     * The Work_Sync table keeps at most one row per user_id, so writes through these queries
     * overwrite that user's previous sync record.
     */
    public val work_SyncQueries: Work_SyncQueries

    public companion object {
        /**
         * The getter runs on each access but always resolves to the single Schema object, so
         * callers see the same instance every time; its create() builds the tables these queries
         * expect.
         */
        public val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = WorkDatabase::class.schema

        /**
         * Operator invoke lets callers write WorkDatabase(driver, adapter); a new implementation
         * object is returned on every call.
         */
        public operator fun invoke(driver: SqlDriver, DomainItemAdapter: DomainItem.Adapter): WorkDatabase =
            WorkDatabase::class.newInstance(driver, DomainItemAdapter)
    }
}
