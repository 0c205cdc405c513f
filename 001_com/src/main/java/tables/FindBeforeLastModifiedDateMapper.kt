/*
 * Assembles a FindBeforeLastModifiedDate from 25 values given in a fixed order, copying each one
 * into the named constructor parameter of the same name. No conversion or validation happens, so
 * the result holds exactly what the caller supplied.
 */
package tables

/**
 * The order in this type must match how callers pass values. For example, lastModifiedDate is the
 * 23rd slot and lastDownloadedDate the 24th, and both are Long?, so reversing them would compile
 * yet store each date in the other field.
 */
val FindBeforeLastModifiedDateMapper: (Long, String, String?, Long, String?, Long?, String?, String, Long, Long?, String?, String?, Long, String?, String?, String?, String, String, Long?, String?, Long, Long, Long?, Long?, String?) -> FindBeforeLastModifiedDate =
  { internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId, secondaryRelatedItemDescription, contentType, downloaded, filename, folderId, applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description_ ->
    FindBeforeLastModifiedDate(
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
