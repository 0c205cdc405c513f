/*
 * Turns field validation configurations into JavaScript validation scripts and stores them on
 * configuration records for work orders, inspections and service requests. Each persist function
 * runs inside one database transaction. It first clears the stored scripts for its classification.
 * Then, for each template id, it joins the script fragments from validationToJs, wraps them in a
 * prelude that declares and returns a `result` object, finds the matching record and writes a copy
 * of it carrying the new script. validationToJs parses the condition and predicate text with the
 * Stage1Parser lexer and parser, then turns the parse trees into JS through JSVisitor and
 * FieldsVisitor.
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

fun persistWorkOrderFieldValidationConfiguration(configDatabase: ConfigDatabase, fieldValidationConfig: Map<Int, List<ActivityFieldValidationConfiguration>>)
{
  // The clear and the re-inserts commit together, so a template whose record lookup fails is left
  // with no script rather than an old one.
  configDatabase.transaction {
    configDatabase.domainItemTypeQueries.clearScriptsByClassificationId(WorkOrderConfigurations.workorderClassificationId)
    val propertyNameConverter = WorkOrderPropertyNameConverter()

    fieldValidationConfig.forEach { (workOrderTemplateId, validationConfigs) ->

      validationConfigs?.let { vcs ->
        val js = vcs.joinToString(separator = "\n") { config ->
          validationToJs(config, propertyNameConverter, "WorkOrderTemplateId:$workOrderTemplateId")
        }

        // Configurations skipped by validationToJs return "", so a list where every entry was
        // skipped joins to newlines only; that is blank, and the record then gets null instead of
        // a script that only returns success.
        val wrappedJs = if (js.isNotBlank()) """
const result = {
  result: "success",
  attributes: {}
};
$js
return result;
                """ else null

        // The template is resolved to its work order type, and the script is stored on that domain
        // item type; if either lookup yields null, this template is skipped.
        DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cW_WOTemplateBaseQueries.findByTemplateId(workOrderTemplateId.toLong()))?.let { workItemObject ->
          DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.domainItemTypeQueries.getById(workItemObject.workOrderTypeId ?: "")) ?.let{
            // Only wrappedJs differs from the fetched row; every other column is written back as
            // read.
            configDatabase.domainItemTypeQueries.insertInto(
              it.copy(
                wrappedJs = wrappedJs
              )
            )
          }
        }
      }
    }
  }
}

fun persistInspectionFieldValidationConfiguration(configDatabase: ConfigDatabase, fieldValidationConfig: Map<Int, List<ActivityFieldValidationConfiguration>>)
{
  configDatabase.transaction {
    // Inspections and service requests keep their scripts on form definitions rather than on
    // domain item types.
    configDatabase.formDefinitionQueries.clearScriptsByClassificationId(InspectionConfigurations.inspectionClassificationId)
    val propertyNameConverter = InspectionPropertyNameConverter()

    fieldValidationConfig.forEach { (inspectionTemplateId, validationConfigs) ->

      validationConfigs?.let { vcs ->
        val js = vcs.joinToString(separator = "\n") { config ->
          validationToJs(config, propertyNameConverter, "InspectionTemplateId:$inspectionTemplateId")
        }

        val wrappedJs = if (js.isNotBlank()) """
const result = {
  result: "success",
  attributes: {}
};
$js
return result;
                """ else null

        DatabaseUtil.safeExecuteAsOneOrNull(
          configDatabase.cWInspectionTemplateQueries.findInspectionTemplateByIds(
            listOf(
              inspectionTemplateId.toLong()
            )
          )
        )?.let { record ->
          DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.formDefinitionQueries.findByDomainItemTypeId(record.domainItemTypeId)) ?.let {
            configDatabase.formDefinitionQueries.insertInto(
              it.copy(
                wrappedJs = wrappedJs
              )
            )
          }
        }
      }
    }
  }
}

fun persistServiceRequestFieldValidationConfiguration(configDatabase: ConfigDatabase, fieldValidationConfig: Map<Int, List<ActivityFieldValidationConfiguration>>)
{
  configDatabase.transaction {
    configDatabase.formDefinitionQueries.clearScriptsByClassificationId(ServiceRequestConfigurations.serviceRequestClassificationId)
    val propertyNameConverter = ServiceRequestPropertyNameConverter()

    fieldValidationConfig.forEach { (serviceRequestTemplateId, validationConfigs) ->

      validationConfigs?.let { vcs ->
        val js = vcs.joinToString(separator = "\n") { config ->
          validationToJs(config, propertyNameConverter, "ServiceRequestTemplateId:$serviceRequestTemplateId")
        }

        val wrappedJs = if (js.isNotBlank()) """
const result = {
  result: "success",
  attributes: {}
};
$js
return result;
                """ else null

        // The map key is used directly as the problem id here, without the toLong conversion done
        // for the other two kinds.
        DatabaseUtil.safeExecuteAsOneOrNull(
          configDatabase.cWServiceRequestTemplateQueries.findByProblemId(serviceRequestTemplateId)
        )?.let { serviceRequestTemplateRecord ->
          DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.formDefinitionQueries.findByDomainItemTypeId(serviceRequestTemplateRecord.domainItemTypeId)) ?.let {
            configDatabase.formDefinitionQueries.insertInto(
              it.copy(
                wrappedJs = wrappedJs
              )
            )
          }
        }
      }

    }
  }
}

/**
 * Builds the JS for one configuration, or "" when it does not run on Update, has no conditions or
 * cannot be parsed.
 */
