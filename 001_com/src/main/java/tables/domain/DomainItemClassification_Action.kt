/*
 * Holds one row linking an action to a classification; both ids are required.
 */
package tables.domain

data class DomainItemClassification_Action(
   val action_id: String,
   val classification_id: String,
)
