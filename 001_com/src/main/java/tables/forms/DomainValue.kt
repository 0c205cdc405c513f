package tables.forms

/**
 * Only categoryvalue, score and sort_order may be null.
 */
data class DomainValue(
    val domainname: String,
    val id: String,
    val description: String,
    val categoryvalue: String?,
    val score : Double?,
    val sort_order : Long?,
    val keytype : Long,
    val active : Long,
)
