/*
 * Maps every user-visible text of the shared module to a key in one properties bundle on the class
 * path, and exposes each key as a typed resource object. The strings container holds single texts
 * and the plurals container holds quantity-dependent ones. Both containers pass the same class
 * loader and bundle path, so one set of bundle files must carry every key. A resource only records
 * its loader, bundle name and key; the ResourceText helpers fetch its text each time they are
 * called. Each key literal must match an entry in the properties file exactly, including case and
 * underscores, while the Kotlin property name is only the handle callers use.
 */
package com.welvavex.shared.resources

import dev.icerock.moko.resources.PluralsResource
import dev.icerock.moko.resources.ResourceContainer
import dev.icerock.moko.resources.StringResource

/**
 * The resource class that moko-resources generates for the shared module on the JVM. Each resource
 * names a key of the bundle `localization/SharedRes` (a properties file on the class path); plurals
 * hold one key per plural form, `<name>.one`, `<name>.other`.
 */
public object SharedRes {
  /**
   * Being const, this path is inlined into every string entry at compile time, so changing it here
   * moves all string lookups at once.
   */
  private const val stringsBundle: String = "localization/SharedRes"

  /**
   * The plural entry reads this constant rather than stringsBundle, so changing only this value
   * would send plural lookups to another bundle and leave every string entry where it is.
   */
  private const val pluralsBundle: String = "localization/SharedRes"

  /**
   * Kotlin creates this nested object, and all of the StringResource values in it, on the first
   * access to SharedRes.strings, not when SharedRes itself is loaded. Entries are in alphabetical
   * key order and each one is independent, so a new entry can go anywhere without changing the
   * others.
   */
  public object strings : ResourceContainer<StringResource> {
    /**
     * A getter rather than a stored value: each read returns the loader that loaded SharedRes, so
     * the bundle is searched on the same class path as this object. Every entry below captures
     * that loader once, when the strings object is built.
     */
    override val resourcesClassLoader: ClassLoader
      get() = SharedRes::class.java.classLoader

    /**
     * A typical call is text(SharedRes.strings.account) or SharedRes.strings.account.text(). With
     * no arguments, either call returns the stored text unchanged, so a percent sign in it is
     * shown as is and not read as a format specifier.
     */
    public val account: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "account")

