/*
 * Maps three hierarchy node positions to single-letter string codes held in value.
 */
package com.welvavex.data

enum class  DomainItemTypeHierarchyNodeType (val value: String) {
  Leaf("L"),
  Node("N"),
  Root("R"),
}
