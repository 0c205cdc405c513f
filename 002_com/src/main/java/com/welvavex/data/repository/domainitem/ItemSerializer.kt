/*
 * Decodes each JSON object into a CardProperty subtype by checking which keys it contains, so a
 * single polymorphic CardProperty can be read without a type discriminator.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

object ItemSerializer : JsonContentPolymorphicSerializer<CardProperty>(CardProperty::class) {
    // Any styling key marks the property as stylized; otherwise it is a basic one.
    override fun selectDeserializer(element: JsonElement): KSerializer<out CardProperty> {
        // Keys are tested in order and the first match wins, though all four choose the same
        // serializer; e.g. {"badgeIcon": …} becomes stylized, while an object with none of them
        // becomes basic, and `jsonObject` throws for non-object input.
        return when {
            element.jsonObject.containsKey("valueMap") -> CardProperty.StylizedCardProperty.serializer()
            element.jsonObject.containsKey("foregroundColorMap") -> CardProperty.StylizedCardProperty.serializer()
            element.jsonObject.containsKey("backgroundColorMap") -> CardProperty.StylizedCardProperty.serializer()
            element.jsonObject.containsKey("badgeIcon") -> CardProperty.StylizedCardProperty.serializer()
            else -> CardProperty.BasicCardProperty.serializer()
        }
    }
}
