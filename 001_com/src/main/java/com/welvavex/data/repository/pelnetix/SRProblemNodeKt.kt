/*
 * Turns a DomainItemTypeHierarchy row into a ProblemNode model.
 */
@file:JvmName("SRProblemNodeKt")

package com.welvavex.data.repository.pelnetix

import com.welvavex.kmp.pelnetix.api.models.ProblemNode

import tables.pelnetix.DomainItemTypeHierarchy

fun DomainItemTypeHierarchy.convertToProblemNode() : ProblemNode {
   // Ids are converted with toInt(), and a null id or parentId gives a null value.
   return ProblemNode(
        name = description,
        value1 = id?.toInt(),
        value2 = parentId?.toInt()
    )
}
