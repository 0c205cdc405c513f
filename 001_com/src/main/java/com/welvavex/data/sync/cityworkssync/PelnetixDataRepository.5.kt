package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.relates.ByTableName
import com.welvavex.kmp.util.info
import tables.pelnetix.StoreroomStock
import tables.forms.DomainValue

class PelnetixDataRepository(
    private val pelnetixService: PelnetixServiceInterface,
) : PelnetixDataRepositoryInterface, DbClient {

    override suspend fun downloadStoreroomDomains(tempDb: Boolean) {
        info("Downloading storeroom domains")

        val database = if (tempDb) getConfigTempDatabase() else getConfigDatabase()
        // A null result from the service leaves the stored storeroom domain untouched. An empty
        // list still clears it, because the delete below runs before any entries are built.
        pelnetixService.downloadStoreroomDetails()?.let {
            // This delete runs outside the insert transaction below, so a failure between the two
            // leaves the domain empty.
            ConfigDatabaseUtil.deleteDomainValuesByDomainNames(
                database, listOf(
                    "cw_storeroom"
                )
            )
            val storeroomDomains = mutableListOf<DomainValue>()
            // A null isActive counts as inactive. Entries with no code, or whose domain value
            // comes back null, are skipped.
            it.filter { it.isActive == true }.forEach {
                it.code?.let { storeroom ->
                    ConfigDatabaseUtil.getDomainValue(
                        "cw_storeroom",
                        domainValue = storeroom,
                        displayValue = it.description,
                        keyType = ConfigDatabaseUtil.KeyType.String.typeId
                    )?.let { value ->
                        storeroomDomains.add(value)
                    }
                }

            }

            database.transaction {
                ConfigDatabaseUtil.insertDomainValues(database, storeroomDomains)
            }
        }
    }

    override suspend fun downloadStockValuesForStoreroom(tempDb: Boolean) {
        info("Downloading stock values for storeroom")

        val database = if (tempDb) getConfigTempDatabase() else getConfigDatabase()
        // Stock is fetched only for storerooms already stored in the cw_storeroom domain of this
        // same database, so downloadStoreroomDomains must run first with the same tempDb flag.
        val storeroomDomains =
            database.domainValueQueries.getDomainValuesByDomainName("cw_storeroom")
                .executeAsList()
        val stockValues = mutableListOf<StoreroomStock>()

        // A storeroom whose stock download returns null adds no rows; the remaining storerooms
        // still run.
        storeroomDomains.forEach { storeroom ->
            pelnetixService.downloadStockForStoreroom(storeroom.id)?.forEach { stock ->
                stockValues.add(
                    StoreroomStock(
                        stock.comments,
                        stock.materialSid?.toLong(),
                        stock.maxQuantity,
                        stock.minQuantity,
                        stock.stockOnHand,
                        stock.storerm
                    )
                )
            }
        }

        // All rows go in one transaction, so a failed insert leaves none of them.
        database.transaction {
            stockValues.forEach { database.storeroomStockQueries.insert(it) }
        }
    }

    override suspend fun fetchAndPersistCaseUsers(tempDb: Boolean) {
        val database = if (tempDb) getConfigTempDatabase() else getConfigDatabase()

        // First, delete all the local data
        deleteLocalCaseDomainValues(database)

        // Fetch user items from the service
        val userItems = pelnetixService.fetchUserItem().value?: emptyList()
        if (userItems.isNotEmpty()) {
            val domainList = mutableListOf<DomainValue?>()

            // The index is taken after sorting, so it follows last-name order; null last names
            // sort first. The display value is "lastName, firstName", for example "Smith, Ann".
            userItems.sortedWith(compareBy { it.lastName }).forEachIndexed { index, userItem ->
                domainList.add(
                    ConfigDatabaseUtil.getDomainValue(
                        "pelnetix_case_user",
                        domainValue = userItem.userId.toString(),
                        displayValue = userItem.lastName + ", " + userItem.firstName,
                        index = index,
                    )
                )
            }
            ConfigDatabaseUtil.insertDomainValues(database, domainList)
        } else {
            info("Failed to get users for cases")
        }
    }

    /**
     * This method fetches employee relates by table name and inserts them as domain values
     *
     */
    override suspend fun fetchAndPersistEmployeePermissions(tempDb: Boolean) {
        val database = if (tempDb) getConfigTempDatabase() else getConfigDatabase()

        // Cleared before the fetch, so an empty response leaves these employee domains empty.
        deleteLocalSupervisorAndSubmitToDomainValues(database)

        // The request covers every field and table pairing, 4 × 3 = 12, but only the six pairings
        // handled below are stored; any other rows are dropped.
        val tablesRole = listOf("SUBMITTO", "SUPERVISOR", "INITIATEDBY", "DISPATCHTO")
        val tablesGroup = listOf("INSPECTION", "WORKORDER", "REQUEST")

        val schema = ByTableName(
            fieldNameList = tablesRole,
            includeInactive = false,
            tableNameList = tablesGroup
        )

        val servicesMap =
            pelnetixService.fetchEmployeeRelatesByTableName(schema)

        if (servicesMap.isNotEmpty()) {
            val domainValuesList = mutableListOf<DomainValue?>()

            // The index counts across the whole sorted list, not per domain. Values within one
            // domain keep name order but can have gaps, for example 0, 3, 7.
            servicesMap.sortedBy { it.employeeName }.forEachIndexed { index, relateEmployeeToFieldList ->
                when {
                    // A null employeeName is stored with an empty display value.
                    relateEmployeeToFieldList.fieldName == "SUBMITTO" &&
                            relateEmployeeToFieldList.tableName == "INSPECTION" ->
                        domainValuesList.add(
                            ConfigDatabaseUtil.getDomainValue(
                                domainName = "cw_employee_inspection_submit_to",
                                domainValue = relateEmployeeToFieldList.employeeSid.toString(),
                                displayValue = relateEmployeeToFieldList.employeeName ?: "",
                                index = index,
                            )
                        )

                    relateEmployeeToFieldList.fieldName == "SUBMITTO" &&
                            relateEmployeeToFieldList.tableName == "WORKORDER" ->
                        domainValuesList.add(
                            ConfigDatabaseUtil.getDomainValue(
                                domainName = "cw_employee_workorder_submit_to",
                                domainValue = relateEmployeeToFieldList.employeeSid.toString(),
                                displayValue = relateEmployeeToFieldList.employeeName ?: "",
                                index = index,
                            )
                        )

                    relateEmployeeToFieldList.fieldName == "SUPERVISOR" &&
                            relateEmployeeToFieldList.tableName == "WORKORDER" ->
                        domainValuesList.add(
                            ConfigDatabaseUtil.getDomainValue(
                                domainName = "cw_employee_workorder_supervisor",
                                domainValue = relateEmployeeToFieldList.employeeSid.toString(),
                                displayValue = relateEmployeeToFieldList.employeeName ?: "",
                                index = index,
                            )
                        )

                    relateEmployeeToFieldList.fieldName == "SUBMITTO" &&
                            relateEmployeeToFieldList.tableName == "REQUEST" ->
                        domainValuesList.add(
                            ConfigDatabaseUtil.getDomainValue(
                                domainName = "cw_employee_service_request_submit_to",
                                domainValue = relateEmployeeToFieldList.employeeSid.toString(),
                                displayValue = relateEmployeeToFieldList.employeeName ?: "",
                                index = index,
                            )
                        )

                    relateEmployeeToFieldList.fieldName == "INITIATEDBY" &&
                            relateEmployeeToFieldList.tableName == "REQUEST" ->
                        domainValuesList.add(
                            ConfigDatabaseUtil.getDomainValue(
                                domainName = "cw_employee_service_request_initiated_by",
                                domainValue = relateEmployeeToFieldList.employeeSid.toString(),
                                displayValue = relateEmployeeToFieldList.employeeName ?: "",
                                index = index,
                            )
                        )

                    relateEmployeeToFieldList.fieldName == "DISPATCHTO" &&
                            relateEmployeeToFieldList.tableName == "REQUEST" ->
                        domainValuesList.add(
                            ConfigDatabaseUtil.getDomainValue(
                                domainName = "cw_employee_service_request_dispatch_to",
                                domainValue = relateEmployeeToFieldList.employeeSid.toString(),
                                displayValue = relateEmployeeToFieldList.employeeName ?: "",
                                index = index,
                            )
                        )
                }

            }
            // Null entries from getDomainValue are passed through in the list as they are.
            ConfigDatabaseUtil.insertDomainValues(database, domainValuesList)
        } else {
            info("Failed to get Employee Relates By Table Name")
        }
    }

}
