/*
 * Holds one link row: a module id, a classification id and a sort position.
 */
package tables.apps

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class Module_DomainItemClassification(
  public val application_id: String,
  public val domainitemclassification_id: String,
  public val sortOrder: Long,
)
