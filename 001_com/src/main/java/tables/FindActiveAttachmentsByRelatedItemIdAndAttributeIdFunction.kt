/*
 * Builds a FindActiveAttachmentsByRelatedItemIdAndAttributeId from 25 row values, so this
 * field-less singleton can serve as a 25-argument function. The named invoke forwards its typed
 * parameters unchanged to the constructor. The vararg invoke is the untyped path: it verifies that
 * exactly 25 values arrived, casts them slot by slot and then calls the named invoke, so both
 * paths yield identical objects.
 */
package tables

import kotlin.jvm.functions.FunctionN

internal object FindActiveAttachmentsByRelatedItemIdAndAttributeIdFunction : FunctionN<FindActiveAttachmentsByRelatedItemIdAndAttributeId> {
    /**
     * Fixed at 25 to match the parameters of the named invoke and the guard in the vararg invoke.
     * Changing one without the others breaks generic callers.
     */
    override val arity: Int
        get() = 25

    /**
     * This parameter order defines the slot layout the vararg overload expects: slot 0 is
     * internalId and slot 24 is description2.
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
    ): FindActiveAttachmentsByRelatedItemIdAndAttributeId {
        // Positional forwarding means the target constructor must declare its parameters in this
        // same order.
        return FindActiveAttachmentsByRelatedItemIdAndAttributeId(internalId, fileGlobalId, serverId,
                relatedItemInternalId, attributeDefinitionId, active, description,
                status, unitynotifiedstatus, secondaryRelatedItemInternalId,
                secondaryRelatedItemDescription, contentType, downloaded, filename,
                folderId, applicationId, globalId, name, size, type, unityNotifiedStatus,
                uploaded, lastModifiedDate, lastDownloadedDate, description2)
    }

    override fun invoke(vararg args: Any?): FindActiveAttachmentsByRelatedItemIdAndAttributeId {
        // Checks the count first, so a short or long array fails with IllegalArgumentException
        // before any cast runs.
        if (args.size != 25) throw IllegalArgumentException("Expected 25 arguments")
        // Slots 0, 3, 8, 12, 20 and 21 accept any Number and are widened or truncated by toLong;
        // for example, Short 5 gives 5L. Slots 5, 9, 18, 22 and 23 accept only a Long or null,
        // because they are cast directly. A null in any non-null slot makes its cast throw.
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
