/*
 * Pairs a domain item status id with a group id and turns that group id into one of a fixed set of
 * named groups. getGroupName passes the stored groupId to Name.fromId. That function maps the
 * strings "1" to "7" onto the seven known groups and returns UNKNOWN for null or any other value.
 */
package com.welvavex.data.repository.domainitem

class DomainItemStatusGroupData(val domainItemStatusId: String, val groupId: String) {
    /**
     * Prints both ids, for example DomainItemStatusGroupData{domainItemStatusId=a, groupId=3}.
     */
    override fun toString(): String {
        return "DomainItemStatusGroupData{domainItemStatusId=" + this.domainItemStatusId + ", groupId=" + this.groupId + '}'
    }

    fun getGroupName(): Name {
        return Name.Companion.fromId(groupId)
    }

    enum class Name(name: String, val id: String) {
        IN_PROGRESS("In Progress", "1"),
        FIELD_RELEVANT("Field Relevant", "2"),
        CLOSED("Closed", "3"),
        MOBILE_NOT_STARTED("Not Started", "4"),
        MOBILE_STARTED("Started", "5"),
        MOBILE_COMPLETED("Completed", "6"),
        MOBILE_FAILED("Failed", "7"),
        UNKNOWN("Failed", "-1");

        companion object {
            /**
             * Matching is an exact string comparison, so "6" gives MOBILE_COMPLETED, but " 6",
             * "06" or "8" fall through to UNKNOWN.
             */
            fun fromId(testId: String?): Name {
                if (testId != null) {
                    when (testId) {
                        "1" -> {
                            return IN_PROGRESS
                        }

                        "2" -> {
                            return FIELD_RELEVANT
                        }

                        "3" -> {
                            return CLOSED
                        }

                        "4" -> {
                            return MOBILE_NOT_STARTED
                        }

                        "5" -> {
                            return MOBILE_STARTED
                        }

                        "6" -> {
                            return MOBILE_COMPLETED
                        }

                        "7" -> {
                            return MOBILE_FAILED
                        }
                    }
                }
                return UNKNOWN
            }
        }
    }
}
