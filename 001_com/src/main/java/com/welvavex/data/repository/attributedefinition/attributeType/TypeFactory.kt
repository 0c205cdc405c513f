/*
 * Holds one process-wide factory that maps a FieldType to a BaseTypeView. getInstance returns null
 * until setInstance is called, and it casts without a check to whatever view type the caller asks
 * for.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.domainitem.FieldType

abstract class TypeFactory<T : BaseTypeView<*>> {

    abstract fun getType(fieldType: FieldType?): T

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <X : BaseTypeView<*>> getInstance(): TypeFactory<X>? {
            return instance as TypeFactory<X>?
        }

        private var instance: TypeFactory<*>? = null

        /**
         * Sets the singleton instance, using any type
         *
         * @param instance any TypeFactory class
         */
        @JvmStatic
        fun <U : BaseTypeView<*>> setInstance(instance: TypeFactory<U>?) {
            // Passing null clears the stored factory.
            Companion.instance = instance
        }
    }
}
