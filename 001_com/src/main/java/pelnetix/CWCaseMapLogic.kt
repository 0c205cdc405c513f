/*
 * One CWCaseMapLogic table row: a nullable mapLogicId and a nullable busCaseId.
 */
package pelnetix

data class CWCaseMapLogic (
    val mapLogicId: Long?,
    val busCaseId: Long?
)
