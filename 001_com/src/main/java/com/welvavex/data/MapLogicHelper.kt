/*
 * Decides whether a case may be created at a map location by checking rule conditions, stored as
 * XML, against the features found there. canCreateCase turns the features into one asset and
 * attribute pair per feature, tagged with its entity type. It then walks each rule linked to the
 * business case, parses the rule's condition XML and evaluates it across those pairs; the first
 * rule that forbids creation ends the check and supplies the message. Each condition names a
 * variable of the form entityType.attribute and matches if any asset of that entity type satisfies
 * it. Results are folded left to right with the AND/OR operators listed between conditions.
 * Comparison follows the variable type declared in the XML, and the string branch handles anything
 * else.
 */
package com.welvavex.data

import pelnetix.CWCaseMapLogic
import pelnetix.CWMapLogic
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.presenter.domainitem.GisAssetModel
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import nl.adaptivity.xmlutil.serialization.XML
import unnamed.MapLogicConditionXml
import unnamed.MapLogicConditionXmlCondition
import unnamed.MapLogicConditionXmlVariable

class MapLogicHelper {

    /**
     * Operator and type strings below are compared against XML values only after uppercase(), so
     * "equal" or "Equal" in the XML also selects CONDITION_EQUAL.
     */
    companion object {
        // Condition operators
        const val CONDITION_EQUAL = "EQUAL"
        const val CONDITION_NOT_EQUAL = "NOTEQUAL"
        const val CONDITION_GREATER = "GREATER"
        const val CONDITION_GREATER_EQUAL = "GREATEREQUAL"
        const val CONDITION_LESS = "LESS"
        const val CONDITION_LESS_EQUAL = "LESSEQUAL"
        const val CONDITION_IN = "IN"
        const val CONDITION_NOT_IN = "NOTIN"

        // Logic operators
        const val OPERATOR_AND = "AND"
        /**
         * Any other operator text between two conditions makes the fold discard the result so far
         * and keep only the newer condition's result.
         */
        const val OPERATOR_OR = "OR"

        // Variable types
        const val TYPE_DECIMAL = "DECIMAL"
        /**
         * A variable whose type is none of these, or that has no declared type, goes through the
         * string branch of matchesCondition.
         */
        const val TYPE_INTEGER = "INTEGER"
        const val TYPE_BOOLEAN = "BOOLEAN"
        const val TYPE_DATETIME = "DATETIME"
        const val TYPE_STRING = "STRING"

        // Value separator for multi-value conditions (IN/NOTIN)
        private const val VALUE_SEPARATOR = ","

        // ==================== Common methods ====================

        fun findMissingEntityTypes(requiredEntityTypes: Set<String>, configuredEntityTypes: Set<String>): Set<String>{
            // Plain set difference, exact and case-sensitive, unlike the ignoreCase matching used
            // during evaluation: {"Pipe","Valve"} minus {"pipe","Valve"} gives {"Pipe"}.
            return requiredEntityTypes - configuredEntityTypes
        }

        /**
         * Collects the entity types referenced by the rules of the given busCaseId.
         */
        fun getEntityTypesForBusCaseId(
            busCaseId: Long,
            caseMapLogicList: List<CWCaseMapLogic>,
            mapLogicList: List<CWMapLogic>
        ): Set<String>{
            val entityTypes = mutableSetOf<String>()
            // associateBy keeps the last rule when two share an id.
            val muleLogicById = mapLogicList.associateBy { it.mapLogicId }

            val relevantCaseMapLogics = caseMapLogicList.filter { it.busCaseId == busCaseId }

            for (caseMapLogic in relevantCaseMapLogics) {
                // Links that point at no rule, and rules without condition XML, add nothing to the
                // set.
                val mapLogic = muleLogicById[caseMapLogic.mapLogicId] ?: continue
                val conditionXml = mapLogic.conditionXml ?: continue

                // Any exception while decoding is swallowed below, so a malformed rule adds
                // nothing but does not stop the loop, and types already gathered stay in the set.
                try {
                    val conditionModel = XML.decodeFromString(MapLogicConditionXml.serializer(), conditionXml)

                    for (condition in conditionModel.logic.condition) {
                        // Only the text before the first dot is taken: "Pipe.Diameter" adds
                        // "Pipe", and a name with no dot adds nothing. Unlike the evaluators,
                        // names with three or more parts are also counted here.
                        val variableParts = condition.variable.split(".")
                        if (variableParts.size >= 2) {
                            entityTypes.add(variableParts[0])
                        }
                    }

                    // Declared variables are scanned too, so a type listed only in the variables
                    // section still counts as required.
                    for (variable in conditionModel.variables.variable) {
                        val variableParts = variable.name.split(".")
                        if (variableParts.size >= 2) {
                            entityTypes.add(variableParts[0])
                        }
                    }
                } catch (_: Exception) { }
            }
            return entityTypes
        }

        fun hasRulesForBusCaseId(busCaseId: Long, caseMapLogicList: List<CWCaseMapLogic>): Boolean {
            // True as soon as one link exists for the id, even if the rule it points to is missing
            // or has no XML.
            return caseMapLogicList.any { it.busCaseId == busCaseId }
        }

        fun canCreateCase(
            busCaseId: Long,
            caseMapLogicList: List<CWCaseMapLogic>,
            mapLogicList: List<CWMapLogic>,
            assetsAtLocation: Map<String, List<FeatureItem>> // Map is (entityType -> Features)
        ): MapLogicResult {
            // Also true for an empty map, because all() on an empty collection is true. Creation
            // is then refused with the first non-empty message among this case's rules, before any
            // condition is evaluated.
            if (assetsAtLocation.values.all { it.isEmpty() }) {
                return MapLogicResult(
                    isValid = false,
                    userMessage = getUserMessageForBusCaseId(busCaseId, caseMapLogicList, mapLogicList)
                )
            }

            val muleLogicById = mapLogicList.associateBy { it.mapLogicId }
            val relevantCaseMapLogicList = caseMapLogicList.filter { it.busCaseId == busCaseId }

            // Each map key becomes the entity type of every feature under it; the evaluation
            // functions later filter assets by that type.
            val assetList = assetsAtLocation.flatMap { (entityType, features) ->
                features.map { feature ->
                    val gisAsset = GisAssetModel(
                        entityType = entityType,
                        featureId = feature.featureId?.toLongOrNull(),
                        featureLayerName = feature.layerName,
                        featureDescription = feature.description,
                        geometry = feature.mapGeometry?.formatJsonGeometry()
                    )
                    // Attributes with empty keys are dropped. A feature with null attributes gets
                    // an empty map, so every attribute lookup on it finds null.
                    val cleanedAttributes = feature.attributes?.filterKeys { it.isNotEmpty() } ?: emptyMap()
                    gisAsset to cleanedAttributes
                }
            }
            // Rules are checked in list order, and the first one that refuses decides both the
            // result and the message; later rules are not evaluated.
            for (caseMapLogic in relevantCaseMapLogicList) {
                val mapLogic = muleLogicById[caseMapLogic.mapLogicId] ?: continue
                // The stored action number is used as an index into MapLogicAction.entries. A
                // null, negative or out-of-range number becomes Invalid, which matches neither
                // branch below and so never refuses.
                val action = MapLogicAction.entries.getOrNull(mapLogic.mapLogicAction?.toInt() ?: -1)
                    ?: MapLogicAction.Invalid
                val conditionXml = mapLogic.conditionXml
                // A rule with no XML counts as not matching. An exception from decoding the XML
                // propagates out of canCreateCase because it is not caught here.
                val conditionMatches = conditionXml?.let {
                    matchesConditionXmlAcrossAssetList(it, assetList)
                } ?: false

                // A blocking rule refuses creation when its condition finds a match at the
                // location.
                if (action == MapLogicAction.DoNotAllowCaseCreate && conditionMatches) {
                    return MapLogicResult(
                        isValid = false,
                        userMessage = StringUtils.firstNotNullOrEmptyOrDefault(
                            mapLogic.userMessage,
                            text(SharedRes.strings.case_unable_to_create_case_for_this_location)
                        )
                    )
                }
                // A permitting rule works the other way round: creation is refused when its
                // condition finds no match.
                if (action == MapLogicAction.AllowCaseCreate && !conditionMatches) {
                    return MapLogicResult(
                        isValid = false,
                        userMessage = StringUtils.firstNotNullOrEmptyOrDefault(
                            mapLogic.userMessage,
                            text(SharedRes.strings.case_unable_to_create_case_for_this_location)
                        )
                    )
                }
            }

            // Reached only when no rule refused; the message is then empty.
            return MapLogicResult(true, "")
        }

        private fun getUserMessageForBusCaseId(
            busCaseId: Long,
            caseMapLogicList: List<CWCaseMapLogic>,
            mapLogicList: List<CWMapLogic>
        ): String {
            val muleLogicById = mapLogicList.associateBy { it.mapLogicId }
            val relevantCaseMapLogics = caseMapLogicList.filter { it.busCaseId == busCaseId }

            // Takes the first linked rule, in link order, that has a non-empty message, and falls
            // back to the shared string resource when there is none.
            return relevantCaseMapLogics
                .mapNotNull { caseMapLogic ->
                    muleLogicById[caseMapLogic.mapLogicId]?.userMessage
                }
                .firstOrNull { it.isNotEmpty() }
                ?: text(SharedRes.strings.case_unable_to_create_case_for_this_location)
        }

        // ==================== Condition evaluation ====================

        /**
         * Evaluate a single condition against an asset
         */
        @OptIn(ExperimentalTime::class)
        private fun matchesCondition(
            condition: MapLogicConditionXmlCondition,
            logicVariables: List<MapLogicConditionXmlVariable>,
            gisAssetModel: GisAssetModel,
            featureAttributes: Map<String, Any?>
        ): Boolean {
            val variableName = condition.variable
            // The type comes from the first declared variable whose name matches exactly,
            // case-sensitively. With no such variable the type is null and the string branch below
            // is used.
            val conditionVariable = logicVariables.find { it.name == variableName }
            val variableType = conditionVariable?.type
            val conditionValue = condition.value
            val operator = condition.type
            val parts = variableName.split(".")
            // Only names with exactly two dot-separated parts are evaluated, so "Pipe" or
            // "Pipe.Attr.X" never match.
            if (parts.size != 2) return false

            val entityTypePart = parts[0]
            val attributePart = parts[1]

            // Check if entity type matches
            if (!gisAssetModel.entityType.equals(entityTypePart, ignoreCase = true)) {
                return false
            }

            // Find the attribute value (case-insensitive)
            val attributeValue = featureAttributes.entries.find {
                it.key.equals(attributePart, ignoreCase = true)
            }?.value

            return when (variableType?.uppercase()) {
                TYPE_DECIMAL -> {
                    // If the attribute cannot be read as a double, the whole condition fails,
                    // including NOTEQUAL and NOTIN.
                    val actualValue = ValueUtils.getDoubleOrNull(attributeValue) ?: return false
                    when (operator.uppercase()) {
                        CONDITION_IN -> {
                            // List items that do not parse are dropped: "1.5, x, 2" gives [1.5,
                            // 2.0], so an attribute of 2 matches. If no item parses, IN is false
                            // and NOTIN is true.
                            val values = conditionValue.split(VALUE_SEPARATOR)
                                .mapNotNull { ValueUtils.getDoubleOrNull(it.trim()) }
                            actualValue in values
                        }
                        CONDITION_NOT_IN -> {
                            val values = conditionValue.split(VALUE_SEPARATOR)
                                .mapNotNull { ValueUtils.getDoubleOrNull(it.trim()) }
                            actualValue !in values
                        }
                        else -> {
                            // Single-value operators need the whole condition value to parse;
                            // otherwise the condition is false.
                            val value = ValueUtils.getDoubleOrNull(conditionValue) ?: return false
                            when (operator.uppercase()) {
                                CONDITION_EQUAL -> actualValue == value
                                CONDITION_NOT_EQUAL -> actualValue != value
                                CONDITION_GREATER -> actualValue > value
                                CONDITION_GREATER_EQUAL -> actualValue >= value
                                CONDITION_LESS -> actualValue < value
                                CONDITION_LESS_EQUAL -> actualValue <= value
                                else -> false
                            }
                        }
                    }
                }

                TYPE_INTEGER -> {
                    // Mirrors the DECIMAL branch, using ValueUtils.getIntOrNull for both the
                    // attribute and the condition values.
                    val actualValue = ValueUtils.getIntOrNull(attributeValue) ?: return false
                    when (operator.uppercase()) {
                        CONDITION_IN -> {
                            val values = conditionValue.split(VALUE_SEPARATOR)
                                .mapNotNull { ValueUtils.getIntOrNull(it.trim()) }
                            actualValue in values
                        }
                        CONDITION_NOT_IN -> {
                            val values = conditionValue.split(VALUE_SEPARATOR)
                                .mapNotNull { ValueUtils.getIntOrNull(it.trim()) }
                            actualValue !in values
                        }
                        else -> {
                            val value = ValueUtils.getIntOrNull(conditionValue) ?: return false
                            when (operator.uppercase()) {
                                CONDITION_EQUAL -> actualValue == value
                                CONDITION_NOT_EQUAL -> actualValue != value
                                CONDITION_GREATER -> actualValue > value
                                CONDITION_GREATER_EQUAL -> actualValue >= value
                                CONDITION_LESS -> actualValue < value
                                CONDITION_LESS_EQUAL -> actualValue <= value
                                else -> false
                            }
                        }
                    }
                }

                TYPE_BOOLEAN -> {
                    // Unlike the numeric branches, values that cannot be parsed stay null and are
                    // still compared. A null attribute therefore EQUALs a condition value that
                    // also fails to parse.
                    val actualValue = ValueUtils.getBooleanOrNull(attributeValue)
                    val value = ValueUtils.getBooleanOrNull(conditionValue)
                    when (operator.uppercase()) {
                        CONDITION_NOT_EQUAL -> actualValue != value
                        CONDITION_EQUAL -> actualValue == value
                        // IN and NOTIN compare text forms without splitting on commas. For
                        // example, attribute true and value "true" give "true".contains("true"),
                        // which is true.
                        CONDITION_IN -> actualValue.toString().contains(value.toString())
                        CONDITION_NOT_IN -> !actualValue.toString().contains(value.toString())
                        else -> false
                    }
                }

                TYPE_DATETIME -> {
                // Only an attribute that already holds a kotlin.time.Instant is used. Any other
                // kind of value, including a date string, fails the condition.
                val instant = attributeValue as? Instant
                // Instants are reduced to their UTC calendar date, so the time of day is ignored:
                // 23:30 UTC on 31 Dec 2024 EQUALs "12/31/2024 08:00:00".
                val actualDate = instant?.toLocalDateTime(TimeZone.UTC)?.date ?: return false
                // Dates have no ordering operators; the GREATER and LESS variants fall through to
                // false.
                when (operator.uppercase()) {
                    CONDITION_NOT_EQUAL -> {
                        // An unparsable condition date makes NOTEQUAL false rather than true.
                        val value = parseDateString(conditionValue)
                        if (value == null) return false
                        actualDate != value
                    }
                    CONDITION_IN -> {
                        // Entries that do not parse as dates are dropped from the list before the
                        // membership test.
                        val values = conditionValue.split(VALUE_SEPARATOR)
                        .mapNotNull { parseDateString(it.trim()) }
                        actualDate in values
                    }
                    CONDITION_EQUAL -> {
                        val value = parseDateString(conditionValue)
                        if (value == null) return false
                        actualDate == value
                    }
                    CONDITION_NOT_IN -> {
                        val values = conditionValue.split(VALUE_SEPARATOR)
                        .mapNotNull { parseDateString(it.trim()) }
                        actualDate !in values
                    }
                    else -> false
                }
            }

                // STRING, unknown or missing type
                else -> {
                    // If StringUtils cannot give a string for the attribute, every operator in
                    // this branch returns false.
                    val actualValue = StringUtils.getStringOrNull(attributeValue) ?: return false
                    when (operator.uppercase()) {
                        CONDITION_NOT_EQUAL -> {
                            val value = conditionValue
                            // Single-value comparisons use the condition value untrimmed, while
                            // list items below are trimmed.
                            StringUtils.compareIgnoreCase(actualValue, value) != 0
                        }
                        CONDITION_IN -> {
                            // For example, "PVC, Steel" becomes ["PVC", "Steel"], and IN holds if
                            // StringUtils.compareIgnoreCase returns 0 for any item.
                            val values = conditionValue.split(VALUE_SEPARATOR).map { it.trim() }
                            values.any { StringUtils.compareIgnoreCase(it, actualValue) == 0 }
                        }
                        CONDITION_EQUAL -> {
                            val value = conditionValue
                            StringUtils.compareIgnoreCase(actualValue, value) == 0
                        }
                        CONDITION_NOT_IN -> {
                            val values = conditionValue.split(VALUE_SEPARATOR).map { it.trim() }
                            // NOTIN holds only when no list item compares equal to the attribute.
                            values.all { StringUtils.compareIgnoreCase(it, actualValue) != 0 }
                        }
                        else -> false
                    }
                }
            }

        }

        /**
         * Evaluate logic against all conditions
         */
        private fun matchesConditionXml(
            conditionXml: String,
            gisAssetModel: GisAssetModel,
            featureAttributes: Map<String, Any?>
        ): Boolean {
            // 1. Parse XML string to object
            val conditionModel = XML.decodeFromString(MapLogicConditionXml.serializer(), conditionXml)
            // Uses the same left-to-right fold as matchesConditionXmlAcrossAssetList, but against
            // a single asset. Decoding errors propagate to the caller.
            val logic = conditionModel.logic
            val variables = conditionModel.variables
            val conditions = logic.condition

            // XML with no conditions never matches.
            if (conditions.isEmpty()) return false

            // 2. Evaluate first conditions
            val firstCondition = conditions[0]
            var result = matchesCondition(
                condition = firstCondition,
                logicVariables = variables.variable,
                gisAssetModel = gisAssetModel,
                featureAttributes = featureAttributes
            )

            // 3 . Process remaining conditions
            for (i in 1 until conditions.size) {
                val currentCondition = conditions[i]
                val conditionResult = matchesCondition(
                    condition = currentCondition,
                    logicVariables = variables.variable,
                    gisAssetModel = gisAssetModel,
                    featureAttributes = featureAttributes
                )
                // The operator that joins condition i to the result so far is stored at index i-1.
                // There is no precedence, so A OR B AND C is evaluated as (A OR B) AND C.
                val operatorIndex = i - 1
                val operatorType = if (operatorIndex < logic.operator.size) {
                    logic.operator[operatorIndex].type
                } else {
                    "" // fallback
                }

                val operator = operatorType.uppercase()
                result = when (operator) {
                    OPERATOR_AND -> result && conditionResult
                    OPERATOR_OR -> result || conditionResult
                    else -> conditionResult // fallback
                }
            }
            return result
        }

        /**
         * Evaluates the condition XML against an asset list.
         * Standard conditions must match an asset of the relevant type.
         */
        private fun matchesConditionXmlAcrossAssetList(
            conditionXml: String,
            assetList: List<Pair<GisAssetModel, Map<String, Any?>>>
        ): Boolean {
            // 1. Parse the XML template
            val conditionModel = XML.decodeFromString(MapLogicConditionXml.serializer(), conditionXml)
            val logic = conditionModel.logic
            val variables = conditionModel.variables
            val conditions = logic.condition

            // No conditions means no match, so an AllowCaseCreate rule with empty logic always
            // refuses creation in canCreateCase.
            if (conditions.isEmpty()) return false

            // 2. Evaluate the first condition
            var result = evaluateConditionAcrossAssetList(
                condition = conditions[0],
                logicVariableList = variables.variable,
                assetList = assetList
            )

            // 3. Process remaining conditions (ANDs / ORs)
            for (i in 1 until conditions.size) {
                // Each condition searches the assets on its own, so two ANDed conditions on the
                // same entity type can be satisfied by two different assets.
                val conditionResult = evaluateConditionAcrossAssetList(
                    condition = conditions[i],
                    logicVariableList = variables.variable,
                    assetList = assetList
                )

                // A missing operator becomes an empty string, which keeps only the newer result:
                // conditions [A, B] with no operators yield B.
                val operatorType = if ((i - 1) < logic.operator.size) {
                    logic.operator[i - 1].type
                } else ""

                result = when (operatorType.uppercase()) {
                    OPERATOR_AND -> result && conditionResult
                    OPERATOR_OR -> result || conditionResult
                    else -> conditionResult
                }
            }
            return result
        }

        /**
         * Evaluates a condition by searching the specific asset type for a match.
         */
        private fun evaluateConditionAcrossAssetList(
            condition: MapLogicConditionXmlCondition,
            logicVariableList: List<MapLogicConditionXmlVariable>,
            assetList: List<Pair<GisAssetModel, Map<String, Any?>>>
        ): Boolean {
            val variableName = condition.variable
            val parts = variableName.split(".")
            // A malformed variable name fails here before any asset is scanned.
            if (parts.size != 2) return false

            // matchesCondition repeats this entity check. When no asset has this type, any() on
            // the empty list gives false.
            val entityTypePart = parts[0]

            // 1. Filter assets for the relevant entitiy type
            val relevantAssets = assetList.filter { (gisAsset, _) ->
                gisAsset.entityType.equals(entityTypePart, ignoreCase = true)
            }

            // 2. Check for a match (using existing matchesCondition logic)
            return relevantAssets.any { (gisAsset, attributes) ->
                matchesCondition(condition, logicVariableList, gisAsset, attributes)
            }
        }

        // ==================== Helper methods ====================

        /**
         * Parse date string in format "MM/dd/yyyy HH:mm:ss" or "MM/dd/yyyy" to LocalDate
         */
        private fun parseDateString(dateStr: String): LocalDate? {
            // The time part is ignored: "12/31/2024 23:59:59" and "12/31/2024" both give
            // 2024-12-31.
            return try {
                // Try format: "12/31/2024 00:00:00"
                val datePart = dateStr.trim().split(" ")[0] // Get "12/31/2024"
                val parts = datePart.split("/")
                // Anything other than month/day/year separated by slashes returns null; for
                // example, "2024-12-31" splits into a single part.
                if (parts.size != 3) return null

                val month = ValueUtils.getIntOrNull(parts[0]) ?: return null
                val day = ValueUtils.getIntOrNull(parts[1]) ?: return null
                val year = ValueUtils.getIntOrNull(parts[2]) ?: return null

                // Out-of-range parts make the LocalDate constructor throw, which is caught below
                // and returns null; for example, "13/01/2024" has month 13.
                LocalDate(year, month, day)
            } catch (_: Exception) {
                null
            }
        }

        private fun ruleAppliesToEntity(
            conditionXml: String?,
            gisAssetModel: GisAssetModel
        ): Boolean {
            // Null XML means the rule applies to no entity.
            val xmlString = conditionXml ?: return false

            val conditionModel = XML.decodeFromString(MapLogicConditionXml.serializer(), xmlString)
            // True if any condition names this entity type, ignoring case. Decoding errors are not
            // caught here.
            return conditionModel.logic.condition.any { condition ->
                val parts = condition.variable.split(".")
                parts.size == 2 && gisAssetModel.entityType.equals(parts[0], ignoreCase = true)
            }
        }
    }
}
