/*
 * Gives each inspection display group a sort position: General and Location take 0 and 1, and the
 * other groups run from 101 to 110.
 */
package com.welvavex.data.sync.cityworkssync

enum class InspectionDisplayGroupSortOrder(val position: Long) {
    General(0),
    Location(1),
    AssociatedAsset(position = 101),
    Attachments(position = 102),
    AssociatedForms(position = 103),
    Signatures(position = 104),
    Costs(position = 105),
    RelatedInspections(position = 106),
    RelatedWorkOrders(position = 107),
    RelatedServiceRequest(position = 108),
    RelatedPllTask(position = 109),
    UniversalCustomField(position = 110)
}
