/*
 * Assembles a FindBeforeLastModifiedDate out of 25 ordered values, so the singleton can stand in
 * for a 25-argument function. Typed input goes through the named invoke straight into the
 * constructor. Untyped input goes through the vararg invoke, which checks the length, converts or
 * casts each slot, and reuses the named invoke, so both routes build the same object.
 */
package tables

import kotlin.jvm.functions.FunctionN

internal object FindBeforeLastModifiedDateFunction : FunctionN<FindBeforeLastModifiedDate> {
    /**
     * Stays at 25 in step with the named invoke's parameters and the guard in the vararg invoke.
     */
    override val arity: Int
        get() = 25

    /**
     * The vararg overload reads its slots in exactly this order, internalId first and description2
     * last.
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
    ): FindBeforeLastModifiedDate {
        // Arguments travel by position into the constructor, so its parameter order must match
        // this list.
        return FindBeforeLastModifiedDate(internalId, fileGlobalId, serverId,
                relatedItemInternalId, attributeDefinitionId, active, description,
                status, unitynotifiedstatus, secondaryRelatedItemInternalId,
                secondaryRelatedItemDescription, contentType, downloaded, filename,
                folderId, applicationId, globalId, name, size, type, unityNotifiedStatus,
                uploaded, lastModifiedDate, lastDownloadedDate, description2)
    }

    override fun invoke(vararg args: Any?): FindBeforeLastModifiedDate {
        // Fails fast with IllegalArgumentException when the array does not hold exactly 25 values.
        if (args.size != 25) throw IllegalArgumentException("Expected 25 arguments")
        // Slots 0, 3, 8, 12, 20 and 21 take any Number through toLong, so an Int 10 becomes 10L.
        // Slots 5, 9, 18, 22 and 23 are cast to Long? and take only a Long or null. A null at
        // string slot 1, 7, 16 or 17, or at a Number slot, makes the cast throw.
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
