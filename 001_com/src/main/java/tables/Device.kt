/*
 * Holds a device's address, optional last-connected time and optional name.
 */
package tables

data class Device(
    val address: String,
    val lastConnected: Long?,
    val name: String?,
)
