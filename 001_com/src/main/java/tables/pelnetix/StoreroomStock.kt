/*
 * Holds one storeroom stock row: comments, material id, quantity limits and stock on hand.
 */
package tables.pelnetix

data class StoreroomStock (
    val comments: String?,
    val materialSid: Long?,
    val maxQuantity: Double?,
    val minQuantity: Double?,
    val stockOnHand: Double?,
    val storeroom: String?,
)
