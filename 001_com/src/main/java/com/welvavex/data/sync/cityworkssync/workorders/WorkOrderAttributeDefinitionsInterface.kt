/*
 * Declares one non-suspending operation taking a ConfigDatabase, a form definition id and a
 * nullable Relationship list.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.config.ConfigDatabase
import tables.domain.Relationship

interface WorkOrderAttributeDefinitionsInterface {

	fun createAttributeAndDisplayGroups(
		configDatabase: ConfigDatabase,
		formDefinitionId: String,
		relationships: List<Relationship>?
	)
}
