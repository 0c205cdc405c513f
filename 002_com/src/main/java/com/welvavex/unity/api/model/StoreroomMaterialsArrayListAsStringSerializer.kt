package com.welvavex.unity.api.model

import com.welvavex.data.repository.attributedefinition.attributeType.StoreroomMaterials
import com.welvavex.kmp.util.errorLog
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

/**
 * The list arrives as JSON array text inside a string field, so the descriptor is STRING and the
 * outer format only ever sees a plain string.
 */
object StoreroomMaterialsArrayListAsStringSerializer : KSerializer<ArrayList<StoreroomMaterials>> {

    // Ignores keys that StoreroomMaterials does not declare.
    private val json = Json { ignoreUnknownKeys = true }

    // Define the serializer for the *entire* list structure that Unity sends (List<StoreroomMaterials?>)
    private val internalListSerializer = ListSerializer(StoreroomMaterials.serializer().nullable)

    // We describe the final data type as a simple String.
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("StoreroomMaterialsArrayListAsString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): ArrayList<StoreroomMaterials> {
        // The logic must read the JSON array as a raw String first.
        val jsonString = decoder.decodeString()

        // The text "null" in any letter case and an empty string both mean no materials, not an
        // error.
        if (jsonString.equals("null", ignoreCase = true) || jsonString.isEmpty()) {
            return ArrayList() // Return empty list if Unity sent 'null' or empty string.
        }

        // Malformed text is logged and yields an empty list, so one bad field does not fail
        // decoding of the enclosing object.
        return try {
            // Use the internal serializer to parse the entire JSON array string into the internal list type.
            val internalList = json.decodeFromString(internalListSerializer, jsonString)

            // Convert the list of nullable items to the final ArrayList<StoreroomMaterials>.
            ArrayList(internalList.filterNotNull())
        } catch (e: Exception) {
            errorLog("Error deserializing StoreroomMaterialsArrayList from string: $jsonString", e)
            return ArrayList()
        }
    }

    override fun serialize(encoder: Encoder, value: ArrayList<StoreroomMaterials>) {
        // We do the opposite: encode the list to a JSON string, then save that string.
        val jsonString = json.encodeToString(internalListSerializer, value)
        // Writing the array back as a string keeps the round trip symmetric with deserialize.
        encoder.encodeString(jsonString)
    }
}
