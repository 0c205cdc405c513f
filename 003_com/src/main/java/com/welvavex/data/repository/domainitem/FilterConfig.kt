/*
 * Holds a serializable filter setup for a domain item list, made of filter options, a list type,
 * several ids and a text filter. getFilterableAttributesForUser narrows the options for one user
 * and remembers the result per user id. The map is tied to the exact list instance it was built
 * from. getFilterCount and isReset read that per-user list to count active filters. isReset also
 * requires the text filter to be empty.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.cache.ConfigCacheInterface
import kotlinx.serialization.Serializable
import tables.user.UserAccount

@Serializable
data class FilterConfig(
  val filterableAttributes: List<FilterOption>? = null,
  val type: DomainItemListType? = null,
  val parentWorkOrderTypeId: String? = null,
  val attributeDefinitionId: String? = null,
  private var filterableAttributesForUserMap: MutableMap<String, List<FilterOption>>? = null,
  val formDefinitionId: String? = null,
  val textFilter: String? = null,
  val classificationId: String? = null
) {
  /**
   * Not serialized, so it starts null after deserialization or copy(). That forces the per-user
   * map to be rebuilt on first use.
   */
  @kotlinx.serialization.Transient
  private var filterableAttributesForUserMapSource: List<FilterOption>? = null

  /**
   * Results are cached per user for this instance's lifetime, and are rebuilt when filterableAttributes differ from those they were built from.
   * A null userId returns null without caching. filterableAttributes must be non-null.
   */
  fun getFilterableAttributesForUser(userId: String?, configCache: ConfigCacheInterface): List<FilterOption>? {
    if (userId == null) return null

    // Uses reference identity, not equality. Assigning an equal but distinct list still discards
    // every cached user entry.
    if (filterableAttributesForUserMap == null || filterableAttributesForUserMapSource !== filterableAttributes) {
      filterableAttributesForUserMap = mutableMapOf()
      filterableAttributesForUserMapSource = filterableAttributes
    }

    val allowedFields = filterableAttributesForUserMap!![userId]
    if (allowedFields == null) {
      val forUser: MutableList<FilterOption> = mutableListOf()
      for (filterOption in filterableAttributes!!) {
        var notAssignedToOrSupervisor = true
        val columnName = filterOption.columnName ?: ""
        // The "assigned to" filter is only offered to supervisors (or when the user is unknown)
        if (columnName == DomainItemUtil.Property.assignedTo.toString()) {
          val userSet: Set<UserAccount>? = configCache.userAccountByUserIdCache.get(userId)
          // Only the first account in the user's set decides supervisor status.
          val userData = userSet?.first()
          notAssignedToOrSupervisor = userData == null || userData.is_supervisor
        }
        if (notAssignedToOrSupervisor) {
          forUser.add(filterOption)
        }
      }

      filterableAttributesForUserMap!![userId] = forUser
    }
    return filterableAttributesForUserMap!![userId]
  }

  fun isReset(userId: String, configCache: ConfigCacheInterface): Boolean {
    return getFilterCount(userId, configCache) == 0 && (textFilter.isNullOrEmpty())
  }

  fun getFilterCount(userId: String, configCache: ConfigCacheInterface): Int {
    // Passes displayCount as false, so an assigned-to option counts when any of its sub-items is
    // unchecked. isJustThisUserSelected is not used on this path.
    return _getFilterCount(type == DomainItemListType.CHILD_DOMAIN_ITEM, false, classificationId, parentWorkOrderTypeId, attributeDefinitionId, userId, configCache)
  }

  @Suppress("NestedBlockDepth")
  private fun _getFilterCount(isChildDomainItem: Boolean, displayCount: Boolean, classificationId: String?, parentDomainItemTypeId: String?, attributeDefinitionid: String?, userId: String, configCache: ConfigCacheInterface): Int {
    var filterCount = 0
    val filterableAttributesForUser = getFilterableAttributesForUser(userId, configCache)
    if (filterableAttributesForUser != null) {
      for (filterOption in filterableAttributesForUser) {
        var filterItems = filterOption.subFilterItems

        // The branches are exclusive, so each option adds at most one. A non-empty value wins over
        // dates and sub-items.
        if (!filterOption.value.isNullOrEmpty()) {
          filterCount++
        }
        else if (filterOption.fieldType == FieldType.FieldTypeDate && (filterOption.toDate != null || filterOption.fromDate != null)) {
          filterCount++
        }
        else if (filterOption.columnName.equals(DomainItemUtil.Property.assignedTo.toString(), ignoreCase = false)) {
          // An assigned-to option with no sub-items never counts, even when it sits in the
          // per-user list.
          if (filterItems == null) {
            continue
          }
          if (displayCount) {
            if (!filterOption.isJustThisUserSelected(userId)) {
              filterCount++
            }
          }
          else if (filterItems != null) {
            for (filterItem in filterItems) {
              if (!filterItem.isChecked) {
                filterCount++
                break
              }
            }
          }
        }
        else {
          if (filterItems != null) {
            // Stops at the first unchecked item. For items checked, unchecked, unchecked, the
            // option adds exactly one.
            for (filterItem in filterItems) {
              if (!filterItem.isChecked) {
                filterCount++
                break
              }
            }
          }
        }
      }
    }
    return filterCount
  }
}
