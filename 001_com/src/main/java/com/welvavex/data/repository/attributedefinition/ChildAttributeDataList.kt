/*
 * Names a list of child records; JvmSuppressWildcards keeps wildcards out of Java-facing
 * signatures.
 */
package com.welvavex.data.repository.attributedefinition

typealias ChildAttributeDataList = List<@JvmSuppressWildcards ChildAttributeData>
