/*
 * Holds one row of two nullable strings: device and positioning config.
 */
package tables

data class PositioningConfigDevice (
        val device: String?,
        val positioningConfig: String?
)
