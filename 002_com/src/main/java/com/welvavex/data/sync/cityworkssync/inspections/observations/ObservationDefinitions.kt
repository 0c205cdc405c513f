package com.welvavex.data.sync.cityworkssync.inspections.observations

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.util.json

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

const val OBSERVATION_ANSWER_CODE_SEPARATOR: String = "_"

fun AttributeDefinitionData.Config.setupNumericConfig(string: String): AttributeDefinitionData.Config {
    // A blank string skips decoding and returns the config unchanged.
    if(string.isBlank()) { return this }
    val minMax = json.decodeFromString<MinMaxConfig>(string)
    val min = minMax.Min?.doubleOrNull
    val max = minMax.Max?.doubleOrNull
    // -9999 marks an unset bound
    if (min != -9999.0 && min != null || max != -9999.0 && max != null) {
        // Either bound alone is enough (&& binds before ||): min -9999 with max 10 still copies.
        // Bounds keep the raw JSON text; blank text and a -9999 bound become null.
        return copy(
            minValue = minMax.Min?.contentOrNull.takeIf { it?.isNotBlank() == true && min != -9999.0 }, maxValue = minMax.Max?.contentOrNull.takeIf { it?.isNotBlank() == true && max != -9999.0 }, Type = minMax.Type
        )
    }
    return this
}