fun validationToJs(validation: ActivityFieldValidationConfiguration, propertyNameConverter: MaintainPropertyNameConverter, debugOwnerIdentifier: String = ""): String
{
  try
  {
    // The match ignores case, so an event stored as "UPDATE" or "update" both count as Update.
    if(validation.executionEvents.none{it.lowercase() == FieldValidationExecutionEvent.Update.value.lowercase()}){return ""}

    val conditionsJs = conditionsToJs(validation.conditions, propertyNameConverter)

    val js = when
    {
      conditionsJs.isEmpty() -> ""

      // With run type Always the condition checks run unguarded; any other run type puts them
      // inside an `if` on the translated predicate.
      validation.runType == FieldValidationRunType.Always.value -> conditionsJs.trimIndent()

      else ->
      {
        // replaceIndent first indents the condition block to the depth of the literal, so the
        // trimIndent below strips the same margin from the whole block and keeps the nesting.
        val jsPredicate = validation.predicate?.let { expressionToJs(it, propertyNameConverter) }
        """
              if ($jsPredicate) {
${conditionsJs.replaceIndent("                ")}
              }
            """.trimIndent()
      }
    }
    return js
  }
  catch(iae: IllegalArgumentException)
  {
    // Only IllegalArgumentException is caught, so just this configuration is dropped; other
    // exceptions reach the persist function and abort its transaction block.
    warn(
      "Unsupported field validation expression found, skipping. " +
              "Field validation configuration for [$debugOwnerIdentifier] with name ${validation.groupName}. Error: ${iae.message}. Validation:  [$validation] "
    )
    return ""
  }
}

/**
 * Lexes the text, parses it from the conditionExpression rule, and has JSVisitor render that tree
 * as a JS expression string.
 */
fun expressionToJs(expression: String, propertyNameConverter: MaintainPropertyNameConverter): String
{
  return JSVisitor(propertyNameConverter).visit(Stage1ParserParser(CommonTokenStream(Stage1ParserLexer(
    StringCharStream(expression)))).conditionExpression()) as String
}

fun conditionsToJs(conditions: List<ActivityFieldValidationCondition>, propertyNameConverter: MaintainPropertyNameConverter): String
{
  // mapNotNull drops any condition whose text is null, so it produces no code and no empty line.
  return conditions.mapNotNull { conditionConfig ->
    conditionConfig.condition?.let { condition ->
      val conditionParseTree = Stage1ParserParser(CommonTokenStream(Stage1ParserLexer(StringCharStream(condition)))).conditionExpression()
      // One parse tree feeds two visitors: JSVisitor gives the boolean expression, and
      // FieldsVisitor gives the set of field names it references.
      val conditionJs = JSVisitor(propertyNameConverter).visit(conditionParseTree) as String
      val fields = FieldsVisitor(propertyNameConverter).visit(conditionParseTree) as Set<String>
      val level = validationLevelToString(conditionConfig.validationLevel)
      // Escaped so the message stays inside its JS string literal
      val message = conditionConfig.validationMessage
        ?.replace("\\", "\\\\")
        ?.replace("\"", "\\\"")
        ?.replace("\n", "\\n")

      // Only the Error level marks the whole result as ERROR; Warning and Info only annotate
      // attributes.
      val errorStatusAssignment = if (level == "Error") {"""result.status = 'ERROR';"""} else {""}

      // One attributes entry is emitted per referenced field. For example, fields {a, b} at level
      // 2 give `result.attributes["a"]` and `result.attributes["b"]`, each with level "Warning"
      // and no status change.
      val errorsCode = fields.joinToString(separator = "\n") { field ->
        """
                result.attributes["$field"] = {
                  validation: {
                    level: "$level",
                    message: "$message",
                  }
                };
                $errorStatusAssignment
              """.trimMargin()
      }.trimMargin()

      """
            if (!($conditionJs)) {
              const fields = [${fields.joinToString(",") { "\"$it\"" }}];
              const conditionHasHiddenFields = fields.reduce(
                (acc, fieldName) => acc || (data.formDefinition[fieldName]?.visible === false),
                false
              );
              if (!conditionHasHiddenFields) {
$errorsCode
              }
            }""" //Prevents the whole workorder from getting an ERROR status.
        .trimIndent()
    }
  }.joinToString(separator = "\n")

}

/**
 * Maps 2 to "Warning" and 3 to "Error"; every other value, including 0, 1 and negatives, becomes
 * "Info".
 */
fun validationLevelToString(level: Int): String
{
  val message = when (level)
  {
    2 -> "Warning"
    3 -> "Error"
    else -> "Info"
  }
  return message
}
