/*
 * Reads all Script rows as a SQLDelight Query, either through a caller's mapper lambda or straight
 * into Script objects.
 */
package tables.scripts

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class ScriptQueries(driver: SqlDriver): TransacterImpl(driver) {
    /**
     * Columns are read by index in SELECT * order, so the table's column order must match these
     * parameters; a null active or id makes !! throw.
     */
    fun <T : Any> selectAll(mapper: (
        active: Long,
        content: String?,
        description: String?,
        executeBefore: Long?,
        id: String,
        language: String?,
        scriptChain: String?,
        sortOrder: Long?,
        version: Long?
    ) -> T): Query<T> = Query(1945137041, arrayOf<String>("Script"), driver, "Script.sq", "selectAll", "SELECT *\nFROM Script") { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getString(1),
            cursor.getString(2),
            cursor.getLong(3),
            cursor.getString(4)!!,
            cursor.getString(5),
            cursor.getString(6),
            cursor.getLong(7),
            cursor.getLong(8)
        )
    }

    /**
     * Passes the Script constructor as the mapper, so each column lands in the same-named field.
     */
    fun selectAll(): Query<Script> = selectAll { active, content, description, executeBefore, id, language, scriptChain, sortOrder, version ->
        Script(
            active, content, description, executeBefore, id, language, scriptChain, sortOrder, version
        )
    }
}
