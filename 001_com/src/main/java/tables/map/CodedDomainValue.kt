/*
 * Carries one CodedDomainValue row, where only value_ and keytype may be null.
 */
package tables.map

data class CodedDomainValue(
    val featurelayerurl: String,
    val fieldname: String,
    val key: String,
    val value_: String?,
    val keytype: Long?,
)
