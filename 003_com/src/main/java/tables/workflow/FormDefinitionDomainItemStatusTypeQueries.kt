/*
 * Stores and reads links in FormDefinitionDomainItemStatusType that tie a form definition to a
 * domain item status, a domain item type and a user-action flag. The lookup joins these links to
 * FormDefinition and returns at most one form. It prefers a link for the exact status over a link
 * whose status is null. Rows are mapped by column position through a caller's mapper or into
 * FormDefinition. Each insert and delete runs on the shared driver and then notifies listeners of
 * this table, so a live lookup built here runs again.
 */
package tables.workflow

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import tables.forms.FormDefinition

/**
 * The FormDefinition adapter is used only to decode the stored geometryType integer when lookup
 * rows are mapped.
 */
class FormDefinitionDomainItemStatusTypeQueries(
    driver: SqlDriver,
    private val FormDefinitionAdapter: FormDefinition.Adapter,
) : TransacterImpl(driver) {
    /**
     * Columns are read by position, 0 to 22, in the order of the SELECT list. _id and description
     * are forced non-null with !!, so a null in either throws while mapping. geometryType (21)
     * goes through the adapter only when present, and a null stays null.
     */
    public fun <T : Any> getFormDefinitionByDomainItemStatusAndTypeId(
        domainItemStatusId: String?,
        domainItemTypeId: String,
        requiresUserAction: Boolean,
        mapper: (
            _id: String,
            description: String,
            maplayer_id: String?,
            postload: String?,
            presave: String?,
            cloneable: Long?,
            onattributechanged: String?,
            name: String?,
            datadeletable: Long?,
            externalid: String?,
            form_type: String?,
            card_config: String?,
            sort_config: String?,
            filter_config: String?,
            attachment_config: String?,
            scoring_enabled: Long?,
            bulk_data: Long?,
            tilt_tolerance: String?,
            accuracy_tolerance: String?,
            disable_digitization: Long?,
            display_attribute: String?,
            geometryType: Int?,
            version: Long?,
        ) -> T,
    ): Query<T> = GetFormDefinitionByDomainItemStatusAndTypeIdQuery(domainItemStatusId, domainItemTypeId, requiresUserAction) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getLong(5),
            cursor.getString(6),
            cursor.getString(7),
            cursor.getLong(8),
            cursor.getString(9),
            cursor.getString(10),
            cursor.getString(11),
            cursor.getString(12),
            cursor.getString(13),
            cursor.getString(14),
            cursor.getLong(15),
            cursor.getLong(16),
            cursor.getString(17),
            cursor.getString(18),
            cursor.getLong(19),
            cursor.getString(20),
            cursor.getLong(21)?.let { FormDefinitionAdapter.geometryTypeAdapter.decode(it) },
            cursor.getLong(22),
        )
    }

    /**
     * Passes the FormDefinition constructor as the mapper, so each row becomes a FormDefinition
     * with the same 23 fields in the same order.
     */
    public fun getFormDefinitionByDomainItemStatusAndTypeId(
        domainItemStatusId: String?,
        domainItemTypeId: String,
        requiresUserAction: Boolean,
    ): Query<FormDefinition> = getFormDefinitionByDomainItemStatusAndTypeId(domainItemStatusId, domainItemTypeId, requiresUserAction, ::FormDefinition)

    public fun insertInto(FormDefinitionDomainItemStatusType: FormDefinitionDomainItemStatusType): QueryResult<Long> {
        val result = driver.execute(-1057571821, """
        |INSERT INTO FormDefinitionDomainItemStatusType (formDefinitionId, domainItemStatusId, domainItemTypeId, requiresUserAction)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
            // Bind indexes 0 to 3 follow the column list of the INSERT. A null domainItemStatusId
            // is bound as SQL NULL.
            bindString(0, FormDefinitionDomainItemStatusType.formDefinitionId)
            bindString(1, FormDefinitionDomainItemStatusType.domainItemStatusId)
            bindString(2, FormDefinitionDomainItemStatusType.domainItemTypeId)
            bindBoolean(3, FormDefinitionDomainItemStatusType.requiresUserAction)
        }
        // Runs after the insert has executed, so queries listening on this table, such as the
        // lookup below, re-query and see the new link.
        notifyQueries(-1057571821) { emit ->
            emit("FormDefinitionDomainItemStatusType")
        }
        return result
    }

    public fun deleteByDomainItemStatusIdAndType(
        domainItemStatusId: String?,
        domainItemTypeId: String,
        requiresUserAction: Boolean,
    ): QueryResult<Long> {
        // The cache identifier is null because the SQL text changes with the argument. A null
        // status produces "IS ?", because "= NULL" never matches in SQL. A status such as "s1"
        // produces "= ?".
        val result = driver.execute(null, """
        |DELETE FROM FormDefinitionDomainItemStatusType
        |WHERE domainItemStatusId ${ if (domainItemStatusId == null) "IS" else "=" } ?
        |AND domainItemTypeId = ?
        |AND requiresUserAction = ?
        """.trimMargin(), 3) {
            bindString(0, domainItemStatusId)
            bindString(1, domainItemTypeId)
            bindBoolean(2, requiresUserAction)
        }
        // Notification is sent even when no row matched the delete.
        notifyQueries(-2047450255) { emit ->
            emit("FormDefinitionDomainItemStatusType")
        }
        return result
    }

    public fun deleteByDomainItemTypeAndFormDefinitionId(domainItemTypeId: String, formDefinitionId: String):
            QueryResult<Long> {
        // Removes every link of one form definition for a type, whatever its status or user-action
        // flag.
        val result = driver.execute(2107019580, """
        |DELETE FROM FormDefinitionDomainItemStatusType
        |WHERE domainItemTypeId = ?
        |AND formDefinitionId = ?
        """.trimMargin(), 2) {
            bindString(0, domainItemTypeId)
            bindString(1, formDefinitionId)
        }
        notifyQueries(2107019580) { emit ->
            emit("FormDefinitionDomainItemStatusType")
        }
        return result
    }

    public fun deleteByDomainItemType(domainItemTypeIds: Collection<String>): QueryResult<Long> {
        // createArguments builds one placeholder per id, so three ids give "(?, ?, ?)". The SQL
        // text therefore varies with the count, and execute gets a null identifier.
        val domainItemTypeIdsIndexes = createArguments(count = domainItemTypeIds.size)
        val result = driver.execute(null, """
        |DELETE FROM FormDefinitionDomainItemStatusType
        |WHERE domainItemTypeId IN $domainItemTypeIdsIndexes
        """.trimMargin(), domainItemTypeIds.size) {
            // Each id is bound at its iteration index, which matches its placeholder.
            domainItemTypeIds.forEachIndexed { index, domainItemTypeIds_ ->
            bindString(index, domainItemTypeIds_)
        }
        }
        notifyQueries(-1896683987) { emit ->
            emit("FormDefinitionDomainItemStatusType")
        }
        return result
    }

    /**
     * Keeps the lookup arguments so that execute can rebuild the SQL on every run, including
     * reruns after a change notification.
     */
    private inner class GetFormDefinitionByDomainItemStatusAndTypeIdQuery<out T : Any>(
        public val domainItemStatusId: String?,
        public val domainItemTypeId: String,
        public val requiresUserAction: Boolean,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            // Listens on both joined tables, so a change to either form definitions or links
            // reruns the query.
            driver.addListener("FormDefinition", "FormDefinitionDomainItemStatusType", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("FormDefinition", "FormDefinitionDomainItemStatusType", listener = listener)
        }

        /**
         * A link matches when its status equals the argument or is null. With a null argument both
         * tests become IS NULL, so only null-status links match. Example: links with status "s1"
         * and null exist for the same type and flag, and "s1" is requested. Both match, DESC sorts
         * "s1" first, and LIMIT 1 returns its form.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(null, """
    |SELECT fd._id, fd.description, fd.maplayer_id, fd.postload, fd.presave, fd.cloneable, fd.onattributechanged, fd.name, fd.datadeletable, fd.externalid, fd.form_type, fd.card_config, fd.sort_config, fd.filter_config, fd.attachment_config, fd.scoring_enabled, fd.bulk_data, fd.tilt_tolerance, fd.accuracy_tolerance, fd.disable_digitization, fd.display_attribute, fd.geometryType, fd.version
    |FROM FormDefinitionDomainItemStatusType fddist
    |JOIN FormDefinition fd ON fd._id = fddist.formDefinitionId
    |WHERE (fddist.domainItemStatusId ${ if (domainItemStatusId == null) "IS" else "=" } ? OR fddist.domainItemStatusId IS NULL)
    |  AND fddist.domainItemTypeId = ?
    |  AND fddist.requiresUserAction = ?
    |-- We want to take the non-null value if there is one. SQLite treats
    |-- nulls as smaller than other values, so sorting descending should
    |-- work for us. (Using ORDER BY x NULLS LAST would be cleaner but SQLDelight
    |-- doesn't seem to support this.)
    |ORDER BY domainItemStatusId DESC
    |LIMIT 1
    """.trimMargin(), mapper, 3) {
                // Bind order follows placeholder order: status, type, then flag.
                bindString(0, domainItemStatusId)
                bindString(1, domainItemTypeId)
                bindBoolean(2, requiresUserAction)
            }

        override fun toString(): String = "FormDefinitionDomainItemStatusType.sq:getFormDefinitionByDomainItemStatusAndTypeId"
    }
}
