/*
 * Holds one preference row: a required key and a nullable value.
 */
package tables

data class Preference (
        val key: String,
        val value_: String?
)
