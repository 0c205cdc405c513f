/*
 * Holds the nullable value read from the sequence table.
 */
package tables

data class Sequence (
        val value_: Long?
)
