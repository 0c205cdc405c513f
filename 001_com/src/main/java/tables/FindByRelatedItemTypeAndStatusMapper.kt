/*
 * Produces a DomainItem from one row supplied as 36 untyped values. The vararg invoke is the entry
 * point: it requires exactly arity values, casts each by index and calls the typed invoke. The
 * typed invoke passes them positionally to the DomainItem constructor. Nothing is cached or
 * shared, so the single object can handle any number of rows.
 */
package tables

import com.welvavex.data.repository.domainitem.ValuesJson

import kotlin.jvm.functions.FunctionN

/**
 * FunctionN gives this object one untyped vararg invoke, and arity tells callers how many
 * arguments that invoke will accept.
 */
internal object FindByRelatedItemTypeAndStatusMapper : FunctionN<DomainItem> {
    /**
     * The value 36 ties together three things: the size check, the highest index read (args[35])
     * and the typed parameter count.
     */
    override val arity: Int
        get() = 36

    /**
     * Here each column has its true type, and only internalid, version, domainitemtype_id,
     * domainitemstatus_id, is_new, status_ and sync_status are declared non-null.
     */
    operator fun invoke(
        user_id: String?,
        internalid: Long,
        version: Long,
        geometry: String?,
        externalid: String?,
        domainitemtype_id: String,
        domainitemstatus_id: String,
        domainitempriority_id: String?,
        domainitemreason_id: String?,
        organisationalunit_id: String?,
        address_id: Long?,
        notes: String?,
        creationdate: Long?,
        createdbyuser_id: String?,
        lastupdated: Long?,
        lastupdatedbyuser_id: String?,
        assignedtouser_id: String?,
        extras: String?,
        projectedstartdate: Long?,
        projectedenddate: Long?,
        extensions: String?,
        server_id: String?,
        is_new: Boolean,
        values_json: ValuesJson?,
        displaytype: String?,
        displayname: String?,
        externaldomainitemurl: String?,
        externaldomainitemid: String?,
        status_: String,
        relateditemtype: String?,
        relateditemid1: String?,
        relateditemid2: String?,
        subtenant: String?,
        guid: String?,
        sync_status: String,
        requires_user_action: Boolean?
    ): DomainItem {
        // Values are forwarded in declaration order, so this sequence and DomainItem's parameters
        // must line up position for position.
        return DomainItem(
            user_id,
            internalid,
            version,
            geometry,
            externalid,
            domainitemtype_id,
            domainitemstatus_id,
            domainitempriority_id,
            domainitemreason_id,
            organisationalunit_id,
            address_id,
            notes,
            creationdate,
            createdbyuser_id,
            lastupdated,
            lastupdatedbyuser_id,
            assignedtouser_id,
            extras,
            projectedstartdate,
            projectedenddate,
            extensions,
            server_id,
            is_new,
            values_json,
            displaytype,
            displayname,
            externaldomainitemurl,
            externaldomainitemid,
            status_,
            relateditemtype,
            relateditemid1,
            relateditemid2,
            subtenant,
            guid,
            sync_status,
            requires_user_action
        )
    }

    // Unpacks the 36 row columns, in order, into the typed overload.
    override fun invoke(vararg args: Any?): DomainItem {
        // With 36 required, an array of 36 passes, while one of 0 or 40 throws
        // IllegalArgumentException before anything is read.
        require(args.size == arity) { "Expected 36 arguments" }
        // Slots 1 and 2 are converted from any Number, so an Int 9 gives 9L, but slots 10, 12, 14,
        // 18 and 19 must hold Long or null. Non-null slots 5, 6, 22, 28 and 34 throw on null, and
        // a wrong type in any slot throws ClassCastException.
        return invoke(
            args[0] as String?,
            (args[1] as Number).toLong(),
            (args[2] as Number).toLong(),
            args[3] as String?,
            args[4] as String?,
            args[5] as String,
            args[6] as String,
            args[7] as String?,
            args[8] as String?,
            args[9] as String?,
            args[10] as Long?,
            args[11] as String?,
            args[12] as Long?,
            args[13] as String?,
            args[14] as Long?,
            args[15] as String?,
            args[16] as String?,
            args[17] as String?,
            args[18] as Long?,
            args[19] as Long?,
            args[20] as String?,
            args[21] as String?,
            args[22] as Boolean,
            args[23] as ValuesJson?,
            args[24] as String?,
            args[25] as String?,
            args[26] as String?,
            args[27] as String?,
            args[28] as String,
            args[29] as String?,
            args[30] as String?,
            args[31] as String?,
            args[32] as String?,
            args[33] as String?,
            args[34] as String,
            args[35] as Boolean?
        )
    }
}
