/*
 * Pairs an icon identifier with optional normal and selected image bytes.
 */
package tables.apps

data class ModuleIcon(
    val _id: String,
    val normal: ByteArray?,
    val selected: ByteArray?
)
