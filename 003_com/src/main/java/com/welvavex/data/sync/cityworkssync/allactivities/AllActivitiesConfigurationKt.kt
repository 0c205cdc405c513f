/*
 * Mutable id shared by the all-activities classification row and its form definition.
 */
@file:JvmName("AllActivitiesConfigurationKt")

package com.welvavex.data.sync.cityworkssync.allactivities

var allActivitiesClassificationFormDefinitionId = "-21001"
