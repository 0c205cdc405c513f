package com.welvavex.data.repository.attributedefinition.attributeType

/**
 * Base of the field types whose value is stored as a JSON structure (lists of child attributes).
 */
abstract class BaseJsonType : BaseAbstractType()
