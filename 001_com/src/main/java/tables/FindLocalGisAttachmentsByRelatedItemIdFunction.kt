/*
 * Turns an untyped array of 25 values into a FindLocalGisAttachmentsByRelatedItemId through
 * Kotlin's FunctionN interface. The vararg invoke checks the count, casts each slot to its column
 * type in declaration order, and passes the values to the typed invoke. The typed invoke hands
 * them unchanged to the constructor. The object keeps no state.
 */
package tables

object FindLocalGisAttachmentsByRelatedItemIdFunction : kotlin.jvm.functions.FunctionN<FindLocalGisAttachmentsByRelatedItemId> {
  /**
   * Must match both the size checked in the vararg invoke and the number of constructor
   * parameters.
   */
  override val arity: Int = 25

  operator fun invoke(internalId: Long, fileGlobalId: String, serverId_: String?, relatedItemInternalId: Long, attributeDefinitionId: String?, active: Long?, description: String?, status: String, unitynotifiedstatus: Long, secondaryRelatedItemInternalId: Long?, secondaryRelatedItemDescription: String?, contentType: String?, downloaded: Long, filename: String?, folderId: String?, applicationId: String?, globalId: String, name: String, size: Long?, type: String?, unityNotifiedStatus: Long, uploaded: Long, lastModifiedDate: Long?, lastDownloadedDate: Long?, description_: String?): FindLocalGisAttachmentsByRelatedItemId = FindLocalGisAttachmentsByRelatedItemId(
    internalId, 
    fileGlobalId, 
    serverId_, 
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

  override fun invoke(vararg args: kotlin.Any?): FindLocalGisAttachmentsByRelatedItemId {
    // A wrong count fails here with IllegalArgumentException, before any cast is attempted.
    require(args.size == 25) { "Expected 25 arguments" }
    // Required Long slots are read through Number, so an Int 5 becomes 5L. Nullable Long slots use
    // a direct cast, so only a Long or null gets through there. A null in any required slot throws
    // on its cast.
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
