/*
 * Holds one positioning configuration row; only active and id are non-null, and every other field
 * may be null.
 */
package tables

data class PositioningConfig (
    val active: Long,
    val antennaHeight: Double?,
    val connectionType: Long?,
    val description: String?,
    val geoidGridFile: String?,
    val id: String,
    val ntripServer: String?,
    val ntripSource: String?,
    val primaryType: String?,
    val secondaryType: String?,
    val version: Long?
) {

}
