package tables

import com.welvavex.data.repository.domainitem.ValuesJson

import kotlin.jvm.functions.FunctionN

/**
 * Builds a DomainItem from a 36-column row. The vararg invoke validates the length and casts each
 * value, then forwards to the typed overload.
 */
internal object FindByRelatedItemTypeAndStatusMapper : FunctionN<DomainItem> {
    /**
     * Must equal the typed parameter count and the size required in the vararg invoke.
     */
    override val arity: Int
        get() = 36

    /**
     * Only argument position reaches DomainItem below, so renaming a parameter such as status_
     * changes nothing.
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
        // Positional arguments: this order must match the DomainItem constructor. Transposing two
        // String? values still compiles but stores them in the wrong fields.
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
    override fun invoke(vararg p1: Any?): DomainItem {
        // Fails fast with IllegalArgumentException unless exactly 36 values arrive.
        require(p1.size == 36) { "Expected 36 arguments" }
        // Indexes 1 and 2 accept any Number, so Int 9 becomes 9L. Indexes 10, 12, 14, 18 and 19
        // throw on an Int. Null in slots 1, 2, 5, 6, 22, 28 or 34 throws.
        return invoke(
            p1[0] as String?,
            (p1[1] as Number).toLong(),
            (p1[2] as Number).toLong(),
            p1[3] as String?,
            p1[4] as String?,
            p1[5] as String,
            p1[6] as String,
            p1[7] as String?,
            p1[8] as String?,
            p1[9] as String?,
            p1[10] as Long?,
            p1[11] as String?,
            p1[12] as Long?,
            p1[13] as String?,
            p1[14] as Long?,
            p1[15] as String?,
            p1[16] as String?,
            p1[17] as String?,
            p1[18] as Long?,
            p1[19] as Long?,
            p1[20] as String?,
            p1[21] as String?,
            p1[22] as Boolean,
            p1[23] as ValuesJson?,
            p1[24] as String?,
            p1[25] as String?,
            p1[26] as String?,
            p1[27] as String?,
            p1[28] as String,
            p1[29] as String?,
            p1[30] as String?,
            p1[31] as String?,
            p1[32] as String?,
            p1[33] as String?,
            p1[34] as String,
            p1[35] as Boolean?
        )
    }
}
