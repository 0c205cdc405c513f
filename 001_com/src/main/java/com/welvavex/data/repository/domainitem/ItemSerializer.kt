package com.welvavex.data.repository.domainitem

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Picks the CardProperty subtype from which keys the JSON object has, not from a class
 * discriminator.
 */
object ItemSerializer : JsonContentPolymorphicSerializer<CardProperty>(CardProperty::class) {
    override fun selectDeserializer(element: JsonElement): KSerializer<out CardProperty> {
        //order is important here, if an object has more than one of the field, it will be determined as first type
        if (element.jsonObject.contains("valueMap")) {
            return CardProperty.StylizedCardProperty.serializer()
        }
        if (element.jsonObject.contains("foregroundColorMap")) {
            return CardProperty.StylizedCardProperty.serializer()
        }
        if (element.jsonObject.contains("backgroundColorMap")) {
            return CardProperty.StylizedCardProperty.serializer()
        }
        if (element.jsonObject.contains("badgeIcon")) {
            return CardProperty.StylizedCardProperty.serializer()
        }
        // Reached only when none of the four styling keys is present.
        return CardProperty.BasicCardProperty.serializer()
    }
}
