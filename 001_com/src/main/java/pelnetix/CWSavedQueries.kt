package pelnetix

/**
 * isDownloaded is stored as a Long rather than a Boolean, and every column may be null.
 */
data class CWSavedQueries (
    val createdBySid: Long?,
    val id: Long?,
    val isDownloaded: Long?,
    val name: String?,
    val query: String?,
    val queryType: String?,
    val arcgisQuery: String?,

    )
