/*
 * Maps 25 positional values onto a FindActiveAttachmentsByRelatedItemIdAndStatus, letting the
 * singleton act as a function of that arity. The data path runs from the vararg invoke, which
 * validates the count and casts each element, into the named invoke, which calls the constructor
 * with the values in declared order. There is no stored state, so calls do not depend on one
 * another.
 */
package tables

import kotlin.jvm.functions.FunctionN

internal object FindActiveAttachmentsByRelatedItemIdAndStatusFunction : FunctionN<FindActiveAttachmentsByRelatedItemIdAndStatus> {
    /**
     * Kept at 25 to agree with the named invoke's parameter list and the size check below.
     */
    override val arity: Int
        get() = 25

    /**
     * Slot layout for the vararg overload follows this list, from internalId at 0 through
     * description2 at 24.
     */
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
    ): FindActiveAttachmentsByRelatedItemIdAndStatus {
        // The constructor receives the arguments strictly by position, so reordering either list
        // changes which field gets which value.
        return FindActiveAttachmentsByRelatedItemIdAndStatus(internalId, fileGlobalId, serverId,
                relatedItemInternalId, attributeDefinitionId, active, description,
                status, unitynotifiedstatus, secondaryRelatedItemInternalId,
                secondaryRelatedItemDescription, contentType, downloaded, filename,
                folderId, applicationId, globalId, name, size, type, unityNotifiedStatus,
                uploaded, lastModifiedDate, lastDownloadedDate, description2)
    }

    override fun invoke(vararg args: Any?): FindActiveAttachmentsByRelatedItemIdAndStatus {
        // An array of any size other than 25 is refused here with IllegalArgumentException.
        if (args.size != 25) throw IllegalArgumentException("Expected 25 arguments")
        // Slots 0, 3, 8, 12, 20 and 21 use Number.toLong, so an Int 42 arrives as 42L. Slots 5, 9,
        // 18, 22 and 23 use a plain Long? cast, so an Int there throws ClassCastException. Strings
        // at slots 1, 7, 16 and 17 must not be null.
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
