/*
 * Builds a FindByRelatedInternalIds from 25 values so the singleton can be handed over as a
 * 25-argument function. The named invoke forwards its typed arguments to the constructor as-is.
 * The vararg invoke handles untyped arrays: it checks that 25 elements are present, casts each to
 * its slot type and then calls the named invoke. Nothing is stored between calls.
 */
package tables

import kotlin.jvm.functions.FunctionN

internal object FindByRelatedInternalIdsFunction : FunctionN<FindByRelatedInternalIds> {
    /**
     * Tied to the 25 parameters of the named invoke and the vararg size check, so all three change
     * together.
     */
    override val arity: Int
        get() = 25

    /**
     * The vararg overload indexes its array in this order, starting with internalId at 0.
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
    ): FindByRelatedInternalIds {
        // Forwarding is positional, so the constructor's parameter order must equal this list.
        return FindByRelatedInternalIds(internalId, fileGlobalId, serverId,
                relatedItemInternalId, attributeDefinitionId, active, description,
                status, unitynotifiedstatus, secondaryRelatedItemInternalId,
                secondaryRelatedItemDescription, contentType, downloaded, filename,
                folderId, applicationId, globalId, name, size, type, unityNotifiedStatus,
                uploaded, lastModifiedDate, lastDownloadedDate, description2)
    }

    override fun invoke(vararg args: Any?): FindByRelatedInternalIds {
        // Anything but 25 elements raises IllegalArgumentException here.
        if (args.size != 25) throw IllegalArgumentException("Expected 25 arguments")
        // Slots 0, 3, 8, 12, 20 and 21 use toLong, so an Int 9 arrives as 9L. Slots 5, 9, 18, 22
        // and 23 must already be a Long or null. Slots 1, 7, 16 and 17 must be non-null strings,
        // or the cast throws.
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
