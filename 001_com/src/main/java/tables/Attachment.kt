/*
 * Holds one Attachment row; nullability follows the columns, so fileGlobalId,
 * relatedItemInternalId, status and unitynotifiedstatus are always set and the rest may be null.
 */
package tables

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class Attachment(
  public val internalId: Long,
  public val fileGlobalId: String,
  public val serverId: String?,
  public val relatedItemInternalId: Long,
  public val attributeDefinitionId: String?,
  public val active: Long?,
  public val description: String?,
  public val status: String,
  public val unitynotifiedstatus: Long,
  public val secondaryRelatedItemInternalId: Long?,
  public val secondaryRelatedItemDescription: String?,
)
