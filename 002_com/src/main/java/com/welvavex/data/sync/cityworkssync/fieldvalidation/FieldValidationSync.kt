/*
 * Turns field validation configurations for work orders, inspections and service requests into
 * JavaScript pre-save scripts and stores each script on the matching database row. Each persist
 * function works inside one transaction. It starts by calling clearScriptsByClassificationId for
 * its classification, then converts each template's validations with validationToJs and wraps
 * non-blank output in a result object. Finally it looks up the template and its type or form row
 * and writes back a copy that carries the script. Conditions and predicates are parsed with the
 * generated Stage1Parser grammar and rendered by JSVisitor, while FieldsVisitor collects the
 * fields each condition references. The property name converter passed in fixes how names are
 * mapped for each entity type.
 */
package com.welvavex.data.sync.cityworkssync.fieldvalidation

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.ActivityFieldValidationCondition
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.ActivityFieldValidationConfiguration
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.FieldValidationExecutionEvent
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.FieldValidationRunType
import com.welvavex.kmp.util.warn
import com.welvavex.unityfield.maintainfieldconditions.FieldsVisitor
import com.welvavex.unityfield.maintainfieldconditions.InspectionPropertyNameConverter
import com.welvavex.unityfield.maintainfieldconditions.JSVisitor
import com.welvavex.unityfield.maintainfieldconditions.MaintainPropertyNameConverter
import com.welvavex.unityfield.maintainfieldconditions.ServiceRequestPropertyNameConverter
import com.welvavex.unityfield.maintainfieldconditions.WorkOrderPropertyNameConverter
import com.welvavex.unityfield.maintainfieldconditions.generated.Stage1ParserLexer
import com.welvavex.unityfield.maintainfieldconditions.generated.Stage1ParserParser
import org.antlr.v4.kotlinruntime.CommonTokenStream
import org.antlr.v4.kotlinruntime.StringCharStream

/**
 * Persist field validation configurations in appropriate format (JavaScript) depending on entity type.
 */

fun persistWorkOrderFieldValidationConfiguration(
  configDatabase: ConfigDatabase,
  fieldValidationConfig: Map</*WorkOrderTemplateId*/ Int, List<ActivityFieldValidationConfiguration>>
) {
  // The clearing call and every insert run in one transaction, so they commit or fail together.
  configDatabase.transaction {
    // This is called once before the loop, so templates missing from the map get no new script
    // from this call.
    configDatabase.domainItemTypeQueries.clearScriptsByClassificationId(WorkOrderConfigurations.workorderClassificationId)
    // One converter instance is shared by every template in the map.
    val propertyNameConverter = WorkOrderPropertyNameConverter()
    fieldValidationConfig.forEach { (workOrderTemplateId, validationConfigurations) ->
      if (validationConfigurations != null) {
        // Each validation becomes a fragment; skipped validations give "", which still adds an
        // empty line to the joined text.
        val js = validationConfigurations
          .joinToString("\n") {
            validationToJs(
              validation = it,
              propertyNameConverter = propertyNameConverter,
              debugOwnerIdentifier = "WorkOrderTemplateId:$workOrderTemplateId"
            )
          }

        // When all fragments are blank, null is stored, so the row gets no script instead of an
        // empty wrapper. Otherwise the wrapper declares the result object that the generated
        // condition code mutates and then returns it.
        val jsWithResultTypeWrapper = if (js.isNotBlank()) {
"""
const result = {
  result: "success",
  attributes: {}
};
$js
return result;
                """
        } else null

        // The Int template id is widened to Long for the query, and a lookup with no row yields
        // null.
        val template = DatabaseUtil.safeExecuteAsOneOrNull(
          configDatabase.cW_WOTemplateBaseQueries.findByTemplateId(workOrderTemplateId.toLong())
        )

        if (template != null) {
          // A template whose type id is null, or whose type has no row, gets nothing stored.
          val workOrderType = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.domainItemTypeQueries.getById(template.workOrderTypeId ?: "")
          )
          if (workOrderType != null) {
            // The type row is written back as a copy in which only preSave differs.
            configDatabase.domainItemTypeQueries.insertInto(workOrderType.copy(preSave = jsWithResultTypeWrapper))
          }
        }
      }
    }
  }
}

/**
 * Follows the same flow as the work order variant, but the script goes to the form definition's
 * presave, found through the inspection template's domainItemTypeId.
 */
