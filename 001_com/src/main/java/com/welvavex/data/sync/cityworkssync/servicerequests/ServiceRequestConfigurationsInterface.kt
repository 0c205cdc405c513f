/*
 * Declares the operations an implementation provides to write service request configuration into a
 * ConfigDatabase, fed by templates, crew employee and equipment maps, custom fields, optional cost
 * job data and problem nodes.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.CostJobData
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.ProblemNode
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import tables.pelnetix.CWServiceRequestTemplate

interface ServiceRequestConfigurationsInterface {

    fun insertServiceRequestDomainItemClassification(database: ConfigDatabase)

    /**
     * Both crew maps use Int keys, and costJobData is nullable, so callers may pass null.
     */
    fun insertDisplayGroupAndAttributes(
        database: ConfigDatabase,
        templateBases: List<CWServiceRequestTemplate>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        isEmptyAccountDomains: Boolean,
        universalCustomFieldList: List<CWFieldBase>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        costJobData: CostJobData?
    )

    /**
     * Unlike the other three methods, this one takes no database or data parameters.
     */
    fun insertMapConfig()

    fun insertServiceRequestProblemNodes(
        configDatabase: ConfigDatabase,
        problemNodes: List<ProblemNode>
    )
}
