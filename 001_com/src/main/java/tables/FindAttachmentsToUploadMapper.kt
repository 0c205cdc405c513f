/*
 * Turns 25 positional values into one FindAttachmentsToUpload by passing each, unconverted and
 * unchecked, to the named constructor parameter that matches it. The lambda's declared type is the
 * only record of the expected order and of which slots may be null.
 */
package tables

/**
 * Nullable slots such as serverId (3rd) and size (19th) carry null straight into the result.
 * Non-null slots such as status (8th) or uploaded (22nd) reject null at compile time, so every
 * call must always supply a value there.
 */
val FindAttachmentsToUploadMapper: (Long, String, String?, Long, String?, Long?, String?, String, Long, Long?, String?, String?, Long, String?, String?, String?, String, String, Long?, String?, Long, Long, Long?, Long?, String?) -> FindAttachmentsToUpload =
  { internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId, secondaryRelatedItemDescription, contentType, downloaded, filename, folderId, applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description_ ->
    FindAttachmentsToUpload(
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
