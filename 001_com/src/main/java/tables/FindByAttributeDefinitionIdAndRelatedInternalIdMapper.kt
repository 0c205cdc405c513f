/*
 * Creates a FindByAttributeDefinitionIdAndRelatedInternalId from 25 positional values, forwarding
 * each unchanged to the matching named constructor parameter. The declared function type sets both
 * the order and the nullability that any caller has to follow.
 */
package tables

/**
 * attributeDefinitionId (5th, String?) and relatedItemInternalId (4th, Long) differ in type, so
 * swapping them fails to compile. By contrast, relatedItemInternalId and
 * secondaryRelatedItemInternalId (10th) can be swapped only when the value is known to be
 * non-null, so a maintainer must check the order by hand.
 */
val FindByAttributeDefinitionIdAndRelatedInternalIdMapper: (Long, String, String?, Long, String?, Long?, String?, String, Long, Long?, String?, String?, Long, String?, String?, String?, String, String, Long?, String?, Long, Long, Long?, Long?, String?) -> FindByAttributeDefinitionIdAndRelatedInternalId =
  { internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId, secondaryRelatedItemDescription, contentType, downloaded, filename, folderId, applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description_ ->
    FindByAttributeDefinitionIdAndRelatedInternalId(
      internalId = internalId,
      fileGlobalId = fileGlobalId,
      serverId = serverId,
      relatedItemInternalId = relatedItemInternalId,
      attributeDefinitionId = attributeDefinitionId,
      active = active,
      description = description,
      status = status,
      unitynotifiedstatus = unitynotifiedstatus,
      secondaryRelatedItemInternalId = secondaryRelatedItemInternalId,
      secondaryRelatedItemDescription = secondaryRelatedItemDescription,
      contentType = contentType,
      downloaded = downloaded,
      filename = filename,
      folderId = folderId,
      applicationId = applicationId,
      globalId = globalId,
      name = name,
      size = size,
      type = type,
      unityNotifiedStatus = unityNotifiedStatus,
      uploaded = uploaded,
      lastModifiedDate = lastModifiedDate,
      lastDownloadedDate = lastDownloadedDate,
      description_ = description_
    )
  }
