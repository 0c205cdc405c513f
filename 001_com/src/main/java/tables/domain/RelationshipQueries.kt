/*
 * Reads and writes rows of the Relationship table through a SQLDelight driver. Each read returns a
 * Query whose cursor lambda maps the six columns either into a type the caller chooses or into a
 * Relationship. Every lookup has a generic form that takes a mapper and a short form that passes
 * the Relationship constructor to it. The generic form hands its cursor lambda to a private Query
 * subclass that holds the bound arguments and the SQL; selectAll uses the library's Query factory
 * instead. Each write runs driver.execute and then calls notifyQueries for the Relationship table,
 * so queries listening on that table run again. Statements whose SQL text changes with argument
 * count or nullness pass a null identifier to the driver.
 */
package tables.domain

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Because it extends TransacterImpl, these calls can be grouped in transaction blocks, and driver
 * and notifyQueries are available to every method.
 */
class RelationshipQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Returns every row without a filter, and the factory-built Query listens only on
     * Relationship. Columns 0 to 3 are asserted non-null with !!, so a NULL in any of them throws
     * NullPointerException while mapping. childvalue and defaultvalue pass through as nullable.
     */
    public fun <T : Any> selectAll(mapper: (String, String, String, String, String?, String?) -> T): Query<T> = Query(482460658, arrayOf("Relationship"), driver, "Relationship.sq", "selectAll", "SELECT Relationship._id, Relationship.parent_attributedefinition_id, Relationship.parentvalue, Relationship.child_attributedefinition_id, Relationship.childvalue, Relationship.defaultvalue\nFROM Relationship") { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4),
            cursor.getString(5)
        )
    }

    /**
     * The lambda takes its arguments in the column order of the SELECT, which is also the
     * Relationship constructor order, so each value reaches the field of the same name.
     */
    public fun selectAll(): Query<Relationship> = selectAll { _id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id, childvalue, defaultvalue ->
        Relationship(_id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id,
                    childvalue, defaultvalue)
    
    }

    /**
     * Returns the rows for one parent definition whose childvalue is the _id of a technician
     * account linked to appId. The filtering is done by the nested subqueries in
     * GetByParentAttributedefinitionIdAndApplicationIdQuery.
     */
    public fun <T : Any> getByParentAttributedefinitionIdAndApplicationId(parentAttrId: String, appId: String, mapper:
            (String, String, String, String, String?, String?) -> T): Query<T> =
            GetByParentAttributedefinitionIdAndApplicationIdQuery(parentAttrId, appId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4),
            cursor.getString(5)
        )
    }

    public fun getByParentAttributedefinitionIdAndApplicationId(parentAttrId: String, appId: String): Query<Relationship> = getByParentAttributedefinitionIdAndApplicationId(parentAttrId, appId, { _id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id, childvalue, defaultvalue ->
        Relationship(_id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id,
                    childvalue, defaultvalue)
    
    })

    /**
     * Returns every row for one parent attribute definition, whatever its parentvalue or child
     * columns hold.
     */
    public fun <T : Any> getByParentAttributedefinitionId(parentAttrId: String,
            mapper: (String, String, String, String, String?, String?) -> T):
            Query<T> = GetByParentAttributedefinitionIdQuery(parentAttrId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4),
            cursor.getString(5)
        )
    }

    public fun getByParentAttributedefinitionId(parentAttrId: String): Query<Relationship> = getByParentAttributedefinitionId(parentAttrId, { _id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id, childvalue, defaultvalue ->
        Relationship(_id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id,
                    childvalue, defaultvalue)
    
    })

    /**
     * Narrows getByParentAttributedefinitionId to rows whose parentvalue equals parentValue
     * exactly.
     */
    public fun <T : Any> getByParentAttributedefinitionIdAndParentValue(parentAttrId: String, parentValue: String,
            mapper: (String, String, String, String, String?, String?) -> T):
            Query<T> = GetByParentAttributedefinitionIdAndParentValueQuery(parentAttrId, parentValue) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4),
            cursor.getString(5)
        )
    }

    public fun getByParentAttributedefinitionIdAndParentValue(parentAttrId: String, parentValue: String):
            Query<Relationship> = getByParentAttributedefinitionIdAndParentValue(parentAttrId, parentValue, {
            _id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id, childvalue, defaultvalue ->
        Relationship(_id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id,
                    childvalue, defaultvalue)
    
    })

    /**
     * Matches any of several parent values in a single statement. The order of the collection only
     * decides parameter positions, not which rows come back.
     */
    public fun <T : Any> getByParentAttributedefinitionIdAndParentValues(parentAttrId: String,
            parentValues: Collection<String>, mapper:
            (String, String, String, String, String?, String?) -> T): Query<T> =
            GetByParentAttributedefinitionIdAndParentValuesQuery(parentAttrId, parentValues) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4),
            cursor.getString(5)
        )
    }

    public fun getByParentAttributedefinitionIdAndParentValues(parentAttrId: String, parentValues: Collection<String>):
            Query<Relationship> = getByParentAttributedefinitionIdAndParentValues(parentAttrId, parentValues, {
            _id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id, childvalue, defaultvalue ->
        Relationship(_id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id,
                    childvalue, defaultvalue)
    
    })

    /**
     * Returns the rows matching all four keys, so a non-empty result means this parent/child
     * pairing is already stored. A null childValue matches only rows whose childvalue is NULL.
     */
    public fun <T : Any> isAlreadyExist(
        parentAttributeDefinitionId: String,
        parentValue: String,
        childAttributeId: String,
        childValue: String?,
        mapper: (String, String, String, String, String?, String?) -> T
    ): Query<T> = IsAlreadyExistQuery(parentAttributeDefinitionId, parentValue, childAttributeId, childValue) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4),
            cursor.getString(5)
        )
    }

    public fun isAlreadyExist(
        parentAttributeDefinitionId: String,
        parentValue: String,
        childAttributeId: String,
        childValue: String?
    ): Query<Relationship> = isAlreadyExist(parentAttributeDefinitionId, parentValue, childAttributeId, childValue, {
            _id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id, childvalue, defaultvalue ->
        Relationship(_id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id,
                    childvalue, defaultvalue)
    
    })

    /**
     * Binds the six fields in the column order of the INSERT, and a null childvalue or
     * defaultvalue is stored as NULL. If the driver throws, for example on a constraint failure,
     * notifyQueries is never reached, so listeners hear only of inserts that ran.
     */
    public fun insertInto(Relationship: Relationship): QueryResult<Long> {
        val result = driver.execute(398773612, """
        |INSERT INTO Relationship(_id, parent_attributedefinition_id, parentvalue,
        |child_attributedefinition_id, childvalue, defaultvalue)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
            bindString(0, Relationship._id)
            bindString(1, Relationship.parent_attributedefinition_id)
            bindString(2, Relationship.parentvalue)
            bindString(3, Relationship.child_attributedefinition_id)
            bindString(4, Relationship.childvalue)
            bindString(5, Relationship.defaultvalue)
        }
        // Emitting Relationship wakes every query registered on that table, including the
        // application-filtered query, which also listens there.
        notifyQueries(398773612, { emit -> emit("Relationship") })
        return result
    }

    public fun deleteByParentAttributeDefinitionId(parentAttributes: Collection<String>): QueryResult<Long> {
        // createArguments builds one placeholder per element, for example (?,?,?) for three ids,
        // and that text is spliced into the SQL. The loop below fills positions 0 to size-1 in
        // iteration order.
        val parentAttributesIndexes = createArguments(count = parentAttributes.size)
        // The identifier is null because the statement text differs with the collection size, so
        // no single cached statement could serve every call.
        val result = driver.execute(null, """
        |DELETE FROM Relationship
        |WHERE parent_attributedefinition_id IN $parentAttributesIndexes
        """.trimMargin(), parentAttributes.size) {
            parentAttributes.forEachIndexed { index, parentAttribute ->
                bindString(index, parentAttribute)
            }
        }
        notifyQueries(-701999637, { emit -> emit("Relationship") })
        return result
    }

    public fun deleteByParentAndChildAttributeDefinitionId(parentAttributeId: String, childAttributeId: String):
            QueryResult<Long> {
        // Removes only rows that link this exact pair of parent and child definitions, whatever
        // their values.
        val result = driver.execute(-827641754, """
        |DELETE FROM Relationship
        |WHERE parent_attributedefinition_id = ? AND child_attributedefinition_id = ?
        """.trimMargin(), 2) {
            bindString(0, parentAttributeId)
            bindString(1, childAttributeId)
        }
        notifyQueries(-827641754, { emit -> emit("Relationship") })
        return result
    }

    /**
     * Listens on UserAccount and UserAccount_Application as well as Relationship. Its subqueries
     * read both tables, so a change to an account's is_technician flag or to its application links
     * can change the result.
     */
    private inner class GetByParentAttributedefinitionIdAndApplicationIdQuery<out T : Any>(
        public val parentAttrId: String,
        public val appId: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("Relationship", "UserAccount", "UserAccount_Application", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("Relationship", "UserAccount", "UserAccount_Application", listener = listener)
        }

        /**
         * Example: with parent id p and application id a, a row with childvalue u1 is returned
         * only if UserAccount u1 has is_technician 1 and UserAccount_Application holds
         * useraccount_id u1 with application_id a. A row with NULL childvalue never satisfies IN.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(913427418,
            """
            |SELECT Relationship._id, Relationship.parent_attributedefinition_id, Relationship.parentvalue, Relationship.child_attributedefinition_id, Relationship.childvalue, Relationship.defaultvalue
            |FROM Relationship
            |WHERE parent_attributedefinition_id = ? AND childvalue
            |IN(SELECT _id
            |   FROM UserAccount
            |   WHERE (is_technician == 1) AND _id
            |   IN (SELECT useraccount_id
            |       FROM UserAccount_Application
            |       WHERE application_id = ?)
            |   )
            """.trimMargin(), mapper, 2) {
            // Binding order follows the placeholders in the text: the parent id in the outer WHERE
            // first, then the application id in the innermost subquery.
            bindString(0, parentAttrId)
            bindString(1, appId)
        }

        /**
         * Names the .sq file and the query label, and this is the text shown when the query is
         * printed or logged.
         */
        override fun toString(): String = "Relationship.sq:getByParentAttributedefinitionIdAndApplicationId"
    }

    /**
     * Reads only Relationship, so it registers its listener on that table alone.
     */
    private inner class GetByParentAttributedefinitionIdQuery<out T : Any>(public val parentAttrId: String,
            mapper: (SqlCursor) -> T) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("Relationship", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("Relationship", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1153379782,
            """
            |SELECT Relationship._id, Relationship.parent_attributedefinition_id, Relationship.parentvalue, Relationship.child_attributedefinition_id, Relationship.childvalue, Relationship.defaultvalue
            |FROM Relationship
            |WHERE parent_attributedefinition_id = ?
            """.trimMargin(), mapper, 1) {
            bindString(0, parentAttrId)
        }

        override fun toString(): String = "Relationship.sq:getByParentAttributedefinitionId"
    }

    private inner class
            /**
             * Holds the parent id and one exact parent value, bound in that order to the two
             * placeholders.
             */
            GetByParentAttributedefinitionIdAndParentValueQuery<out T : Any>(public val parentAttrId: String,
            public val parentValue: String, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("Relationship", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("Relationship", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(306662390,
            """
            |SELECT Relationship._id, Relationship.parent_attributedefinition_id, Relationship.parentvalue, Relationship.child_attributedefinition_id, Relationship.childvalue, Relationship.defaultvalue
            |FROM Relationship
            |WHERE parent_attributedefinition_id = ?
            |AND parentvalue = ?
            """.trimMargin(), mapper, 2) {
            bindString(0, parentAttrId)
            bindString(1, parentValue)
        }

        override fun toString(): String = "Relationship.sq:getByParentAttributedefinitionIdAndParentValue"
    }

    private inner class
            /**
             * Keeps a reference to the values collection and rebuilds its SQL on every execute. A
             * run after a notification therefore uses the collection's contents at that moment.
             */
            GetByParentAttributedefinitionIdAndParentValuesQuery<out T : Any>(public val parentAttrId: String,
            public val parentValues: Collection<String>, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("Relationship", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("Relationship", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            // Example: parentValues ["x","y"] gives (?,?) and an argument count of 1+2=3, with
            // parentAttrId at 0, "x" at 1 and "y" at 2. The identifier is null for the same reason
            // as in deleteByParentAttributeDefinitionId.
            val parentValuesIndexes = createArguments(count = parentValues.size)
            return driver.executeQuery(null, """
          |SELECT Relationship._id, Relationship.parent_attributedefinition_id, Relationship.parentvalue, Relationship.child_attributedefinition_id, Relationship.childvalue, Relationship.defaultvalue
          |FROM Relationship
          |WHERE parent_attributedefinition_id = ?
          |AND parentvalue IN $parentValuesIndexes
          """.trimMargin(), mapper, 1 + parentValues.size) {
            bindString(0, parentAttrId)
            // The offset of one leaves position 0 for parentAttrId, which comes before the IN list
            // in the SQL.
            parentValues.forEachIndexed { index, parentValue ->
                bindString(index + 1, parentValue)
            }
        }
        }

        override fun toString(): String = "Relationship.sq:getByParentAttributedefinitionIdAndParentValues"
    }

    /**
     * Holds all four keys so that every re-run after a notification repeats the same existence
     * check.
     */
    private inner class IsAlreadyExistQuery<out T : Any>(
        public val parentAttributeDefinitionId: String,
        public val parentValue: String,
        public val childAttributeId: String,
        public val childValue: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("Relationship", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("Relationship", listener = listener)
        }

        // A null child value is matched with IS, since = never matches NULL
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
            """
            |SELECT Relationship._id, Relationship.parent_attributedefinition_id, Relationship.parentvalue, Relationship.child_attributedefinition_id, Relationship.childvalue, Relationship.defaultvalue FROM Relationship
            |WHERE parent_attributedefinition_id = ? AND parentvalue = ? AND child_attributedefinition_id = ?
            |AND childvalue ${if (childValue == null) "IS" else "="} ?
            """.trimMargin(), mapper, 4) {
            // The identifier is null because the SQL exists in two texts, one with IS and one with
            // =, chosen from childValue.
            bindString(0, parentAttributeDefinitionId)
            bindString(1, parentValue)
            bindString(2, childAttributeId)
            // A null childValue is bound as SQL NULL into the IS comparison chosen above.
            bindString(3, childValue)
        }

        override fun toString(): String = "Relationship.sq:isAlreadyExist"
    }
}
