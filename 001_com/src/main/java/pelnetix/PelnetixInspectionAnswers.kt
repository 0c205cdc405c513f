package pelnetix

/**
 * Row of PelnetixInspectionAnswers. inspectionId is always set, while answerId and questionId may
 * be null.
 */
data class PelnetixInspectionAnswers(
    val answerId: Long?,
    val inspectionId: Long,
    val questionId: Long?
)