fun persistInspectionFieldValidationConfiguration(
  configDatabase: ConfigDatabase,
  fieldValidationConfig: Map</*InspectionTemplateId*/ Int, List<ActivityFieldValidationConfiguration>>
) {
  configDatabase.transaction {
    configDatabase.formDefinitionQueries.clearScriptsByClassificationId(InspectionConfigurations.inspectionClassificationId)
    val propertyNameConverter = InspectionPropertyNameConverter()
    fieldValidationConfig.forEach { (inspectionTemplateId, validationConfigurations) ->
      if (validationConfigurations != null) {
        val js = validationConfigurations
          .joinToString("\n") {
            validationToJs(
              validation = it,
              propertyNameConverter = propertyNameConverter,
              debugOwnerIdentifier = "InspectionTemplateId:$inspectionTemplateId"
            )
          }

        val jsWithResultTypeWrapper = if (js.isNotBlank()) {
"""
const result = {
  result: "success",
  attributes: {}
};
$js
return result;
                """
        } else null
        // The single id is wrapped in a one-element list because this query takes a list of ids.
        val template = DatabaseUtil.safeExecuteAsOneOrNull(
          configDatabase.cWInspectionTemplateQueries.findInspectionTemplateByIds(listOf(inspectionTemplateId.toLong()))
        )

        if (template != null) {
          val form = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.formDefinitionQueries.findByDomainItemTypeId(template.domainItemTypeId)
          )

          if (form != null) {
            configDatabase.formDefinitionQueries.insertInto(
              form.copy(presave = jsWithResultTypeWrapper)
            )
          }
        }
      }
    }
  }
}

/**
 * Follows the same flow as the inspection variant, but the template row is looked up with
 * findByProblemId using the map key.
 */
fun persistServiceRequestFieldValidationConfiguration(
  configDatabase: ConfigDatabase,
  fieldValidationConfig: Map</*ServiceRequestTemplateId*/ Int, List<ActivityFieldValidationConfiguration>>
) {
  configDatabase.transaction {
    configDatabase.formDefinitionQueries.clearScriptsByClassificationId(ServiceRequestConfigurations.serviceRequestClassificationId)
    val propertyNameConverter = ServiceRequestPropertyNameConverter()
    fieldValidationConfig.forEach { (serviceRequestTemplateId, validationConfigurations) ->
      if (validationConfigurations != null) {
        val js = validationConfigurations
          .joinToString("\n") {
            validationToJs(
              validation = it,
              propertyNameConverter = propertyNameConverter,
              debugOwnerIdentifier = "ServiceRequestTemplateId:$serviceRequestTemplateId"
            )
          }

        val jsWithResultTypeWrapper = if (js.isNotBlank()) {
"""
const result = {
  result: "success",
  attributes: {}
};
$js
return result;
                """
        } else null

        val template = DatabaseUtil.safeExecuteAsOneOrNull(
          configDatabase.cWServiceRequestTemplateQueries.findByProblemId(serviceRequestTemplateId.toLong())
        )

        if (template != null) {
          val form = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.formDefinitionQueries.findByDomainItemTypeId(template.domainItemTypeId)
          )

          if (form != null) {
            configDatabase.formDefinitionQueries.insertInto(
              form.copy(presave = jsWithResultTypeWrapper)
            )
          }
        }
      }
    }
  }
}

/**
 * Produces one validation's JavaScript, or "" when the validation is skipped. An
 * IllegalArgumentException thrown during conversion is logged and also yields "", so one bad
 * validation leaves the rest of the template's script intact.
 */
