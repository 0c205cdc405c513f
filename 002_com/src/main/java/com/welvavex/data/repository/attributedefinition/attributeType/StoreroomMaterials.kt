/*
 * Serializable record of one material's stock in a storeroom, with an entered value plus enabled
 * and error flags.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx serialization can decode input that omits any field.
 */
@Serializable
data class StoreroomMaterials(
	val materialName: String? = null,
	val materialSid:Long?=null,
	val stockOnHand: Double? = null,
	val storeRoom: String? = null,
	val isEnabled: Boolean = true,
	val value:Double?=null,
	val isError:Boolean = false
)
