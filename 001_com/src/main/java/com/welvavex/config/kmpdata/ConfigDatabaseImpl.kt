/*
 * Implements the configuration database on one SqlDriver, with one queries object per table. A few
 * of these objects also receive column adapters. The nested Schema object holds two routes to the
 * same table layout. create() builds every table for an empty database. migrate() brings an older
 * database forward through the numbered steps in migrateInternal, and can stop after chosen
 * versions to run AfterVersion callbacks. A fresh install and an upgraded install take different
 * routes, so the version number, the tables written by create() and the end result of all steps
 * must describe the same shape.
 */
package com.welvavex.config.kmpdata

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvavex.config.ConfigDatabase

import tables.action.ActionQueries
import tables.action.Action_DomainItemTypeQueries
import tables.action.Action_GroupQueries
import tables.action.Action_Require_Child_GroupQueries
import tables.action.Action_RoleQueries
import tables.action.Action_UserGroupQueries
import tables.apps.Application
import tables.apps.ApplicationQueries
import tables.apps.Application_DomainItemTypeQueries
import tables.apps.Application_WebMapConfigQueries
import tables.apps.ModuleIconQueries
import tables.apps.Module_DomainItemClassificationQueries
import tables.apps.OrganisationalUnitQueries
import tables.artifacts.ArtifactQueries
import tables.artifacts.ArtifactTypeQueries
import tables.bootstrap.Config_SyncQueries
import tables.bootstrap.GlobalParameterQueries
import tables.bootstrap.IdentityProviderQueries
import tables.bootstrap.LicensedFeatureQueries
import tables.bootstrap.Unity_SubscriptionsQueries
import tables.pelnetix.CWAssetAliasesQueries
import tables.pelnetix.CWBusinessCaseLabelQueries
import tables.pelnetix.CWCustomFieldQueries
import tables.pelnetix.CWEntityQueries
import tables.pelnetix.CWInspectionTemplateEntityTypeQueries
import tables.pelnetix.CWInspectionTemplateQueries
import tables.pelnetix.CWModuleQueries
import tables.pelnetix.CWServiceRequestTemplateQueries
import tables.pelnetix.CWViolationTypeQueries
import tables.pelnetix.CW_WOTemplateBaseQueries
import tables.pelnetix.PelnetixTemplateQuestionsQueries
import tables.pelnetix.CrewQueries
import tables.pelnetix.DomainItemTypeHierarchyQueries
import tables.pelnetix.MaterialQueries
import tables.pelnetix.StoreroomStockQueries
import tables.classification.CategoryQueries
import tables.classification.CategoryValueQueries
import tables.domain.DomainItemClassificationQueries
import tables.domain.DomainItemClassification_ActionQueries
import tables.domain.DomainItemTypeMapLayerQueries
import tables.domain.Domain_Item_Classification_RoleQueries
import tables.domain.RelationshipQueries
import tables.forms.AttributeDefinitionQueries
import tables.forms.AttributeDisplayGroupQueries
import tables.forms.DomainValue
import tables.forms.DomainValueQueries
import tables.forms.FormDefinition
import tables.forms.FormDefinitionQueries
import tables.map.CodedDomainValueQueries
import tables.map.FeatureLayerDefinitionQueries
import tables.map.FieldDefinitionQueries
import tables.map.MapLayerQueries
import tables.map.MapLayerSelectionQueries
import tables.map.MapLayerSubTypeQueries
import tables.map.MapServiceQueries
import tables.map.OfflineMapAreaQueries
import tables.map.OnlineBaseMapDefinitionQueries
import tables.scripts.ScriptChainQueries
import tables.scripts.ScriptQueries
import tables.tasks.DomainItemTaskQueries
import tables.user.UserAccountQueries
import tables.user.UserAccount_ApplicationQueries
import tables.user.UserAccount_LicensedFeatureQueries
import tables.user.UserAccount_OrganisationalUnitQueries
import tables.user.UserAccount_UserGroupQueries
import tables.user.UserGroupQueries
import tables.user.User_DomainItemTypeQueries
import tables.user.User_PreferenceQueries
import tables.user.User_RoleQueries
import tables.workflow.DomainItemStatusQueries
import tables.workflow.DomainItemStatus_GroupQueries
import tables.workflow.DomainItemTypeQueries
import tables.workflow.DomainItemType_ActionQueries
import tables.workflow.DomainItemType_DefaultActionQueries
import tables.workflow.FormDefinitionDomainItemStatusTypeQueries

/**
 * Transaction handling comes from TransacterImpl, built on the driver passed in, and every queries
 * property below is built on that same driver. The three adapter parameters carry column
 * conversions declared for Application, DomainValue and FormDefinition rows. Each adapter goes
 * only to the queries objects that take it in their constructor; every other object gets the
 * driver alone. All properties are assigned once, when the instance is built, and are never
 * reassigned afterwards.
 */
