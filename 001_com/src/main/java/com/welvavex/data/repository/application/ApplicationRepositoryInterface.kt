/*
 * Declares the application operations: lookup by id and an observable stream of the same row,
 * reading top-level form field values and the LOCATION map geometry, and starting loads of project
 * image, location and details.
 */
package com.welvavex.data.repository.application

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.map.MapGeometry

import kotlinx.coroutines.flow.Flow

import tables.apps.Application

interface ApplicationRepositoryInterface {
    suspend fun getApplication(applicationId: String): Application?
    suspend fun getFormAttributes(application: Application, attributeDefinitions: Collection<AttributeDefinitionData>): Map<String, CustomFieldData>
    suspend fun getApplicationMapGeometry(applicationId: String): MapGeometry?

    suspend fun loadApplicationImageAndLocation(applicationId: String)

    suspend fun getApplicationFlow(applicationId: String): Flow<Application?>

    suspend fun fetchProjectDetails(applicationId: String)
}
