/*
 * Holds one nullable Long, caObjectId, with data-class equality and copy.
 */
package pelnetix

data class GetByCaObjectIdIn(
    val caObjectId: Long?
)
