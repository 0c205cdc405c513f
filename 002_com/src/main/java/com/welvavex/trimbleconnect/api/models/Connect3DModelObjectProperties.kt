/*
 * Holds a sample ModelObjectDetails for one roof slab and converts ModelObjectDetails to and from
 * a hex string of its JSON. Encoding goes from object to JSON text, then UTF-8 bytes, then two
 * lowercase hex digits per byte. Decoding reverses each step through the same shared json instance
 * and returns null on any failure, so both directions depend on that instance's settings.
 */
package com.welvavex.trimbleconnect.api.models

import com.welvavex.data.repository.util.json

import kotlinx.serialization.json.JsonPrimitive

/**
 * Fixed sample data for one IFCSLAB object with six property groups. In most entries each
 * Property's third argument, its type code, is passed by position rather than by name.
 */
private val sampleModelObjectDetails1 = ModelObjectDetails(
    modelId = "dPDJaRX1LX8",
    objectDetails = listOf(
        ObjectDetail(
            id = 5813,
            objectClass = "IFCSLAB",
            product = Product(
                objectType = "Basic Roof:Insulation on Metal Deck - EPDM:446437",
                name = "",
                description = "Basic Roof:Insulation on Metal Deck - EPDM",
                state = 0,
                changeAction = 0,
                creationDate = "1638368151",
                lastModificationDate = "1638368151",
                applicationIdentifier = "Revit",
                applicationFullName = "Autodesk Revit 2020 (ENU)",
                applicationVersion = "2020",
                organizationId = "",
                organizationDescription = "",
                organizationName = "",
                organizationRoles = "",
                personFamilyName = "",
                personGivenName = "",
                personId = "sample_user",
                personRoles = "",
                personMiddleNames = ""
            ),
            properties = listOf(
                PropertyGroup(
                    name = "Extrusion",
                    properties = listOf(
                        Property(
                            name = "OriginX",
                            value = JsonPrimitive(-20017.682571682948),
                            type = 0
                        ),
                        Property(name = "OriginY", value = JsonPrimitive(10528.641680567602), 0),
                        Property(name = "OriginZ", value = JsonPrimitive(47502.69643989918), 0),
                        Property(name = "XDirX", value = JsonPrimitive(1), 7),
                        Property(name = "XDirY", value = JsonPrimitive(0), 7),
                        Property(name = "XDirZ", value = JsonPrimitive(0), 7),
                        Property(name = "ExtrusionX", value = JsonPrimitive(0), 0),
                        Property(name = "ExtrusionY", value = JsonPrimitive(0), 0),
                        Property(name = "ExtrusionZ", value = JsonPrimitive(184.14999999999702), 0)
                    )
                ),
                PropertyGroup(
                    name = "CalculatedGeometryValues",
                    properties = listOf(
                        Property(name = "Volume", value = JsonPrimitive(179.1213095454811), 2),
                        Property(name = "Area", value = JsonPrimitive(1980.931059889389), 1),
                        Property(
                            name = "CenterOfGravityX",
                            value = JsonPrimitive(-20010.845543147185),
                            0
                        ),
                        Property(
                            name = "CenterOfGravityY",
                            value = JsonPrimitive(10538.925311891035),
                            0
                        ),
                        Property(
                            name = "CenterOfGravityZ",
                            value = JsonPrimitive(47594.57717696609),
                            0
                        ),
                        Property(name = "IsSolid", value = JsonPrimitive(1), 10)
                    )
                ),
                PropertyGroup(
                    name = "Pset_ElementShading",
                    properties = listOf(
                        Property(name = "Roughness", value = JsonPrimitive(304.8), type = 0)
                    )
                ),
                PropertyGroup(
                    name = "Pset_ProductRequirements",
                    properties = listOf(
                        Property(
                            name = "Category",
                            value = JsonPrimitive("Roofs"),
                            type = 5
                        )
                    )
                ),
                PropertyGroup(
                    name = "IfcSlab",
                    properties = listOf(
                        Property(
                            name = "PredefinedType",
                            value = JsonPrimitive("ROOF"),
                            type = 5
                        )
                    )
                ),
                PropertyGroup(
                    name = "Pset_SlabCommon",
                    properties = listOf(
                        Property(name = "IsExternal", value = JsonPrimitive(1), type = 10),
                        Property(
                            name = "Reference",
                            value = JsonPrimitive("Insulation on Metal Deck - EPDM"),
                            type = 5
                        ),
                        Property(
                            name = "ThermalTransmittance []",
                            value = JsonPrimitive(0.15671316669698904),
                            type = 7
                        ),
                        Property(
                            name = "PitchAngle",
                            value = JsonPrimitive(1.1936620731892205),
                            type = 4
                        )
                    )
                )
            ),
            position = Position(
                x = -59.057482571682854,
                y = 3.9373416805677226,
                z = 47.36537768989911
            )
        )
    )
)

/**
 * Serializes through the shared json instance, takes the UTF-8 bytes and hex-encodes them, so the
 * output has two characters per byte; for example the text {} gives 7b7d.
 */
fun encodeObjectToBase64(objectDetails: ModelObjectDetails): String {
    val jsonString = json.encodeToString(objectDetails)
    val byteArray: ByteArray = jsonString.encodeToByteArray()
    return byteArray.toHexString()
}

// Two lowercase hex digits per byte
fun ByteArray.toHexString(): String =
    joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }

/**
 * Splits the string into two-character pairs and parses each as a base-16 byte (ff is 255, stored
 * as -1 in a Byte). It then decodes the bytes as UTF-8 and deserializes the JSON. An odd-length
 * input leaves a one-digit final pair that still parses. A non-hex pair or JSON that does not fit
 * ModelObjectDetails is caught, printed and returned as null, so callers must handle null.
 */
fun decodeObjectFromBase64(encodedString: String): ModelObjectDetails? {
    return try {
        val byteArray = encodedString.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        json.decodeFromString<ModelObjectDetails>(byteArray.decodeToString())
    } catch (e: Exception) {
        println("Decoding error: ${e.message}")
        null
    }
}

/**
 * Returns the same shared sample instance on every call rather than building a new one.
 */
fun getSampleModelObjectDetails1() = sampleModelObjectDetails1
