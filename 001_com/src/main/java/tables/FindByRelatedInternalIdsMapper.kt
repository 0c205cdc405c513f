/*
 * Produces a FindByRelatedInternalIds from 25 separate values by handing each one, unchanged, to
 * the constructor parameter that bears its name. The order and nullability of the inputs are fixed
 * only by the declared function type.
 */
package tables

/**
 * Named arguments on the constructor side keep the output fields correct, but the inputs are read
 * purely by position. If a caller supplies name (18th) and globalId (17th) in reverse order, both
 * non-null Strings are silently exchanged.
 */
val FindByRelatedInternalIdsMapper: (Long, String, String?, Long, String?, Long?, String?, String, Long, Long?, String?, String?, Long, String?, String?, String?, String, String, Long?, String?, Long, Long, Long?, Long?, String?) -> FindByRelatedInternalIds =
  { internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId, secondaryRelatedItemDescription, contentType, downloaded, filename, folderId, applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description_ ->
    FindByRelatedInternalIds(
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
