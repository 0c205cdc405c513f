/*
 * Keeps a counter in the sequence table. insert seeds it, update counts it down, and selectValue
 * reads it back as a Query. Writes notify the sequence table so open reads refresh.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class SequenceQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {

    public fun <T : Any> selectValue(mapper: (value: Long?) -> T) = Query(-1888358831, arrayOf("sequence"), driver, "Sequence.sq", "selectValue", "SELECT value\nFROM sequence") {
        mapper(it.getLong(0))
    }

    public fun selectValue(): Query<Sequence> {
        return selectValue { value_ ->
            Sequence(value_)
        }
    }

    /**
     * No WHERE clause, so every row is decremented; value 100 with step 5 becomes 95, and a null
     * step makes the value NULL.
     */
    public fun update(step: Long?) {
        driver.execute(-826501427, """
              |UPDATE sequence
              |SET value = value - ?
        """.trimMargin(), 1) {
          bindLong(0, step)
        }
        notifyQueries(-826501427) { emit ->
          emit("sequence")
        }
    }

    /**
     * Adds a new row each call; two inserts give two rows, which update then changes together.
     */
    public fun insert(initialValue: Long?) {
        driver.execute(-1171447619, "INSERT INTO sequence (value) VALUES (?)", 1) {
          bindLong(0, initialValue)
        }
        notifyQueries(-1171447619) { emit ->
          emit("sequence")
        }
    }

}
