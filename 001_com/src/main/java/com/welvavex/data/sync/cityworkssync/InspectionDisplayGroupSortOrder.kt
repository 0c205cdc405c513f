package com.welvavex.data.sync.cityworkssync

/**
 * This class is responsible for the defined Sort Order for each group of attributes,
 * to ensure the sequence in which they are displayed in the form
 */
enum class InspectionDisplayGroupSortOrder(val position: Long) {
    /**
     * Groups sort by position: General and Location first, then 101 upward. Any position from 2 to
     * 100 would fall between Location and AssociatedAsset.
     */
    General(0),
    Location(1),
    AssociatedAsset(101),
    Attachments(102),
    Signatures(103),
    Costs(104),
    RelatedInspections(105),
    RelatedWorkOrders(106),
    RelatedServiceRequest(107),
    RelatedPllTask(108),
    UniversalCustomField(109)
}
