/*
 * Builds an AttachmentsByRelatedInternalId from 25 separate values, handing each one unchanged to
 * the constructor parameter of the same name. The function type fixes the order and nullability of
 * those values, so every caller must supply them in exactly that order.
 */
package tables

/**
 * The arguments are positional and many neighbouring slots share a type. Swapping the 9th Long
 * (unitynotifiedstatus) with the 21st (unityNotifiedStatus) would still compile, and so would
 * swapping the 7th and 25th String? slots (description and description_).
 */
val AttachmentsByRelatedInternalIdMapper: (Long, String, String?, Long, String?, Long?, String?, String, Long, Long?, String?, String?, Long, String?, String?, String?, String, String, Long?, String?, Long, Long, Long?, Long?, String?) -> AttachmentsByRelatedInternalId =
  { internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active, description, status, unitynotifiedstatus, secondaryRelatedItemInternalId, secondaryRelatedItemDescription, contentType, downloaded, filename, folderId, applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description_ ->
    AttachmentsByRelatedInternalId(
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
