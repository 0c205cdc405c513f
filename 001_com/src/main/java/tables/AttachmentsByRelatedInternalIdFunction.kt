/*
 * Turns one 25-value row into an AttachmentsByRelatedInternalId, so this stateless singleton can
 * be passed wherever a 25-parameter Kotlin function is expected. Typed callers use the named
 * invoke, which hands every argument straight to the constructor. Generic callers use the vararg
 * invoke, which checks the count, casts each slot to the matching parameter type and then
 * delegates to the named invoke.
 */
package tables

import kotlin.jvm.functions.FunctionN

internal object AttachmentsByRelatedInternalIdFunction : FunctionN<AttachmentsByRelatedInternalId> {
    /**
     * Must stay equal to both the parameter count of the named invoke and the size check in the
     * vararg invoke, because generic callers read it to know how many values to supply.
     */
    override val arity: Int
        get() = 25

    operator fun invoke(
            internalId: Long,
            fileGlobalId: String,
            serverId: String?,
            relatedItemInternalId: Long,
            attributeDefinitionId: String?,
            active: Long?,
            description: String?,
            status: String,
            unitynotifiedstatus: Long,
            secondaryRelatedItemInternalId: Long?,
            secondaryRelatedItemDescription: String?,
            contentType: String?,
            downloaded: Long,
            filename: String?,
            folderId: String?,
            applicationId: String?,
            globalId: String,
            name: String,
            size: Long?,
            type: String?,
            unityNotifiedStatus: Long,
            uploaded: Long,
            lastModifiedDate: Long?,
            lastDownloadedDate: Long?,
            description2: String?
    ): AttachmentsByRelatedInternalId {
        // Arguments are passed by position, so the constructor's parameter order must match this
        // list. Swapping two values of the same type, such as description and description2, would
        // still compile.
        return AttachmentsByRelatedInternalId(internalId, fileGlobalId, serverId,
                relatedItemInternalId, attributeDefinitionId, active, description,
                status, unitynotifiedstatus, secondaryRelatedItemInternalId,
                secondaryRelatedItemDescription, contentType, downloaded, filename,
                folderId, applicationId, globalId, name, size, type, unityNotifiedStatus,
                uploaded, lastModifiedDate, lastDownloadedDate, description2)
    }

    override fun invoke(vararg args: Any?): AttachmentsByRelatedInternalId {
        // Rejects any other count before indexing, so 24 or 26 values raise
        // IllegalArgumentException instead of an index error.
        if (args.size != 25) throw IllegalArgumentException("Expected 25 arguments")
        // Non-null integer slots 0, 3, 8, 12, 20 and 21 go through Number.toLong, so an Int 7
        // becomes 7L and a Double 3.9 becomes 3. Nullable integer slots 5, 9, 18, 22 and 23 are
        // cast straight to Long?, so they accept only a Long or null. Slots 1, 7, 16 and 17 need
        // non-null strings.
        return invoke((args[0] as Number).toLong(),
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
                args[24] as String?)
    }
}
