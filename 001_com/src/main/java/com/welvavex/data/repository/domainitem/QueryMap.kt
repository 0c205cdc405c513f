/*
 * Wraps a mutable String-to-Int map; the default linkedMapOf keeps insertion order and is created
 * fresh for each instance.
 */
package com.welvavex.data.repository.domainitem

data class QueryMap(val value: MutableMap<String, Int> = linkedMapOf())
