/*
 * Declares the application operations that callers depend on: a single-row lookup and a reactive
 * flow of that row, and conversion of stored values into field data and map geometry. It also
 * covers updating the last-opened time and starting remote fetches or stopping sync for one
 * application id. ApplicationRepository implements it.
 */
package com.welvavex.data.repository.application

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.map.MapGeometry
import kotlinx.coroutines.flow.Flow
import tables.apps.Application

interface ApplicationRepositoryInterface {
    suspend fun getApplication(applicationId: String): Application?
    suspend fun getFormAttributes(
        application: Application,
        attributeDefinitions: Collection<AttributeDefinitionData>
    ): Map<String, CustomFieldData>?
    suspend fun getApplicationMapGeometry(applicationId: String): MapGeometry?
    suspend fun loadApplicationImageAndLocation(applicationId: String)
    suspend fun getApplicationFlow(applicationId: String): Flow<Application?>?
    suspend fun fetchProjectDetails(applicationId: String)
    suspend fun updateApplicationLastOpened(applicationId: String)
    suspend fun loadInstanceDetailsForApplication(applicationId: String)
    suspend fun stopApplicationSync(applicationId: String)
}
