package tables.pelnetix

/**
 * A class defining the attributes and behaviors of a Service Request Template.
 */
data class CWServiceRequestTemplate (
    /**
     * Comments.
     */
    val comments: String?,
    /**
     * The default project SID for service requests associated to this template.
     */
    val defaultProjectSid: Long,
    /**
     * The description.
     */
    val description: String?,
    /**
     * The dispatch to for service requests associated to this template.
     */
    val dispatchTo: Long?,
    /**
     * The domain identifier.
     */
    val domainId: Long?,
    /**
     * A value indicating whether it is branching model.
     */
    val isBranchingModel: Long,
    /**
     * The priority.
     */
    val priority: String?,
    /**
     * The problem code.
     */
    val problemCode: String?,
    /**
     * The problem SID.
     */
    val problemSid: Long,
    /**
     * The request custom field category identifier.
     */
    val reqCustFieldCatId: Long,
    /**
     * The submit to SID for service requests associated to this template.
     */
    val submitTo: Long,
    /**
     * The domain item type identifier for service requests associated to this template.
     */
    val domainItemTypeId: String,
    val applyToEntity: String
)
