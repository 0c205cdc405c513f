/*
 * Decides which domain item classifications, and which of their domain item types, the signed-in
 * user may see in an application, and maps attribute names to domain item fields.
 * getClassificationDomainItemTypeIdsMap reads a LoadableCache keyed by application id, whose
 * loader calls _getClassificationDomainItemTypeIdsMap. That method asks getClassificationMap for
 * the allowed classifications, then groups the application's type ids under each one.
 * getClassificationMap weighs role rows, type grants and the Pelnetix subscription and application
 * rules against the config database. The Property enum links app and Georest names to constants,
 * and getValue uses it to pick a field of DomainItemData.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.LoadableCache
import com.welvavex.data.repository.workflow.DomainItemClassificationData
import com.welvavex.data.repository.workflow.toDomainItemClassificationData
import com.welvavex.data.sync.cityworkssync.PELNETIX_APP_SHORT_CODE
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import tables.apps.Application
import tables.domain.Domain_Item_Classification_Role
import tables.domain.Relationship
import tables.workflow.DomainItemType

/**
 * Besides the per-application cache, its only state is the injected database; the credentials
 * supply the user id and user name, which are read again on each query.
 */
class DomainItemUtil(private val credentials: CredentialsServiceInterface) : DomainItemUtilInterface, DbClient {
    
    private val configDatabase: ConfigDatabase by injectDB()

    fun isPelnetixApplication(shortCode: String?): Boolean {
        // The comparison ignores case, so "cwm" also matches. Null is never a Pelnetix short
        // code.
        return shortCode != null && shortCode.equals(PELNETIX_APP_SHORT_CODE, true)
    }

    fun isPelnetixClassification(shortCode: String?): Boolean {
        // Matches CWI, CWW or CWSR ignoring case, so "cwsr" returns true, while null or "WO"
        // returns false.
        return shortCode != null && ( shortCode.equals("CWI", true) || shortCode.equals("CWW", true) || shortCode.equals("CWSR", true))
    }

