/*
 * Holds one CWMapLogic table row, with every column nullable.
 */
package pelnetix

data class CWMapLogic(
    val mapLogicId: Long?,
    val mapLogicAction: Long?,
    val conditionXml: String?,
    val description: String?,
    val sourceType: Long?,
    val userMessage: String?
)
