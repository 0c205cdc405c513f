/*
 * Serializable classes that xmlutil maps one-to-one onto the MapLogic XML elements, with the plain
 * fields read as attributes. Every field has a default, so a document that lacks an element, list
 * or attribute still decodes.
 */
package unnamed

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * The condition XML of a Pelnetix map logic rule:
 * ```
 * <MapLogic>
 *   <Logic>
 *     <Condition variable="WMAIN.DIAMETER" type="GREATER" value="8"/>
 *     <Operator type="AND"/>
 *     <Condition variable="WMAIN.MATERIAL" type="IN" value="PVC,DI"/>
 *   </Logic>
 *   <Variables>
 *     <Variable name="WMAIN.DIAMETER" type="DECIMAL"/>
 *   </Variables>
 * </MapLogic>
 * ```
 * The n-th operator joins the conditions n and n + 1.
 */
@Serializable
@XmlSerialName("MapLogic", "", "")
data class MapLogicConditionXml(
    @XmlElement(true)
    val logic: MapLogicConditionXmlLogic = MapLogicConditionXmlLogic(),
    @XmlElement(true)
    val variables: MapLogicConditionXmlVariables = MapLogicConditionXmlVariables(),
)

/**
 * Conditions and operators sit in two separate lists, so their interleaving in the XML is not kept
 * and pairing relies on index order. A list of n conditions comes with n − 1 operators, as in the
 * example's two conditions and one operator.
 */
@Serializable
@XmlSerialName("Logic", "", "")
data class MapLogicConditionXmlLogic(
    val condition: List<MapLogicConditionXmlCondition> = emptyList(),
    val operator: List<MapLogicConditionXmlOperator> = emptyList(),
)

/** Compares the attribute [variable] ("entityType.attribute") with [value] by the operator [type]. */
@Serializable
@XmlSerialName("Condition", "", "")
data class MapLogicConditionXmlCondition(
    val variable: String = "",
    val type: String = "",
    val value: String = "",
)

/** AND or OR. */
@Serializable
@XmlSerialName("Operator", "", "")
data class MapLogicConditionXmlOperator(
    val type: String = "",
)

/**
 * Holds each Variable child in document order; an absent Variables element decodes to an empty
 * list.
 */
@Serializable
@XmlSerialName("Variables", "", "")
data class MapLogicConditionXmlVariables(
    val variable: List<MapLogicConditionXmlVariable> = emptyList(),
)

/** Declares the value type (DECIMAL, INTEGER, BOOLEAN, DATETIME, STRING) of a condition variable. */
@Serializable
@XmlSerialName("Variable", "", "")
data class MapLogicConditionXmlVariable(
    val name: String = "",
    val type: String = "",
)