internal class ConfigDatabaseImpl(
  driver: SqlDriver,
  ApplicationAdapter: Application.Adapter,
  DomainValueAdapter: DomainValue.Adapter,
  FormDefinitionAdapter: FormDefinition.Adapter,
) : TransacterImpl(driver), ConfigDatabase {
  /**
   * Like every property below, this is a val created during construction and bound for good to the
   * driver given to the constructor, so a different driver needs a new instance rather than a
   * change to one property.
   */
  public override val actionQueries: ActionQueries = ActionQueries(driver)

  public override val action_DomainItemTypeQueries: Action_DomainItemTypeQueries =
      Action_DomainItemTypeQueries(driver)

  public override val action_GroupQueries: Action_GroupQueries = Action_GroupQueries(driver)

  public override val action_Require_Child_GroupQueries: Action_Require_Child_GroupQueries =
      Action_Require_Child_GroupQueries(driver)

  public override val action_RoleQueries: Action_RoleQueries = Action_RoleQueries(driver)

  public override val action_UserGroupQueries: Action_UserGroupQueries = Action_UserGroupQueries(
      driver)

  /**
   * One of only four objects here that takes an adapter besides the driver; ApplicationAdapter is
   * passed nowhere else in this class.
   */
  public override val applicationQueries: ApplicationQueries = ApplicationQueries(driver,
      ApplicationAdapter)

  public override val application_DomainItemTypeQueries: Application_DomainItemTypeQueries =
      Application_DomainItemTypeQueries(driver)

  public override val application_WebMapConfigQueries: Application_WebMapConfigQueries =
      Application_WebMapConfigQueries(driver)

  public override val artifactQueries: ArtifactQueries = ArtifactQueries(driver)

  public override val artifactTypeQueries: ArtifactTypeQueries = ArtifactTypeQueries(driver)

  public override val attributeDefinitionQueries: AttributeDefinitionQueries =
      AttributeDefinitionQueries(driver)

  public override val attributeDisplayGroupQueries: AttributeDisplayGroupQueries =
      AttributeDisplayGroupQueries(driver)

  public override val cWAssetAliasesQueries: CWAssetAliasesQueries = CWAssetAliasesQueries(driver)

  public override val cWBusinessCaseLabelQueries: CWBusinessCaseLabelQueries =
      CWBusinessCaseLabelQueries(driver)

  public override val cWCustomFieldQueries: CWCustomFieldQueries = CWCustomFieldQueries(driver)

  public override val cWEntityQueries: CWEntityQueries = CWEntityQueries(driver)

  public override val cWInspectionTemplateQueries: CWInspectionTemplateQueries =
      CWInspectionTemplateQueries(driver)

  public override val cWInspectionTemplateEntityTypeQueries: CWInspectionTemplateEntityTypeQueries =
      CWInspectionTemplateEntityTypeQueries(driver)

  public override val cWModuleQueries: CWModuleQueries = CWModuleQueries(driver)

  public override val cWServiceRequestTemplateQueries: CWServiceRequestTemplateQueries =
      CWServiceRequestTemplateQueries(driver)

  public override val cWViolationTypeQueries: CWViolationTypeQueries = CWViolationTypeQueries(driver)

  public override val cW_WOTemplateBaseQueries: CW_WOTemplateBaseQueries =
      CW_WOTemplateBaseQueries(driver)

  public override val categoryQueries: CategoryQueries = CategoryQueries(driver)

  public override val categoryValueQueries: CategoryValueQueries = CategoryValueQueries(driver)

  public override val pelnetixTemplateQuestionsQueries: PelnetixTemplateQuestionsQueries =
      PelnetixTemplateQuestionsQueries(driver)

  public override val codedDomainValueQueries: CodedDomainValueQueries =
      CodedDomainValueQueries(driver)

  public override val config_SyncQueries: Config_SyncQueries = Config_SyncQueries(driver)

  public override val crewQueries: CrewQueries = CrewQueries(driver)

  public override val domainItemClassificationQueries: DomainItemClassificationQueries =
      DomainItemClassificationQueries(driver)

  public override val domainItemClassification_ActionQueries: DomainItemClassification_ActionQueries
      = DomainItemClassification_ActionQueries(driver)

  public override val domainItemStatusQueries: DomainItemStatusQueries =
      DomainItemStatusQueries(driver)

  public override val domainItemStatus_GroupQueries: DomainItemStatus_GroupQueries =
      DomainItemStatus_GroupQueries(driver)

  public override val domainItemTaskQueries: DomainItemTaskQueries = DomainItemTaskQueries(driver)

  public override val domainItemTypeQueries: DomainItemTypeQueries = DomainItemTypeQueries(driver)

  public override val domainItemTypeHierarchyQueries: DomainItemTypeHierarchyQueries =
      DomainItemTypeHierarchyQueries(driver)

  public override val domainItemTypeMapLayerQueries: DomainItemTypeMapLayerQueries =
      DomainItemTypeMapLayerQueries(driver)

  public override val domainItemType_ActionQueries: DomainItemType_ActionQueries =
      DomainItemType_ActionQueries(driver)

  public override val domainItemType_DefaultActionQueries: DomainItemType_DefaultActionQueries =
      DomainItemType_DefaultActionQueries(driver)

  /**
   * DomainValueAdapter is handed only to this object; no other property receives it.
   */
  public override val domainValueQueries: DomainValueQueries = DomainValueQueries(driver,
      DomainValueAdapter)

  public override val domain_Item_Classification_RoleQueries: Domain_Item_Classification_RoleQueries =
      Domain_Item_Classification_RoleQueries(driver)

  public override val featureLayerDefinitionQueries: FeatureLayerDefinitionQueries =
      FeatureLayerDefinitionQueries(driver)

  public override val fieldDefinitionQueries: FieldDefinitionQueries = FieldDefinitionQueries(driver)

  /**
   * FormDefinitionAdapter is shared by this object and the one declared next; both get the same
   * adapter instance from the constructor.
   */
  public override val formDefinitionQueries: FormDefinitionQueries = FormDefinitionQueries(driver,
      FormDefinitionAdapter)

  /**
   * Receives FormDefinitionAdapter, the same instance given to formDefinitionQueries, rather than
   * an adapter of its own.
   */
  public override val formDefinitionDomainItemStatusTypeQueries:
      FormDefinitionDomainItemStatusTypeQueries =
      FormDefinitionDomainItemStatusTypeQueries(driver, FormDefinitionAdapter)

  public override val globalParameterQueries: GlobalParameterQueries = GlobalParameterQueries(driver)

  public override val identityProviderQueries: IdentityProviderQueries =
      IdentityProviderQueries(driver)

  public override val licensedFeatureQueries: LicensedFeatureQueries = LicensedFeatureQueries(driver)

  public override val mapLayerQueries: MapLayerQueries = MapLayerQueries(driver)

  public override val mapLayerSelectionQueries: MapLayerSelectionQueries =
      MapLayerSelectionQueries(driver)

  public override val mapLayerSubTypeQueries: MapLayerSubTypeQueries =
      MapLayerSubTypeQueries(driver)

  public override val mapServiceQueries: MapServiceQueries = MapServiceQueries(driver)

  public override val materialQueries: MaterialQueries = MaterialQueries(driver)

  public override val moduleIconQueries: ModuleIconQueries = ModuleIconQueries(driver)

  public override val module_DomainItemClassificationQueries:
      Module_DomainItemClassificationQueries = Module_DomainItemClassificationQueries(driver)

  public override val offlineMapAreaQueries: OfflineMapAreaQueries = OfflineMapAreaQueries(driver)

  public override val onlineBaseMapDefinitionQueries: OnlineBaseMapDefinitionQueries =
      OnlineBaseMapDefinitionQueries(driver)

  public override val organisationalUnitQueries: OrganisationalUnitQueries =
      OrganisationalUnitQueries(driver)

  public override val relationshipQueries: RelationshipQueries = RelationshipQueries(driver)

  public override val scriptQueries: ScriptQueries = ScriptQueries(driver)

  public override val scriptChainQueries: ScriptChainQueries = ScriptChainQueries(driver)

  public override val storeroomStockQueries: StoreroomStockQueries = StoreroomStockQueries(driver)

  public override val unity_SubscriptionsQueries: Unity_SubscriptionsQueries =
      Unity_SubscriptionsQueries(driver)

  public override val userAccountQueries: UserAccountQueries = UserAccountQueries(driver)

  public override val userAccount_ApplicationQueries: UserAccount_ApplicationQueries =
      UserAccount_ApplicationQueries(driver)

  public override val userAccount_LicensedFeatureQueries: UserAccount_LicensedFeatureQueries =
      UserAccount_LicensedFeatureQueries(driver)

  public override val userAccount_OrganisationalUnitQueries: UserAccount_OrganisationalUnitQueries =
      UserAccount_OrganisationalUnitQueries(driver)

  public override val userAccount_UserGroupQueries: UserAccount_UserGroupQueries =
      UserAccount_UserGroupQueries(driver)

  public override val userGroupQueries: UserGroupQueries = UserGroupQueries(driver)

  public override val user_DomainItemTypeQueries: User_DomainItemTypeQueries =
      User_DomainItemTypeQueries(driver)

  public override val user_PreferenceQueries: User_PreferenceQueries = User_PreferenceQueries(driver)

  public override val user_RoleQueries: User_RoleQueries = User_RoleQueries(driver)

  /**
   * Both routes return QueryResult.Value<Unit>, so each call finishes on the calling thread and
   * its result holds nothing to wait for. create() serves a database with no tables, and migrate()
   * serves one whose stored version is lower than the version below.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must be one more than the highest step k in migrateInternal, which is 79 here. A new step
    // needs this raised and create() changed to the same resulting shape, because a fresh install
    // runs create() only and never replays the steps.
    public override val version: Long
      get() = 80

    // Issues one CREATE statement per table, then the single index, and inserts no rows. Every
    // execute call passes null as the statement identifier, so the driver keeps no prepared
    // statement for reuse, and 0 as the parameter count, since nothing is bound. trimMargin
    // removes each line's leading whitespace up to and including the '|' mark, so the SQL sent
    // carries no Kotlin indentation. IF NOT EXISTS makes a statement do nothing when the table is
    // already there, which leaves that table's columns untouched.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // _id carries ON CONFLICT REPLACE, so an insert whose _id already exists first deletes the
      // old row and then writes the new one; any column the insert leaves out returns to its
      // default rather than keeping the earlier value. The last five columns have defaults,
      // matching the ALTER TABLE steps that added them, since SQLite will not add a NOT NULL
      // column without a non-null default.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Action (
          |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    description TEXT NOT NULL,
          |    tostatus_id TEXT,
          |    singleformonly INTEGER NOT NULL,
          |    scriptchain TEXT,
          |    actiontype TEXT,
          |    sortorder INTEGER NOT NULL DEFAULT 0,
          |    filter TEXT DEFAULT NULL,
          |    skipValidation INTEGER NOT NULL DEFAULT 0,
          |    requiresInternet INTEGER NOT NULL DEFAULT 0,
          |    requiresSignature INTEGER NOT NULL DEFAULT 0,
          |    canApplyOnCreate INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Keyed on both ids with REPLACE, so writing the same action and item type pair twice leaves
      // one row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Action_DomainItemType (
          |    action_id TEXT NOT NULL,
          |    domainitemtype_id TEXT NOT NULL,
          |    PRIMARY KEY (action_id, domainitemtype_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Same pattern as the table above: the pair is the key, and repeats of the same pair
      // collapse into one row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Action_Group (
          |    action_id TEXT NOT NULL,
          |    group_id TEXT NOT NULL,
          |    PRIMARY KEY (action_id, group_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // This table has no key and no unique constraint, so writing the same action_id and group_id
      // twice leaves two identical rows. Removing repeats is up to whatever writes here.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Action_Required_Child_Group (
          |    action_id TEXT NOT NULL,
          |    group_id TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // role_internal_name is part of the key but may be null. SQLite allows nulls in primary key
      // columns of an ordinary table and treats every null as distinct, so two rows for action A
      // with a null role_internal_name both stay, while two rows for A with the name R collapse to
      // the last one written. role_id is outside the key and is simply overwritten.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Action_Role (
          |    action_id TEXT NOT NULL,
          |    role_id TEXT,
          |    role_internal_name TEXT,
          |    PRIMARY KEY (action_id, role_internal_name) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Keyed on the action and user group pair; both are NOT NULL, so every row has a full key
      // and repeats always collapse.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Action_UserGroup (
          |    action_id TEXT NOT NULL,
          |    usergroup_id TEXT NOT NULL,
          |    PRIMARY KEY (action_id, usergroup_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // id is the replacing key. The defaults let an insert that omits newer columns still meet
      // NOT NULL: sync_status becomes 'SYNCED', supportsDocuments becomes 1, and rmEnabled,
      // supportsQueries and supportsGeometry become 0. lastCustomFieldsSync matches the name that
      // step 70 gives, in upgraded databases, to the lastDocumentUpdate column added in step 29.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Application (
          |    active INTEGER NOT NULL,
          |    configVersion INTEGER NOT NULL,
          |    defaultScreen TEXT,
          |    description TEXT,
          |    enabled INTEGER NOT NULL,
          |    filter TEXT,
          |    id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    rmEnabled INTEGER NOT NULL DEFAULT 0,
          |    shortCode TEXT,
          |    subTenant TEXT,
          |    toolTipText TEXT,
          |    version INTEGER,
          |    visible INTEGER NOT NULL,
          |    statusId INTEGER,
          |    statusName TEXT,
          |    documentRootId TEXT,
          |    parentAppId TEXT,
          |    targetDate TEXT,
          |    startDate TEXT,
          |    createdDate TEXT,
          |    supportsDocuments INTEGER NOT NULL DEFAULT 1,
          |    supportsQueries INTEGER NOT NULL DEFAULT 0,
          |    lastCustomFieldsSync TEXT,
          |    valuesJson TEXT,
          |    formDefinitionId TEXT,
          |    supportsGeometry INTEGER NOT NULL DEFAULT 0,
          |    applicationPicturePath TEXT,
          |    sync_status TEXT NOT NULL DEFAULT 'SYNCED',
          |    lastDetailsSync TEXT DEFAULT NULL,
          |    lastOpened TEXT DEFAULT NULL
          |)
          """.trimMargin(), 0)
      // Four key columns, two of them nullable. Because SQLite treats nulls as distinct in a key,
      // writing (A, T, null user, null parent) twice keeps two rows, while writing (A, T, U, 1)
      // twice keeps one.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Application_DomainItemType (
          |    application_id TEXT NOT NULL,
          |    domainitemtype_id TEXT NOT NULL,
          |    user_id TEXT,
          |    parent INTEGER,
          |    PRIMARY KEY (application_id, domainitemtype_id, parent, user_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // The key is applicationid plus webmapid, so one application can hold a row for each web
      // map. Upgraded databases reach this key in step 55; before that step, applicationid alone
      // was the key.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Application_WebMapConfig (
          |    applicationid TEXT NOT NULL,
          |    lastmodified INTEGER,
          |    webmapdefaultextent TEXT,
          |    webmapenabled INTEGER,
          |    webmapid TEXT,
          |    portalurl TEXT,
          |    clientId TEXT,
          |    title TEXT,
          |    thumbnail TEXT,
          |    PRIMARY KEY (applicationid, webmapid) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // INTEGER PRIMARY KEY makes id the table's rowid. It therefore accepts only integer values,
      // and an insert with a null id is given the next free number instead of replacing anything.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Artifact (
          |    active INTEGER  NOT NULL,
          |    description TEXT,
          |    external INTEGER NOT NULL DEFAULT 0,
          |    id INTEGER PRIMARY KEY ON CONFLICT REPLACE,
          |    mobile TEXT,
          |    name TEXT,
          |    releaseVersion TEXT,
          |    size INTEGER,
          |    status TEXT,
          |    type INTEGER,
          |    url TEXT,
          |    version INTEGER,
          |    wifi TEXT
          |)
          """.trimMargin(), 0)
      // id is the rowid here too, so the REPLACE rule fires only when an insert names an integer
      // id that is already present.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ArtifactType (
          |    active INTEGER NOT NULL,
          |    id INTEGER PRIMARY KEY ON CONFLICT REPLACE,
          |    description TEXT,
          |    version INTEGER
          |)
          """.trimMargin(), 0)
      // The key pairs formdefinition with id, so the same attribute id may appear once under each
      // form definition. standout, serverControlled and script have defaults, which lets older
      // inserts that omit them still succeed; standout and script match the defaults used by steps
      // 22 and 72.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AttributeDefinition (
          |    active INTEGER NOT NULL,
          |    aliasName TEXT,
          |    allowMultiSelect INTEGER NOT NULL,
          |    attributeDisplayGroup TEXT,
          |    cloneable INTEGER NOT NULL,
          |    columnName TEXT NOT NULL,
          |    config TEXT,
          |    defaultValue TEXT,
          |    dependentChanged TEXT,
          |    description TEXT,
          |    editable INTEGER NOT NULL,
          |    editableInEditMode INTEGER NOT NULL,
          |    formdefinition TEXT NOT NULL,
          |    id TEXT NOT NULL,
          |    length INTEGER NOT NULL,
          |    mandatory INTEGER NOT NULL,
          |    mapService TEXT,
          |    parent TEXT,
          |    parseValueRegex TEXT,
          |    referenceDataTable TEXT,
          |    serverControlled INTEGER NOT NULL DEFAULT 0,
          |    sortOrder INTEGER NOT NULL,
          |    supported INTEGER NOT NULL,
          |    type TEXT NOT NULL,
          |    version INTEGER,
          |    visibility INTEGER NOT NULL,
          |    weighting REAL,
          |    instructions TEXT,
          |    standout INTEGER NOT NULL DEFAULT 0,
          |    script TEXT DEFAULT NULL,
          |    PRIMARY KEY (formdefinition, id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Keyed on _id plus formdefinition. displayAsTab defaults to 1, the same default step 75
      // uses when it adds the column to upgraded databases.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AttributeDisplayGroup (
          |    _id TEXT NOT NULL,
          |    description TEXT NOT NULL,
          |    sortorder INTEGER NOT NULL,
          |    formdefinition TEXT NOT NULL,
          |    displayAsTab INTEGER NOT NULL DEFAULT 1,
          |    PRIMARY KEY (_id, formdefinition) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Both columns form the key and both may be null; a row with either value null never
      // replaces another row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWAssetAliases (
          |    assetName TEXT,
          |    aliasName TEXT,
          |    PRIMARY KEY (assetName, aliasName) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // labelId alone is the key and may be null, so rows with a null labelId all stay. busCaseId
      // and domainItemTypeId are NOT NULL but lie outside the key.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWBusinessCaseLabel (
          |    busCaseId INTEGER NOT NULL,
          |    caseTypeId INTEGER,
          |    createdBy INTEGER,
          |    labelDescription TEXT,
          |    labelId INTEGER,
          |    domainItemTypeId TEXT NOT NULL,
          |    labelText TEXT,
          |    parentId INTEGER,
          |    subTypeId INTEGER,
          |
          |    defaultAcceptedBy INTEGER,
          |    defaultAssignedTo INTEGER,
          |    defaultCaseStatus TEXT,
          |    defaultCaseStatusId INTEGER,
          |    defaultStatusCode TEXT,
          |
          |    PRIMARY KEY (labelId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Keyed on category plus custom field id. Step 14 recreates this same layout in upgraded
      // databases.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWCustomField (
          |    categoryId INTEGER,
          |    codeType TEXT,
          |    custFieldId INTEGER,
          |    custFieldName TEXT,
          |    custFieldType INTEGER,
          |    defaultValue TEXT,
          |    forceSortByCode INTEGER,
          |    isRequired INTEGER,
          |    isVisible INTEGER,
          |    linkFieldName TEXT,
          |    maxValue REAL,
          |    minValue REAL,
          |    sequenceId INTEGER,
          |    useCodeDesc TEXT,
          |    useCodeForDisplay INTEGER,
          |    applyToTable TEXT,
          |    PRIMARY KEY (categoryId, custFieldId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // code and module form the key. module is NOT NULL; a row with a null code never conflicts
      // with another.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWEntity (
          |    code TEXT,
          |    description TEXT,
          |    entityTableType INTEGER,
          |    entityUidField TEXT NOT NULL,
          |    mapLayerName TEXT,
          |    module TEXT NOT NULL,
          |    PRIMARY KEY (code, module) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // inspTemplateId is NOT NULL and the sole key, so every row has a full key and a repeat
      // write always replaces. This matches the table step 12 rebuilds.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWInspectionTemplate (
          |    description TEXT,
          |    domainItemTypeId TEXT NOT NULL,
          |    inspTemplateId INTEGER NOT NULL,
          |    inspTemplateName TEXT,
          |    isActive INTEGER,
          |    priority TEXT,
          |    qaModel INTEGER NOT NULL,
          |    submitToEmployeeSid INTEGER,
          |    submitToName TEXT,
          |    PRIMARY KEY (inspTemplateId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Both key columns are nullable, so a row lacking either value is never replaced by a later
      // write.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWInspectionTemplateEntityType (
          |    entityType TEXT,
          |    inspTemplateId INTEGER,
          |    templateQAModel INTEGER,
          |    PRIMARY KEY (entityType, inspTemplateId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // The table holds only its key, so rewriting an existing pair leaves the same row in place.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWModule (
          |    cwModule TEXT,
          |    cwModuleName TEXT,
          |    PRIMARY KEY (cwModule, cwModuleName) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // problemSid is the NOT NULL key. applyToEntity has a default because step 41 adds it as NOT
      // NULL to a table that may already have rows, and SQLite requires a default for that.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWServiceRequestTemplate (
          |    comments TEXT,
          |    defaultProjectSid INTEGER NOT NULL,
          |    description TEXT,
          |    dispatchTo INTEGER,
          |    domainId INTEGER,
          |    isBranchingModel INTEGER NOT NULL,
          |    priority TEXT,
          |    problemCode TEXT,
          |    problemSid INTEGER NOT NULL,
          |    reqCustFieldCatId INTEGER NOT NULL,
          |    submitTo INTEGER NOT NULL,
          |    domainItemTypeId TEXT NOT NULL,
          |    applyToEntity TEXT NOT NULL DEFAULT '',
          |    PRIMARY KEY (problemSid) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // violationId is the key but nullable, so rows without it pile up instead of replacing one
      // another.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CWViolationType (
          |    domainItemTypeId TEXT NOT NULL,
          |    remedialText TEXT,
          |    violationDesc TEXT,
          |    violationId INTEGER,
          |    violationText TEXT,
          |    violationType TEXT,
          |
          |    PRIMARY KEY (violationId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // The key spans applyToEntity, description and woTemplateId, so the same template id with
      // another description or entity is kept as a separate row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CW_WOTemplateBase (
          |    applyToEntity TEXT,
          |    description TEXT,
          |    instructions TEXT,
          |    priority TEXT,
          |    submitToEmployeeSid INTEGER,
          |    supervisorEmployeeSid INTEGER,
          |    woComments TEXT,
          |    woCustomFieldCatId INTEGER,
          |    woTemplateId INTEGER,
          |    workOrderTypeId TEXT,
          |    PRIMARY KEY (applyToEntity, description, woTemplateId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // id is a TEXT key here, not a rowid, so replacement compares the text values.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Category (
          |    active INTEGER NOT NULL,
          |    description TEXT,
          |    id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    sortOrder INTEGER NOT NULL,
          |    version INTEGER
          |)
          """.trimMargin(), 0)
      // Keyed on its own id, like Category. The category column is NOT NULL but has no declared
      // link to Category.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CategoryValue (
          |    active INTEGER NOT NULL,
          |    category TEXT NOT NULL,
          |    colour TEXT,
          |    description TEXT,
          |    highlight INTEGER NOT NULL,
          |    id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    precedence INTEGER NOT NULL,
          |    version INTEGER
          |)
          """.trimMargin(), 0)
      // templateId plus questionId is the key, the same layout step 47 creates for upgraded
      // databases.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS PelnetixTemplateQuestions (
          |    attributeColumnName TEXT,
          |    questionId INTEGER,
          |    templateId INTEGER,
          |    attributeDefinitionId TEXT,
          |    PRIMARY KEY (templateId, questionId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // This table has no key, so repeated writes of the same layer, field and key add rows rather
      // than replacing them.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS CodedDomainValue (
          |    featurelayerurl TEXT NOT NULL,
          |    fieldname TEXT NOT NULL,
          |    key TEXT NOT NULL,
          |    value TEXT,
          |    keytype INTEGER
          |)
          """.trimMargin(), 0)
      // This table has no primary key; uniqueness comes from the UNIQUE pair with REPLACE.
      // subModule may be null, so two rows for user U with a null subModule both stay, while a
      // second row for U with subModule S replaces the first. upgradeRequired starts as
      // 'NOT_REQUIRED', and several migration steps set it to 'FORCE' on every existing row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Config_Sync (
          |    serverUrl TEXT NOT NULL,
          |    serverVersion TEXT NOT NULL,
          |    subModule TEXT,
          |    timestamp INTEGER NOT NULL,
          |    upgradeRequired TEXT NOT NULL DEFAULT 'NOT_REQUIRED',
          |    user_id TEXT NOT NULL,
          |    UNIQUE (
          |        user_id,
          |        subModule
          |    ) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // crewId is the key and may be null; the wider indentation inside the statement does not
      // change its meaning.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Crew (
          |       crewId INTEGER,
          |       crewName TEXT,
          |       defaultStoreRoom TEXT,
          |    PRIMARY KEY (crewId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // quickActionConfig defaults to NULL. create() inserts no rows, so the JSON that steps 25
      // and 26 write reaches only rows that existed while an older database was upgraded.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DomainItemClassification (
          |    alias TEXT,
          |    formDefinition TEXT,
          |    icon INTEGER,
          |    id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    manualCreationAllowed INTEGER,
          |    pluralAlias TEXT,
          |    shortCode TEXT,
          |    version INTEGER,
          |    domainItemTypeFilter TEXT DEFAULT NULL,
          |    displayCode TEXT DEFAULT NULL,
          |    quickActionConfig TEXT DEFAULT NULL,
          |    isDownloadingChildItems INTEGER DEFAULT 0
          |)
          """.trimMargin(), 0)
      // The key lists classification_id before action_id. REPLACE still collapses repeats of the
      // same pair, whatever the column order.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DomainItemClassification_Action (
          |    action_id TEXT NOT NULL,
          |    classification_id TEXT NOT NULL,
          |    PRIMARY KEY (classification_id, action_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // enableRequiredValidation defaults to 1, matching step 71. The blank line before the
      // closing bracket is only whitespace to SQLite.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DomainItemStatus (
          |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    description TEXT NOT NULL,
          |    enableRequiredValidation INTEGER NOT NULL DEFAULT 1
          |
          |)
          """.trimMargin(), 0)
      // Same shape as the table step 40 rebuilds: a two-id key with REPLACE.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DomainItemStatus_Group (
          |    domainitemstatus_id TEXT NOT NULL,
          |    group_id TEXT NOT NULL,
          |    PRIMARY KEY (domainitemstatus_id, group_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // The key spans seqId, domainItemTypeId and taskSid, and all three may be null. Rows missing
      // any of them never replace one another. domainId has an explicit NULL default.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DomainItemTask (
          |    assignedTo INTEGER,
          |    assignedToName TEXT,
          |    comments TEXT,
          |    description TEXT,
          |    domainItemTypeId TEXT,
          |    domainId INTEGER DEFAULT NULL,
          |    duration INTEGER,
          |    effort TEXT,
          |    taskName TEXT,
          |    seqId INTEGER,
          |    taskSid INTEGER,
          |    PRIMARY KEY (seqId, domainItemTypeId, taskSid) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // formdefinition may be null here. Step 5 had made it NOT NULL, and step 34 relaxed that
      // again. The last four columns match steps 54 and 73, which add them as nullable with NULL
      // defaults.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DomainItemType (
          |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    description TEXT,
          |    initialstatus_id TEXT,
          |    application_id TEXT,
          |    child_domain_item_type_id TEXT,
          |    formdefinition TEXT,
          |    domain_item_classification_id TEXT NOT NULL,
          |    internal_name TEXT,
          |    can_create_new INTEGER,
          |    createInfoLastSync INTEGER DEFAULT NULL,
          |    postLoad TEXT DEFAULT NULL,
          |    preSave TEXT DEFAULT NULL,
          |    onAttributeChanged TEXT DEFAULT NULL
          |)
          """.trimMargin(), 0)
      // nodeType is NOT NULL with a default, as step 78 adds it. parentId is a nullable key
      // column, so two rows for the same classification and id with a null parentId both stay.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DomainItemTypeHierarchy (
          |    domainItemClassificationId TEXT,
          |    description TEXT,
          |    id TEXT,
          |    parentId TEXT,
          |    nodeType TEXT NOT NULL DEFAULT '',
          |    PRIMARY KEY (domainItemClassificationId, id, parentId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // This table has no key and every column may be null, so each insert adds a row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DomainItemTypeMapLayer (
          |    attributeDefinition TEXT,
          |    compatibleDomainItemTypeId TEXT,
          |    compatibleMapLayerId TEXT,
          |    domainItemTypeId TEXT
          |)
          """.trimMargin(), 0)
      // fromstatus_id is part of the key but nullable. Rows for the same type and action with a
      // null fromstatus_id never replace each other, while rows with a matching non-null status
      // do.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DomainItemType_Action (
          |    domainitemtype_id TEXT NOT NULL,
          |    fromstatus_id TEXT,
          |    action_id TEXT NOT NULL,
          |    PRIMARY KEY (domainitemtype_id, action_id, fromstatus_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Keyed on the type and action pair, both NOT NULL, so repeats always collapse.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DomainItemType_DefaultAction (
          |    action_id TEXT NOT NULL,
          |    domainitemtype_id TEXT NOT NULL,
          |    PRIMARY KEY (domainitemtype_id, action_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // This table has no primary key; the named UNIQUE constraint on domainname plus id does the
      // replacing. Both columns are NOT NULL, so every row has a full key. keytype defaults to 0,
      // active to 1, and applicationId to NULL.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS DomainValue (
          |    domainname TEXT NOT NULL,
          |    id TEXT NOT NULL,
          |    description TEXT NOT NULL,
          |    categoryvalue TEXT,
          |    score REAL,
          |    sort_order INTEGER,
          |    keytype INTEGER NOT NULL DEFAULT 0,
          |    active INTEGER NOT NULL DEFAULT 1,
          |    applicationId TEXT DEFAULT NULL,
          |    values_json TEXT,
          |    CONSTRAINT cDomainNameId UNIQUE (domainname, id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // role_internal_name is a nullable key column, handled the same way as in Action_Role.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Domain_Item_Classification_Role (
          |    classification_id TEXT NOT NULL,
          |    role_id INTEGER,
          |    role_internal_name TEXT,
          |    PRIMARY KEY (classification_id, role_internal_name) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // featurelayerurl and webmapid form the key and both may be null; rows copied by step 9 got
      // a null webmapid and so never conflict with one another.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS FeatureLayerDefinition (
          |    featurelayerurl TEXT,
          |    name TEXT,
          |    geometrytype TEXT,
          |    renderer TEXT,
          |    displayfieldname TEXT,
          |    minscale REAL NOT NULL,
          |    maxscale REAL NOT NULL,
          |    allowattachments INTEGER,
          |    defaultsubtypecode TEXT,
          |    subtypefield TEXT,
          |    subtypes TEXT,
          |    webmapid TEXT,
          |    PRIMARY KEY (featurelayerurl, webmapid) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // This table has no key, so each insert for a layer and field name adds a row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS FieldDefinition (
          |    featurelayerurl TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    alias TEXT,
          |    fieldtype TEXT NOT NULL,
          |    length INTEGER,
          |    nullable INTEGER NOT NULL,
          |    editable INTEGER NOT NULL,
          |    sortorder INTEGER
          |)
          """.trimMargin(), 0)
      // _id is the replacing key. geometryType has no default, so rows copied during step 68 read
      // it as NULL. bulk_data, disable_digitization and version default to 0.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS FormDefinition (
          |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    description TEXT NOT NULL,
          |    maplayer_id TEXT,
          |    postload TEXT,
          |    presave TEXT,
          |    cloneable INTEGER,
          |    onattributechanged TEXT,
          |    name TEXT,
          |    datadeletable INTEGER,
          |    externalid TEXT,
          |    form_type TEXT,
          |    card_config TEXT,
          |    sort_config TEXT,
          |    filter_config TEXT,
          |    attachment_config TEXT,
          |    scoring_enabled INTEGER,
          |    bulk_data INTEGER DEFAULT 0,
          |    tilt_tolerance TEXT DEFAULT NULL,
          |    accuracy_tolerance TEXT DEFAULT NULL,
          |    disable_digitization INTEGER DEFAULT 0,
          |    display_attribute TEXT,
          |    geometryType INTEGER,
          |    version INTEGER DEFAULT 0
          |)
          """.trimMargin(), 0)
      // requiresUserAction is part of the key, so one status and type pair can hold two rows, one
      // with the value 1 and one with 0. This table has no foreign key clauses, unlike the
      // versions built in steps 34 and 43.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS FormDefinitionDomainItemStatusType (
          |    formDefinitionId TEXT NOT NULL,
          |    domainItemStatusId TEXT,
          |    domainItemTypeId TEXT NOT NULL,
          |    requiresUserAction INTEGER NOT NULL DEFAULT(1),
          |    PRIMARY KEY (domainItemStatusId, domainItemTypeId, requiresUserAction) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // _id is the replacing key; name is required, and every other column may be null.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS GlobalParameter (
          |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    application TEXT,
          |    description TEXT,
          |    name TEXT NOT NULL,
          |    userAccount TEXT,
          |    val TEXT,
          |    version INTEGER
          |)
          """.trimMargin(), 0)
      // id is the replacing key; active and version are NOT NULL and have no defaults, so every
      // insert must supply them.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS IdentityProvider (
          |    id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    active INTEGER NOT NULL,
          |    version INTEGER NOT NULL,
          |    description TEXT,
          |    serverurl TEXT,
          |    webmaps INTEGER
          |)
          """.trimMargin(), 0)
      // Keyed on a TEXT id, which the TEXT licensedfeature_id in UserAccount_LicensedFeature
      // matches.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS LicensedFeature (
          |    active INTEGER NOT NULL,
          |    description TEXT,
          |    enabled INTEGER,
          |    externalId TEXT,
          |    id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    licenseKeys TEXT,
          |    version INTEGER
          |)
          """.trimMargin(), 0)
      // These columns match the layout step 55 leaves in upgraded databases, including
      // gisLayerName and entitytype in place of the earlier label and layername.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS MapLayer (
          |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    mapservice TEXT,
          |    gisLayerName TEXT,
          |    featuretype TEXT,
          |    layerindex INTEGER,
          |    layertype TEXT,
          |    viewable INTEGER,
          |    entitytype TEXT,
          |    workorderasset INTEGER,
          |    identitycolumn TEXT,
          |    sortorder INTEGER NOT NULL,
          |    searchdefinitionjson TEXT,
          |    opacity REAL,
          |    popupinfojson TEXT,
          |    spatialreference TEXT,
          |    online INTEGER,
          |    webmapitemid TEXT,
          |    webmapid TEXT,
          |    webmaptitle TEXT
          |)
          """.trimMargin(), 0)
      // Every column except the JSON texts, opacity and description is NOT NULL without a default,
      // so each insert must supply all of them.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS MapLayerSelection (
          |    id TEXT NOT NULL PRIMARY KEY ON CONFLICT REPLACE,
          |    active INTEGER NOT NULL,
          |    version INTEGER NOT NULL,
          |    description TEXT,
          |    application_id TEXT NOT NULL,
          |    maplayer_id TEXT NOT NULL,
          |    selected INTEGER NOT NULL,
          |    searchable INTEGER NOT NULL,
          |    searchselected INTEGER NOT NULL,
          |    recordertype TEXT NOT NULL,
          |    downloadinterval INTEGER NOT NULL,
          |    childasset INTEGER NOT NULL,
          |    layerdefinitionjson TEXT,
          |    opacity REAL,
          |    extentjson TEXT,
          |    popupinfojson TEXT
          |)
          """.trimMargin(), 0)
      // mapLayerId plus subtypeId is the key, and both are NOT NULL, so repeats always collapse.
      // Step 79 creates the same layout for upgraded databases.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS MapLayerSubtype (
          |    mapLayerId TEXT NOT NULL,
          |    subtypeId TEXT NOT NULL,
          |    subtypeName TEXT,
          |    assetTypeId TEXT,
          |    assetTypeName TEXT,
          |    entityType TEXT,
          |    PRIMARY KEY (mapLayerId, subtypeId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // is_secured and is_idp_enabled default to NULL rather than 0, so a row written without them
      // reads neither true nor false.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS MapService (
          |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    version INTEGER,
          |    active INTEGER,
          |    description TEXT,
          |    resturl TEXT,
          |    mobileurl TEXT,
          |    username TEXT,
          |    password TEXT,
          |    relatedservice TEXT,
          |    is_secured INTEGER DEFAULT NULL,
          |    is_idp_enabled INTEGER DEFAULT NULL
          |)
          """.trimMargin(), 0)
      // materialSid is the key and may be null.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Material (
          |    materialSid INTEGER,
          |    materialUid TEXT,
          |    description TEXT,
          |    splittable INTEGER,
          |    PRIMARY KEY (materialSid) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Holds two BLOB columns beside the key, stored as raw bytes.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ModuleIcon (
          |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    normal BLOB,
          |    selected BLOB
          |)
          """.trimMargin(), 0)
      // Keyed on the application and classification pair; sortOrder is NOT NULL with no default.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Module_DomainItemClassification (
          |    application_id TEXT NOT NULL,
          |    domainitemclassification_id TEXT NOT NULL,
          |    sortOrder INTEGER NOT NULL,
          |    PRIMARY KEY (application_id, domainitemclassification_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Two REPLACE constraints apply here: the _id key and the UNIQUE pair. One insert can
      // therefore remove two rows. With row A (_id 1, portal P, web W) and row B (_id 2, portal Q,
      // web V), inserting (_id 1, Q, V) deletes both A and B before writing the new row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS OfflineMapArea (
          |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    dateUpdated INTEGER,
          |    displayName TEXT,
          |    portalItemId TEXT,
          |    size INTEGER,
          |    webMapId TEXT,
          |    downloaded INTEGER NOT NULL DEFAULT 0,
          |    thumbnail TEXT,
          |    UNIQUE (portalItemId, webMapId) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // basemapurl is the replacing key; the scale and extent columns are NOT NULL without
      // defaults.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS OnlineBaseMapDefinition (
          |    basemapurl TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    spatialreference INTEGER NOT NULL,
          |    unit TEXT,
          |    minscale REAL NOT NULL,
          |    maxscale REAL NOT NULL,
          |    fullextentxmin REAL NOT NULL,
          |    fullextentymin REAL NOT NULL,
          |    fullextentxmax REAL NOT NULL,
          |    fullextentymax REAL NOT NULL,
          |    title TEXT,
          |    author TEXT,
          |    copyrighttext TEXT,
          |    singlefusedmapcache INTEGER,
          |    spatialreference_wkt TEXT
          |)
          """.trimMargin(), 0)
      // id is NOT NULL and the sole key. shortCode and description are also required.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS OrganisationalUnit (
          |    active INTEGER NOT NULL,
          |    description TEXT NOT NULL,
          |    id TEXT NOT NULL,
          |    shortCode TEXT NOT NULL,
          |    version INTEGER,
          |    PRIMARY KEY (id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // As with OfflineMapArea, both _id and the named UNIQUE set replace, so one insert can
      // remove up to two older rows. childvalue may be null, and nulls never match in the UNIQUE
      // check.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Relationship (
          |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    parent_attributedefinition_id TEXT NOT NULL,
          |    parentvalue TEXT NOT NULL,
          |    child_attributedefinition_id TEXT NOT NULL,
          |    childvalue TEXT,
          |    defaultvalue TEXT,
          |    CONSTRAINT cRelationship_parent_child UNIQUE (
          |        parent_attributedefinition_id,
          |        parentvalue,
          |        child_attributedefinition_id,
          |        childvalue
          |    ) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // id is the replacing key. scriptChain is a plain TEXT column with no declared link to
      // ScriptChain.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Script (
          |    active INTEGER NOT NULL,
          |    content TEXT,
          |    description TEXT,
          |    executeBefore INTEGER,
          |    id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    language TEXT,
          |    scriptChain TEXT,
          |    sortOrder INTEGER,
          |    version INTEGER
          |)
          """.trimMargin(), 0)
      // Holds only an id and a version.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ScriptChain (
          |    id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    version INTEGER
          |)
          """.trimMargin(), 0)
      // The key is storeroom plus materialSid. The extra indentation before the columns and the
      // closing bracket is whitespace to SQLite.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS StoreroomStock (
          |                       comments TEXT,
          |                       materialSid INTEGER,
          |                       maxQuantity REAL,
          |                       minQuantity REAL,
          |                       stockOnHand REAL,
          |                       storeroom TEXT,
          |            PRIMARY KEY (storeroom, materialSid) ON CONFLICT REPLACE
          |    )
          """.trimMargin(), 0)
      // id is NOT NULL and the sole key.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Unity_Subscriptions (
          |    active INTEGER,
          |    description TEXT,
          |    id TEXT NOT NULL,
          |    internalName TEXT,
          |    orgLevel INTEGER,
          |    version INTEGER,
          |    PRIMARY KEY (id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // username, displayname and the four flags before have_logged_in have no defaults and must
      // be supplied. The later flags default to 0, so an insert that omits them records them as
      // false.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS UserAccount (
          |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
          |    username TEXT NOT NULL,
          |    displayname TEXT NOT NULL,
          |    passwordexpiry INTEGER,
          |    local_password_hash TEXT,
          |    local_full_username TEXT,
          |    active INTEGER NOT NULL,
          |    is_supervisor INTEGER NOT NULL,
          |    is_technician INTEGER NOT NULL,
          |    is_rtu_manager INTEGER NOT NULL,
          |    have_logged_in INTEGER NOT NULL DEFAULT 0,
          |    mfaRequired INTEGER NOT NULL DEFAULT 0,
          |    sessionTimeout INTEGER DEFAULT 0,
          |    hasPendingAgreements INTEGER NOT NULL DEFAULT 0,
          |    mfaSetupRequired INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Keyed on the account and application pair, both NOT NULL, matching the rebuild in step 64.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS UserAccount_Application (
          |    useraccount_id TEXT NOT NULL,
          |    application_id TEXT NOT NULL,
          |    PRIMARY KEY (useraccount_id, application_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // The key spans both ids and is written across lines, with ON CONFLICT REPLACE applying to
      // the whole key.
      driver.execute(null, """
          |CREATE TABLE UserAccount_IdentityProvider (
          |    useraccount_id      INTEGER NOT NULL,
          |    identityprovider_id INTEGER NOT NULL,
          |    PRIMARY KEY (
          |        useraccount_id,
          |        identityprovider_id
          |    )
          |    ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // isLicensed defaults to FALSE, which SQLite stores as 0. The -- remarks are SQL comments
      // that SQLite skips.
      driver.execute(null, """
          |CREATE TABLE UserAccount_LicensedFeature (
          |    useraccount_id INTEGER NOT NULL,
          |    licensedfeature_id TEXT NOT NULL,  -- Changed from INTEGER to TEXT
          |    licensedtype TEXT,  -- New column for licensedtype
          |    isLicensed INTEGER NOT NULL DEFAULT FALSE,
          |    PRIMARY KEY (
          |        useraccount_id,
          |        licensedfeature_id
          |    )
          |    ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Keyed on account then organisational unit, both NOT NULL.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS UserAccount_OrganisationalUnit (
          |    organisationalunit_id TEXT  NOT NULL,
          |    useraccount_id TEXT  NOT NULL,
          |    PRIMARY KEY (useraccount_id, organisationalunit_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Keyed on the account and user group pair, both NOT NULL.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS UserAccount_UserGroup (
          |    useraccount_id TEXT  NOT NULL,
          |    usergroup_id TEXT  NOT NULL,
          |    PRIMARY KEY (useraccount_id, usergroup_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // id is NOT NULL and the key. parent_usergroup_id is a plain column with no declared link
      // back to this table.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS UserGroup (
          |    active INTEGER NOT NULL,
          |    description TEXT,
          |    id TEXT NOT NULL,
          |    parent_usergroup_id TEXT,
          |    version INTEGER,
          |    PRIMARY KEY (id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Keyed on the type and user pair; both are required.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS User_DomainItemType (
          |    domainitemtype_id TEXT NOT NULL,
          |    user_id TEXT  NOT NULL,
          |    PRIMARY KEY (domainitemtype_id, user_id) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // The key is module_id plus preference_name, with no user column, which is the layout step
      // 18 restores.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS User_Preference (
          |    module_id TEXT NOT NULL,
          |    preference_name TEXT NOT NULL,
          |    preference_value TEXT,
          |    PRIMARY KEY (module_id, preference_name) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Keyed on user_name plus role_internal_name, so one user holds one row for each role name;
      // role_id is overwritten on a repeat.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS User_Role (
          |    role_id INTEGER,
          |    role_internal_name TEXT NOT NULL,
          |    user_name TEXT NOT NULL,
          |    PRIMARY KEY (user_name, role_internal_name) ON CONFLICT REPLACE
          |)
          """.trimMargin(), 0)
      // Runs last, after Relationship exists, and indexes parent_attributedefinition_id so that
      // lookups by parent attribute need not scan the table.
      driver.execute(null,
          """CREATE INDEX iRelationship_parent_attribute_id ON Relationship(parent_attributedefinition_id)""",
          0)
      // Nothing is returned beyond success; an error in any statement surfaces as an exception
      // from the driver before this line.
      return QueryResult.Unit
    }

    private
    // Applies each numbered step k for which oldVersion <= k < newVersion, in the order written.
    // For example, oldVersion 76 and newVersion 80 run steps 76, 77, 78 and 79 and skip every
    // earlier one. Later steps assume the earlier ones have run; step 70 renames the column that
    // step 29 added. This method opens no transaction of its own, so whether a failure keeps
    // earlier statements depends on the caller.
    fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Rename, create, drop: the new User_Preference adds user_id to the key. The renamed copy is
      // dropped without its rows being read, so the table carries no rows past this step.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """ALTER TABLE User_Preference RENAME TO temp_user_preference""", 0)
        driver.execute(null, """
            |CREATE TABLE User_Preference(
            |    user_id TEXT NOT NULL,
            |    module_id TEXT NOT NULL,
            |    preference_name TEXT NOT NULL,
            |    preference_value TEXT,
            |    PRIMARY KEY (user_id, module_id, preference_name) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE temp_user_preference""", 0)
      }
      // Both link tables use IF NOT EXISTS, so this step does nothing for any table that is
      // already present. Step 32 later replaces the licensed feature table.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS UserAccount_IdentityProvider (
            |    useraccount_id      INTEGER NOT NULL,
            |    identityprovider_id INTEGER NOT NULL,
            |    PRIMARY KEY (
            |        useraccount_id,
            |        identityprovider_id
            |    )
            |    ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS UserAccount_LicensedFeature (
            |    useraccount_id     INTEGER NOT NULL,
            |    licensedfeature_id INTEGER NOT NULL,
            |    PRIMARY KEY (
            |        useraccount_id,
            |        licensedfeature_id
            |    )
            |    ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
      }
      // The three added columns are nullable and have no default, so existing Application rows
      // read them as NULL.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, """ALTER TABLE Application ADD COLUMN statusId INTEGER""", 0)
        driver.execute(null, """ALTER TABLE Application ADD COLUMN statusName TEXT""", 0)
        driver.execute(null, """ALTER TABLE Application ADD COLUMN documentRootId TEXT""", 0)
      }
      // parentAppId is nullable, so adding it needs no default.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, """ALTER TABLE Application ADD COLUMN parentAppId TEXT""", 0)
      }
      // Rebuilds DomainItemType with formdefinition NOT NULL, then rebuilds DomainItemType_Action
      // with no key. Each renamed table is dropped without a copy, so both tables hold no rows
      // after this step.
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, """ALTER TABLE DomainItemType RENAME TO temp_DomainItemType""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS DomainItemType (
            |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
            |    description TEXT,
            |    initialstatus_id TEXT,
            |    application_id TEXT,
            |    child_domain_item_type_id TEXT,
            |    formdefinition TEXT NOT NULL,
            |    domain_item_classification_id TEXT NOT NULL,
            |    internal_name TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE temp_DomainItemType""", 0)
        // Moves DomainItemType_Action aside before creating the new one, since CREATE TABLE IF NOT
        // EXISTS would otherwise see the old table and do nothing.
        driver.execute(null,
            """ALTER TABLE DomainItemType_Action RENAME TO temp_DomainItemType_Action""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS DomainItemType_Action (
            |    domainitemtype_id TEXT NOT NULL,
            |    fromstatus_id TEXT,
            |    action_id TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE temp_DomainItemType_Action""", 0)
      }
      // targetDate is added as nullable TEXT.
      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(null, """ALTER TABLE Application ADD COLUMN targetDate TEXT""", 0)
      }
      // CWAssetAliases is new at this step; IF NOT EXISTS makes the step do nothing if the table
      // is already present.
      if (oldVersion <= 7 && newVersion > 7) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS CWAssetAliases (
            |    assetName TEXT,
            |    aliasName TEXT,
            |    PRIMARY KEY (assetName, aliasName) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
      }
      // Both date columns are nullable TEXT, so existing rows read NULL.
      if (oldVersion <= 8 && newVersion > 8) {
        driver.execute(null, """ALTER TABLE Application ADD COLUMN startDate TEXT""", 0)
        driver.execute(null, """ALTER TABLE Application ADD COLUMN createdDate TEXT""", 0)
      }
      // MapLayer is rebuilt with a webmapid column. The INSERT names its sixteen columns on both
      // sides and leaves webmapid out, so every copied layer has a null webmapid. The copy must
      // run before tempMapLayer is dropped.
      if (oldVersion <= 9 && newVersion > 9) {
        driver.execute(null, """ALTER TABLE MapLayer RENAME  TO tempMapLayer""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS MapLayer (
            |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
            |    mapservice TEXT,
            |    label TEXT,
            |    featuretype TEXT,
            |    layerindex INTEGER,
            |    layertype TEXT,
            |    viewable INTEGER,
            |    layername TEXT,
            |    workorderasset INTEGER,
            |    identitycolumn TEXT,
            |    sortorder INTEGER NOT NULL,
            |    layerdefinitionjson TEXT,
            |    opacity REAL,
            |    popupinfojson TEXT,
            |    spatialreference TEXT,
            |    online INTEGER,
            |    webmapid TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO MapLayer(_id, mapservice, label, featuretype, layerindex, layertype, viewable, layername, workorderasset, identitycolumn, sortorder, layerdefinitionjson, opacity, popupinfojson, spatialreference, online)
            |SELECT _id, mapservice, label, featuretype, layerindex, layertype, viewable, layername, workorderasset, identitycolumn, sortorder, layerdefinitionjson, opacity, popupinfojson, spatialreference, online
            |FROM tempMapLayer
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE tempMapLayer""", 0)
        // FeatureLayerDefinition gets the same treatment: webmapid joins the key, and copied rows
        // carry a null webmapid.
        driver.execute(null,
            """ALTER TABLE FeatureLayerDefinition RENAME TO tempFeatureLayerDefinition""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS FeatureLayerDefinition (
            |    featurelayerurl TEXT,
            |    name TEXT,
            |    geometrytype TEXT,
            |    renderer TEXT,
            |    displayfieldname TEXT,
            |    minscale REAL NOT NULL,
            |    maxscale REAL NOT NULL,
            |    allowattachments INTEGER,
            |    defaultsubtypecode TEXT,
            |    subtypefield TEXT,
            |    subtypes TEXT,
            |    webmapid TEXT,
            |    PRIMARY KEY (featurelayerurl, webmapid) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO FeatureLayerDefinition(featurelayerurl, name, geometrytype, renderer, displayfieldname, minscale, maxscale, allowattachments, defaultsubtypecode, subtypefield, subtypes)
            |SELECT featurelayerurl, name, geometrytype, renderer, displayfieldname, minscale, maxscale, allowattachments, defaultsubtypecode, subtypefield, subtypes
            |FROM tempFeatureLayerDefinition
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE tempFeatureLayerDefinition""", 0)
      }
      // Adds the action and item type link table, removes Action_FormDefinition, and gives Action
      // a nullable filter column. IF EXISTS on the DROP means a database without that table passes
      // this step without error.
      if (oldVersion <= 10 && newVersion > 10) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS Action_DomainItemType (
            |    action_id TEXT NOT NULL,
            |    domainitemtype_id TEXT NOT NULL,
            |    PRIMARY KEY (action_id, domainitemtype_id) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE IF EXISTS Action_FormDefinition""", 0)
        driver.execute(null, """ALTER TABLE Action ADD COLUMN filter TEXT DEFAULT NULL""", 0)
      }
      // OperationQueueItem uses AUTOINCREMENT, so its ids only grow and a deleted id is not
      // reused.
      if (oldVersion <= 11 && newVersion > 11) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS OperationQueueItem (
            |    id INTEGER PRIMARY KEY AUTOINCREMENT,
            |    operation_type TEXT,
            |    operation_params TEXT,
            |    date INTEGER
            |)
            """.trimMargin(), 0)
      }
      // OperationQueueItem is rebuilt keyed on operation_params with REPLACE, and its rows are not
      // copied. CWInspectionTemplate is rebuilt with inspTemplateId as its key, also without
      // copying rows.
      if (oldVersion <= 12 && newVersion > 12) {
        driver.execute(null, """ALTER TABLE OperationQueueItem RENAME TO tempOperationQueueItem""",
            0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS OperationQueueItem (
            |    operation_type TEXT,
            |    operation_params TEXT PRIMARY KEY ON CONFLICT REPLACE,
            |    date INTEGER
            |)
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE tempOperationQueueItem""", 0)
        driver.execute(null, """ALTER TABLE CWInspectionTemplate RENAME  TO tempCWInspectionTemplate""",
            0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS CWInspectionTemplate (
            |    description TEXT,
            |    domainItemTypeId TEXT NOT NULL,
            |    inspTemplateId INTEGER NOT NULL,
            |    inspTemplateName TEXT,
            |    isActive INTEGER,
            |    priority TEXT,
            |    qaModel INTEGER NOT NULL,
            |    submitToEmployeeSid INTEGER,
            |    submitToName TEXT,
            |    PRIMARY KEY (inspTemplateId) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE tempCWInspectionTemplate""", 0)
      }
      // Creates the Relationship index; steps 33 and 60 create it again after each rebuild of that
      // table.
      if (oldVersion <= 13 && newVersion > 13) {
        driver.execute(null,
            """CREATE INDEX iRelationship_parent_attribute_id ON Relationship(parent_attributedefinition_id)""",
            0)
      }
      // Drops CWCustomField and creates it again with the key on category plus custom field id, so
      // the table holds no rows afterwards.
      if (oldVersion <= 14 && newVersion > 14) {
        driver.execute(null, """DROP TABLE CWCustomField""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS CWCustomField (
            |    categoryId INTEGER,
            |    codeType TEXT,
            |    custFieldId INTEGER,
            |    custFieldName TEXT,
            |    custFieldType INTEGER,
            |    defaultValue TEXT,
            |    forceSortByCode INTEGER,
            |    isRequired INTEGER,
            |    isVisible INTEGER,
            |    linkFieldName TEXT,
            |    maxValue REAL,
            |    minValue REAL,
            |    sequenceId INTEGER,
            |    useCodeDesc TEXT,
            |    useCodeForDisplay INTEGER,
            |    applyToTable TEXT,
            |    PRIMARY KEY (categoryId, custFieldId) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
      }
      // The filter column is nullable with a NULL default; step 42 fills it for three fixed ids.
      if (oldVersion <= 15 && newVersion > 15) {
        driver.execute(null,
            """ALTER TABLE DomainItemClassification ADD COLUMN domainItemTypeFilter TEXT DEFAULT NULL""",
            0)
      }
      // can_create_new is a nullable INTEGER, read as NULL on existing rows.
      if (oldVersion <= 16 && newVersion > 16) {
        driver.execute(null, """ALTER TABLE DomainItemType ADD COLUMN can_create_new INTEGER""", 0)
      }
      // instructions is nullable TEXT.
      if (oldVersion <= 17 && newVersion > 17) {
        driver.execute(null, """ALTER TABLE AttributeDefinition ADD COLUMN instructions TEXT""", 0)
      }
      // Drops User_Preference and creates it without user_id, reversing step 1; stored preferences
      // are not kept.
      if (oldVersion <= 18 && newVersion > 18) {
        driver.execute(null, """DROP TABLE User_Preference""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS User_Preference (
            |    module_id TEXT NOT NULL,
            |    preference_name TEXT NOT NULL,
            |    preference_value TEXT,
            |    PRIMARY KEY (module_id, preference_name) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
      }
      // displayCode starts NULL on existing rows.
      if (oldVersion <= 19 && newVersion > 19) {
        driver.execute(null, """ALTER TABLE DomainItemClassification ADD COLUMN displayCode TEXT DEFAULT NULL""",
            0)
      }
      // Both columns are NOT NULL and therefore need defaults for ALTER TABLE to accept them.
      // Existing applications get supportsDocuments 1 and supportsQueries 0.
      if (oldVersion <= 20 && newVersion > 20) {
        driver.execute(null,
            """ALTER TABLE Application ADD COLUMN supportsDocuments INTEGER NOT NULL DEFAULT 1""",
            0)
        driver.execute(null,
            """ALTER TABLE Application ADD COLUMN supportsQueries INTEGER NOT NULL DEFAULT 0""", 0)
      }
      // Action is rebuilt with the same eight columns, and the INSERT copies all of them by name.
      // tempAction is dropped only after the copy has finished.
      if (oldVersion <= 21 && newVersion > 21) {
        driver.execute(null, """ALTER TABLE Action RENAME TO tempAction""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS Action (
            |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
            |    description TEXT NOT NULL,
            |    tostatus_id TEXT,
            |    singleformonly INTEGER NOT NULL,
            |    scriptchain TEXT,
            |    actiontype TEXT,
            |    sortorder INTEGER NOT NULL DEFAULT 0,
            |    filter TEXT DEFAULT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO Action(_id, description, tostatus_id, singleformonly, scriptchain, actiontype, sortorder, filter)
            |SELECT _id, description, tostatus_id, singleformonly, scriptchain, actiontype, sortorder, filter
            |FROM tempAction
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE tempAction""", 0)
      }
      // standout must have a default because it is NOT NULL; existing attributes get 0.
      if (oldVersion <= 22 && newVersion > 22) {
        driver.execute(null,
            """ALTER TABLE AttributeDefinition ADD COLUMN standout INTEGER NOT NULL DEFAULT 0""", 0)
      }
      // webshareurl is added only to be read by the next step, which moves its value into
      // portalurl.
      if (oldVersion <= 23 && newVersion > 23) {
        driver.execute(null,
            """ALTER TABLE Application_WebMapConfig ADD COLUMN webshareurl TEXT""", 0)
      }
      // Application_WebMapConfig is rebuilt with applicationid as its only key and without
      // webshareurl. The new portalurl is filled from webshareurl, not from the old portalurl
      // column.
      if (oldVersion <= 24 && newVersion > 24) {
        driver.execute(null,
            """ALTER TABLE Application_WebMapConfig RENAME TO tempApplication_WebMapConfig""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS Application_WebMapConfig (
            |    applicationid TEXT NOT NULL,
            |    lastmodified INTEGER,
            |    webmapdefaultextent TEXT,
            |    webmapenabled INTEGER,
            |    webmapid TEXT,
            |    portalurl TEXT,
            |    PRIMARY KEY (applicationid) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        // The CASE strips a trailing '/sharing/rest/content/items', which is 27 characters long. A
        // 40-character value with that ending keeps its first 13 characters: substr(value, 1, 40 -
        // 27). A value with any other ending, including NULL, is copied unchanged.
        driver.execute(null, """
            |INSERT INTO Application_WebMapConfig(applicationid, lastmodified, webmapdefaultextent, webmapenabled, webmapid, portalurl)
            |SELECT applicationid, lastmodified, webmapdefaultextent, webmapenabled, webmapid, CASE WHEN webshareurl LIKE '%/sharing/rest/content/items' THEN substr(webshareurl, 1, length(webshareurl) - length('/sharing/rest/content/items')) ELSE webshareurl END
            |FROM tempApplication_WebMapConfig
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE tempApplication_WebMapConfig""", 0)
      }
      // Adds quickActionConfig, then runs four UPDATEs in an order that matters. The first has no
      // WHERE and sets the same JSON on every row. The next three overwrite narrower sets: rows
      // with shortCode WOC, rows with shortCode DPDWC (set to NULL), and rows whose formDefinition
      // is EBUILDER_CORE_FORM_DEFINITION. Run in another order, the first UPDATE would wipe out
      // the others.
      if (oldVersion <= 25 && newVersion > 25) {
        driver.execute(null,
            """ALTER TABLE DomainItemClassification ADD COLUMN quickActionConfig TEXT DEFAULT NULL""",
            0)
        driver.execute(null, """
            |UPDATE DomainItemClassification SET quickActionConfig = '
            |{
            |    "detailActions": [
            |        {
            |            "action": "Map",
            |            "sortOrder": 1
            |        },
            |        {
            |            "action": "Directions",
            |            "sortOrder": 2
            |        },
            |        {
            |            "action": "Attach",
            |            "sortOrder": 3
            |        },
            |        {
            |            "action": "Sync",
            |            "sortOrder": 4
            |        },
            |        {
            |            "action": "Create Related Activity",
            |            "sortOrder": 5
            |        },
            |
            |        {
            |            "action": "Locate",
            |            "sortOrder": 6
            |        },
            |        {
            |            "action": "Open In Web App",
            |            "sortOrder": 7
            |        }
            |    ],
            |    "domainItemContextActions": [
            |        {
            |            "action": "Zoom",
            |            "sortOrder": 1
            |        },
            |        {
            |            "action": "Directions",
            |            "sortOrder": 2
            |        },
            |        {
            |            "action": "Attach",
            |            "sortOrder": 3
            |        },
            |        {
            |            "action": "Create Related Activity",
            |            "sortOrder": 4
            |        }
            |    ]
            |}'
            """.trimMargin(), 0)
        // Runs after the general UPDATE so that rows with shortCode WOC end up with this shorter
        // action list.
        driver.execute(null, """
            |UPDATE DomainItemClassification
            |SET quickActionConfig = '
            |{
            |    "detailActions": [
            |        {
            |            "action": "Map",
            |            "sortOrder": 1
            |        },
            |        {
            |            "action": "Directions",
            |            "sortOrder": 2
            |        },
            |        {
            |            "action": "Locate",
            |            "sortOrder": 3
            |        },
            |        {
            |            "action": "Open In Web App",
            |            "sortOrder": 4
            |        }
            |    ],
            |    "domainItemContextActions": [
            |        {
            |            "action": "Zoom",
            |            "sortOrder": 1
            |        },
            |        {
            |            "action": "Directions",
            |            "sortOrder": 2
            |        },
            |        {
            |            "action": "Locate",
            |            "sortOrder": 3
            |        },
            |        {
            |            "action": "Open In Web App",
            |            "sortOrder": 4
            |        }
            |    ]
            |}'
            |WHERE shortCode = 'WOC'
            """.trimMargin(), 0)
        // Clears the setting for rows with shortCode DPDWC, after the general UPDATE has filled
        // it.
        driver.execute(null, """
            |UPDATE DomainItemClassification
            |SET quickActionConfig = NULL
            |WHERE shortCode = 'DPDWC'
            """.trimMargin(), 0)
        // Last of the four, so rows tied to this form definition keep this list even if an earlier
        // UPDATE also matched them.
        driver.execute(null, """
            |UPDATE DomainItemClassification SET quickActionConfig = '
            |{
            |    "detailActions": [
            |        {
            |            "action": "Map",
            |            "sortOrder": 1
            |        },
            |        {
            |            "action": "Directions",
            |            "sortOrder": 2
            |        },
            |        {
            |            "action": "Attach",
            |            "sortOrder": 3
            |        },
            |        {
            |            "action": "Sync",
            |            "sortOrder": 4
            |        },
            |        {
            |            "action": "Locate",
            |            "sortOrder": 5
            |        }
            |    ],
            |    "domainItemContextActions": [
            |        {
            |            "action": "Zoom",
            |            "sortOrder": 1
            |        },
            |        {
            |            "action": "Directions",
            |            "sortOrder": 2
            |        },
            |        {
            |            "action": "Attach",
            |            "sortOrder": 3
            |        },
            |    ]
            |}'
            |WHERE formDefinition = 'EBUILDER_CORE_FORM_DEFINITION'
            """.trimMargin(), 0)
      }
      // Repeats the four UPDATEs of step 25, in the same order and on the same rows, with JSON
      // that also holds a listActions array. A database that passes through both steps keeps only
      // the values written here.
      if (oldVersion <= 26 && newVersion > 26) {
        driver.execute(null, """
            |UPDATE DomainItemClassification SET quickActionConfig = '
            |{
            |    "detailActions": [
            |        {
            |            "action": "Map",
            |            "sortOrder": 1
            |        },
            |        {
            |            "action": "Directions",
            |            "sortOrder": 2
            |        },
            |        {
            |            "action": "Attach",
            |            "sortOrder": 3
            |        },
            |        {
            |            "action": "Sync",
            |            "sortOrder": 4
            |        },
            |        {
            |            "action": "Create Related Activity",
            |            "sortOrder": 5
            |        },
            |
            |        {
            |            "action": "Locate",
            |            "sortOrder": 6
            |        },
            |        {
            |            "action": "Open In Web App",
            |            "sortOrder": 7
            |        },
            |        {
            |            "action": "Discard Local Draft",
            |            "sortOrder": 8
            |        }
            |    ],
            |    "domainItemContextActions": [
            |        {
            |            "action": "Zoom",
            |            "sortOrder": 1
            |        },
            |        {
            |            "action": "Directions",
            |            "sortOrder": 2
            |        },
            |        {
            |            "action": "Attach",
            |            "sortOrder": 3
            |        },
            |        {
            |            "action": "Create Related Activity",
            |            "sortOrder": 4
            |        }
            |    ],
            |    "listActions": [
            |            {
            |                "action": "Directions",
            |                "sortOrder": 1
            |            },
            |            {
            |                "action": "Sync",
            |                "sortOrder": 2
            |            },
            |            {
            |                "action": "Create Related Activity",
            |                "sortOrder": 3
            |            },
            |            {
            |                 "action": "Locate",
            |                 "sortOrder": 4
            |            },
            |            {
            |                "action": "Open In Web App",
            |                "sortOrder": 5
            |            },
            |            {
            |                "action": "Discard Local Draft",
            |                "sortOrder": 6
            |            }
            |        ]
            |}'
            """.trimMargin(), 0)
        // Overwrites the WOC rows after the general UPDATE above; this list also includes a
        // listActions entry.
        driver.execute(null, """
            |UPDATE DomainItemClassification
            |SET quickActionConfig = '
            |{
            |    "detailActions": [
            |        {
            |            "action": "Map",
            |            "sortOrder": 1
            |        },
            |        {
            |            "action": "Directions",
            |            "sortOrder": 2
            |        },
            |        {
            |            "action": "Locate",
            |            "sortOrder": 3
            |        },
            |        {
            |            "action": "Open In Web App",
            |            "sortOrder": 4
            |        }
            |    ],
            |    "domainItemContextActions": [
            |        {
            |            "action": "Zoom",
            |            "sortOrder": 1
            |        },
            |        {
            |            "action": "Directions",
            |            "sortOrder": 2
            |        },
            |        {
            |            "action": "Locate",
            |            "sortOrder": 3
            |        },
            |        {
            |            "action": "Open In Web App",
            |            "sortOrder": 4
            |        }
            |    ],
            |    "listActions": [
            |                {
            |                    "action": "View Asset Details",
            |                    "sortOrder": 1
            |                },
            |                {
            |                    "action": "Directions",
            |                    "sortOrder": 2
            |                },
            |                {
            |                    "action": "Locate",
            |                    "sortOrder": 3
            |                },
            |                {
            |                     "action": "Open In Web App",
            |                     "sortOrder": 4
            |                }
            |            ]
            |}'
            |WHERE shortCode = 'WOC'
            """.trimMargin(), 0)
        // Clears the DPDWC rows again, after the general UPDATE of this step has filled them.
        driver.execute(null, """
            |UPDATE DomainItemClassification
            |SET quickActionConfig = NULL
            |WHERE shortCode = 'DPDWC'
            """.trimMargin(), 0)
        // Last UPDATE of the step, so rows for this form definition end with this JSON.
        driver.execute(null, """
            |UPDATE DomainItemClassification SET quickActionConfig = '
            |{
            |    "detailActions": [
            |        {
            |            "action": "Map",
            |            "sortOrder": 1
            |        },
            |        {
            |            "action": "Directions",
            |            "sortOrder": 2
            |        },
            |        {
            |            "action": "Attach",
            |            "sortOrder": 3
            |        },
            |        {
            |            "action": "Sync",
            |            "sortOrder": 4
            |        },
            |        {
            |            "action": "Locate",
            |            "sortOrder": 5
            |        }
            |    ],
            |    "domainItemContextActions": [
            |        {
            |            "action": "Zoom",
            |            "sortOrder": 1
            |        },
            |        {
            |            "action": "Directions",
            |            "sortOrder": 2
            |        },
            |        {
            |            "action": "Attach",
            |            "sortOrder": 3
            |        }
            |    ],
            |    "listActions": [
            |        {
            |            "action": "Directions",
            |            "sortOrder": 1
            |        },
            |        {
            |            "action": "Sync",
            |            "sortOrder": 2
            |        },
            |        {
            |             "action": "Locate",
            |             "sortOrder": 3
            |        },
            |        {
            |            "action": "Discard Local Draft",
            |            "sortOrder": 4
            |        }
            |    ]
            |}'
            |WHERE formDefinition = 'EBUILDER_CORE_FORM_DEFINITION'
            """.trimMargin(), 0)
      }
      // IF EXISTS lets this drop pass on a database that never had the queue table.
      if (oldVersion <= 27 && newVersion > 27) {
        driver.execute(null, """DROP TABLE IF EXISTS OperationQueueItem""", 0)
      }
      // Changes featuretype CWEntity to Entity on every MapLayer row. The values are written in
      // double quotes, which SQLite reads as string literals when no column has that name.
      if (oldVersion <= 28 && newVersion > 28) {
        driver.execute(null, """
            |UPDATE MapLayer
            |SET featuretype = "Entity"
            |WHERE featuretype = "CWEntity"
            """.trimMargin(), 0)
      }
      // lastDocumentUpdate is added here and renamed to lastCustomFieldsSync in step 70.
      if (oldVersion <= 29 && newVersion > 29) {
        driver.execute(null, """ALTER TABLE Application ADD COLUMN lastDocumentUpdate TEXT""", 0)
      }
      // Creates StoreroomStock and Crew, each keyed with REPLACE. IF NOT EXISTS keeps either table
      // unchanged if it is already present.
      if (oldVersion <= 30 && newVersion > 30) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS StoreroomStock (
            |        comments TEXT,
            |        materialSid INTEGER,
            |        maxQuantity REAL,
            |        minQuantity REAL,
            |        stockOnHand REAL,
            |        storeroom TEXT,
            |    PRIMARY KEY (storeroom, materialSid) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS Crew (
            |       crewId INTEGER,
            |       crewName TEXT,
            |       defaultStoreRoom TEXT,
            |    PRIMARY KEY (crewId) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
      }
      // Material is keyed on materialSid with REPLACE.
      if (oldVersion <= 31 && newVersion > 31) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS Material (
            |    materialSid INTEGER,
            |    materialUid TEXT,
            |    description TEXT,
            |    splittable INTEGER,
            |    PRIMARY KEY (materialSid) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
      }
      // A plain DROP TABLE with no IF EXISTS needs the table to exist; step 2 and create() both
      // provide it. The new table stores licensedfeature_id as TEXT and adds licensedtype and
      // isLicensed. No rows are carried over.
      if (oldVersion <= 32 && newVersion > 32) {
        driver.execute(null, """DROP TABLE UserAccount_LicensedFeature""", 0)
        driver.execute(null, """
            |CREATE TABLE UserAccount_LicensedFeature (
            |    useraccount_id INTEGER NOT NULL,
            |    licensedfeature_id TEXT NOT NULL,  -- Changed from INTEGER to TEXT
            |    licensedtype TEXT,  -- New column for licensedtype
            |    isLicensed INTEGER NOT NULL DEFAULT FALSE,
            |    PRIMARY KEY (
            |        useraccount_id,
            |        licensedfeature_id
            |    )
            |    ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
      }
      // Relationship is rebuilt without its UNIQUE constraint, and all six columns are copied by
      // name.
      if (oldVersion <= 33 && newVersion > 33) {
        driver.execute(null, """ALTER TABLE Relationship RENAME TO tempRelationship""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS Relationship (
            |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
            |    parent_attributedefinition_id TEXT NOT NULL,
            |    parentvalue TEXT NOT NULL,
            |    child_attributedefinition_id TEXT NOT NULL,
            |    childvalue TEXT,
            |    defaultvalue TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO Relationship(_id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id, childvalue, defaultvalue)
            |SELECT _id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id, childvalue, defaultvalue
            |FROM tempRelationship
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE tempRelationship""", 0)
        // Renaming a table in SQLite takes its indexes with it, so dropping tempRelationship also
        // dropped this index; it has to be created again on the new table. Steps 13 and 60 follow
        // the same rule.
        driver.execute(null,
            """CREATE INDEX iRelationship_parent_attribute_id ON Relationship(parent_attributedefinition_id)""",
            0)
      }
      // Builds DomainItemTypeTemp with formdefinition nullable again, copies all nine columns by
      // position, drops the old table and renames the new one into its place. INSERT without a
      // column list relies on both tables listing their columns in the same order.
      if (oldVersion <= 34 && newVersion > 34) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS DomainItemTypeTemp (
            |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
            |    description TEXT,
            |    initialstatus_id TEXT,
            |    application_id TEXT,
            |    child_domain_item_type_id TEXT,
            |    formdefinition TEXT,
            |    domain_item_classification_id TEXT NOT NULL,
            |    internal_name TEXT,
            |    can_create_new INTEGER
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO DomainItemTypeTemp SELECT DomainItemType._id, DomainItemType.description, DomainItemType.initialstatus_id, DomainItemType.application_id, DomainItemType.child_domain_item_type_id, DomainItemType.formdefinition, DomainItemType.domain_item_classification_id, DomainItemType.internal_name, DomainItemType.can_create_new FROM DomainItemType
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE DomainItemType""", 0)
        driver.execute(null, """ALTER TABLE DomainItemTypeTemp RENAME TO DomainItemType""", 0)
        // Created with foreign key clauses and a key on status plus type. SQLite checks the
        // foreign keys only while its foreign_keys setting is on.
        driver.execute(null, """
            |CREATE TABLE FormDefinitionDomainItemStatusType (
            |    formDefinitionId TEXT NOT NULL,
            |    domainItemStatusId TEXT,
            |    domainItemTypeId TEXT NOT NULL,
            |    FOREIGN KEY (formDefinitionId) REFERENCES FormDefinition(_id),
            |    FOREIGN KEY (domainItemStatusId) REFERENCES DomainItemStatus(_id),
            |    FOREIGN KEY (domainItemTypeId) REFERENCES DomainItemType(_id),
            |    PRIMARY KEY (domainItemStatusId, domainItemTypeId) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        // DomainItemType_Action gains a key with REPLACE. Copying into it collapses rows that
        // repeat the same type, action and non-null status into one.
        driver.execute(null, """
            |CREATE TABLE DomainItemType_ActionTemp (
            |     domainitemtype_id TEXT NOT NULL,
            |     fromstatus_id TEXT,
            |     action_id TEXT NOT NULL,
            |     PRIMARY KEY (domainitemtype_id, action_id, fromstatus_id) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO DomainItemType_ActionTemp SELECT DomainItemType_Action.domainitemtype_id, DomainItemType_Action.fromstatus_id, DomainItemType_Action.action_id FROM DomainItemType_Action
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE DomainItemType_Action""", 0)
        driver.execute(null,
            """ALTER TABLE DomainItemType_ActionTemp RENAME TO DomainItemType_Action""", 0)
        // Adds one row for each DomainItemType, with domainItemStatusId left NULL. A null in the
        // key never conflicts, so every type gives exactly one row here.
        driver.execute(null, """
            |INSERT INTO FormDefinitionDomainItemStatusType (formDefinitionId, domainItemTypeId)
            |SELECT formdefinition, _id FROM DomainItemType
            """.trimMargin(), 0)
      }
      // clientId is added as nullable TEXT.
      if (oldVersion <= 35 && newVersion > 35) {
        driver.execute(null,
            """ALTER TABLE Application_WebMapConfig ADD COLUMN clientId TEXT""", 0)
      }
      // Sets card_config on form definitions whose description is 'DPD WorkflowType'. Inside the
      // SQL literal, the sequence ' || CHAR(39) || ' closes the string, appends a single quote and
      // reopens it. The stored JSON therefore holds 'Due Date: '+DueDate, with the quotes in
      // place.
      if (oldVersion <= 36 && newVersion > 36) {
        driver.execute(null, """
            |UPDATE FormDefinition SET card_config = '{
            |                                           "badges": [
            |                                             {
            |                                               "key": "single_field_classification_short_code"
            |                                             },
            |                                             {
            |                                               "values": [
            |                                                 "Status"
            |                                               ],
            |                                               "key": "single_field"
            |                                             }
            |                                           ],
            |                                           "title": [
            |                                             {
            |                                               "values": [
            |                                                 "Subject"
            |                                               ],
            |                                               "key": "single_field",
            |                                               "fallbackText": "No Subject",
            |                                               "alternateFallbackText": "Title generated after sync"
            |                                             }
            |                                           ],
            |                                           "subtitle": [
            |                                             {
            |                                               "values": [
            |                                                 "ProcessDocument|internalId"
            |                                               ],
            |                                               "key": "single_field"
            |                                             }
            |                                           ],
            |                                           "rows": [
            |                                             [
            |                                               {
            |                                                 "values": [
            |                                                   "CurrentStep"
            |                                                 ],
            |                                                 "key": "single_field"
            |                                               }
            |                                             ],
            |                                             [
            |                                               {
            |                                                 "values": [
            |                                                   "' || CHAR(39) || 'Due Date: ' || CHAR(39) || '+DueDate"
            |                                                 ],
            |                                                 "key": "single_field_date"
            |                                               }
            |                                             ]
            |                                           ]
            |                                         }' WHERE description = 'DPD WorkflowType'
            """.trimMargin(), 0)
      }
      // The new OfflineMapArea has six columns; step 50 adds two more, and step 64 adds the UNIQUE
      // pair.
      if (oldVersion <= 37 && newVersion > 37) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS OfflineMapArea (
            |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
            |    dateUpdated INTEGER,
            |    displayName TEXT,
            |    portalItemId TEXT,
            |    size INTEGER,
            |    webMapId TEXT
            |)
            """.trimMargin(), 0)
      }
      // skipValidation is NOT NULL, so it needs a default; existing actions get 0.
      if (oldVersion <= 38 && newVersion > 38) {
        driver.execute(null,
            """ALTER TABLE Action ADD COLUMN skipValidation INTEGER NOT NULL DEFAULT 0""", 0)
      }
      // Config_Sync is dropped without a copy and recreated with the UNIQUE pair and the
      // upgradeRequired default, so no sync records survive this step.
      if (oldVersion <= 39 && newVersion > 39) {
        driver.execute(null, """DROP TABLE Config_Sync""", 0)
        driver.execute(null, """
            |CREATE TABLE Config_Sync (
            |    serverUrl TEXT NOT NULL,
            |    serverVersion TEXT NOT NULL,
            |    subModule TEXT,
            |    timestamp INTEGER NOT NULL,
            |    upgradeRequired TEXT NOT NULL DEFAULT 'NOT_REQUIRED',
            |    user_id TEXT NOT NULL,
            |    UNIQUE (
            |        user_id,
            |        subModule
            |    ) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
      }
      // Renames the old table, creates the new one with REPLACE on its pair, copies both columns
      // and drops the copy. Any pair that appeared twice in the old table becomes one row.
      if (oldVersion <= 40 && newVersion > 40) {
        driver.execute(null,
            """ALTER TABLE DomainItemStatus_Group RENAME TO DomainItemStatus_GroupTemp""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS DomainItemStatus_Group (
            |    domainitemstatus_id TEXT NOT NULL,
            |    group_id TEXT NOT NULL,
            |    PRIMARY KEY (domainitemstatus_id, group_id) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO DomainItemStatus_Group SELECT DomainItemStatus_GroupTemp.domainitemstatus_id, DomainItemStatus_GroupTemp.group_id FROM DomainItemStatus_GroupTemp
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE DomainItemStatus_GroupTemp""", 0)
      }
      // Sets manualCreationAllowed on the classification with id -5000, adds applyToEntity to
      // service request templates, and creates DomainItemTypeHierarchy without nodeType, which
      // step 78 adds later.
      if (oldVersion <= 41 && newVersion > 41) {
        driver.execute(null, """
            |UPDATE DomainItemClassification
            |SET manualCreationAllowed = 1
            |WHERE id = "-5000"
            """.trimMargin(), 0)
        // A NOT NULL column added by ALTER TABLE needs a non-null default, which is why the
        // default is given here.
        driver.execute(null,
            """ALTER TABLE CWServiceRequestTemplate ADD COLUMN applyToEntity TEXT NOT NULL DEFAULT ''""",
            0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS DomainItemTypeHierarchy (
            |    domainItemClassificationId TEXT,
            |    description TEXT,
            |    id TEXT,
            |    parentId TEXT,
            |    PRIMARY KEY (domainItemClassificationId, id, parentId) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
      }
      // Four fixed-value UPDATEs: one attribute definition matched by columnName, and three
      // classifications matched by id, each given its own domainItemTypeFilter. As in step 28, the
      // double-quoted values are read as strings.
      if (oldVersion <= 42 && newVersion > 42) {
        driver.execute(null, """
            |UPDATE AttributeDefinition
            |SET editableInEditMode = 1
            |WHERE columnName = "cw_servicerequests"
            """.trimMargin(), 0)
        driver.execute(null, """
            |UPDATE DomainItemClassification
            |SET domainItemTypeFilter = "ASSET_TYPE - SOFT"
            |WHERE id = "-1000"
            """.trimMargin(), 0)
        driver.execute(null, """
            |UPDATE DomainItemClassification
            |SET domainItemTypeFilter = "ASSET_TYPE"
            |WHERE id = "-2000"
            """.trimMargin(), 0)
        driver.execute(null, """
            |UPDATE DomainItemClassification
            |SET domainItemTypeFilter = "CATEGORY_TYPE - SOFT"
            |WHERE id = "-5000"
            """.trimMargin(), 0)
      }
      // Adds requiresUserAction, then rebuilds the table with that column in the key. The copy
      // writes the literal 1 into every row instead of reading the column just added, so all
      // migrated rows carry 1. The rename at the end gives the new table the old name.
      if (oldVersion <= 43 && newVersion > 43) {
        driver.execute(null,
            """ALTER TABLE FormDefinitionDomainItemStatusType ADD COLUMN requiresUserAction INTEGER DEFAULT(1)""",
            0)
        driver.execute(null, """
            |CREATE TABLE FormDefinitionDomainItemStatusTypeTemp (
            |    formDefinitionId TEXT NOT NULL,
            |    domainItemStatusId TEXT,
            |    domainItemTypeId TEXT NOT NULL,
            |    requiresUserAction INTEGER NOT NULL DEFAULT(1),
            |    FOREIGN KEY (formDefinitionId) REFERENCES FormDefinition(_id),
            |    FOREIGN KEY (domainItemStatusId) REFERENCES DomainItemStatus(_id),
            |    FOREIGN KEY (domainItemTypeId) REFERENCES DomainItemType(_id),
            |    PRIMARY KEY (domainItemStatusId, domainItemTypeId, requiresUserAction) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO FormDefinitionDomainItemStatusTypeTemp (formDefinitionId, domainItemStatusId, domainItemTypeId, requiresUserAction)
            |SELECT formDefinitionId, domainItemStatusId, domainItemTypeId, 1 FROM FormDefinitionDomainItemStatusType
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE FormDefinitionDomainItemStatusType""", 0)
        driver.execute(null,
            """ALTER TABLE FormDefinitionDomainItemStatusTypeTemp RENAME TO FormDefinitionDomainItemStatusType""",
            0)
      }
      // Both columns are nullable TEXT, so existing rows read NULL.
      if (oldVersion <= 44 && newVersion > 44) {
        driver.execute(null, """ALTER TABLE Application ADD COLUMN valuesJson TEXT""", 0)
        driver.execute(null, """ALTER TABLE Application ADD COLUMN formDefinitionId TEXT""", 0)
      }
      // supportsGeometry is NOT NULL and defaults to 0 for existing applications.
      if (oldVersion <= 45 && newVersion > 45) {
        driver.execute(null,
            """ALTER TABLE Application ADD COLUMN supportsGeometry INTEGER NOT NULL DEFAULT 0""", 0)
      }
      // MapLayer is rebuilt with searchdefinitionjson. The copy fills it from the old
      // layerdefinitionjson column, so existing values move under the new name, and webmapid is
      // carried over.
      if (oldVersion <= 46 && newVersion > 46) {
        driver.execute(null, """ALTER TABLE MapLayer RENAME  TO tempMapLayer""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS MapLayer (
            |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
            |    mapservice TEXT,
            |    label TEXT,
            |    featuretype TEXT,
            |    layerindex INTEGER,
            |    layertype TEXT,
            |    viewable INTEGER,
            |    layername TEXT,
            |    workorderasset INTEGER,
            |    identitycolumn TEXT,
            |    sortorder INTEGER NOT NULL,
            |    searchdefinitionjson TEXT,
            |    opacity REAL,
            |    popupinfojson TEXT,
            |    spatialreference TEXT,
            |    online INTEGER,
            |    webmapid TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO MapLayer(_id, mapservice, label, featuretype, layerindex, layertype, viewable, layername, workorderasset, identitycolumn, sortorder, searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapid)
            |SELECT _id, mapservice, label, featuretype, layerindex, layertype, viewable, layername, workorderasset, identitycolumn, sortorder, layerdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapid
            |FROM tempMapLayer
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE tempMapLayer""", 0)
      }
      // The table uses REPLACE on templateId plus questionId; IF NOT EXISTS keeps it unchanged if
      // already present.
      if (oldVersion <= 47 && newVersion > 47) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS PelnetixTemplateQuestions (
            |    attributeColumnName TEXT,
            |    questionId INTEGER,
            |    templateId INTEGER,
            |    attributeDefinitionId TEXT,
            |    PRIMARY KEY (templateId, questionId) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
      }
      // With no WHERE clause, this sets every Config_Sync row to 'FORCE'. An empty table is left
      // as it is.
      if (oldVersion <= 48 && newVersion > 48) {
        driver.execute(null, """
            |UPDATE Config_Sync
            |SET upgraderequired = 'FORCE'
            """.trimMargin(), 0)
      }
      // DomainItemTask is created here without a key; step 53 adds one.
      if (oldVersion <= 49 && newVersion > 49) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS DomainItemTask (
            |    assignedTo INTEGER,
            |    assignedToName TEXT,
            |    comments TEXT,
            |    description TEXT,
            |    domainItemTypeId TEXT,
            |    domainId INTEGER DEFAULT NULL,
            |    duration INTEGER,
            |    effort TEXT,
            |    taskName TEXT,
            |    seqId INTEGER,
            |    taskSid INTEGER
            |)
            """.trimMargin(), 0)
      }
      // downloaded is NOT NULL with default 0, so existing areas read 0; thumbnail is nullable.
      if (oldVersion <= 50 && newVersion > 50) {
        driver.execute(null,
            """ALTER TABLE OfflineMapArea ADD COLUMN downloaded INTEGER NOT NULL DEFAULT 0""", 0)
        driver.execute(null, """ALTER TABLE OfflineMapArea ADD COLUMN thumbnail TEXT""", 0)
      }
      // applicationPicturePath is nullable TEXT.
      if (oldVersion <= 51 && newVersion > 51) {
        driver.execute(null, """ALTER TABLE Application ADD COLUMN applicationPicturePath TEXT""",
            0)
      }
      // Sets every Config_Sync row to 'FORCE' again, the same UPDATE as step 48.
      if (oldVersion <= 52 && newVersion > 52) {
        driver.execute(null, """
            |UPDATE Config_Sync
            |SET upgraderequired = 'FORCE'
            """.trimMargin(), 0)
      }
      // Rebuilds DomainItemTask with a key of seqId, domainItemTypeId and taskSid, and copies all
      // eleven columns by position. With REPLACE, two old rows that share all three key values
      // become one, the later copied row. Rows with a null in any of the three keep apart.
      if (oldVersion <= 53 && newVersion > 53) {
        driver.execute(null, """ALTER TABLE DomainItemTask RENAME TO tempDomainItemTask""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS DomainItemTask (
            |    assignedTo INTEGER,
            |    assignedToName TEXT,
            |    comments TEXT,
            |    description TEXT,
            |    domainItemTypeId TEXT,
            |    domainId INTEGER DEFAULT NULL,
            |    duration INTEGER,
            |    effort TEXT,
            |    taskName TEXT,
            |    seqId INTEGER,
            |    taskSid INTEGER,
            |    PRIMARY KEY (seqId, domainItemTypeId, taskSid) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO DomainItemTask
            |SELECT tempDomainItemTask.assignedTo, tempDomainItemTask.assignedToName, tempDomainItemTask.comments, tempDomainItemTask.description, tempDomainItemTask.domainItemTypeId, tempDomainItemTask.domainId, tempDomainItemTask.duration, tempDomainItemTask.effort, tempDomainItemTask.taskName, tempDomainItemTask.seqId, tempDomainItemTask.taskSid FROM tempDomainItemTask
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE tempDomainItemTask""", 0)
      }
      // Adds five columns across four tables. The two NOT NULL ones carry defaults:
      // requiresInternet 0 and sync_status 'SYNCED'. The others default to NULL or 0.
      if (oldVersion <= 54 && newVersion > 54) {
        driver.execute(null,
            """ALTER TABLE Action ADD COLUMN requiresInternet INTEGER NOT NULL DEFAULT 0""", 0)
        driver.execute(null,
            """ALTER TABLE Application ADD COLUMN sync_status TEXT NOT NULL DEFAULT 'SYNCED'""", 0)
        driver.execute(null,
            """ALTER TABLE Application ADD COLUMN lastDetailsSync TEXT DEFAULT NULL""", 0)
        driver.execute(null,
            """ALTER TABLE DomainItemType ADD COLUMN createInfoLastSync INTEGER DEFAULT NULL""", 0)
        driver.execute(null,
            """ALTER TABLE DomainItemClassification ADD COLUMN isDownloadingChildItems INTEGER DEFAULT 0""",
            0)
      }
      // MapLayer is rebuilt into its current shape, and the copy renames while it moves data:
      // label becomes gisLayerName, layername becomes entitytype, and the old webmapid becomes
      // webmapitemid. The new webmapid and webmaptitle start NULL on every copied row.
      if (oldVersion <= 55 && newVersion > 55) {
        driver.execute(null, """ALTER TABLE MapLayer RENAME  TO tempMapLayer""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS MapLayer (
            |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
            |    mapservice TEXT,
            |    gisLayerName TEXT,
            |    featuretype TEXT,
            |    layerindex INTEGER,
            |    layertype TEXT,
            |    viewable INTEGER,
            |    entitytype TEXT,
            |    workorderasset INTEGER,
            |    identitycolumn TEXT,
            |    sortorder INTEGER NOT NULL,
            |    searchdefinitionjson TEXT,
            |    opacity REAL,
            |    popupinfojson TEXT,
            |    spatialreference TEXT,
            |    online INTEGER,
            |    webmapitemid TEXT,
            |    webmapid TEXT,
            |    webmaptitle TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO MapLayer(_id, mapservice, gisLayerName , featuretype, layerindex, layertype, viewable, entityType, workorderasset, identitycolumn, sortorder, searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid)
            |SELECT _id, mapservice, label , featuretype, layerindex, layertype, viewable, layername, workorderasset, identitycolumn, sortorder, searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapid
            |FROM tempMapLayer
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE tempMapLayer""", 0)
        // Application_WebMapConfig is rebuilt with applicationid plus webmapid as the key, so one
        // application can now hold several web maps. All seven columns are copied by name.
        driver.execute(null,
            """ALTER TABLE Application_WebMapConfig RENAME  TO tempApplication_WebMapConfig""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS Application_WebMapConfig (
            |    applicationid TEXT NOT NULL,
            |    lastmodified INTEGER,
            |    webmapdefaultextent TEXT,
            |    webmapenabled INTEGER,
            |    webmapid TEXT,
            |    portalurl TEXT,
            |    clientId TEXT,
            |    PRIMARY KEY (applicationid, webmapid) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO Application_WebMapConfig(applicationid, lastmodified, webmapdefaultextent, webmapenabled, webmapid, portalurl, clientId)
            |SELECT applicationid, lastmodified, webmapdefaultextent, webmapenabled, webmapid, portalurl, clientId FROM tempApplication_WebMapConfig
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE tempApplication_WebMapConfig""", 0)
      }
      // Creates CWBusinessCaseLabel keyed on labelId, with the same layout create() uses.
      if (oldVersion <= 56 && newVersion > 56) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS CWBusinessCaseLabel (
            |    busCaseId INTEGER NOT NULL,
            |    caseTypeId INTEGER,
            |    createdBy INTEGER,
            |    labelDescription TEXT,
            |    labelId INTEGER,
            |    domainItemTypeId TEXT NOT NULL,
            |    labelText TEXT,
            |    parentId INTEGER,
            |    subTypeId INTEGER,
            |
            |    defaultAcceptedBy INTEGER,
            |    defaultAssignedTo INTEGER,
            |    defaultCaseStatus TEXT,
            |    defaultCaseStatusId INTEGER,
            |    defaultStatusCode TEXT,
            |
            |    PRIMARY KEY (labelId) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
      }
      // title and thumbnail are nullable TEXT added to web map configs.
      if (oldVersion <= 57 && newVersion > 57) {
        driver.execute(null,
            """ALTER TABLE Application_WebMapConfig ADD COLUMN title TEXT""", 0)
        driver.execute(null,
            """ALTER TABLE Application_WebMapConfig ADD COLUMN thumbnail TEXT""", 0)
      }
      // Makes two finish-date attributes optional and clears their default. Each UPDATE matches
      // only when both columnName and the exact config text are equal, so a config with any
      // difference in spacing or keys is left alone.
      if (oldVersion <= 58 && newVersion > 58) {
        driver.execute(null, """
            |UPDATE attributedefinition
            |SET mandatory = 0,
            |    defaultValue = null
            |WHERE columnName = 'labor_finish_date'
            |  AND config = '{"startDateColumnName":"labor_start_date"}'
            """.trimMargin(), 0)
        driver.execute(null, """
            |UPDATE attributedefinition
            |SET mandatory = 0,
            |    defaultValue = null
            |WHERE columnName = 'equipment_finish_date'
            |  AND config = '{"startDateColumnName":"equipment_start_date"}'
            """.trimMargin(), 0)
      }
      // Rebuilds Relationship with the named UNIQUE constraint, copying all six columns. With
      // REPLACE, rows that repeat the same four values keep only the last copied. Rows with a null
      // childvalue never match one another and all stay. The index is created again because the
      // drop removed it, as in step 33.
      if (oldVersion <= 60 && newVersion > 60) {
        driver.execute(null, """ALTER TABLE relationship RENAME TO relationship_backup""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS Relationship (
            |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
            |    parent_attributedefinition_id TEXT NOT NULL,
            |    parentvalue TEXT NOT NULL,
            |    child_attributedefinition_id TEXT NOT NULL,
            |    childvalue TEXT,
            |    defaultvalue TEXT,
            |    CONSTRAINT cRelationship_parent_child UNIQUE (
            |        parent_attributedefinition_id,
            |        parentvalue,
            |        child_attributedefinition_id,
            |        childvalue
            |    ) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO relationship (_id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id, childvalue, defaultvalue)
            |SELECT _id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id, childvalue, defaultvalue FROM relationship_backup
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE relationship_backup""", 0)
        driver.execute(null,
            """CREATE INDEX iRelationship_parent_attribute_id ON Relationship(parent_attributedefinition_id)""",
            0)
      }
      // Sets every Config_Sync row to 'FORCE', as steps 48 and 52 do.
      if (oldVersion <= 61 && newVersion > 61) {
        driver.execute(null, """
            |UPDATE Config_Sync
            |SET upgraderequired = 'FORCE'
            """.trimMargin(), 0)
      }
      // requiresSignature is NOT NULL with default 0 for existing actions.
      if (oldVersion <= 62 && newVersion > 62) {
        driver.execute(null,
            """ALTER TABLE Action ADD COLUMN requiresSignature INTEGER NOT NULL DEFAULT 0""", 0)
      }
      // Creates CWViolationType keyed on violationId, with the same layout create() uses.
      if (oldVersion <= 63 && newVersion > 63) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS CWViolationType (
            |    domainItemTypeId TEXT NOT NULL,
            |    remedialText TEXT,
            |    violationDesc TEXT,
            |    violationId INTEGER,
            |    violationText TEXT,
            |    violationType TEXT,
            |
            |    PRIMARY KEY (violationId) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
      }
      // Rebuilds three tables in turn. Each follows the same rename, create, copy and drop order,
      // and each copy lists columns by position in the new table's order. This first rebuild keeps
      // Action_Group's two columns and key.
      if (oldVersion <= 64 && newVersion > 64) {
        driver.execute(null, """ALTER TABLE Action_Group RENAME TO tempAction_Group""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS Action_Group (
            |    action_id TEXT NOT NULL,
            |    group_id TEXT NOT NULL,
            |    PRIMARY KEY (action_id, group_id) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO Action_Group
            |SELECT tempAction_Group.action_id, tempAction_Group.group_id FROM tempAction_Group
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE IF EXISTS tempAction_Group""", 0)
        // The new OfflineMapArea adds the UNIQUE pair. Copying rows that share portalItemId and
        // webMapId keeps only the last one copied.
        driver.execute(null, """ALTER TABLE OfflineMapArea RENAME TO tempOfflineMapArea""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS OfflineMapArea (
            |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
            |    dateUpdated INTEGER,
            |    displayName TEXT,
            |    portalItemId TEXT,
            |    size INTEGER,
            |    webMapId TEXT,
            |    downloaded INTEGER NOT NULL DEFAULT 0,
            |    thumbnail TEXT,
            |    UNIQUE (portalItemId, webMapId) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO OfflineMapArea
            |SELECT tempOfflineMapArea._id, tempOfflineMapArea.dateUpdated, tempOfflineMapArea.displayName, tempOfflineMapArea.portalItemId, tempOfflineMapArea.size, tempOfflineMapArea.webMapId, tempOfflineMapArea.downloaded, tempOfflineMapArea.thumbnail FROM tempOfflineMapArea
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE IF EXISTS tempOfflineMapArea""", 0)
        // UserAccount_Application is rebuilt with its pair key. IF EXISTS on the later drop lets
        // it pass even when the copy table is already gone.
        driver.execute(null,
            """ALTER TABLE UserAccount_Application RENAME TO tempUserAccount_Application""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS UserAccount_Application (
            |    useraccount_id TEXT NOT NULL,
            |    application_id TEXT NOT NULL,
            |    PRIMARY KEY (useraccount_id, application_id) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO UserAccount_Application
            |SELECT tempUserAccount_Application.useraccount_id, tempUserAccount_Application.application_id FROM tempUserAccount_Application
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE IF EXISTS tempUserAccount_Application""", 0)
      }
      // lastOpened starts NULL on existing applications.
      if (oldVersion <= 65 && newVersion > 65) {
        driver.execute(null, """ALTER TABLE Application ADD COLUMN lastOpened TEXT DEFAULT NULL""",
            0)
      }
      // Allows manual creation for classifications with shortCode CWCV.
      if (oldVersion <= 66 && newVersion > 66) {
        driver.execute(null, """
            |UPDATE DomainItemClassification SET manualCreationAllowed = 1 WHERE shortCode = 'CWCV'
            """.trimMargin(), 0)
      }
      // applicationId is added to DomainValue with a NULL default.
      if (oldVersion <= 67 && newVersion > 67) {
        driver.execute(null, """ALTER TABLE DomainValue ADD COLUMN applicationId TEXT DEFAULT NULL""",
            0)
      }
      // Rebuilds the link table without foreign key clauses before FormDefinition is renamed.
      // SQLite's table rename also rewrites foreign key references in other tables, so rebuilding
      // this table first leaves nothing that points at the renamed FormDefinition.
      if (oldVersion <= 68 && newVersion > 68) {
        driver.execute(null,
            """ALTER TABLE FormDefinitionDomainItemStatusType RENAME TO tempFormDefinitionDomainItemStatusType""",
            0)
        driver.execute(null, """
            |CREATE TABLE FormDefinitionDomainItemStatusType (
            |    formDefinitionId TEXT NOT NULL,
            |    domainItemStatusId TEXT,
            |    domainItemTypeId TEXT NOT NULL,
            |    requiresUserAction INTEGER NOT NULL DEFAULT(1),
            |    PRIMARY KEY (domainItemStatusId, domainItemTypeId, requiresUserAction) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO FormDefinitionDomainItemStatusType (formDefinitionId, domainItemStatusId, domainItemTypeId, requiresUserAction)
            |SELECT formDefinitionId, domainItemStatusId, domainItemTypeId, requiresUserAction FROM tempFormDefinitionDomainItemStatusType
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE tempFormDefinitionDomainItemStatusType""", 0)
        // FormDefinition is rebuilt with geometryType. The copy lists every old column and leaves
        // geometryType out, so it starts NULL on each copied row.
        driver.execute(null, """ALTER TABLE FormDefinition RENAME TO tempFormDefinition""", 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS FormDefinition (
            |    _id TEXT PRIMARY KEY ON CONFLICT REPLACE,
            |    description TEXT NOT NULL,
            |    maplayer_id TEXT,
            |    postload TEXT,
            |    presave TEXT,
            |    cloneable INTEGER,
            |    onattributechanged TEXT,
            |    name TEXT,
            |    datadeletable INTEGER,
            |    externalid TEXT,
            |    form_type TEXT,
            |    card_config TEXT,
            |    sort_config TEXT,
            |    filter_config TEXT,
            |    attachment_config TEXT,
            |    scoring_enabled INTEGER,
            |    bulk_data INTEGER DEFAULT 0,
            |    tilt_tolerance TEXT DEFAULT NULL,
            |    accuracy_tolerance TEXT DEFAULT NULL,
            |    disable_digitization INTEGER DEFAULT 0,
            |    display_attribute TEXT,
            |    geometryType INTEGER,
            |    version INTEGER DEFAULT 0
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO FormDefinition(_id, description, maplayer_id, postload, presave, cloneable, onattributechanged, name,datadeletable,externalid,form_type,
            |card_config,sort_config,filter_config,attachment_config,scoring_enabled,bulk_data,tilt_tolerance,accuracy_tolerance,disable_digitization,display_attribute,version)
            |SELECT _id, description, maplayer_id, postload, presave, cloneable, onattributechanged, name,datadeletable,externalid,form_type,
            |card_config,sort_config,filter_config,attachment_config,scoring_enabled,bulk_data,tilt_tolerance,accuracy_tolerance,disable_digitization,display_attribute,version FROM tempFormDefinition
            """.trimMargin(), 0)
        driver.execute(null, """DROP TABLE IF EXISTS tempFormDefinition""", 0)
      }
      // Sets every Config_Sync row to 'FORCE', as the earlier steps do.
      if (oldVersion <= 69 && newVersion > 69) {
        driver.execute(null, """
            |UPDATE Config_Sync
            |SET upgraderequired = 'FORCE'
            """.trimMargin(), 0)
      }
      // RENAME COLUMN needs SQLite 3.25 or later. It keeps the stored values and only changes the
      // column's name.
      if (oldVersion <= 70 && newVersion > 70) {
        driver.execute(null,
            """ALTER TABLE application RENAME COLUMN lastDocumentUpdate TO lastCustomFieldsSync""",
            0)
      }
      // enableRequiredValidation is NOT NULL, so existing statuses get the default 1.
      if (oldVersion <= 71 && newVersion > 71) {
        driver.execute(null, """
            |ALTER TABLE DomainItemStatus
            |ADD COLUMN enableRequiredValidation INTEGER NOT NULL DEFAULT 1
            """.trimMargin(), 0)
      }
      // script starts NULL on existing attribute definitions.
      if (oldVersion <= 72 && newVersion > 72) {
        driver.execute(null,
            """ALTER TABLE attributeDefinition ADD COLUMN script TEXT DEFAULT NULL""", 0)
      }
      // Adds three nullable hook columns to DomainItemType, all NULL on existing rows.
      if (oldVersion <= 73 && newVersion > 73) {
        driver.execute(null, """ALTER TABLE domainItemType ADD COLUMN postLoad TEXT DEFAULT NULL""",
            0)
        driver.execute(null, """ALTER TABLE domainItemType ADD COLUMN preSave TEXT DEFAULT NULL""",
            0)
        driver.execute(null,
            """ALTER TABLE domainItemType ADD COLUMN onAttributeChanged TEXT DEFAULT NULL""", 0)
      }
      // values_json is nullable TEXT on DomainValue.
      if (oldVersion <= 74 && newVersion > 74) {
        driver.execute(null, """ALTER TABLE DomainValue ADD COLUMN values_json TEXT""", 0)
      }
      // displayAsTab is NOT NULL with default 1 for existing groups.
      if (oldVersion <= 75 && newVersion > 75) {
        driver.execute(null,
            """ALTER TABLE AttributeDisplayGroup ADD COLUMN displayAsTab INTEGER NOT NULL DEFAULT 1""",
            0)
      }
      // Forces an upgrade on every Config_Sync row.
      if (oldVersion <= 76 && newVersion > 76) {
        driver.execute(null, """UPDATE Config_Sync SET upgraderequired = 'FORCE'""", 0)
      }
      // Repeats the same UPDATE as step 76 under its own version number.
      if (oldVersion <= 77 && newVersion > 77) {
        driver.execute(null, """UPDATE Config_Sync SET upgraderequired = 'FORCE'""", 0)
      }
      // The columns that ActionQueries and DomainItemTypeHierarchyQueries read and write.
      if (oldVersion <= 78 && newVersion > 78) {
        // Being NOT NULL, canApplyOnCreate needs a default; existing actions get 0.
        driver.execute(null,
            """ALTER TABLE Action ADD COLUMN canApplyOnCreate INTEGER NOT NULL DEFAULT 0""", 0)
        // nodeType is NOT NULL, so existing hierarchy rows receive the default given here.
        driver.execute(null,
            """ALTER TABLE DomainItemTypeHierarchy ADD COLUMN nodeType TEXT NOT NULL DEFAULT ''""", 0)
      }
      // The table that MapLayerSubTypeQueries and the entity type queries of MapLayerQueries read.
      if (oldVersion <= 79 && newVersion > 79) {
        // IF NOT EXISTS keeps this step harmless if the table is already present; create() builds
        // the same table for new databases.
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS MapLayerSubtype (
            |    mapLayerId TEXT NOT NULL,
            |    subtypeId TEXT NOT NULL,
            |    subtypeName TEXT,
            |    assetTypeId TEXT,
            |    assetTypeName TEXT,
            |    entityType TEXT,
            |    PRIMARY KEY (mapLayerId, subtypeId) ON CONFLICT REPLACE
            |)
            """.trimMargin(), 0)
      }
      // Reached after whichever steps fell inside the range; an empty range, such as oldVersion
      // equal to newVersion, runs no step.
      return QueryResult.Unit
    }

    // Splits the upgrade at each callback's version so that its block runs on tables in exactly
    // the shape of that version. With no callbacks, it makes one migrateInternal call covering the
    // whole range.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Tracks the version the tables have reached so far; each run of steps starts from it.
      var lastVersion = oldVersion
      // Keeps only callbacks with oldVersion <= afterVersion < newVersion and sorts them by
      // afterVersion; the sort is stable, so callbacks with equal versions keep their given order.
      // Example, old 70 and new 80 with callbacks at 74 and 77: steps 70 to 74 run, then the block
      // for 74, then steps 75 to 77, then the block for 77. A callback at 69 or 80 is dropped.
      callbacks.filter { it.afterVersion in oldVersion..< newVersion }
          .sortedWith(Comparator { o1, o2 -> o1.afterVersion.compareTo(o2.afterVersion) })
          .forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion+1)
        // Runs after the steps up to and including afterVersion, and before any higher step.
        callback.block(driver)
        // Moves the start to one past the callback's version. A second callback with the same
        // afterVersion then runs no steps, only its block.
        lastVersion = callback.afterVersion+1
      }
      // Runs the steps left after the last callback; in the example above, steps 78 and 79.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      // Reports completion; any statement that fails has already thrown from the driver.
      return QueryResult.Unit
    }
  }
}
