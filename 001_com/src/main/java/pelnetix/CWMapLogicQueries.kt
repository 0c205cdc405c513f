/*
 * Reads, inserts and clears rows of the CWMapLogic table through an SqlDriver. Reads return Query
 * objects that run only when executed and map each cursor row either through a caller's mapper or
 * into CWMapLogic. Writes run at once and then notify listeners on the "CWMapLogic" table, so live
 * queries re-run. The column order 0 to 5 must match across every SELECT, the cursor reads and the
 * insert binds.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class CWMapLogicQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
    /**
     * Cursor indices follow the SELECT column order, and the number is the statement identifier
     * the driver can use to cache the prepared statement.
     */
    fun <T : Any> selectAll(mapper: (mapLogicId: Long?, mapLogicAction: Long?, conditionXml: String?, description: String?, sourceType: Long?, userMessage: String?) -> T): Query<T> = Query(-1485913506, arrayOf("CWMapLogic"), driver, "CWMapLogic.sq", "selectAll", "SELECT CWMapLogic.mapLogicId, CWMapLogic.mapLogicAction, CWMapLogic.conditionXml, CWMapLogic.description, CWMapLogic.sourceType, CWMapLogic.userMessage\nFROM CWMapLogic") { cursor ->
        mapper(
            cursor.getLong(0),
            cursor.getLong(1),
            cursor.getString(2),
            cursor.getString(3),
            cursor.getLong(4),
            cursor.getString(5)
        )
    }

    /**
     * Builds CWMapLogic from the six columns in SELECT order.
     */
    fun selectAll(): Query<CWMapLogic> = selectAll { mapLogicId, mapLogicAction, conditionXml, description, sourceType, userMessage ->
        CWMapLogic(
            mapLogicId,
            mapLogicAction,
            conditionXml,
            description,
            sourceType,
            userMessage
        )
    }

    fun <T : Any> findByMapLogicId(mapLogicId: Long?, mapper: (mapLogicId: Long?, mapLogicAction: Long?, conditionXml: String?, description: String?, sourceType: Long?, userMessage: String?) -> T): Query<T> = FindByMapLogicIdQuery(mapLogicId) { cursor ->
        mapper(
            cursor.getLong(0),
            cursor.getLong(1),
            cursor.getString(2),
            cursor.getString(3),
            cursor.getLong(4),
            cursor.getString(5)
        )
    }

    /**
     * The underscore keeps the lambda parameter from shadowing the mapLogicId argument.
     */
    fun findByMapLogicId(mapLogicId: Long?): Query<CWMapLogic> = findByMapLogicId(mapLogicId) { mapLogicId_, mapLogicAction, conditionXml, description, sourceType, userMessage ->
        CWMapLogic(
            mapLogicId_,
            mapLogicAction,
            conditionXml,
            description,
            sourceType,
            userMessage
        )
    }

    fun insert(CWMapLogic: CWMapLogic): QueryResult<Long> {
        // Fields are bound by position, and a null field binds SQL NULL.
        val result = driver.execute(1598407168, """INSERT INTO CWMapLogic(mapLogicId, mapLogicAction, conditionXml, description, sourceType, userMessage) VALUES (?, ?, ?, ?, ?, ?)""", 6) {
            bindLong(0, CWMapLogic.mapLogicId)
            bindLong(1, CWMapLogic.mapLogicAction)
            bindString(2, CWMapLogic.conditionXml)
            bindString(3, CWMapLogic.description)
            bindLong(4, CWMapLogic.sourceType)
            bindString(5, CWMapLogic.userMessage)
        }
        // Notification comes after the write, so re-run queries see the new row.
        notifyQueries(1598407168) { emit ->
            emit("CWMapLogic")
        }
        return result
    }

    fun deleteAll(): QueryResult<Long> {
        // Removes every row and notifies the same table listeners as insert.
        val result = driver.execute(-128647345, """DELETE FROM CWMapLogic""", 0)
        notifyQueries(-128647345) { emit ->
            emit("CWMapLogic")
        }
        return result
    }

    /**
     * The SQL text depends on whether the id is null, so this Query builds its statement on each
     * execute.
     */
    private inner class FindByMapLogicIdQuery<out T : Any>(
        val mapLogicId: Long?,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            // Listeners attach by table name, so insert and deleteAll both re-trigger this query.
            driver.addListener("CWMapLogic", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("CWMapLogic", listener = listener)
        }

        /**
         * No identifier is passed because the text varies. A null id gives "IS ?" bound to NULL
         * and matches null ids, where "= NULL" would match no rows.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT CWMapLogic.mapLogicId, CWMapLogic.mapLogicAction, CWMapLogic.conditionXml, CWMapLogic.description, CWMapLogic.sourceType, CWMapLogic.userMessage
    |FROM CWMapLogic
    |WHERE mapLogicId ${ if (mapLogicId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
            bindLong(0, mapLogicId)
        }

        override fun toString(): String = "CWMapLogic.sq:findByMapLogicId"
    }
}
