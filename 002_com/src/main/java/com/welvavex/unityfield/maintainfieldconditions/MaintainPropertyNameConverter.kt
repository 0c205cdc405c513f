/*
 * Maps a condition's property name to the attribute name the form uses. The per-entity converters
 * differ only in the prefixes they accept, and the result supplies both the data.values keys and
 * the collected field names.
 */
package com.welvavex.unityfield.maintainfieldconditions

/**
 * Turns a property name of a pelnetix field condition, e.g. "WorkOrder.SubmitToSid" or
 * "SubmitToSid", into the column name of the attribute it stands for on the program's form,
 * e.g. "submitToSid".
 */
interface MaintainPropertyNameConverter {
    fun convert(propertyName: String): String
}

/**
 * Drops the entity prefix ("WorkOrder.", "Inspection.", ...) and lowers the first letter, which is
 * how the program names the attributes it builds from pelnetix properties. A property of another
 * entity cannot be checked on this form and throws IllegalArgumentException.
 */
abstract class EntityPropertyNameConverter(private vararg val entityNames: String) : MaintainPropertyNameConverter {
    override fun convert(propertyName: String): String {
        val parts = propertyName.trim().split('.')
        // More than one dot, or a prefix not among entityNames (ignoring case), is rejected; e.g.
        // "wo.SubmitToSid" passes the work order check and gives "submitToSid".
        if (parts.size > 2 || (parts.size == 2 && entityNames.none { it.equals(parts[0], ignoreCase = true) })) {
            throw IllegalArgumentException("Unsupported property '$propertyName'")
        }
        val name = parts.last()
        // A trailing dot, as in "WorkOrder.", leaves an empty name.
        if (name.isEmpty()) throw IllegalArgumentException("Empty property name in '$propertyName'")
        return name.replaceFirstChar { it.lowercaseChar() }
    }
}

class WorkOrderPropertyNameConverter : EntityPropertyNameConverter("WorkOrder", "WO")

class InspectionPropertyNameConverter : EntityPropertyNameConverter("Inspection", "Insp")

class ServiceRequestPropertyNameConverter : EntityPropertyNameConverter("ServiceRequest", "Request", "SR")