    /**
     * activities and activity are two unrelated keys, not forms of one plural. The caller decides
     * which to show; a choice driven by a count would go through the plurals container instead.
     */
    public val activities: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "activities")

    public val activity: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "activity")

    /**
     * If this label holds format placeholders, callers must pass a matching argument for each one
     * to text. String.format throws MissingFormatArgumentException when a placeholder has no
     * argument, and it silently ignores surplus arguments.
     */
    public val activity_card_create_date: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "activity_card_create_date")

    /**
     * This is a separate key from activity_card_create_date, so editing the text of one card date
     * label leaves the other unchanged.
     */
    public val activity_card_due_date: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "activity_card_due_date")

    /**
     * Like every entry here, the text is fetched again on each text call and is not cached in this
     * field, which holds only the key.
     */
    public val activity_map_service_description: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "activity_map_service_description")

    /**
     * actual_finish and actual_start sit next to each other only because of alphabetical order.
     * They are looked up separately, and each needs its own entry in every language file.
     */
    public val actual_finish: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "actual_finish")

    public val actual_start: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "actual_start")

    /**
     * If this warning is shown with the limit passed as an argument, the number is formatted under
     * Locale.getDefault() inside text. For example, 1000 with %,d reads 1,000 under an English
     * locale and 1.000 under a German one.
     */
    public val add_asset_max_limit_exceeded_warning: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "add_asset_max_limit_exceeded_warning")

    public val add_material: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "add_material")

    /**
     * add_material_cost and add_material_costs differ by one letter and are separate entries.
     * Picking the wrong one still compiles, so only the text on screen shows the mix-up.
     */
    public val add_material_cost: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "add_material_cost")

    public val add_material_costs: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "add_material_costs")

    public val address: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "address")

    /**
     * all and the all_ entries that follow are independent keys, so a translator has to supply
     * each one even where the wording overlaps.
     */
    public val all: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "all")

    public val all_activities: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "all_activities")

    public val all_asset: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "all_asset")

    public val all_crew: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "all_crew")

    public val all_dates: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "all_dates")

    /**
     * apartment_num, address, city, state, zipcode and district each label one address part. None
     * of them is built from another, so the order in which they appear on screen is up to the
     * caller.
     */
    public val apartment_num: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "apartment_num")

    public val asset: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "asset")

    public val assign_material_source: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "assign_material_source")

    public val assigned_to: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "assigned_to")

    public val associate_costs: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "associate_costs")

    public val associated_assets: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "associated_assets")

    public val associated_forms: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "associated_forms")

    public val attach: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "attach")

    public val attachments: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "attachments")

    /**
     * Plain back is separate from the five back_to_ entries that follow. There is one key per
     * target, not one text with an argument, so each language can phrase the target in its own
     * word order.
     */
    public val back: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "back")

    public val back_to_asset_group: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "back_to_asset_group")

    public val back_to_asset_type: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "back_to_asset_type")

    public val back_to_category: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "back_to_category")

    public val back_to_feature_types: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "back_to_feature_types")

    public val back_to_layers: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "back_to_layers")

    /**
     * The caller_ keys form a group of four labels that share only their prefix. Each still
     * resolves on its own.
     */
    public val caller_information: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "caller_information")

    public val caller_time: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "caller_time")

    public val caller_title: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "caller_title")

    public val caller_type: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "caller_type")

    /**
     * cancel and cancel_sync are distinct keys; the second is not cancel plus a suffix built at
     * run time.
     */
    public val cancel: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "cancel")

    public val cancel_sync: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "cancel_sync")

    /**
     * Keys prefixed case_ cover case screens. Within them, case_task_ and case_violation_ form two
     * sub-groups whose members are each looked up individually.
     */
    public val case_accepted_by: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_accepted_by")

    public val case_comments: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_comments")

    public val case_date_created: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_date_created")

    public val case_location: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_location")

    public val case_number: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_number")

    public val case_tag: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_tag")

    /**
     * Three checklist labels share the case_task_checklist prefix. The bare one is itself a key,
     * not a prefix that the other two extend at run time.
     */
    public val case_task_checklist: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_checklist")

    public val case_task_checklist_result: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_checklist_result")

    public val case_task_checklist_text: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_checklist_text")

    /**
     * The four inspection request keys are separate entries. Any date, phone or name value shown
     * next to them is supplied by the caller, not by these resources.
     */
    public val case_task_inspection_request: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_inspection_request")

    public val case_task_inspection_request_date_and_time: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_inspection_request_date_and_time")

    public val case_task_inspection_request_phone: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_inspection_request_phone")

    public val case_task_inspection_request_requested_by: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_inspection_request_requested_by")

    public val case_task_location_notes: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_location_notes")

    public val case_task_my_tasks: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_my_tasks")

    public val case_task_related_case: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_related_case")

    public val case_task_result: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_result")

    public val case_task_target_end: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_target_end")

    public val case_task_target_start: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_target_start")

    public val case_task_task_type: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_task_type")

    public val case_task_unit: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_task_unit")

    public val case_title: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_title")

    /**
     * An error message for one case. As with every entry, its key must exist in the bundle for the
     * locale in use before text can return it.
     */
    public val case_unable_to_create_case_for_this_location: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_unable_to_create_case_for_this_location")

    public val case_violation_completed_by: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_violation_completed_by")

    public val case_violation_date_completed: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_violation_date_completed")

    public val case_violation_issued_by: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_violation_issued_by")

    public val case_violation_issued_date: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_violation_issued_date")

    /**
     * case_violation_my_violations and case_task_my_tasks are parallel labels for the two
     * sub-groups. They are kept under their own prefixes rather than among the my_ keys.
     */
    public val case_violation_my_violations: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_violation_my_violations")

    public val case_violation_related_case: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_violation_related_case")

    public val case_violation_remedial_text: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_violation_remedial_text")

    public val case_violation_select_violation_type: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_violation_select_violation_type")

    public val case_violation_title: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_violation_title")

    public val case_violation_violation_text: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_violation_violation_text")

    /**
     * case_violation_violation_type and case_violation_violations_type differ only by one letter.
     * They are two entries with independent texts.
     */
    public val case_violation_violation_type: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_violation_violation_type")

    public val case_violation_violations_type: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "case_violation_violations_type")

    public val cell_phone: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "cell_phone")

    public val city: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "city")

    /**
     * closest_first and closest_last form an opposing pair of sort labels. A screen offering both
     * needs both keys present.
     */
    public val closest_first: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "closest_first")

    public val closest_last: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "closest_last")

    public val comments: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "comments")

    /**
     * complete and completed are separate keys; undo_complete and projected_complete further down
     * are also unrelated to them.
     */
    public val complete: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "complete")

    public val completed: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "completed")

    public val confirm_materials: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "confirm_materials")

    public val confirm_remove: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "confirm_remove")

    public val contractor: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "contractor")

    /**
     * contractor_billable is its own key and is not derived from contractor with a suffix.
     */
    public val contractor_billable: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "contractor_billable")

    public val costs: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "costs")

    public val create: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "create")

    public val create_activity: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "create_activity")

    /**
     * The three prompt_type_confirmation keys, for case, sr and wo, differ only in their prefix.
     * Each needs its own translation.
     */
    public val create_case_prompt_type_confirmation: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "create_case_prompt_type_confirmation")

    /**
     * The create_related_ run has six keys. create_related_work_order and create_related_workorder
     * both exist as separate entries, each resolving its own text.
     */
    public val create_related_activity: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "create_related_activity")

    public val create_related_case: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "create_related_case")

    public val create_related_inspection: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "create_related_inspection")

    public val create_related_sr: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "create_related_sr")

    public val create_related_work_order: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "create_related_work_order")

    public val create_related_workorder: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "create_related_workorder")

    public val create_sr_prompt_type_confirmation: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "create_sr_prompt_type_confirmation")

    public val create_status: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "create_status")

    public val create_wo_prompt_type_confirmation: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "create_wo_prompt_type_confirmation")

    public val crew: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "crew")

    /**
     * custom_fields and universal_custom_fields are unrelated keys that sit apart in alphabetical
     * order.
     */
    public val custom_fields: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "custom_fields")

    public val date: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "date")

    /**
     * day_phone is one of five phone-type labels, together with cell_phone, work_phone,
     * other_phone and fax. Each is looked up separately.
     */
    public val day_phone: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "day_phone")

    public val default_crew: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "default_crew")

    public val delete: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "delete")

    public val description: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "description")

    public val details: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "details")

    public val directions: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "directions")

    /**
     * discard_local_draft is an ordinary string entry. Nothing in this object ties it to any draft
     * data.
     */
    public val discard_local_draft: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "discard_local_draft")

    /**
     * dispatch_to and dispatch_to_date are two keys. Any date shown after the second is supplied
     * by the caller or through format arguments.
     */
    public val dispatch_to: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "dispatch_to")

    public val dispatch_to_date: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "dispatch_to_date")

    public val display_name: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "display_name")

    public val distance: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "distance")

    public val district: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "district")

    /**
     * document_upload_failure and its versioning_not_allowed variant are two entries, so the
     * caller chooses which one matches the failure.
     */
    public val document_upload_failure: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "document_upload_failure")

    public val document_upload_failure_versioning_not_allowed: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "document_upload_failure_versioning_not_allowed")

    public val documents: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "documents")

    public val documents_select_file: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "documents_select_file")

    /**
     * Seven dpd_workflow_ keys for labels and group descriptions sit together here. Their names
     * mirror the keys exactly, so a new entry must use the same literal in the properties file.
     */
    public val dpd_workflow_associated_models_attribute_definition_label: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "dpd_workflow_associated_models_attribute_definition_label")

    public val dpd_workflow_comment_attribute_definition_label: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "dpd_workflow_comment_attribute_definition_label")

    public val dpd_workflow_comment_attribute_display_group_description: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "dpd_workflow_comment_attribute_display_group_description")

    public val dpd_workflow_comment_domain_item_classification_label: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "dpd_workflow_comment_domain_item_classification_label")

    public val dpd_workflow_comment_domain_item_displayname: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "dpd_workflow_comment_domain_item_displayname")

    public val dpd_workflow_default_attribute_display_group_description: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "dpd_workflow_default_attribute_display_group_description")

    public val dpd_workflow_main_section_attribute_display_group_description: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "dpd_workflow_main_section_attribute_display_group_description")

    /**
     * duplicate is a key like any other; its name has no effect on the lookup.
     */
    public val duplicate: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "duplicate")

    public val each_asset: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "each_asset")

    public val edit: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "edit")

    /**
     * edit_in_browser, open_in_web_app and open_bcf_topic_in_web are three separate keys, each
     * with its own text in every language.
     */
    public val edit_in_browser: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "edit_in_browser")

    public val edit_material: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "edit_material")

    public val edit_material_cost: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "edit_material_cost")

    public val email: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "email")

    public val employee: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "employee")

    public val entity: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "entity")

    public val equipment: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "equipment")

    /**
     * equipment_cost_id, labor_cost_id and material_cost_id follow one pattern but are independent
     * keys, so renaming one in the bundle leaves the others working.
     */
    public val equipment_cost_id: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "equipment_cost_id")

    /**
     * This body text and the _title entry below make a pair. A dialog that uses both needs both
     * keys present in the bundle.
     */
    public val er_only_invalid_assets_selected: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "er_only_invalid_assets_selected")

    public val er_only_invalid_assets_selected_title: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "er_only_invalid_assets_selected_title")

    public val explanation: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "explanation")

    public val facility_id: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "facility_id")

    public val fax: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "fax")

    /**
     * The filter_ keys are labels for list filters and orderings. The two description entries are
     * an a-to-z and z-to-a pair.
     */
    public val filter_description_a_to_z: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "filter_description_a_to_z")

    public val filter_description_z_to_a: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "filter_description_z_to_a")

    public val filter_in_my_court: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "filter_in_my_court")

    public val filter_initiated_by_me: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "filter_initiated_by_me")

    /**
     * The filter_option_ keys are a separate sub-group from filter_ even though they share the
     * first word; the two date_created entries are a first and last pair.
     */
    public val filter_option_date_created_description_first: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "filter_option_date_created_description_first")

    public val filter_option_date_created_description_last: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "filter_option_date_created_description_last")

    public val filter_option_date_last_opened: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "filter_option_date_last_opened")

    public val finish_date: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "finish_date")

    public val first_name: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "first_name")

    /**
     * Four fix_type_ labels, one per key. The caller picks the key, so adding a fix type means
     * adding both an entry here and a line in the properties file.
     */
    public val fix_type_dgps: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "fix_type_dgps")

    public val fix_type_gps: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "fix_type_gps")

    public val fix_type_rtk_fixed: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "fix_type_rtk_fixed")

    public val fix_type_rtk_float: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "fix_type_rtk_float")

    public val follow_up_call: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "follow_up_call")

    public val general: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "general")

    public val geometry: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "geometry")

    /**
     * hours and hours_distributed_among_tasks are unrelated lookups. The second matches the
     * materials_distributed_among_tasks entry further down in form only.
     */
    public val hours: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "hours")

    public val hours_distributed_among_tasks: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "hours_distributed_among_tasks")

    public val initiated_by: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "initiated_by")

    public val inspected_by: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "inspected_by")

    public val inspection: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "inspection")

    public val inspection_date: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "inspection_date")

    public val inspection_location: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "inspection_location")

    public val inspection_name: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "inspection_name")

    public val instructions: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "instructions")

    /**
     * integration_login_failed, login_credentials_unavailable and log_out_message are three
     * unrelated texts that happen to concern sign-in.
     */
    public val integration_login_failed: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "integration_login_failed")

    /**
     * invalid_assets_dialog_text and invalid_assets_dialog_title form another title and body pair,
     * separate from the er_only_ pair above.
     */
    public val invalid_assets_dialog_text: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "invalid_assets_dialog_text")

    public val invalid_assets_dialog_title: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "invalid_assets_dialog_title")

    public val investigation: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "investigation")

    public val investigation_date: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "investigation_date")

    public val job_code: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "job_code")

    public val labor: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "labor")

    public val labor_cost_id: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "labor_cost_id")

    /**
     * Eight labor_rate_ labels, one key per rate kind. The rate values themselves do not come from
     * these resources.
     */
    public val labor_rate_benefit: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "labor_rate_benefit")

    public val labor_rate_holiday: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "labor_rate_holiday")

    public val labor_rate_other: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "labor_rate_other")

    public val labor_rate_overhead: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "labor_rate_overhead")

    public val labor_rate_overtime: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "labor_rate_overtime")

    public val labor_rate_regular: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "labor_rate_regular")

    public val labor_rate_shift_drift: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "labor_rate_shift_drift")

    public val labor_rate_standby: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "labor_rate_standby")

    /**
     * first_name and last_name are separate keys, and their order on screen is set by the caller,
     * not by this object.
     */
    public val last_name: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "last_name")

    public val level_id: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "level_id")

    public val locate: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "locate")

    public val location: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "location")

    public val log_out_message: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "log_out_message")

    public val login_credentials_unavailable: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "login_credentials_unavailable")

    public val make_private: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "make_private")

    /**
     * map is a single short key. Its text is found through the same class loader and bundle path
     * as every other entry.
     */
    public val map: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "map")

    public val markup: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "markup")

    public val material: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "material")

    public val material_cost_id: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "material_cost_id")

    public val materials: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "materials")

    /**
     * materials_assigned_to_task and materials_distributed_among_tasks differ in number, task
     * against tasks. They are separate entries.
     */
    public val materials_assigned_to_task: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "materials_assigned_to_task")

    public val materials_distributed_among_tasks: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "materials_distributed_among_tasks")

    public val more: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "more")

    /**
     * The four my_ keys are parallel list titles; my_workorders is spelled without an underscore
     * inside its last word, and the properties file must use the same spelling.
     */
    public val my_cases: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "my_cases")

    public val my_inspections: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "my_inspections")

    public val my_service_requests: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "my_service_requests")

    public val my_workorders: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "my_workorders")

    public val next: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "next")

    public val no: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "no")

    /**
     * no_network_connection and site_unavailable_error_msg further down are distinct error texts;
     * neither is chosen automatically by this object.
     */
    public val no_network_connection: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "no_network_connection")

    public val none: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "none")

    public val observations: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "observations")

    public val open_bcf_topic_in_web: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "open_bcf_topic_in_web")

    public val open_in_web_app: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "open_in_web_app")

    public val operator: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "operator")

    public val other_phone: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "other_phone")

    public val owner: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "owner")

    /**
     * This key describes a sync step but starts with another word, so it sits here under p in
     * alphabetical order rather than among the sync_ entries.
     */
    public val pelnetix_sync_uploading_attachments: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "pelnetix_sync_uploading_attachments")

    /**
     * pending_sync_status and pending_sync_status_create are two entries, so a caller can show a
     * different text for pending creations.
     */
    public val pending_sync_status: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "pending_sync_status")

    public val pending_sync_status_create: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "pending_sync_status_create")

    /**
     * Four position summary keys: area, line, and two for points, one for latitude and longitude
     * and one for x and y. If the coordinates are passed as Double arguments, the default locale
     * decides the decimal separator, so 1.5 with %.1f shows as 1,5 under a German locale.
     */
    public val position_area_summary: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "position_area_summary")

    public val position_line_summary: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "position_line_summary")

    public val position_point_summary_latlong: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "position_point_summary_latlong")

    public val position_point_summary_xy: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "position_point_summary_xy")

    /**
     * predefined_instructions and instructions are separate keys with independent texts.
     */
    public val predefined_instructions: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "predefined_instructions")

    public val priority: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "priority")

    /**
     * project, project_admin, project_location and project_target_date each resolve alone. The
     * bare project key is not combined with the others at run time.
     */
    public val project: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "project")

    public val project_admin: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "project_admin")

    public val project_location: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "project_location")

    public val project_target_date: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "project_target_date")

    /**
     * The projected_ keys include both projected_start and projected_start_date_time, which are
     * two separate entries.
     */
    public val projected_complete: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "projected_complete")

    public val projected_finish: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "projected_finish")

    public val projected_start: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "projected_start")

    public val projected_start_date_time: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "projected_start_date_time")

    public val rates: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "rates")

    public val recommendations: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "recommendations")

    /**
     * Four related_ list titles. Each pairs with a create_related_ key above by subject only;
     * there is no link between them in code.
     */
    public val related_cases: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "related_cases")

    public val related_inspections: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "related_inspections")

    public val related_service_requests: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "related_service_requests")

    public val related_work_orders: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "related_work_orders")

    /**
     * remove_asset_from_domain_item and confirm_remove are separate texts, so a confirmation flow
     * needs both keys present.
     */
    public val remove_asset_from_domain_item: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "remove_asset_from_domain_item")

    public val rename_or_notes: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "rename_or_notes")

    public val repairs: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "repairs")

    public val resolution: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "resolution")

    public val response: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "response")

    public val review_materials: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "review_materials")

    /**
     * save, cancel, yes, no and next are short action labels, each with its own key;
     * settings_dialog_ok further down is also independent of yes.
     */
    public val save: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "save")

    public val saved_filter: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "saved_filter")

    /**
     * select_a_template and select_template are two different keys, and each select_*_template
     * entry that follows names its own target.
     */
    public val select_a_template: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "select_a_template")

    public val select_asset_group: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "select_asset_group")

    public val select_asset_type: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "select_asset_type")

    public val select_case_template: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "select_case_template")

    public val select_category: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "select_category")

    public val select_feature_type: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "select_feature_type")

    public val select_form_template: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "select_form_template")

    public val select_inspection_template: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "select_inspection_template")

    public val select_layer: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "select_layer")

    /**
     * select_one_asset_for_this_item and select_one_task_for_this_item are parallel prompts whose
     * keys differ in one word.
     */
    public val select_one_asset_for_this_item: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "select_one_asset_for_this_item")

    public val select_one_task_for_this_item: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "select_one_task_for_this_item")

    public val select_template: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "select_template")

    public val select_workorder_template: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "select_workorder_template")

    public val service_request: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "service_request")

    /**
     * settings_dialog_ok is separate from yes and from any other confirmation text, so translating
     * one leaves the others unchanged.
     */
    public val settings_dialog_ok: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "settings_dialog_ok")

    public val signature: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "signature")

    public val site_unavailable_error_msg: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "site_unavailable_error_msg")

    /**
     * sort_direction_high_to_low and sort_direction_low_to_high are an opposing pair, separate
     * from closest_first and closest_last.
     */
    public val sort_direction_high_to_low: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sort_direction_high_to_low")

    public val sort_direction_low_to_high: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sort_direction_low_to_high")

    /**
     * splittable_material_info is a single entry. Any quantities it mentions would arrive as
     * format arguments, which must match its placeholders.
     */
    public val splittable_material_info: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "splittable_material_info")

    public val start_date: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "start_date")

    public val state: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "state")

    public val status: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "status")

    public val storeroom: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "storeroom")

    /**
     * storeroom_stock_invisible and its _column variant are two keys with independent texts.
     */
    public val storeroom_stock_invisible: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "storeroom_stock_invisible")

    public val storeroom_stock_invisible_column: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "storeroom_stock_invisible_column")

    public val submit_to: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "submit_to")

    public val supervisor: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "supervisor")

    /**
     * sync, sync_config and sync_maps are short labels, separate from the long progress texts in
     * the sync_fetching_ and sync_task_name_ runs.
     */
    public val sync: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync")

    public val sync_config: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_config")

    /**
     * sync_downloading_offline_maps and its with_progress variant are two entries. Only a call to
     * text with arguments formats the second one, so calling it without arguments returns any
     * placeholder unfilled.
     */
    public val sync_downloading_offline_maps: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_downloading_offline_maps")

    public val sync_downloading_offline_maps_with_progress: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_downloading_offline_maps_with_progress")

    /**
     * The sync_fetching_ run holds progress texts, one key per fetch step. Several topics also
     * appear in the sync_task_name_ run as separate keys, so editing one text does not change its
     * counterpart.
     */
    public val sync_fetching_applications: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_applications")

    public val sync_fetching_basemap_definitions: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_basemap_definitions")

    public val sync_fetching_crew_cost_and_activity_templates: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_crew_cost_and_activity_templates")

    public val sync_fetching_domain_item_classifications: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_domain_item_classifications")

    public val sync_fetching_domainitemtype_maplayer: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_domainitemtype_maplayer")

    public val sync_fetching_esri_auth_tokens: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_esri_auth_tokens")

    public val sync_fetching_feature_layer_definitions: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_feature_layer_definitions")

    /**
     * These two keys contain the word fetching twice, and the properties file must spell them the
     * same way for the lookup to succeed.
     */
    public val sync_fetching_fetching_pelnetix_service_request_problem_nodes: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_fetching_pelnetix_service_request_problem_nodes")

    public val sync_fetching_fetching_pelnetix_service_request_templates: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_fetching_pelnetix_service_request_templates")

    public val sync_fetching_form_definitions_and_related_configs: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_form_definitions_and_related_configs")

    public val sync_fetching_global_parameters: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_global_parameters")

    public val sync_fetching_organisational_units: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_organisational_units")

    public val sync_fetching_pelnetix_activities: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_pelnetix_activities")

    public val sync_fetching_pelnetix_cases: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_pelnetix_cases")

    public val sync_fetching_pelnetix_config: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_pelnetix_config")

    public val sync_fetching_pelnetix_global_preference: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_pelnetix_global_preference")

    public val sync_fetching_pelnetix_inspection_templates: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_pelnetix_inspection_templates")

    public val sync_fetching_pelnetix_inspections: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_pelnetix_inspections")

    public val sync_fetching_pelnetix_licenses: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_pelnetix_licenses")

    public val sync_fetching_pelnetix_map_config: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_pelnetix_map_config")

    public val sync_fetching_pelnetix_relatedactivities: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_pelnetix_relatedactivities")

    public val sync_fetching_pelnetix_servicerequests: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_pelnetix_servicerequests")

    public val sync_fetching_pelnetix_storeroom_stock: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_pelnetix_storeroom_stock")

    public val sync_fetching_pelnetix_storerooms: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_pelnetix_storerooms")

    public val sync_fetching_pelnetix_templates: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_pelnetix_templates")

    public val sync_fetching_pelnetix_workorders: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_pelnetix_workorders")

    public val sync_fetching_project_statuses: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_project_statuses")

    public val sync_fetching_unity_domain_items: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_unity_domain_items")

    public val sync_fetching_universal_custom_fields: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_universal_custom_fields")

    public val sync_fetching_user_accounts: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_user_accounts")

    public val sync_fetching_user_groups: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_user_groups")

    public val sync_fetching_workflows_in_my_court: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_workflows_in_my_court")

    public val sync_fetching_workorder_templates: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_fetching_workorder_templates")

    /**
     * sync_finishing_config_sync, together with the two sync_initialising_ keys below it, is a
     * standalone progress text and not part of the sync_fetching_ run.
     */
    public val sync_finishing_config_sync: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_finishing_config_sync")

    public val sync_geodatabases: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_geodatabases")

    public val sync_initialising_pelnetix_sync: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_initialising_pelnetix_sync")

    public val sync_initialising_projects_sync: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_initialising_projects_sync")

    public val sync_maps: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_maps")

    public val sync_perform_integration_login: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_perform_integration_login")

    /**
     * sync_pushing_ is the only pushing key among the sync_ progress texts.
     */
    public val sync_pushing_pelnetix_activities: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_pushing_pelnetix_activities")

    /**
     * sync_running_pending_operations is a plain entry with no arguments expected from this
     * object's point of view.
     */
    public val sync_running_pending_operations: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_running_pending_operations")

    /**
     * The sync_task_name_ run gives one label per named sync step, in alphabetical order rather
     * than in the order the steps run.
     */
    public val sync_task_name_applications: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_applications")

    public val sync_task_name_cases_pull: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_cases_pull")

    public val sync_task_name_check_offline_map_areas: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_check_offline_map_areas")

    public val sync_task_name_config_pull: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_config_pull")

    public val sync_task_name_domain_item_classifications: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_domain_item_classifications")

    public val sync_task_name_download_offline_maps: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_download_offline_maps")

    public val sync_task_name_download_user_groups: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_download_user_groups")

    public val sync_task_name_download_users: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_download_users")

    /**
     * Nine sync_task_name_ keys share a second prefix. They are grouped only by that name; each is
     * looked up alone.
     */
    public val sync_task_name_ebuilder_finish_config_sync: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_ebuilder_finish_config_sync")

    public val sync_task_name_ebuilder_sync_config: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_ebuilder_sync_config")

    public val sync_task_name_ebuilder_sync_map_config: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_ebuilder_sync_map_config")

    public val sync_task_name_ebuilder_sync_map_data: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_ebuilder_sync_map_data")

    public val sync_task_name_ebuilder_sync_pending_operations: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_ebuilder_sync_pending_operations")

    public val sync_task_name_ebuilder_sync_project_statuses: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_ebuilder_sync_project_statuses")

    public val sync_task_name_ebuilder_sync_projects: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_ebuilder_sync_projects")

    public val sync_task_name_ebuilder_sync_workflows_in_my_court: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_ebuilder_sync_workflows_in_my_court")

    public val sync_task_name_ebuilder_sync_workflows_in_my_court_and_details: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_ebuilder_sync_workflows_in_my_court_and_details")

    public val sync_task_name_esri_attachment_delete_expired: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_esri_attachment_delete_expired")

    public val sync_task_name_esri_auth_token: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_esri_auth_token")

    public val sync_task_name_esri_base_layer_def: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_esri_base_layer_def")

    public val sync_task_name_esri_feature_layer_defs: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_esri_feature_layer_defs")

    public val sync_task_name_fetch_smartforms_url: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_fetch_smartforms_url")

    public val sync_task_name_finish_config_sync: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_finish_config_sync")

    public val sync_task_name_geodatabases: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_geodatabases")

    /**
     * sync_task_name_get_token_payload and its _tid variant are two entries with independent
     * texts.
     */
    public val sync_task_name_get_token_payload: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_get_token_payload")

    public val sync_task_name_get_token_payload_tid: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_get_token_payload_tid")

    public val sync_task_name_global_parameters: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_global_parameters")

    public val sync_task_name_global_preference_pull: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_global_preference_pull")

    public val sync_task_name_initialise_sync: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_initialise_sync")

    public val sync_task_name_inspections_pull: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_inspections_pull")

    public val sync_task_name_licence_check: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_licence_check")

    public val sync_task_name_map_config_pull: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_map_config_pull")

    public val sync_task_name_organisational_units: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_organisational_units")

    public val sync_task_name_prepare_config_db: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_prepare_config_db")

    public val sync_task_name_refresh_unity_token: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_refresh_unity_token")

    public val sync_task_name_related_activities_pull: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_related_activities_pull")

    public val sync_task_name_saved_filters: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_saved_filters")

    public val sync_task_name_service_requests_pull: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_service_requests_pull")

    public val sync_task_name_smart_forms_attachment_push: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_smart_forms_attachment_push")

    public val sync_task_name_smart_forms_check_config_changes: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_smart_forms_check_config_changes")

    public val sync_task_name_smart_forms_definitions_pull: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_smart_forms_definitions_pull")

    public val sync_task_name_smart_forms_delete: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_smart_forms_delete")

    public val sync_task_name_smart_forms_pull: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_smart_forms_pull")

    public val sync_task_name_smart_forms_push: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_smart_forms_push")

    public val sync_task_name_stock_values_download: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_stock_values_download")

    public val sync_task_name_storeroom_domains_download: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_storeroom_domains_download")

    public val sync_task_name_sync_complete: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_sync_complete")

    public val sync_task_name_templates_pull: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_templates_pull")

    public val sync_task_name_tid_arcgis_login: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_tid_arcgis_login")

    public val sync_task_name_work_activities_push: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_work_activities_push")

    public val sync_task_name_work_activities_remove: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_work_activities_remove")

    public val sync_task_name_work_order_form_definition: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_work_order_form_definition")

    /**
     * sync_task_name_work_order_pull and sync_task_name_work_orders_pull differ by one letter.
     * Both exist as separate keys.
     */
    public val sync_task_name_work_order_pull: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_work_order_pull")

    public val sync_task_name_work_orders_pull: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_work_orders_pull")

    public val sync_task_name_workflow_pull: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "sync_task_name_workflow_pull")

    /**
     * task and tasks are separate keys rather than plural forms, like activity and activities.
     */
    public val task: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "task")

    public val tasks: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "tasks")

    public val template: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "template")

    public val three_d_model: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "three_d_model")

    /**
     * Seven tmm_subscription_type_ labels, one per key. The caller maps a subscription kind to the
     * matching entry.
     */
    public val tmm_subscription_type_decimeter: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "tmm_subscription_type_decimeter")

    public val tmm_subscription_type_free: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "tmm_subscription_type_free")

    public val tmm_subscription_type_gnss_receiver: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "tmm_subscription_type_gnss_receiver")

    public val tmm_subscription_type_meter: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "tmm_subscription_type_meter")

    public val tmm_subscription_type_precision: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "tmm_subscription_type_precision")

    public val tmm_subscription_type_precision_on_demand: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "tmm_subscription_type_precision_on_demand")

    public val tmm_subscription_type_submeter: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "tmm_subscription_type_submeter")

    public val todo: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "todo")

    public val type: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "type")

    /**
     * undo_complete is its own key and is not built from complete.
     */
    public val undo_complete: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "undo_complete")

    /**
     * units, units_accomplished and units_accomplished_description are three independent entries.
     */
    public val units: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "units")

    public val units_accomplished: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "units_accomplished")

    public val units_accomplished_description: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "units_accomplished_description")

    /**
     * Seven units_short_ abbreviations, one per unit. Each language file can give its own
     * abbreviation, and the caller chooses the key that matches the unit in use.
     */
    public val units_short_centimetre: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "units_short_centimetre")

    public val units_short_degree: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "units_short_degree")

    public val units_short_foot: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "units_short_foot")

    public val units_short_inch: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "units_short_inch")

    public val units_short_kilometre: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "units_short_kilometre")

    public val units_short_metre: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "units_short_metre")

    public val units_short_mile: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "units_short_mile")

    public val unity_maintain: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "unity_maintain")

    public val universal_custom_fields: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "universal_custom_fields")

    /**
     * user_version is a plain key. Any version value shown with it must be passed by the caller as
     * a format argument.
     */
    public val user_version: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "user_version")

    /**
     * The three view_ keys are parallel action labels with independent texts.
     */
    public val view_activity_details: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "view_activity_details")

    public val view_asset_details: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "view_asset_details")

    public val view_attachment: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "view_attachment")

    /**
     * The three wachs_chart_ keys supply a title and two axis labels as separate entries.
     */
    public val wachs_chart_title: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "wachs_chart_title")

    public val wachs_chart_x_axis: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "wachs_chart_x_axis")

    public val wachs_chart_y_axis: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "wachs_chart_y_axis")

    /**
     * wachs_unable_to_process_error stands apart from the chart labels in the same alphabetical
     * run.
     */
    public val wachs_unable_to_process_error: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "wachs_unable_to_process_error")

    /**
     * Eight weather_ labels, one per key. weather_low_high may carry two values; if it does, both
     * must be passed to text in placeholder order.
     */
    public val weather_condition: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "weather_condition")

    public val weather_humidity: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "weather_humidity")

    public val weather_location: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "weather_location")

    public val weather_low_high: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "weather_low_high")

    public val weather_precipitation: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "weather_precipitation")

    public val weather_temperature: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "weather_temperature")

    public val weather_wind_direction: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "weather_wind_direction")

    public val weather_wind_speed: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "weather_wind_speed")

    /**
     * wo_contract is a short key. The wo prefix matches create_wo_prompt_type_confirmation in name
     * only.
     */
    public val wo_contract: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "wo_contract")

    public val work_order: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "work_order")

    public val work_phone: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "work_phone")

    public val yes: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "yes")

    public val zipcode: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "zipcode")

    /**
     * zoom and zoom_to_location are the last two string entries, with independent texts.
     */
    public val zoom: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "zoom")

    public val zoom_to_location: StringResource = StringResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = stringsBundle, key = "zoom_to_location")

  }

  /**
   * Holds the quantity-dependent texts. A plural reaches the ResourceText helpers only through the
   * StringDesc form, because the other text helpers accept a StringResource and not a
   * PluralsResource.
   */
  public object plurals : ResourceContainer<PluralsResource> {
    /**
     * Same loader as the strings container, so strings and plurals are searched on one class path.
     */
    override val resourcesClassLoader: ClassLoader
      get() = SharedRes::class.java.classLoader

    /**
     * The only plural entry. Every language file needs an entry under this name for each plural
     * form that language uses, or the lookup for that form fails.
     */
    public val create_work_activity_plural: PluralsResource = PluralsResource(resourcesClassLoader = resourcesClassLoader,
        bundleName = pluralsBundle, key = "create_work_activity_plural")

  }
}
