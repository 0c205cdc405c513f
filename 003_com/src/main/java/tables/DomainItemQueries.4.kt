/*
 * Builds lazily executed, typed queries over domain item rows on a SqlDriver, and gets transaction
 * support from TransacterImpl. Each public method hands its arguments to a dedicated query object
 * and pairs it with a lambda that turns one cursor row into a caller-chosen T. The full-row
 * lookups all read the same 36 columns by position, force seven of them non-null, and turn the
 * values_json text column into ValuesJson through the adapter given at construction. Smaller
 * lookups return bare Long ids, a single external id, or a relateditemtype-and-count pair, and two
 * of these have overloads that wrap rows in ready-made result classes. No SQL runs until a caller
 * executes the returned Query.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver
import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * DomainItemAdapter is the only state kept besides the driver, and it is read only while rows are
 * mapped. Its values_jsonAdapter must be able to decode whatever text the values_json column
 * holds. The driver goes straight to TransacterImpl, which supplies the transaction methods
 * available on this instance.
 */
class DomainItemQueries(
    private val DomainItemAdapter: DomainItem.Adapter,
    driver: SqlDriver,
) : TransacterImpl(driver) {

    /**
     * Returns rows selected by baseurl, each mapped through mapper. The lambda reads columns 0 to
     * 35 in the exact order of the mapper's parameters, so the statement's select list and this
     * argument order must change together. For example, a new column inserted at position 5 would
     * push status text into relateditemname and shift every later slot by one. Columns 1, 2, 5, 6,
     * 22, 28 and 34 use !!, so a NULL in any of them throws NullPointerException while the row is
     * mapped, not when the Query is built. The mapper's baseurl parameter carries column 34 of the
     * row, not the baseurl argument.
     */
    fun <T : Any> findNewDomainItems(
        baseurl: String,
        mapper: (
            externalid: String?,
            id: Long,
            createddatetime: Long,
            createdbyuserid: String?,
            name: String?,
            relateditemname: String,
            status: String,
            typename: String?,
            assetgroupname: String?,
            modelname: String?,
            assetgroupid: Long?,
            attributedefinitionname: String?,
            assetattributedefinitionid: Long?,
            modelbaseidentifier: String?,
            modelid: Long?,
            displayname: String?,
            offline_id: String?,
            primarycolor: String?,
            relateditemid: Long?,
            relateditemorder: Long?,
            relateditemparentid: String?,
            relateditemtype: String?,
            issoftdeleted: Boolean,
            values_json: ValuesJson?,
            table_name: String?,
            supply_chain_status: String?,
            linked_item_name: String?,
            linked_item_id: String?,
            relatedtypeid: String,
            relationships_local_on_device: String?,
            relationships_external: String?,
            relationships_links: String?,
            domainTable: String?,
            parentid: String?,
            baseurl: String,
            isactive: Boolean?,
        ) -> T,
    ): Query<T> = FindNewDomainItemsQuery(baseurl) { cursor ->
        mapper(
            cursor.getString(0),
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getString(8),
            cursor.getString(9),
            cursor.getLong(10),
            cursor.getString(11),
            cursor.getLong(12),
            cursor.getString(13),
            cursor.getLong(14),
            cursor.getString(15),
            cursor.getString(16),
            cursor.getString(17),
            cursor.getLong(18),
            cursor.getLong(19),
            cursor.getString(20),
            cursor.getString(21),
            cursor.getBoolean(22)!!,
            cursor.getString(23)?.let {
                // values_json is decoded only when the column holds text. A NULL column gives a
                // null ValuesJson without calling the adapter. Any exception thrown by decode
                // leaves the lambda and stops mapping of the current result.
                DomainItemAdapter.values_jsonAdapter.decode(
                    it,
                )
            },
            cursor.getString(24),
            cursor.getString(25),
            cursor.getString(26),
            cursor.getString(27),
            cursor.getString(28)!!,
            cursor.getString(29),
            cursor.getString(30),
            cursor.getString(31),
            cursor.getString(32),
            cursor.getString(33),
            cursor.getString(34)!!,
            cursor.getBoolean(35),
        )
    }

    /**
     * Uses the same 36-column row shape and nullability rules as findNewDomainItems, but the query
     * object also receives externalId, which may be null. How a null externalId matches rows is
     * decided by that query object, not here. Because the mapping is identical, a change to the
     * shared select list needs the same index edits in every full-row method of this class.
     */
    fun <T : Any> findByExternalIdsForTypeAlongWithNewItems(
        baseurl: String,
        externalId: String?,
        mapper: (
            externalid: String?,
            id: Long,
            createddatetime: Long,
            createdbyuserid: String?,
            name: String?,
            relateditemname: String,
            status: String,
            typename: String?,
            assetgroupname: String?,
            modelname: String?,
            assetgroupid: Long?,
            attributedefinitionname: String?,
            assetattributedefinitionid: Long?,
            modelbaseidentifier: String?,
            modelid: Long?,
            displayname: String?,
            offline_id: String?,
            primarycolor: String?,
            relateditemid: Long?,
            relateditemorder: Long?,
            relateditemparentid: String?,
            relateditemtype: String?,
            issoftdeleted: Boolean,
            values_json: ValuesJson?,
            table_name: String?,
            supply_chain_status: String?,
            linked_item_name: String?,
            linked_item_id: String?,
            relatedtypeid: String,
            relationships_local_on_device: String?,
            relationships_external: String?,
            relationships_links: String?,
            domainTable: String?,
            parentid: String?,
            baseurl: String,
            isactive: Boolean?,
        ) -> T,
    ): Query<T> = FindByExternalIdsForTypeAlongWithNewItemsQuery(baseurl, externalId) { cursor ->
        mapper(
            cursor.getString(0),
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getString(8),
            cursor.getString(9),
            cursor.getLong(10),
            cursor.getString(11),
            cursor.getLong(12),
            cursor.getString(13),
            cursor.getLong(14),
            cursor.getString(15),
            cursor.getString(16),
            cursor.getString(17),
            cursor.getLong(18),
            cursor.getLong(19),
            cursor.getString(20),
            cursor.getString(21),
            cursor.getBoolean(22)!!,
            cursor.getString(23)?.let {
                // This is one of seven identical decode calls in this class. They all share one
                // adapter, so changing the decoder changes what every full-row query returns in
                // the values_json slot.
                DomainItemAdapter.values_jsonAdapter.decode(
                    it,
                )
            },
            cursor.getString(24),
            cursor.getString(25),
            cursor.getString(26),
            cursor.getString(27),
            cursor.getString(28)!!,
            cursor.getString(29),
            cursor.getString(30),
            cursor.getString(31),
            cursor.getString(32),
            cursor.getString(33),
            cursor.getString(34)!!,
            cursor.getBoolean(35),
        )
    }

    /**
     * Takes the same two filter arguments as findByExternalIdsForTypeAlongWithNewItems, in the
     * same order, and maps rows the same way. The two methods differ only in the query object they
     * build, so choosing between them decides which statement filters the rows. Calling either
     * method runs nothing until the Query is executed.
     */
    fun <T : Any> findByExternalDomainItemIdsAndRelatedItemTypeAlongWithNewDomainItems(
        baseurl: String,
        externalId: String?,
        mapper: (
            externalid: String?,
            id: Long,
            createddatetime: Long,
            createdbyuserid: String?,
            name: String?,
            relateditemname: String,
            status: String,
            typename: String?,
            assetgroupname: String?,
            modelname: String?,
            assetgroupid: Long?,
            attributedefinitionname: String?,
            assetattributedefinitionid: Long?,
            modelbaseidentifier: String?,
            modelid: Long?,
            displayname: String?,
            offline_id: String?,
            primarycolor: String?,
            relateditemid: Long?,
            relateditemorder: Long?,
            relateditemparentid: String?,
            relateditemtype: String?,
            issoftdeleted: Boolean,
            values_json: ValuesJson?,
            table_name: String?,
            supply_chain_status: String?,
            linked_item_name: String?,
            linked_item_id: String?,
            relatedtypeid: String,
            relationships_local_on_device: String?,
            relationships_external: String?,
            relationships_links: String?,
            domainTable: String?,
            parentid: String?,
            baseurl: String,
            isactive: Boolean?,
        ) -> T,
    ): Query<T> = FindByExternalDomainItemIdsAndRelatedItemTypeAlongWithNewDomainItemsQuery(baseurl, externalId) { cursor ->
        mapper(
            cursor.getString(0),
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getString(8),
            cursor.getString(9),
            cursor.getLong(10),
            cursor.getString(11),
            cursor.getLong(12),
            cursor.getString(13),
            cursor.getLong(14),
            cursor.getString(15),
            cursor.getString(16),
            cursor.getString(17),
            cursor.getLong(18),
            cursor.getLong(19),
            cursor.getString(20),
            cursor.getString(21),
            cursor.getBoolean(22)!!,
            cursor.getString(23)?.let {
                // Column 23 feeds the 24th mapper parameter, values_json. Later columns keep that
                // offset: column 24 feeds table_name and column 35 feeds isactive.
                DomainItemAdapter.values_jsonAdapter.decode(
                    it,
                )
            },
            cursor.getString(24),
            cursor.getString(25),
            cursor.getString(26),
            cursor.getString(27),
            cursor.getString(28)!!,
            cursor.getString(29),
            cursor.getString(30),
            cursor.getString(31),
            cursor.getString(32),
            cursor.getString(33),
            cursor.getString(34)!!,
            cursor.getBoolean(35),
        )
    }

    /**
     * Each result row has two columns: a relateditemtype that may be NULL and a COUNT that must
     * not be, because a NULL count would throw in the !!. Callers that want their own row type
     * pass a mapper. The overload below supplies FindCountOfUnsyncedDomainItems instead.
     */
    fun <T : Any> findCountOfUnsyncedDomainItems(
        mapper: (
            relateditemtype: String?,
            COUNT: Long,
        ) -> T,
    ): Query<T> = FindCountOfUnsyncedDomainItemsQuery { cursor -> mapper(cursor.getString(0), cursor.getLong(1)!!) }

    /**
     * Delegates to the generic version with a constructor lambda, so both versions use the same
     * query object and column reads. Kotlin picks this overload when the call passes no mapper.
     */
    fun findCountOfUnsyncedDomainItems(): Query<FindCountOfUnsyncedDomainItems> = findCountOfUnsyncedDomainItems { relateditemtype, COUNT ->
        FindCountOfUnsyncedDomainItems(relateditemtype, COUNT)
    }

    /**
     * Returns column 0 of each row as a non-null Long. The three strings go to the query object in
     * order: base URL, parent external id, excluded external id. All three are Strings, so
     * swapping the two ids compiles but changes which rows come back.
     */
    fun findChildIdsByParentExcluding(
        baseUrl: String,
        parentExternalId: String,
        excludedExternalId: String,
    ): Query<Long> = FindChildIdsByParentExcludingQuery(baseUrl, parentExternalId, excludedExternalId) { cursor -> cursor.getLong(0)!! }

    /**
     * The collection is handed whole to the query object, and each result row yields column 0 as a
     * non-null Long. The parameter type allows null elements, and how a null element is matched is
     * left to the statement.
     */
    fun getInternalIdsByExternalIds(didExternalIds: Collection<String?>): Query<Long> = GetInternalIdsByExternalIdsQuery(didExternalIds) { cursor -> cursor.getLong(0)!! }

    /**
     * Reads a single nullable column, the external id. A row whose external id is NULL reaches
     * mapper as null instead of being filtered out here.
     */
    fun <T : Any> getChildExternalIdsByParentDomainItemIds(
        parentDomainItemIds: Collection<String?>,
        mapper: (
            externalid: String?,
        ) -> T,
    ): Query<T> = GetChildExternalIdsByParentDomainItemIdsQuery(parentDomainItemIds) { cursor ->
        mapper(cursor.getString(0))
    }

    /**
     * Wraps each row in GetChildExternalIdsByParentDomainItemIds by delegating to the generic
     * version. A null external id therefore ends up inside the wrapper rather than being skipped.
     */
    fun getChildExternalIdsByParentDomainItemIds(parentDomainItemIds: Collection<String?>): Query<GetChildExternalIdsByParentDomainItemIds> = getChildExternalIdsByParentDomainItemIds(parentDomainItemIds) { externalid ->
        GetChildExternalIdsByParentDomainItemIds(externalid)
    }

    /**
     * Passes three filter values to the query object in order: baseurl, parentId,
     * attributeDefinitionName. The last two may be null. Rows come back in the full 36-column
     * shape with the same non-null checks as the other full-row lookups, so mapper receives
     * externalid first and isactive last.
     */
    fun <T : Any> getChildItemsByParentAttributeDefinition(
        baseurl: String,
        parentId: String?,
        attributeDefinitionName: String?,
        mapper: (
            externalid: String?,
            id: Long,
            createddatetime: Long,
            createdbyuserid: String?,
            name: String?,
            relateditemname: String,
            status: String,
            typename: String?,
            assetgroupname: String?,
            modelname: String?,
            assetgroupid: Long?,
            attributedefinitionname: String?,
            assetattributedefinitionid: Long?,
            modelbaseidentifier: String?,
            modelid: Long?,
            displayname: String?,
            offline_id: String?,
            primarycolor: String?,
            relateditemid: Long?,
            relateditemorder: Long?,
            relateditemparentid: String?,
            relateditemtype: String?,
            issoftdeleted: Boolean,
            values_json: ValuesJson?,
            table_name: String?,
            supply_chain_status: String?,
            linked_item_name: String?,
            linked_item_id: String?,
            relatedtypeid: String,
            relationships_local_on_device: String?,
            relationships_external: String?,
            relationships_links: String?,
            domainTable: String?,
            parentid: String?,
            baseurl: String,
            isactive: Boolean?,
        ) -> T,
    ): Query<T> = GetChildItemsByParentAttributeDefinitionQuery(baseurl, parentId, attributeDefinitionName) { cursor ->
        mapper(
            cursor.getString(0),
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getString(8),
            cursor.getString(9),
            cursor.getLong(10),
            cursor.getString(11),
            cursor.getLong(12),
            cursor.getString(13),
            cursor.getLong(14),
            cursor.getString(15),
            cursor.getString(16),
            cursor.getString(17),
            cursor.getLong(18),
            cursor.getLong(19),
            cursor.getString(20),
            cursor.getString(21),
            cursor.getBoolean(22)!!,
            cursor.getString(23)?.let {
                // Each execution of the Query calls this lambda again for every row. Re-executing
                // the same Query therefore decodes the text afresh instead of reusing ValuesJson
                // objects from an earlier run.
                DomainItemAdapter.values_jsonAdapter.decode(
                    it,
                )
            },
            cursor.getString(24),
            cursor.getString(25),
            cursor.getString(26),
            cursor.getString(27),
            cursor.getString(28)!!,
            cursor.getString(29),
            cursor.getString(30),
            cursor.getString(31),
            cursor.getString(32),
            cursor.getString(33),
            cursor.getString(34)!!,
            cursor.getBoolean(35),
        )
    }

    /**
     * Unlike the other id lookups, this takes no base URL, only the parent's external id. It
     * returns column 0 of each row as a non-null Long.
     */
    fun findDeletableActivityChildIdsByParent(parentExternalId: String): Query<Long> = FindDeletableActivityChildIdsByParentQuery(parentExternalId) { cursor -> cursor.getLong(0)!! }

    /**
     * Only this method passes a Boolean and raw text into the filter. issoftdeleted and
     * values_json_crit go to the query object as given, so values_json_crit stays a plain String
     * and values_jsonAdapter is not applied to it here. Its argument order also differs from the
     * other full-row methods: externalId comes before baseurl, while they take baseurl first. Both
     * are Strings, so swapping them still compiles.
     */
    fun <T : Any> findByRelatedIdAndBaseUrlAndStatus(
        externalId: String?,
        baseurl: String,
        issoftdeleted: Boolean,
        values_json_crit: String?,
        mapper: (
            externalid: String?,
            id: Long,
            createddatetime: Long,
            createdbyuserid: String?,
            name: String?,
            relateditemname: String,
            status: String,
            typename: String?,
            assetgroupname: String?,
            modelname: String?,
            assetgroupid: Long?,
            attributedefinitionname: String?,
            assetattributedefinitionid: Long?,
            modelbaseidentifier: String?,
            modelid: Long?,
            displayname: String?,
            offline_id: String?,
            primarycolor: String?,
            relateditemid: Long?,
            relateditemorder: Long?,
            relateditemparentid: String?,
            relateditemtype: String?,
            issoftdeleted: Boolean,
            values_json: ValuesJson?,
            table_name: String?,
            supply_chain_status: String?,
            linked_item_name: String?,
            linked_item_id: String?,
            relatedtypeid: String,
            relationships_local_on_device: String?,
            relationships_external: String?,
            relationships_links: String?,
            domainTable: String?,
            parentid: String?,
            baseurl: String,
            isactive: Boolean?,
        ) -> T,
    ): Query<T> = FindByRelatedIdAndBaseUrlAndStatusQuery(externalId, baseurl, issoftdeleted, values_json_crit) { cursor ->
        mapper(
            cursor.getString(0),
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getString(8),
            cursor.getString(9),
            cursor.getLong(10),
            cursor.getString(11),
            cursor.getLong(12),
            cursor.getString(13),
            cursor.getLong(14),
            cursor.getString(15),
            cursor.getString(16),
            cursor.getString(17),
            cursor.getLong(18),
            cursor.getLong(19),
            cursor.getString(20),
            cursor.getString(21),
            cursor.getBoolean(22)!!,
            cursor.getString(23)?.let {
                // Decoding here does not depend on values_json_crit. The filter value only shapes
                // which rows are returned, and each returned row's column 23 is still decoded
                // separately.
                DomainItemAdapter.values_jsonAdapter.decode(
                    it,
                )
            },
            cursor.getString(24),
            cursor.getString(25),
            cursor.getString(26),
            cursor.getString(27),
            cursor.getString(28)!!,
            cursor.getString(29),
            cursor.getString(30),
            cursor.getString(31),
            cursor.getString(32),
            cursor.getString(33),
            cursor.getString(34)!!,
            cursor.getBoolean(35),
        )
    }

    /**
     * Takes baseurl and then a nullable parentId, exactly like findAssociatedAssetsByParentId, and
     * maps rows the same way. Only the statement behind each query object differs, so the two must
     * not be swapped for each other.
     */
    fun <T : Any> findChildrenByDomainItemId(
        baseurl: String,
        parentId: String?,
        mapper: (
            externalid: String?,
            id: Long,
            createddatetime: Long,
            createdbyuserid: String?,
            name: String?,
            relateditemname: String,
            status: String,
            typename: String?,
            assetgroupname: String?,
            modelname: String?,
            assetgroupid: Long?,
            attributedefinitionname: String?,
            assetattributedefinitionid: Long?,
            modelbaseidentifier: String?,
            modelid: Long?,
            displayname: String?,
            offline_id: String?,
            primarycolor: String?,
            relateditemid: Long?,
            relateditemorder: Long?,
            relateditemparentid: String?,
            relateditemtype: String?,
            issoftdeleted: Boolean,
            values_json: ValuesJson?,
            table_name: String?,
            supply_chain_status: String?,
            linked_item_name: String?,
            linked_item_id: String?,
            relatedtypeid: String,
            relationships_local_on_device: String?,
            relationships_external: String?,
            relationships_links: String?,
            domainTable: String?,
            parentid: String?,
            baseurl: String,
            isactive: Boolean?,
        ) -> T,
    ): Query<T> = FindChildrenByDomainItemIdQuery(baseurl, parentId) { cursor ->
        mapper(
            cursor.getString(0),
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getString(8),
            cursor.getString(9),
            cursor.getLong(10),
            cursor.getString(11),
            cursor.getLong(12),
            cursor.getString(13),
            cursor.getLong(14),
            cursor.getString(15),
            cursor.getString(16),
            cursor.getString(17),
            cursor.getLong(18),
            cursor.getLong(19),
            cursor.getString(20),
            cursor.getString(21),
            cursor.getBoolean(22)!!,
            cursor.getString(23)?.let {
                // If decode fails for one row, executeAsList ends with that exception and returns
                // no partial list, because the exception leaves the lambda partway through the
                // cursor.
                DomainItemAdapter.values_jsonAdapter.decode(
                    it,
                )
            },
            cursor.getString(24),
            cursor.getString(25),
            cursor.getString(26),
            cursor.getString(27),
            cursor.getString(28)!!,
            cursor.getString(29),
            cursor.getString(30),
            cursor.getString(31),
            cursor.getString(32),
            cursor.getString(33),
            cursor.getString(34)!!,
            cursor.getBoolean(35),
        )
    }

    /**
     * Returns Query<T>, so callers can execute it as often as they need. Each execution runs the
     * statement again and maps every row through mapper from scratch, including another
     * values_json decode.
     */
    fun <T : Any> findAssociatedAssetsByParentId(
        baseurl: String,
        parentId: String?,
        mapper: (
            externalid: String?,
            id: Long,
            createddatetime: Long,
            createdbyuserid: String?,
            name: String?,
            relateditemname: String,
            status: String,
            typename: String?,
            assetgroupname: String?,
            modelname: String?,
            assetgroupid: Long?,
            attributedefinitionname: String?,
            assetattributedefinitionid: Long?,
            modelbaseidentifier: String?,
            modelid: Long?,
            displayname: String?,
            offline_id: String?,
            primarycolor: String?,
            relateditemid: Long?,
            relateditemorder: Long?,
            relateditemparentid: String?,
            relateditemtype: String?,
            issoftdeleted: Boolean,
            values_json: ValuesJson?,
            table_name: String?,
            supply_chain_status: String?,
            linked_item_name: String?,
            linked_item_id: String?,
            relatedtypeid: String,
            relationships_local_on_device: String?,
            relationships_external: String?,
            relationships_links: String?,
            domainTable: String?,
            parentid: String?,
            baseurl: String,
            isactive: Boolean?,
        ) -> T,
    ): Query<T> = FindAssociatedAssetsByParentIdQuery(baseurl, parentId) { cursor ->
        mapper(
            cursor.getString(0),
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7),
            cursor.getString(8),
            cursor.getString(9),
            cursor.getLong(10),
            cursor.getString(11),
            cursor.getLong(12),
            cursor.getString(13),
            cursor.getLong(14),
            cursor.getString(15),
            cursor.getString(16),
            cursor.getString(17),
            cursor.getLong(18),
            cursor.getLong(19),
            cursor.getString(20),
            cursor.getString(21),
            cursor.getBoolean(22)!!,
            cursor.getString(23)?.let {
                // Arguments are evaluated before mapper is called. So even a mapper that ignores
                // values_json still pays for, and can fail on, this decode for every non-null
                // column 23.
                DomainItemAdapter.values_jsonAdapter.decode(
                    it,
                )
            },
            cursor.getString(24),
            cursor.getString(25),
            cursor.getString(26),
            cursor.getString(27),
            cursor.getString(28)!!,
            cursor.getString(29),
            cursor.getString(30),
            cursor.getString(31),
            cursor.getString(32),
            cursor.getString(33),
            cursor.getString(34)!!,
            cursor.getBoolean(35),
        )
    }
}
