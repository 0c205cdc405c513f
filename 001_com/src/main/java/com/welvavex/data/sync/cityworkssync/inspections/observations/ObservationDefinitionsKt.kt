/*
 * Turns a JSON min/max rule into numeric bounds on an attribute definition's config, treating
 * -9999 as no bound.
 */
@file:JvmName("ObservationDefinitionsKt")

package com.welvavex.data.sync.cityworkssync.inspections.observations

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.util.json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

const val OBSERVATION_ANSWER_CODE_SEPARATOR = "_"

fun AttributeDefinitionData.Config.setupNumericConfig(string: String): AttributeDefinitionData.Config {
    if (string.isBlank()) {
        return this
    }

    // Malformed JSON makes this call throw instead of returning this unchanged.
    val theJson = json.decodeFromString(MinMaxConfig.serializer(), string)
    val defaultMin = theJson.Min?.doubleOrNull
    val defaultMax = theJson.Max?.doubleOrNull

    // A bound that is absent or not a number also counts as unset here.
    if ((defaultMin == -9999.0 || defaultMin == null) && (defaultMax == -9999.0 || defaultMax == null)) {
        return this // ignore items that do not require comparison against anything
    }

    // Bounds are kept as raw strings, and blank or -9999 ones become null.
    val definedMinStr = theJson.Min?.contentOrNull?.takeIf { it.isNotBlank() && defaultMin != -9999.0 }
    val definedMaxStr = theJson.Max?.contentOrNull?.takeIf { it.isNotBlank() && defaultMax != -9999.0 }

    // For example, Min 0 and Max -9999 give minValue "0" and maxValue null, with Type taken from
    // the JSON.
    return copy(
        Type = theJson.Type,
        minValue = definedMinStr,
        maxValue = definedMaxStr
    )
}
