package com.welvavex.data.sync.cityworkssync.inspections.observations

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.util.json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Joins an answer id to its condition in parent domain value ids.
 */
internal const val OBSERVATION_ANSWER_CODE_SEPARATOR = "_"

/**
 * A blank string returns the config unchanged; malformed JSON makes decodeFromString throw.
 */
fun AttributeDefinitionData.Config.setupNumericConfig(string: String): AttributeDefinitionData.Config =
    if (string.isNotBlank()) {
        val minMaxConfig = json.decodeFromString(MinMaxConfig.serializer(), string)
        val min = minMaxConfig.min?.doubleOrNull
        val max = minMaxConfig.max?.doubleOrNull
        // -9999.0 marks an unset bound
        if ((min != -9999.0 && min != null) ||
            (max != -9999.0 && max != null)) {
            // Once one bound is real, each real bound is copied as raw text and a sentinel bound
            // is left unset, so min "0" with max "-9999" gives inputMin "0" and inputMax null.
            copy(
                inputType = minMaxConfig.type,
                inputMin = if (min == -9999.0) null else minMaxConfig.min?.contentOrNull?.ifBlank { null },
                inputMax = if (max == -9999.0) null else minMaxConfig.max?.contentOrNull?.ifBlank { null }
            )
        } else {
            this
        }
    } else {
        this
    }