fun validationToJs(
  validation: ActivityFieldValidationConfiguration,
  propertyNameConverter: MaintainPropertyNameConverter,
  debugOwnerIdentifier: String = "",
): String {
  try {
    // Both sides are lowercased, so event names such as "update" and "UPDATE" both count as the
    // update event.
    val isUpdateEvent = validation.executionEvents
      .any { it.lowercase() == FieldValidationExecutionEvent.Update.value.lowercase() }
    if (!isUpdateEvent) return ""

    val conditionsJs = conditionsToJs(validation.conditions, propertyNameConverter)
    // With no convertible conditions the validation produces nothing, even when it has a
    // predicate.
    if (conditionsJs.isEmpty()) return ""

    // No need for predicate if always run
    if (validation.runType == FieldValidationRunType.Always.value) {
      // With the Always run type, the condition blocks are emitted at top level with no guard.
      return conditionsJs.trimIndent()
    }

    // Wrap conditions in predicate if necessary
    val predicateJs = validation.predicate?.let { expressionToJs(it, propertyNameConverter) }
    // Condition code is re-indented to sit inside the if block, and trimIndent then removes the
    // shared leading margin from the whole block.
    return """
              if ($predicateJs) {
${conditionsJs.replaceIndent("                ")}
              }
            """.trimIndent()
  } catch (iae: IllegalArgumentException) {
    // The owner identifier and group name let the log point to the template and validation that
    // were skipped.
    warn(
      "Unsupported field validation expression found, skipping. Field validation configuration for [" +
          debugOwnerIdentifier +
          "] " +
          "with name ${validation.groupName}. Error: ${iae.message}" +
          ". Validation:  [$validation] ")
    return ""
  }
}

/**
 * Parses the whole expression with the conditionExpression rule and returns JSVisitor's output,
 * cast to String.
 */
fun expressionToJs(expression: String, propertyNameConverter: MaintainPropertyNameConverter): String {
  val input = StringCharStream(expression)
  val lexer = Stage1ParserLexer(input)
  val tokens = CommonTokenStream(lexer)
  val parser = Stage1ParserParser(tokens)

  val pt = parser.conditionExpression()
  val visitor = JSVisitor(propertyNameConverter)
  return visitor.visit(pt) as String
}

/**
 * Each condition with non-null text becomes a block that runs when the condition is false;
 * conditions with null text are dropped, and the blocks are joined by newlines. Inside a block, a
 * field counts as hidden only when data.formDefinition has it with visible === false, so fields
 * missing from formDefinition count as visible.
 */
fun conditionsToJs(
  conditions: List<ActivityFieldValidationCondition>,
  propertyNameConverter: MaintainPropertyNameConverter,
): String {
  return conditions.mapNotNull { condition ->
    condition.condition?.let {
      val input = StringCharStream(it)
      val lexer = Stage1ParserLexer(input)
      val tokens = CommonTokenStream(lexer)
      val parser = Stage1ParserParser(tokens)

      // One parse tree is visited twice: JSVisitor renders the test, and FieldsVisitor returns the
      // set of referenced field names.
      val pt = parser.conditionExpression()
      val jsCondition = JSVisitor(propertyNameConverter).visit(pt) as String
      @Suppress("UNCHECKED_CAST")
      val fieldsInCondition = FieldsVisitor(propertyNameConverter).visit(pt) as Set<String>
      // Maps the numeric level to the label written into each attribute.
      val level = validationLevelToString(condition.validationLevel)
      // Escaped so the message cannot break out of the JS string literal.
      val message = condition.validationMessage
        ?.replace("\\", "\\\\")
        ?.replace("\"", "\\\"")
        ?.replace("\n", "\\n")

      // Error level marks the whole result as failed.
      val blockUploadOnErrors =
        if (level == "Error") {
          "result.status = 'ERROR';"
        } else ""
      // Emits one attribute assignment per referenced field. For example, level 3 with fields A
      // and B gives two "Error" assignments, each followed by the status line.
      val setAttributes = fieldsInCondition.joinToString("\n") { field ->
        """
                result.attributes["$field"] = {
                  validation: {
                    level: "$level",
                    message: "$message",
                  }
                };
                $blockUploadOnErrors
              """.trimMargin()
      }.trimMargin()

      // The attributes are only set when none of the condition's fields is hidden.
      """
            if (!($jsCondition)) {
              const fields = [${fieldsInCondition.joinToString(",") { "\"$it\"" }}];
              const conditionHasHiddenFields = fields.reduce(
                (acc, fieldName) => acc || (data.formDefinition[fieldName]?.visible === false),
                false
              );
              if (!conditionHasHiddenFields) {
$setAttributes
              }
            }""".trimIndent()
    }
  }.joinToString("\n")
}

/**
 * Maps 2 to "Warning" and 3 to "Error"; every other value, including 0, 1 and negatives, falls
 * back to "Info".
 */
fun validationLevelToString(level: Int): String {
  return when (level) {
    2 -> "Warning"
    3 -> "Error"
    else -> "Info"
  }
}
