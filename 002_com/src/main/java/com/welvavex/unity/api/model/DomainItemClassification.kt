/*
 * Serializable model of a domain item classification, with nested Icon and Role records;
 * parameters without defaults, including the nullable formDefinition and shortCode, must appear
 * when decoding, while defaulted ones may be omitted.
 */
package com.welvavex.unity.api.model

@kotlinx.serialization.Serializable
data class DomainItemClassification(var id:Long, var version: Int? = null, var active:Int, var description:String? = null, var alias:String, var pluralAlias: String, var legacy:Boolean = false,
                var defaultActions:List<Action>? = null, var domainItemTypeIds:List<Long>? = null,var formDefinition:Long?, var manualCreationAllowed:Boolean, var shortCode:String?,
                var icon: Int? = null, var childOnly:Boolean, var appBuilder: Boolean, var relatedClassifications: List<Long>? = null)
{
    /**
     * Replaces the generated data-class string with just alias and id, leaving all other fields
     * out.
     */
    override fun toString(): String {
        return "DomainItemClassification{" +
                "alias='" + alias + '\'' +
                ", id=" + id +
                '}';
    }

    @kotlinx.serialization.Serializable
    data class Icon (
        var id : Long,
        var version : Int
    )

    /**
     * Every Role field has a default, so an empty object decodes to version 0, active true,
     * visible false.
     */
    @kotlinx.serialization.Serializable
    data class Role(var id: Long, var version : Int? = 0, var active : Boolean = true, var description : String? = null, var internalName : String? = null, var visible : Boolean = false)

}