    /**
     * Returns true as soon as any subscription row has the exact, case-sensitive internal name
     * CW_CONNECTOR, and false when there are no rows or none match. The query runs on every call,
     * and getClassificationMap calls it once per classification.
     */
    fun isPelnetixWebSubscriptionEnabledForOrg():Boolean{
        val unitySubscriptionsList = configDatabase.unity_SubscriptionsQueries.selectAll().executeAsList()
        unitySubscriptionsList?.let {
            if(it.isNotEmpty()){
                for (unitySubscriptions in it){
                    val isCW_CONNECTOR = unitySubscriptions.internalName?.equals("CW_CONNECTOR") == true
                    if(unitySubscriptions.internalName!=null && isCW_CONNECTOR){
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Returns the classification roles for the current user name.
     * They are queried by role id and, if none are found, by role internal name.
     * @return list of classification roles
     */
    private fun getRoleClassifications(): List<Domain_Item_Classification_Role> {
        // checkNotNull throws IllegalStateException when no user name is set.
        val userName = checkNotNull(credentials.userName)
        var roleClassifications = configDatabase.domain_Item_Classification_RoleQueries.findClassificationByUserNameOnRoleId(userName).executeAsList()
        // The internal-name query runs only when the id query finds nothing, so rows from the two
        // lookups are never merged.
        if (roleClassifications.isEmpty()) {
            roleClassifications = configDatabase.domain_Item_Classification_RoleQueries.findClassificationByUserNameOnRoleInternalName(userName).executeAsList()
        }
        return roleClassifications
    }


    /**
     * Returns the classifications of the application that the current user may see, keyed by classification id.
     */
    private fun getClassificationMap(applicationId: String): LinkedHashMap<String, DomainItemClassificationData> {
        // Throws when no user is signed in, since the type queries below need the user id.
        val userId = credentials.userId ?: throw  IllegalStateException("Required value was null.")
        // A missing application leaves this null, and the Pelnetix application checks then return
        // false.
        val application: Application? = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.applicationQueries.getApplicationsById(applicationId))
        // Fetched once and reused for every classification in the loop below.
        val applicationDomainItemTypes = configDatabase.application_DomainItemTypeQueries.getApplicationDomainItemTypes(applicationId,true, userId).executeAsList()

        // The LinkedHashMap keeps the classifications in the order this query returns them.
        val classifications = configDatabase.domainItemClassificationQueries.getByApplicationId(applicationId).executeAsList().map { it.toDomainItemClassificationData() }
        val classificationMap = LinkedHashMap<String, DomainItemClassificationData>()

        classifications.forEach { classification ->
            val sizeOfClassificationRole = configDatabase.domain_Item_Classification_RoleQueries.findByClassificationId(classification.id).executeAsList().size
            // Queried again for each classification, although the result does not depend on the
            // classification.
            val roleClassifications = getRoleClassifications()
            var isRoleAllowedClassification = false
            // The classification is role-allowed when any of the user's role rows names its id.
            for(roleClassification in roleClassifications){
                if(roleClassification.classification_id == classification.id)
                {
                    isRoleAllowedClassification = true
                    break
                }
            }

            // In a Pelnetix application, the CWI, CWW and CWSR classifications count as
            // role-allowed even when the user has no matching role row.
            if(isPelnetixApplication(application?.shortCode) && isPelnetixClassification(classification.shortCode)) {
                isRoleAllowedClassification = true
            }

            // Resolves the application's type ids to DomainItemType rows in batches of 900, keeps
            // those of this classification and collects their ids; 2,000 ids, for example, run
            // three queries of 900, 900 and 200.
            val domainItemTypeIdList = applicationDomainItemTypes.map { it.domainitemtype_id }.chunked(900).flatMap { configDatabase.domainItemTypeQueries.getByIds(it).executeAsList() }.filter { it.domain_item_classification_id == classification.id }.map { it._id }
            // Type ids granted to the user, re-queried on each pass.
            val userAllowedDomainItemTypeIds = configDatabase.domainItemTypeQueries.getUserAllowedDomainItemTypeIds(userId).executeAsList()
            var isUserAllowedDomainItemTypeForClassification = false
            // True when at least one of this classification's types in the application is granted
            // to the user.
            for(domainItemTypeId in domainItemTypeIdList){
                if(userAllowedDomainItemTypeIds.contains(domainItemTypeId))
                { isUserAllowedDomainItemTypeForClassification = true
                    break }
            }
            //Hide Work Order, Trailer Work Order and the Pelnetix classifications when the Pelnetix connector subscription is enabled
            val pelnetixWebSubscriptionEnabled = isPelnetixWebSubscriptionEnabledForOrg()
            // Starts true, and the two checks below can only turn it false.
            var shouldAllowClassificationForPelnetix : Boolean = true
            // These short code checks are exact and case-sensitive, unlike
            // isPelnetixClassification. CWSR is not hidden here.
            if(pelnetixWebSubscriptionEnabled &&
                (classification.shortCode == "WO" || classification.shortCode == "TWO" ||
                        classification.shortCode == "CWW" || classification.shortCode == "CWI")){
                shouldAllowClassificationForPelnetix = false
            }
            //Hide Work Order & Trailer Work Order for a Pelnetix application
            if(isPelnetixApplication(application?.shortCode) &&
                (classification.shortCode == "WO" || classification.shortCode == "TWO")){
                shouldAllowClassificationForPelnetix = false
            }
            // && binds tighter than ||, so this reads (has roles && not role-allowed && no allowed
            // type) || hidden for Pelnetix. A classification with no role rows at all is kept
            // unless the Pelnetix rules hide it, and a hidden one is always dropped whatever the
            // role or type checks say.
            if(sizeOfClassificationRole != 0 && !isRoleAllowedClassification && !isUserAllowedDomainItemTypeForClassification || !shouldAllowClassificationForPelnetix) {
                // return@forEach only moves on to the next classification; it does not leave
                // getClassificationMap.
                return@forEach
            } else {
                classificationMap[classification.id] = classification
            }
        }

        return classificationMap
    }

    /**
     * The loader builds the map for one application id through
     * _getClassificationDomainItemTypeIdsMap; the key holds only the application id, not the user.
     */
    private val applicationClassificationDomainItemTypes =  LoadableCache<String, Map<String, List<String>>>(object : LoadableCache.Loadable<String, Map<String, List<String>>> {
        override fun load(key: String): Map<String, List<String>>? {
           return this@DomainItemUtil._getClassificationDomainItemTypeIdsMap(key)
        }
    })

    /**
     * An absent result for this id becomes an empty map.
     */
    override fun getClassificationDomainItemTypeIdsMap(applicationId: String): Map<String, List<String>> {
        return applicationClassificationDomainItemTypes[applicationId] ?: emptyMap()
    }

    private fun _getClassificationDomainItemTypeIdsMap(applicationId: String): Map<String, List<String>> {
        val classificationDomainItemTypeIdsMap = LinkedHashMap<String, List<String>>()
        // May be null here; getClassificationMap, called just after, throws IllegalStateException
        // when it is.
        val userId = credentials.userId
        val applicationDomainItemTypes = configDatabase.application_DomainItemTypeQueries.getApplicationDomainItemTypes(applicationId, true, userId).executeAsList()
        val classificationsMap = getClassificationMap(applicationId)

        val applicationDomainItemTypeIds = applicationDomainItemTypes.map { it.domainitemtype_id }
        // Fetch the DomainItemTypeData from the applicationDomainItemTypeIds in batches of 900.
        val domainItemTypeDatas = ArrayList<DomainItemType>()
        applicationDomainItemTypeIds.chunked(900).forEach { batch ->
            domainItemTypeDatas.addAll(configDatabase.domainItemTypeQueries.getByIds(batch).executeAsList())
        }

        // Only classifications kept by getClassificationMap get an entry, in its order; a kept
        // classification with no type in the application maps to an empty list.
        classificationsMap.forEach { entry ->
            val classificationId = entry.key
            // Filter the DomainItemTypes of this classification.
            val classificationSpecificDomainItemTypes = domainItemTypeDatas.filter {
                it.domain_item_classification_id  == classificationId
            }.map {
                it._id
            }
            classificationDomainItemTypeIdsMap[classificationId] = classificationSpecificDomainItemTypes
        }
        return classificationDomainItemTypeIdsMap
    }

    /**
     * Each constant carries an app-side name (propertyName) and a Georest name; address is true
     * only for the address.* constants. When either name is null, the lookups below use the
     * constant's own name.
     */
    enum class Property(val propertyName: String? = null, val address: Boolean = false, val georestName: String? = null) {
        id(null, false, null),
        internalId(null, false, "internalid"),
        externalId(null, false, "external_id"),
        workOrderType(null, false, "work_order_type"),
        searchIn("searchIn", false, "searchIn"),
        workOrderStatus("work_order_status", false, "work_order_status"),
        workOrderPriority(null, false, "work_order_priority"),
        workOrderReason(null, false, "work_order_reason"),
        organisationalUnit(null, false, "organisational_unit"),
        notes(null, false, null),
        creationDate("creationDate", false, "creation_date"),
        createdBy(null, false, "created_by"),
        lastUpdated(null, false, "last_updated"),
        lastUpdatedBy(null, false, "last_updated_by"),
        assignedTo(null, false, "assigned_to"),
        geometry(null, false, "geometry"),
        projectedStartDate(null, false, "projected_start_date"),
        projectedEndDate(null, false, "projected_end_date"),

        // Address fields
        address_id("address.id", true, null),
        address_address1("address.address1", true, null),
        address_address2("address.address2", true, null),
        address_address3("address.address3", true, null),
        address_address4("address.address4", true, null),
        address_address5("address.address5", true, null),
        address_address6("address.address6", true, null),
        address_city("address.city", true, null),
        address_county("address.county", true, null),
        address_state("address.state", true, null),
        address_postCode("address.postCode", true, null),

        assignedTo_person_first("assignedTo.person.first", false, null),

        displayName("displayName", false, null),
        displayType("displayType", false, null),

        statusWithMode(null, false, null),
        timeZoneId(null, false, null),
        inspectionTemplate(null, false, null),

        siteId(null, false, null),

        unknown(null, false, null),

        is_new(null, false, null);

        /**
         * Gives "" for constants without propertyName, while columnName falls back to the constant
         * name, so internalId gives "internalId".
         */
        override fun toString(): String {
            return propertyName ?: ""
        }

        fun columnName(): String {
            return propertyName ?: name
        }

        companion object {
            // Lookup by property name
            private var lookupString: MutableMap<String?, Property>? = LinkedHashMap()

            // Use separate lookup string for Georest
            private var lookupStringGeorest: MutableMap<String?, Property>? = LinkedHashMap()

            /**
             * Fills both maps once, in declaration order; a key met twice would keep the later
             * constant.
             */
            init {
                values().forEach { property ->
                    val propertyName = property.propertyName ?: property.name
                    val georestName = property.georestName ?: property.name
                    lookupString?.put(propertyName, property)

                    lookupStringGeorest?.put(georestName, property)
                }
            }

            /**
             * Null or unregistered names give unknown. "work_order_status" gives workOrderStatus,
             * but "workOrderStatus" gives unknown, because that constant is registered under its
             * propertyName.
             */
            fun fromString(fieldName: String?) : Property {
                return lookupString!![fieldName] ?: unknown
            }

            /**
             * Same rule on Georest names: "internalid" gives internalId, and "address_city" gives
             * address_city because that constant has no georestName.
             */
            fun fromGeorestProperty(propertyName: String?) : Property {
                return lookupStringGeorest!![propertyName] ?: unknown
            }
        }
    }

    /**
     * The attribute name is resolved through Property.fromString, so callers must use the
     * propertyName form, or the constant name where none is set. For example, "externalId" returns
     * externalid, and "work_order_status" returns domainitemstatus_id.
     */
    fun getValue(domainItemData: DomainItemData, attributeName: String?): Any? {
        return when (Property.fromString(attributeName)) {
            Property.externalId -> {
                domainItemData.externalid
            }

            Property.organisationalUnit -> {
                domainItemData.organisationalunit_id
            }

            Property.workOrderType -> {
                domainItemData.domainitemtype_id
            }

            Property.workOrderStatus -> {
                domainItemData.domainitemstatus_id
            }

            Property.workOrderReason -> {
                domainItemData.domainitemreason_id
            }

            Property.workOrderPriority -> {
                domainItemData.domainitempriority_id
            }

            Property.createdBy -> {
                domainItemData.createdbyuser_id
            }

            Property.lastUpdatedBy -> {
                domainItemData.lastupdatedbyuser_id
            }

            Property.assignedTo -> {
                domainItemData.assignedtouser_id
            }

            Property.notes -> {
                domainItemData.notes
            }

            Property.projectedStartDate -> {
                domainItemData.projectedstartdate
            }

            Property.projectedEndDate -> {
                domainItemData.projectedenddate
            }

            else -> {
                // Every other constant, unknown included, reads the item by the raw attribute
                // name; "creationDate", for example, reads domainItemData["creationDate"].
                domainItemData[attributeName]
            }
        }
    }

    companion object {
        const val ExternalDomainItemPrefix = "Classification"

        /**
         * The organisational unit test compares with columnName(), which is "organisationalUnit"
         * because that constant has no propertyName.
         */
        fun queryRelationships(configDatabase: ConfigDatabase, parentAttributeDefinitionId: String, parentColumnName: String): List<Relationship> {
            // For the organisational unit, only the relationships of the current application are returned
            return if (parentColumnName == Property.organisationalUnit.columnName()) {
                // The !! throws NullPointerException when no current application is set, and only
                // on this branch.
                configDatabase.relationshipQueries.getByParentAttributedefinitionIdAndApplicationId(parentAttributeDefinitionId, GlobalState.currentApplicationId!!).executeAsList()
            } else {
                configDatabase.relationshipQueries.getByParentAttributedefinitionId(parentAttributeDefinitionId).executeAsList()
            }
        }
    }

}

enum class Status {
    DRAFT,
    COMPLETE,
    DELETED
}
