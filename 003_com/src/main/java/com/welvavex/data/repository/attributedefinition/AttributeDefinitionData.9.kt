/*
 * Defines a Koin component class with a nested, property-less serializable Config type.
 */
package com.welvavex.data.repository.attributedefinition

import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

class AttributeDefinitionData : KoinComponent {

    @Serializable
    class Config
}
