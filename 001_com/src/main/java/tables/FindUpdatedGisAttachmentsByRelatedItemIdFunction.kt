/*
 * Builds a FindUpdatedGisAttachmentsByRelatedItemId from 25 loosely typed values, so callers can
 * use the FunctionN protocol. Calls flow one way: the vararg invoke validates and casts each
 * value, then forwards it to the typed invoke. The typed invoke maps each argument positionally
 * onto the constructor. No state is kept between calls.
 */
package tables

object FindUpdatedGisAttachmentsByRelatedItemIdFunction : kotlin.jvm.functions.FunctionN<FindUpdatedGisAttachmentsByRelatedItemId> {
  /**
   * Kept equal to the 25 arguments required below and the 25 constructor parameters.
   */
  override val arity: Int = 25

  operator fun invoke(internalId: Long, fileGlobalId: String, serverId: String?, relatedItemInternalId: Long, attributeDefinitionId: String?, active: Long?, description: String?, status: String, unitynotifiedstatus: Long, secondaryRelatedItemInternalId: Long?, secondaryRelatedItemDescription: String?, contentType: String?, downloaded: Long, filename: String?, folderId: String?, applicationId: String?, globalId: String, name: String, size: Long?, type: String?, unityNotifiedStatus: Long, uploaded: Long, lastModifiedDate: Long?, lastDownloadedDate: Long?, description_: String?): FindUpdatedGisAttachmentsByRelatedItemId = FindUpdatedGisAttachmentsByRelatedItemId(
    internalId, 
    fileGlobalId, 
    serverId, 
    relatedItemInternalId, 
    attributeDefinitionId, 
    active, 
    description, 
    status, 
    unitynotifiedstatus, 
    secondaryRelatedItemInternalId, 
    secondaryRelatedItemDescription, 
    contentType, 
    downloaded, 
    filename, 
    folderId, 
    applicationId, 
    globalId, 
    name, 
    size, 
    type, 
    unityNotifiedStatus, 
    uploaded, 
    lastModifiedDate, 
    lastDownloadedDate, 
    description_
  )

  override fun invoke(vararg args: kotlin.Any?): FindUpdatedGisAttachmentsByRelatedItemId {
    // Rejects any other length with IllegalArgumentException, so the indexed reads below cannot go
    // out of bounds.
    require(args.size == 25) { "Expected 25 arguments" }
    // Slot order must match the typed invoke's parameter order exactly. Non-null Long slots accept
    // any Number, such as Int 7 becoming 7L. Nullable Long slots accept only Long or null, and
    // non-null String slots reject null.
    return invoke(
    (args[0] as Number).toLong(), 
    args[1] as String, 
    args[2] as String?, 
    (args[3] as Number).toLong(), 
    args[4] as String?, 
    args[5] as Long?, 
    args[6] as String?, 
    args[7] as String, 
    (args[8] as Number).toLong(), 
    args[9] as Long?, 
    args[10] as String?, 
    args[11] as String?, 
    (args[12] as Number).toLong(), 
    args[13] as String?, 
    args[14] as String?, 
    args[15] as String?, 
    args[16] as String, 
    args[17] as String, 
    args[18] as Long?, 
    args[19] as String?, 
    (args[20] as Number).toLong(), 
    (args[21] as Number).toLong(), 
    args[22] as Long?, 
    args[23] as Long?, 
    args[24] as String?
    )
  }
}
