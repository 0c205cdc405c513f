/*
 * Reads and writes rows of the DomainItemType table through a SqlDriver and keeps live Query
 * objects in step with those writes. Each read comes in two forms: a generic one that hands the
 * thirteen columns, in fixed positions 0 to 12, to a caller's mapper, and one that builds a
 * DomainItemType from them. Reads that take arguments are private inner Query subclasses that hold
 * those arguments, build and bind the SQL in execute, and register listeners on the tables they
 * read. Of these, the ones whose text changes with the arguments (IN lists sized to a collection,
 * IS versus = for nullable values) pass a null identifier. Every write runs one statement and then
 * calls notifyQueries with the table name DomainItemType, so each Query listening on that table
 * re-runs.
 */
package tables.workflow

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Takes one SqlDriver, which TransacterImpl keeps as driver and which every query and statement
 * below goes through. TransacterImpl also supplies the notifyQueries and createArguments helpers
 * used here.
 */
@StabilityInferred(parameters = 0)
class DomainItemTypeQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Returns a Query over every row, with no filter or ORDER BY, so row order is whatever SQLite
     * yields. The Query gets a numeric identifier, the table list it listens on, and the file name
     * and label it reports in toString. Columns 0 (_id) and 6 (domain_item_classification_id) are
     * read with !!, so a NULL in either throws NullPointerException while mapping; the other
     * columns pass through as nullable.
     */
    public fun <T : Any> selectAll(
        mapper: (
            _id: kotlin.String,
            description: kotlin.String?,
            initialstatus_id: kotlin.String?,
            application_id: kotlin.String?,
            child_domain_item_type_id: kotlin.String?,
            formdefinition: kotlin.String?,
            domain_item_classification_id: kotlin.String,
            internal_name: kotlin.String?,
            can_create_new: kotlin.Boolean?,
            createInfoLastSync: kotlin.Long?,
            postLoad: kotlin.String?,
            preSave: kotlin.String?,
            onAttributeChanged: kotlin.String?,
        ) -> T,
    ): Query<T> = Query(
        1_374_213_748,
        arrayOf("DomainItemType"),
        driver,
        "DomainItemType.sq",
        "selectAll",
        "SELECT DomainItemType._id, DomainItemType.description, DomainItemType.initialstatus_id, DomainItemType.application_id, DomainItemType.child_domain_item_type_id, DomainItemType.formdefinition, DomainItemType.domain_item_classification_id, DomainItemType.internal_name, DomainItemType.can_create_new, DomainItemType.createInfoLastSync, DomainItemType.postLoad, DomainItemType.preSave, DomainItemType.onAttributeChanged\nFROM DomainItemType",
    ) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1),
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getBoolean(8),
            cursor.getLong(9),
            cursor.getString(10),
            cursor.getString(11),
            cursor.getString(12),
        )
    }

    /**
     * Each row's thirteen values go by position, in the same order, straight into the
     * DomainItemType constructor.
     */
    public fun selectAll(): Query<DomainItemType> = selectAll { _id, description, initialstatus_id,
                                                                application_id,
                                                                child_domain_item_type_id,
                                                                formdefinition,
                                                                domain_item_classification_id,
                                                                internal_name, can_create_new,
                                                                createInfoLastSync, postLoad,
                                                                preSave, onAttributeChanged ->
        DomainItemType(
            _id,
            description,
            initialstatus_id,
            application_id,
            child_domain_item_type_id,
            formdefinition,
            domain_item_classification_id,
            internal_name,
            can_create_new,
            createInfoLastSync,
            postLoad,
            preSave,
            onAttributeChanged,
        )
    }

    /**
     * Wraps the id and a cursor-reading lambda in GetByIdQuery, which binds the id each time it
     * executes. The lambda reads the same thirteen positions as selectAll, with the same !! on
     * columns 0 and 6. An unknown id yields an empty result, not an exception.
     */
    public fun <T : Any> getById(
        appDomainItemTypeId: kotlin.String,
        mapper: (
            _id: kotlin.String,
            description: kotlin.String?,
            initialstatus_id: kotlin.String?,
            application_id: kotlin.String?,
            child_domain_item_type_id: kotlin.String?,
            formdefinition: kotlin.String?,
            domain_item_classification_id: kotlin.String,
            internal_name: kotlin.String?,
            can_create_new: kotlin.Boolean?,
            createInfoLastSync: kotlin.Long?,
            postLoad: kotlin.String?,
            preSave: kotlin.String?,
            onAttributeChanged: kotlin.String?,
        ) -> T,
    ): Query<T> = GetByIdQuery(appDomainItemTypeId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1),
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getBoolean(8),
            cursor.getLong(9),
            cursor.getString(10),
            cursor.getString(11),
            cursor.getString(12),
        )
    }

    /**
     * Values are passed by position, so the lambda's parameter list must keep the column order of
     * the generic getById.
     */
    public fun getById(appDomainItemTypeId: kotlin.String): Query<DomainItemType> =
            getById(appDomainItemTypeId) { _id, description, initialstatus_id, application_id,
                                           child_domain_item_type_id, formdefinition,
                                           domain_item_classification_id, internal_name,
                                           can_create_new, createInfoLastSync, postLoad, preSave,
                                           onAttributeChanged ->
      DomainItemType(
          _id,
          description,
          initialstatus_id,
          application_id,
          child_domain_item_type_id,
          formdefinition,
          domain_item_classification_id,
          internal_name,
          can_create_new,
          createInfoLastSync,
          postLoad,
          preSave,
          onAttributeChanged,
      )
    }

    /**
     * Defers the IN list to GetByIdsQuery, which sizes its placeholders to the collection on every
     * execute. Duplicate ids only repeat a value inside the IN list, so each matching row still
     * comes back once.
     */
    public fun <T : Any> getByIds(
        appDomainItemTypeIds: Collection<String>,
        mapper: (
            _id: kotlin.String,
            description: kotlin.String?,
            initialstatus_id: kotlin.String?,
            application_id: kotlin.String?,
            child_domain_item_type_id: kotlin.String?,
            formdefinition: kotlin.String?,
            domain_item_classification_id: kotlin.String,
            internal_name: kotlin.String?,
            can_create_new: kotlin.Boolean?,
            createInfoLastSync: kotlin.Long?,
            postLoad: kotlin.String?,
            preSave: kotlin.String?,
            onAttributeChanged: kotlin.String?,
        ) -> T,
    ): Query<T> = GetByIdsQuery(appDomainItemTypeIds) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1),
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getBoolean(8),
            cursor.getLong(9),
            cursor.getString(10),
            cursor.getString(11),
            cursor.getString(12),
        )
    }

    /**
     * DomainItemType form of getByIds; the collection is forwarded unchanged.
     */
    public fun getByIds(appDomainItemTypeIds: Collection<String>): Query<DomainItemType> =
            getByIds(appDomainItemTypeIds) { _id, description, initialstatus_id, application_id,
                                             child_domain_item_type_id, formdefinition,
                                             domain_item_classification_id, internal_name,
                                             can_create_new, createInfoLastSync, postLoad, preSave,
                                             onAttributeChanged ->
      DomainItemType(
          _id,
          description,
          initialstatus_id,
          application_id,
          child_domain_item_type_id,
          formdefinition,
          domain_item_classification_id,
          internal_name,
          can_create_new,
          createInfoLastSync,
          postLoad,
          preSave,
          onAttributeChanged,
      )
    }

    /**
     * Returns only the _id column of types linked to userID through User_DomainItemType, asserted
     * non-null with !!. The join and the two-table listener setup live in
     * GetUserAllowedDomainItemTypeIdsQuery.
     */
    public fun getUserAllowedDomainItemTypeIds(userID: kotlin.String): Query<kotlin.String> =
            GetUserAllowedDomainItemTypeIdsQuery(userID) { cursor ->
      cursor.getString(0)!!
    }

    /**
     * Filters types through the Application_DomainItemType link table by application, parent flag
     * and user. When parent or userId is null, GetApplicationDomainItemTypesQuery compares with IS
     * so that rows holding NULL match.
     */
    public fun <T : Any> getApplicationDomainItemTypes(
        applicationId: String,
        parent: Boolean?,
        userId: String?,
        mapper: (
            _id: kotlin.String,
            description: kotlin.String?,
            initialstatus_id: kotlin.String?,
            application_id: kotlin.String?,
            child_domain_item_type_id: kotlin.String?,
            formdefinition: kotlin.String?,
            domain_item_classification_id: kotlin.String,
            internal_name: kotlin.String?,
            can_create_new: kotlin.Boolean?,
            createInfoLastSync: kotlin.Long?,
            postLoad: kotlin.String?,
            preSave: kotlin.String?,
            onAttributeChanged: kotlin.String?,
        ) -> T,
    ): Query<T> = GetApplicationDomainItemTypesQuery(applicationId, parent, userId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1),
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getBoolean(8),
            cursor.getLong(9),
            cursor.getString(10),
            cursor.getString(11),
            cursor.getString(12),
        )
    }

    /**
     * DomainItemType form of getApplicationDomainItemTypes; the three filters are forwarded
     * unchanged, so null keeps its IS meaning.
     */
    public fun getApplicationDomainItemTypes(
        applicationId: String,
        parent: Boolean?,
        userId: String?
    ): Query<DomainItemType> = getApplicationDomainItemTypes(applicationId, parent, userId) {
                // These names are only labels; the values arrive in column order 0 to 12 from the
                // generic form.
                _id, description, initialstatus_id, application_id, child_domain_item_type_id,
                formdefinition, domain_item_classification_id, internal_name, can_create_new,
                createInfoLastSync, postLoad, preSave, onAttributeChanged ->
      DomainItemType(
          _id,
          description,
          initialstatus_id,
          application_id,
          child_domain_item_type_id,
          formdefinition,
          domain_item_classification_id,
          internal_name,
          can_create_new,
          createInfoLastSync,
          postLoad,
          preSave,
          onAttributeChanged,
      )
    }

    /**
     * Lists each distinct formdefinition value once. The column is nullable and read without !!,
     * and DISTINCT treats NULLs as equal, so rows lacking a form definition add a single null
     * entry.
     */
    public fun <T : Any> getFormDefinitionIds(mapper: (formdefinition: kotlin.String?) -> T):
            Query<T> = Query(
        754_312_828,
        arrayOf("DomainItemType"),
        driver,
        "DomainItemType.sq",
        "getFormDefinitionIds",
        "SELECT DISTINCT formdefinition FROM DomainItemType",
    ) { cursor ->
        mapper(
            cursor.getString(0),
        )
    }

    /**
     * Wraps each value, null included, in GetFormDefinitionIds.
     */
    public fun getFormDefinitionIds(): Query<GetFormDefinitionIds> = getFormDefinitionIds { formdefinition ->
      GetFormDefinitionIds(
          formdefinition = formdefinition
      )
    }

    /**
     * Returns the _id of each row whose internal_name matches; a null internalName selects rows
     * whose internal_name is NULL instead of none. Nothing here limits the result to one row.
     */
    public fun getDomainTypeIdByInternalName(internalName: kotlin.String?): Query<kotlin.String> =
            GetDomainTypeIdByInternalNameQuery(internalName) { cursor ->
      cursor.getString(0)!!
    }

    /**
     * Looks up several internal names in one statement through GetDomainTypeByInternalNamesQuery.
     * Unlike the single-name lookup, the collection holds non-null String and an IN test never
     * matches a NULL column, so rows without an internal name cannot be returned.
     */
    public fun <T : Any> getDomainTypeByInternalNames(
        internalNames: Collection<String>,
        mapper: (
            _id: kotlin.String,
            description: kotlin.String?,
            initialstatus_id: kotlin.String?,
            application_id: kotlin.String?,
            child_domain_item_type_id: kotlin.String?,
            formdefinition: kotlin.String?,
            domain_item_classification_id: kotlin.String,
            internal_name: kotlin.String?,
            can_create_new: kotlin.Boolean?,
            createInfoLastSync: kotlin.Long?,
            postLoad: kotlin.String?,
            preSave: kotlin.String?,
            onAttributeChanged: kotlin.String?,
        ) -> T,
    ): Query<T> = GetDomainTypeByInternalNamesQuery(internalNames) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1),
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getBoolean(8),
            cursor.getLong(9),
            cursor.getString(10),
            cursor.getString(11),
            cursor.getString(12),
        )
    }

    /**
     * DomainItemType form of getDomainTypeByInternalNames.
     */
    public fun getDomainTypeByInternalNames(internalNames: Collection<String>):
            Query<DomainItemType> = getDomainTypeByInternalNames(internalNames) { _id, description,
                initialstatus_id, application_id, child_domain_item_type_id, formdefinition,
                domain_item_classification_id, internal_name, can_create_new, createInfoLastSync,
                postLoad, preSave, onAttributeChanged ->
      DomainItemType(
          _id,
          description,
          initialstatus_id,
          application_id,
          child_domain_item_type_id,
          formdefinition,
          domain_item_classification_id,
          internal_name,
          can_create_new,
          createInfoLastSync,
          postLoad,
          preSave,
          onAttributeChanged,
      )
    }

    /**
     * Filters on DomainItemType.application_id itself, not on the Application_DomainItemType link
     * table that getApplicationDomainItemTypes joins. A null applicationId selects rows whose
     * application_id is NULL.
     */
    public fun <T : Any> getDomainItemTypeByApplicationId(
        applicationId: kotlin.String?,
        mapper: (
            _id: kotlin.String,
            description: kotlin.String?,
            initialstatus_id: kotlin.String?,
            application_id: kotlin.String?,
            child_domain_item_type_id: kotlin.String?,
            formdefinition: kotlin.String?,
            domain_item_classification_id: kotlin.String,
            internal_name: kotlin.String?,
            can_create_new: kotlin.Boolean?,
            createInfoLastSync: kotlin.Long?,
            postLoad: kotlin.String?,
            preSave: kotlin.String?,
            onAttributeChanged: kotlin.String?,
        ) -> T,
    ): Query<T> = GetDomainItemTypeByApplicationIdQuery(applicationId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1),
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getBoolean(8),
            cursor.getLong(9),
            cursor.getString(10),
            cursor.getString(11),
            cursor.getString(12),
        )
    }

    /**
     * DomainItemType form of getDomainItemTypeByApplicationId; null is forwarded and keeps its IS
     * meaning.
     */
    public fun getDomainItemTypeByApplicationId(applicationId: kotlin.String?): Query<DomainItemType>
            = getDomainItemTypeByApplicationId(applicationId) { _id, description, initialstatus_id,
                                                                 application_id,
                                                                 child_domain_item_type_id,
                                                                 formdefinition,
                                                                 domain_item_classification_id,
                                                                 internal_name, can_create_new,
                                                                 createInfoLastSync, postLoad,
                                                                 preSave, onAttributeChanged ->
      DomainItemType(
          _id,
          description,
          initialstatus_id,
          application_id,
          child_domain_item_type_id,
          formdefinition,
          domain_item_classification_id,
          internal_name,
          can_create_new,
          createInfoLastSync,
          postLoad,
          preSave,
          onAttributeChanged,
      )
    }

    /**
     * Selects the types of one non-null classification id. The SQL text is fixed, so
     * GetDomainItemTypeByClassificationIdQuery can pass a numeric identifier.
     */
    public fun <T : Any> getDomainItemTypeByClassificationId(
        domainItemClassificationId: kotlin.String,
        mapper: (
            _id: kotlin.String,
            description: kotlin.String?,
            initialstatus_id: kotlin.String?,
            application_id: kotlin.String?,
            child_domain_item_type_id: kotlin.String?,
            formdefinition: kotlin.String?,
            domain_item_classification_id: kotlin.String,
            internal_name: kotlin.String?,
            can_create_new: kotlin.Boolean?,
            createInfoLastSync: kotlin.Long?,
            postLoad: kotlin.String?,
            preSave: kotlin.String?,
            onAttributeChanged: kotlin.String?,
        ) -> T,
    ): Query<T> = GetDomainItemTypeByClassificationIdQuery(domainItemClassificationId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1),
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getBoolean(8),
            cursor.getLong(9),
            cursor.getString(10),
            cursor.getString(11),
            cursor.getString(12),
        )
    }

    /**
     * DomainItemType form of getDomainItemTypeByClassificationId; these are the rows
     * deleteByDomainItemClassificationId would remove.
     */
    public fun getDomainItemTypeByClassificationId(domainItemClassificationId: kotlin.String):
            Query<DomainItemType> =
            getDomainItemTypeByClassificationId(domainItemClassificationId) { _id, description,
                    initialstatus_id, application_id, child_domain_item_type_id, formdefinition,
                    domain_item_classification_id, internal_name, can_create_new, createInfoLastSync,
                    postLoad, preSave, onAttributeChanged ->
      DomainItemType(
          _id,
          description,
          initialstatus_id,
          application_id,
          child_domain_item_type_id,
          formdefinition,
          domain_item_classification_id,
          internal_name,
          can_create_new,
          createInfoLastSync,
          postLoad,
          preSave,
          onAttributeChanged,
      )
    }

    /**
     * Selects by formdefinition; a null formdefinitionId matches the rows that have no form
     * definition.
     */
    public fun <T : Any> getDomainItemTypeByFormDefinitionId(
        formdefinitionId: kotlin.String?,
        mapper: (
            _id: kotlin.String,
            description: kotlin.String?,
            initialstatus_id: kotlin.String?,
            application_id: kotlin.String?,
            child_domain_item_type_id: kotlin.String?,
            formdefinition: kotlin.String?,
            domain_item_classification_id: kotlin.String,
            internal_name: kotlin.String?,
            can_create_new: kotlin.Boolean?,
            createInfoLastSync: kotlin.Long?,
            postLoad: kotlin.String?,
            preSave: kotlin.String?,
            onAttributeChanged: kotlin.String?,
        ) -> T,
    ): Query<T> = GetDomainItemTypeByFormDefinitionIdQuery(formdefinitionId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1),
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getBoolean(8),
            cursor.getLong(9),
            cursor.getString(10),
            cursor.getString(11),
            cursor.getString(12),
        )
    }

    /**
     * DomainItemType form of getDomainItemTypeByFormDefinitionId.
     */
    public fun getDomainItemTypeByFormDefinitionId(formdefinitionId: kotlin.String?):
            Query<DomainItemType> =
            getDomainItemTypeByFormDefinitionId(formdefinitionId) { _id, description,
                    initialstatus_id, application_id, child_domain_item_type_id, formdefinition,
                    domain_item_classification_id, internal_name, can_create_new, createInfoLastSync,
                    postLoad, preSave, onAttributeChanged ->
      DomainItemType(
          _id,
          description,
          initialstatus_id,
          application_id,
          child_domain_item_type_id,
          formdefinition,
          domain_item_classification_id,
          internal_name,
          can_create_new,
          createInfoLastSync,
          postLoad,
          preSave,
          onAttributeChanged,
      )
    }

    /**
     * Inserts all thirteen columns of one DomainItemType with a plain INSERT, so a constraint
     * conflict makes the statement fail instead of overwriting. Listeners are notified only if
     * execute returns normally.
     */
    public fun insertInto(DomainItemType: DomainItemType): QueryResult<Long> {
        // The VALUES line starts with |, so trimMargin strips the indentation before SQLite sees
        // the text. The 13 is the parameter count and must equal both the placeholders and the
        // binds below.
        val result = driver.execute(-2_021_651_670,
            """INSERT INTO DomainItemType(_id, description, initialstatus_id, application_id, child_domain_item_type_id, formdefinition, domain_item_classification_id, internal_name, can_create_new, createInfoLastSync, postLoad, preSave, onAttributeChanged)
            |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(),
            13) {
                // Bind indexes are zero-based and follow the INSERT column list exactly;
                // reordering one side without the other stores values in the wrong columns.
                bindString(0, DomainItemType._id)
                bindString(1, DomainItemType.description)
                bindString(2, DomainItemType.initialstatus_id)
                bindString(3, DomainItemType.application_id)
                bindString(4, DomainItemType.child_domain_item_type_id)
                bindString(5, DomainItemType.formdefinition)
                // This is the column that clearScriptsByClassificationId,
                // deleteByDomainItemClassificationId and getDomainItemTypeByClassificationId
                // filter on.
                bindString(6, DomainItemType.domain_item_classification_id)
                bindString(7, DomainItemType.internal_name)
                // can_create_new is nullable; a null binds SQL NULL, which reads back as a null
                // Boolean rather than false.
                bindBoolean(8, DomainItemType.can_create_new)
                bindLong(9, DomainItemType.createInfoLastSync)
                // postLoad, preSave and onAttributeChanged, at indexes 10 to 12, are the three
                // columns clearScriptsByClassificationId resets to NULL.
                bindString(10, DomainItemType.postLoad)
                bindString(11, DomainItemType.preSave)
            bindString(12, DomainItemType.onAttributeChanged)
        }
        // Emits the table name so every Query listening on DomainItemType, including those that
        // also watch link tables, re-runs. Inside a transaction, TransacterImpl collects the
        // tables and notifies listeners when the transaction ends.
        notifyQueries(-2_021_651_670) { emit ->
            emit("DomainItemType")
        }
        // Hands back the driver's QueryResult as is; this method does not inspect it.
        return result
    }

    /**
     * Same binds as insertInto but with INSERT OR REPLACE. When the new row conflicts with an
     * existing one on a uniqueness constraint, SQLite deletes the existing row and inserts this
     * one, rather than failing as insertInto does.
     */
    public fun insertOrReplaceInto(DomainItemType: DomainItemType): QueryResult<Long> {
        // Has its own identifier, distinct from insertInto, because the SQL text differs and the
        // driver keys cached statements by identifier.
        val result = driver.execute(-204_386_361,
            """INSERT OR REPLACE INTO DomainItemType(_id, description, initialstatus_id, application_id, child_domain_item_type_id, formdefinition, domain_item_classification_id, internal_name, can_create_new, createInfoLastSync, postLoad, preSave, onAttributeChanged)
            |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(),
            13) {
                // Index order must match the column list here, as in insertInto.
                bindString(0, DomainItemType._id)
                bindString(1, DomainItemType.description)
                bindString(2, DomainItemType.initialstatus_id)
                bindString(3, DomainItemType.application_id)
                bindString(4, DomainItemType.child_domain_item_type_id)
                bindString(5, DomainItemType.formdefinition)
                bindString(6, DomainItemType.domain_item_classification_id)
                bindString(7, DomainItemType.internal_name)
                bindBoolean(8, DomainItemType.can_create_new)
                bindLong(9, DomainItemType.createInfoLastSync)
                bindString(10, DomainItemType.postLoad)
                bindString(11, DomainItemType.preSave)
            bindString(12, DomainItemType.onAttributeChanged)
        }
        // Listeners are told of the replace in the same way as after insertInto.
        notifyQueries(-204_386_361) { emit ->
            emit("DomainItemType")
        }
        return result
    }

    /**
     * Sets postLoad, preSave and onAttributeChanged to NULL on every row of one classification and
     * leaves the other columns as they were. A classification with no rows changes nothing but
     * still notifies listeners.
     */
    public fun clearScriptsByClassificationId(classificationId: String): QueryResult<Long> {
        // A single placeholder, for the classification id in the WHERE clause; the 1 passed is
        // that count.
        val result = driver.execute(-2_132_038_812,
            """UPDATE DomainItemType
            |SET postLoad = NULL, preSave = NULL, onAttributeChanged = NULL
            |WHERE domain_item_classification_id = ?""".trimMargin(), 1) {
                bindString(0, classificationId)
        }
        // Listeners re-run whether or not any row matched.
        notifyQueries(-2_132_038_812) { emit ->
            emit("DomainItemType")
        }
        return result
    }

    /**
     * Writes one description, which may be null, to the row with the given _id. An unknown id
     * changes no row.
     */
    public fun updateDescription(description: String?, id: String): QueryResult<Long> {
        val result = driver.execute(1_073_276_898, """UPDATE DomainItemType
            |SET description = ?
            |WHERE _id = ?""".trimMargin(), 2) {
                // A null description binds SQL NULL and so clears the column.
                bindString(0, description)
            // Index 1 is the WHERE placeholder: the SET value binds first, then the id, matching
            // their order in the text.
            bindString(1, id)
        }
        notifyQueries(1_073_276_898) { emit ->
            emit("DomainItemType")
        }
        return result
    }

    /**
     * Sets or clears can_create_new for one _id. Storing null leaves the column NULL, which the
     * reads return as null, not false.
     */
    public fun updateCanCreateNew(canCreateNew: Boolean?, id: String): QueryResult<Long> {
        val result = driver.execute(682_533_358, """UPDATE DomainItemType
            |SET can_create_new = ?
            |WHERE _id = ?""".trimMargin(), 2) {
                // bindBoolean takes the nullable flag directly, so no conversion happens here.
                bindBoolean(0, canCreateNew)
            bindString(1, id)
        }
        notifyQueries(682_533_358) { emit ->
            emit("DomainItemType")
        }
        return result
    }

    /**
     * Moves one row to another classification. classificationId is non-null, so this method cannot
     * make column 6 NULL, and the !! read of that column stays satisfied for rows it touches.
     */
    public fun updateDomainItemClassificationId(classificationId: String, id: String):
            QueryResult<Long> {
        val result = driver.execute(899_852_050, """UPDATE DomainItemType
            |SET domain_item_classification_id = ?
            |WHERE _id = ?""".trimMargin(), 2) {
                // The new classification goes first, at index 0; the target id follows at index 1.
                bindString(0, classificationId)
            bindString(1, id)
        }
        notifyQueries(899_852_050) { emit ->
            emit("DomainItemType")
        }
        return result
    }

    /**
     * Records a last-sync value for one row; null clears it. The Long is stored as given, with no
     * conversion here.
     */
    public fun updateCreateInfoLastSync(lastSync: Long?, id: String): QueryResult<Long>
            {
        val result = driver.execute(355_404_181, """UPDATE DomainItemType
            |SET createInfoLastSync = ?
            |WHERE _id = ?""".trimMargin(), 2) {
                // bindLong accepts the nullable Long, binding NULL for null.
                bindLong(0, lastSync)
            bindString(1, id)
        }
        notifyQueries(355_404_181) { emit ->
            emit("DomainItemType")
        }
        return result
    }

    /**
     * Points a type at a different initial status id, or clears the column with null.
     */
    public fun updateInitialStatusId(initialStatusId: String?, id: String): QueryResult<Long> {
        val result = driver.execute(-964_764_425, """UPDATE DomainItemType
            |SET initialstatus_id = ?
            |WHERE _id = ?""".trimMargin(), 2) {
                bindString(0, initialStatusId)
            bindString(1, id)
        }
        notifyQueries(-964_764_425) { emit ->
            emit("DomainItemType")
        }
        return result
    }

    /**
     * Deletes every row whose _id is in ids, in a single statement.
     */
    public fun deleteByIds(ids: Collection<String>): QueryResult<Long> {
        // createArguments builds the parenthesised placeholder list with one ? per element; for
        // three ids it returns (?,?,?).
        val idsIndexes = createArguments(count = ids.size)
        // The identifier is null because the SQL text depends on ids.size, so one cached statement
        // could not serve every size. The parameter count passed equals that size.
        val result = driver.execute(null,
            """DELETE FROM DomainItemType WHERE _id IN $idsIndexes""", ids.size) {
                // Binds each id at its iteration position, 0 to size-1, matching the placeholders
                // in order.
                ids.forEachIndexed { index, ids_ ->
                bindString(index, ids_)
            }
        }
        // Notification still uses a fixed identifier even though the statement itself has none.
        notifyQueries(728_455_077) { emit ->
            emit("DomainItemType")
        }
        return result
    }

    /**
     * Deletes a row only when its _id is in ids and its classification is in classificationIds; a
     * row matching one list but not the other stays.
     */
    public fun deleteByIdsAndClassificationIds(ids: Collection<String>,
            classificationIds: Collection<String>): QueryResult<Long> {
        // Two separate placeholder lists, one per IN clause, each sized to its own collection.
        val idsIndexes = createArguments(count = ids.size)
        val classificationIdsIndexes = createArguments(
            count = classificationIds.size
        )
        // The total parameter count is the sum of both sizes; for example, 2 ids and 3
        // classification ids give 5 placeholders.
        val result = driver.execute(null,
            """DELETE FROM DomainItemType WHERE _id IN $idsIndexes AND domain_item_classification_id IN $classificationIdsIndexes""",
            ids.size + classificationIds.size) {
                // The ids take indexes 0 to ids.size-1, matching the first IN list in the text.
                ids.forEachIndexed { index, ids_ ->
                bindString(index, ids_)
            }
                // The classification ids continue after the ids: with 2 ids they bind at 2, 3 and
                // 4. Without the ids.size offset they would overwrite the id bindings.
                classificationIds.forEachIndexed { index, classificationIds_ ->
                bindString(ids.size + index, classificationIds_)
            }
        }
        // Listeners re-run even if neither list matched a row.
        notifyQueries(1_502_392_096) { emit ->
            emit("DomainItemType")
        }
        return result
    }

    /**
     * Deletes the row or rows whose _id equals id. An unknown id deletes nothing, raises no error,
     * and still notifies listeners.
     */
    public fun deleteById(id: String): QueryResult<Long> {
        val result = driver.execute(-1_223_427_442, """DELETE FROM DomainItemType WHERE _id = ?""",
                1) {
                bindString(0, id)
        }
        notifyQueries(-1_223_427_442) { emit ->
            emit("DomainItemType")
        }
        return result
    }

    /**
     * Removes every type of one classification, the same rows that
     * getDomainItemTypeByClassificationId returns.
     */
    public fun deleteByDomainItemClassificationId(domainItemClassificationId: String):
            QueryResult<Long> {
        val result = driver.execute(268_081_195, """DELETE FROM DomainItemType WHERE domain_item_classification_id = ?""",
            1) {
                bindString(0, domainItemClassificationId)
        }
        notifyQueries(268_081_195) { emit ->
            emit("DomainItemType")
        }
        return result
    }

    /**
     * Holds the id so execute can rebind it on each re-run. The class is inner so it can reach the
     * outer driver.
     */
    private inner class GetByIdQuery<out T : Any>(
        public val appDomainItemTypeId: kotlin.String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Registers the listener on DomainItemType only, the one table this query reads;
         * notifyQueries from the writes above reaches it through this registration.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("DomainItemType", listener = listener)
        }

        /**
         * Must mirror addListener with the same table names so the listener is fully detached.
         */
        override fun removeListener(listener: Listener) {
            driver.removeListener("DomainItemType", listener = listener)
        }

        /**
         * The Query base class calls execute each time results are requested, passing a mapper
         * that walks the cursor. The text is fixed, so a numeric identifier lets the driver reuse
         * the statement.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(155_504_503,
                """SELECT DomainItemType._id, DomainItemType.description, DomainItemType.initialstatus_id, DomainItemType.application_id, DomainItemType.child_domain_item_type_id, DomainItemType.formdefinition, DomainItemType.domain_item_classification_id, DomainItemType.internal_name, DomainItemType.can_create_new, DomainItemType.createInfoLastSync, DomainItemType.postLoad, DomainItemType.preSave, DomainItemType.onAttributeChanged
        |FROM DomainItemType
        |WHERE _id = ?""".trimMargin(), mapper, 1) {
                    // The stored id fills the single placeholder at index 0.
                    bindString(0, appDomainItemTypeId)
        }

        /**
         * A label in the same file:label form that selectAll's Query is given.
         */
        override fun toString(): String = "DomainItemType.sq:getById"
    }

    /**
     * Keeps the collection itself, so the placeholders are recomputed on every execute and always
     * match the collection's size at that moment.
     */
    private inner class GetByIdsQuery<out T : Any>(
        public val appDomainItemTypeIds: Collection<String>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("DomainItemType", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("DomainItemType", listener = listener)
        }

        /**
         * Builds the IN list at execute time, not in the constructor, and runs the statement with
         * a null identifier because the text varies with the count.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val appDomainItemTypeIdsIndexes = createArguments(count = appDomainItemTypeIds.size)
            // The raw string starts with a newline and | lines; trimMargin drops the blank first
            // and last lines and the margins.
            return driver.executeQuery(null,
                """
        |SELECT DomainItemType._id, DomainItemType.description, DomainItemType.initialstatus_id, DomainItemType.application_id, DomainItemType.child_domain_item_type_id, DomainItemType.formdefinition, DomainItemType.domain_item_classification_id, DomainItemType.internal_name, DomainItemType.can_create_new, DomainItemType.createInfoLastSync, DomainItemType.postLoad, DomainItemType.preSave, DomainItemType.onAttributeChanged
        |FROM DomainItemType
        |WHERE _id IN $appDomainItemTypeIdsIndexes
        """.trimMargin(), mapper, appDomainItemTypeIds.size) {
                // Binds in iteration order, so index i fills the i-th ? of the IN list.
                appDomainItemTypeIds.forEachIndexed { index, appDomainItemTypeIds_ ->
                    bindString(index, appDomainItemTypeIds_)
                }
            }
        }

        override fun toString(): String = "DomainItemType.sq:getByIds"
    }

    /**
     * Selects only ids, joining DomainItemType to User_DomainItemType on domainitemtype_id and
     * filtering on user_id.
     */
    private inner class GetUserAllowedDomainItemTypeIdsQuery<out T : Any>(
        public val userID: kotlin.String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Listens on both tables because the result changes when either a type or a user link
         * changes. Writes in this class emit only DomainItemType, so a link change reaches this
         * query only through a notification naming User_DomainItemType.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("DomainItemType", "User_DomainItemType", listener = listener)
        }

        /**
         * Detaches from the same two tables named in addListener.
         */
        override fun removeListener(listener: Listener) {
            driver.removeListener("DomainItemType", "User_DomainItemType", listener = listener)
        }

        /**
         * The SQL text is fixed, so a numeric identifier lets the driver reuse the prepared
         * statement.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(1_394_902_511,
                """SELECT wt._id FROM DomainItemType wt
        |INNER JOIN User_DomainItemType uwt ON wt._id = uwt.domainitemtype_id WHERE uwt.user_id = ?""".trimMargin(),
                mapper, 1) {
                    bindString(0, userID)
        }

        override fun toString(): String = "DomainItemType.sq:getUserAllowedDomainItemTypeIds"
    }

    /**
     * Stores all three filters; parent and userId shape the SQL text as well as the bound values.
     */
    private inner class GetApplicationDomainItemTypesQuery<out T : Any>(
        public val applicationId: String,
        public val parent: Boolean?,
        public val userId: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Watches DomainItemType and Application_DomainItemType, the two tables in the join.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("DomainItemType", "Application_DomainItemType", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("DomainItemType",
                    "Application_DomainItemType", listener = listener)
        }

        /**
         * Chooses IS or = for each nullable filter, because in SQL a comparison with NULL using =
         * is never true. With parent = null and userId = "u1", the WHERE reads adt.application_id
         * = ? AND adt.parent IS ? AND adt.user_id = ?. Since the text varies, the identifier is
         * null.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(null,
                """
        |SELECT dt._id, dt.description, dt.initialstatus_id, dt.application_id, dt.child_domain_item_type_id, dt.formdefinition, dt.domain_item_classification_id, dt.internal_name, dt.can_create_new, dt.createInfoLastSync, dt.postLoad, dt.preSave, dt.onAttributeChanged FROM DomainItemType dt
        |INNER JOIN Application_DomainItemType adt ON dt._id = adt.domainitemtype_id
        |WHERE adt.application_id = ? AND adt.parent ${ if (parent == null) "IS" else "=" } ? AND adt.user_id ${ if (userId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 3) {
                    // Bind order 0, 1, 2 follows the placeholders: application, then parent, then
                    // user.
                    bindString(0, applicationId)
                // A null parent binds NULL, which pairs with the IS chosen above; a non-null value
                // pairs with =.
                bindBoolean(1, parent)
            bindString(2, userId)
        }

        override fun toString(): String =
                "DomainItemType.sq:getApplicationDomainItemTypes"
    }

    /**
     * Holds the possibly null internal name, used both to choose IS or = and as the bound value.
     */
    private inner class GetDomainTypeIdByInternalNameQuery<out T : Any>(
        public val internalName: kotlin.String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("DomainItemType", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("DomainItemType", listener = listener)
        }

        /**
         * The text is a single line with no margin, so no trimMargin is needed. The identifier is
         * null because IS versus = changes the text.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(null,
                """SELECT _id FROM DomainItemType WHERE internal_name ${ if (internalName == null) "IS" else "=" } ?""",
                mapper, 1) {
                    // bindString with null binds SQL NULL, so internal_name IS NULL matches rows
                    // without an internal name.
                    bindString(0, internalName)
        }

        override fun toString(): String = "DomainItemType.sq:getDomainTypeIdByInternalName"
    }

    /**
     * Carries the names collection; the IN list is sized to it on each execute.
     */
    private inner class GetDomainTypeByInternalNamesQuery<out T : Any>(
        public val internalNames: Collection<String>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("DomainItemType", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("DomainItemType", listener = listener)
        }

        /**
         * Same pattern as GetByIdsQuery: the placeholder list is built on each run, the identifier
         * is null, and values bind by iteration index.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val internalNamesIndexes = createArguments(count = internalNames.size)
            return driver.executeQuery(null,
                """SELECT DomainItemType._id, DomainItemType.description, DomainItemType.initialstatus_id, DomainItemType.application_id, DomainItemType.child_domain_item_type_id, DomainItemType.formdefinition, DomainItemType.domain_item_classification_id, DomainItemType.internal_name, DomainItemType.can_create_new, DomainItemType.createInfoLastSync, DomainItemType.postLoad, DomainItemType.preSave, DomainItemType.onAttributeChanged FROM DomainItemType WHERE internal_name IN $internalNamesIndexes""",
                mapper, internalNames.size) {
                    // Index i binds the i-th name; the count passed to executeQuery equals the
                    // number of placeholders created.
                    internalNames.forEachIndexed { index, internalNames_ ->
                    bindString(index, internalNames_)
                }
            }
        }

        override fun toString(): String = "DomainItemType.sq:getDomainTypeByInternalNames"
    }

    /**
     * Filters on the type's own application_id column, with IS for null and = otherwise.
     */
    private inner class GetDomainItemTypeByApplicationIdQuery<out T : Any>(
        public val applicationId: kotlin.String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("DomainItemType", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("DomainItemType", listener = listener)
        }

        /**
         * The identifier is null because the comparison operator depends on applicationId.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(null,
                """SELECT DomainItemType._id, DomainItemType.description, DomainItemType.initialstatus_id, DomainItemType.application_id, DomainItemType.child_domain_item_type_id, DomainItemType.formdefinition, DomainItemType.domain_item_classification_id, DomainItemType.internal_name, DomainItemType.can_create_new, DomainItemType.createInfoLastSync, DomainItemType.postLoad, DomainItemType.preSave, DomainItemType.onAttributeChanged FROM DomainItemType WHERE application_id ${ if (applicationId == null) "IS" else "=" } ?""",
                mapper, 1) {
                    bindString(0, applicationId)
        }

        override fun toString(): String = "DomainItemType.sq:getDomainItemTypeByApplicationId"
    }

    /**
     * The classification id is non-null, so the text is fixed and always uses =.
     */
    private inner class GetDomainItemTypeByClassificationIdQuery<out T : Any>(
        public val domainItemClassificationId: kotlin.String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("DomainItemType", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("DomainItemType", listener = listener)
        }

        /**
         * The fixed text allows a numeric identifier, so the driver can reuse the statement.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(2_011_173_870,
                """SELECT DomainItemType._id, DomainItemType.description, DomainItemType.initialstatus_id, DomainItemType.application_id, DomainItemType.child_domain_item_type_id, DomainItemType.formdefinition, DomainItemType.domain_item_classification_id, DomainItemType.internal_name, DomainItemType.can_create_new, DomainItemType.createInfoLastSync, DomainItemType.postLoad, DomainItemType.preSave, DomainItemType.onAttributeChanged FROM DomainItemType WHERE domain_item_classification_id = ?""",
                mapper, 1) {
                    bindString(0, domainItemClassificationId)
        }

        override fun toString(): String =
                "DomainItemType.sq:getDomainItemTypeByClassificationId"
    }

    /**
     * A formdefinition filter that may be null; like the other nullable filters, it switches to IS
     * for null.
     */
    private inner class GetDomainItemTypeByFormDefinitionIdQuery<out T : Any>(
        public val formdefinitionId: kotlin.String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("DomainItemType", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("DomainItemType", listener = listener)
        }

        /**
         * With formdefinitionId = null, the WHERE becomes formdefinition IS ? bound to NULL and
         * returns the types without a form definition.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(null,
                """SELECT DomainItemType._id, DomainItemType.description, DomainItemType.initialstatus_id, DomainItemType.application_id, DomainItemType.child_domain_item_type_id, DomainItemType.formdefinition, DomainItemType.domain_item_classification_id, DomainItemType.internal_name, DomainItemType.can_create_new, DomainItemType.createInfoLastSync, DomainItemType.postLoad, DomainItemType.preSave, DomainItemType.onAttributeChanged FROM DomainItemType WHERE formdefinition ${ if (formdefinitionId == null) "IS" else "=" } ?""",
                mapper, 1) {
                    bindString(0, formdefinitionId)
        }

        /**
         * The label reported when this Query is printed, in the same file:label form as the
         * others.
         */
        override fun toString(): String =
                "DomainItemType.sq:getDomainItemTypeByFormDefinitionId"
    }
}
