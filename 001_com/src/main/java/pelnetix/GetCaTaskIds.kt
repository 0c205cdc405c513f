/*
 * Holds a single nullable caTaskId, so equality and hashCode depend on it alone.
 */
package pelnetix

data class GetCaTaskIds(
    val caTaskId: Long?,
)
