/*
 * Declares the public entry point to the SQLDelight configuration database. It offers one
 * read-only accessor per generated query group, plus a companion that hands out the schema and
 * builds instances. The tables must exist before any query runs, which Schema.create on the driver
 * arranges; after that, callers build the database with ConfigDatabase(driver, adapters) and reach
 * every table through these accessors. Because the interface extends Transacter, work spread over
 * several accessors can be grouped in one transaction or transactionWithResult block. The
 * companion forwards to internal extensions in the kmpdata package, so the concrete
 * ConfigDatabaseImpl never appears in the public API.
 */
package com.welvavex.config

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvavex.config.kmpdata.newInstance
import com.welvavex.config.kmpdata.schema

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
 * Apart from the companion, every member is abstract and is supplied by ConfigDatabaseImpl through
 * newInstance, so any accessor declared here must also be implemented there. invoke hands a single
 * driver to that implementation, which is what lets a transaction block cover writes made through
 * different query groups.
 */
public interface ConfigDatabase : Transacter {
  /**
   * Each accessor name is its query type name with only the first letter lowercased. That is why
   * the Pelnetix groups read cWEntityQueries and cW_WOTemplateBaseQueries rather than
   * cwEntityQueries, and underscores in type names carry over unchanged.
   */
  public val actionQueries: ActionQueries

  /**
   * These accessors, together with actionQueries above, are the six that come from the
   * tables.action package.
   */
  public val action_DomainItemTypeQueries: Action_DomainItemTypeQueries

  public val action_GroupQueries: Action_GroupQueries

  public val action_Require_Child_GroupQueries: Action_Require_Child_GroupQueries

  public val action_RoleQueries: Action_RoleQueries

  public val action_UserGroupQueries: Action_UserGroupQueries

  /**
   * The three application accessors come from tables.apps. So do moduleIconQueries,
   * module_DomainItemClassificationQueries and organisationalUnitQueries further down. The
   * Application row type from that package is the one whose Adapter invoke requires.
   */
  public val applicationQueries: ApplicationQueries

  public val application_DomainItemTypeQueries: Application_DomainItemTypeQueries

  public val application_WebMapConfigQueries: Application_WebMapConfigQueries

  public val artifactQueries: ArtifactQueries

  public val artifactTypeQueries: ArtifactTypeQueries

  public val attributeDefinitionQueries: AttributeDefinitionQueries

  public val attributeDisplayGroupQueries: AttributeDisplayGroupQueries

  /**
   * Every cW-prefixed accessor through cW_WOTemplateBaseQueries comes from tables.pelnetix. So do
   * pelnetixTemplateQuestionsQueries, crewQueries, domainItemTypeHierarchyQueries, materialQueries
   * and storeroomStockQueries, even though they are not listed next to these.
   */
  public val cWAssetAliasesQueries: CWAssetAliasesQueries

  public val cWBusinessCaseLabelQueries: CWBusinessCaseLabelQueries

  public val cWCustomFieldQueries: CWCustomFieldQueries

  public val cWEntityQueries: CWEntityQueries

  public val cWInspectionTemplateQueries: CWInspectionTemplateQueries

  public val cWInspectionTemplateEntityTypeQueries: CWInspectionTemplateEntityTypeQueries

  public val cWModuleQueries: CWModuleQueries

  public val cWServiceRequestTemplateQueries: CWServiceRequestTemplateQueries

  public val cWViolationTypeQueries: CWViolationTypeQueries

  public val cW_WOTemplateBaseQueries: CW_WOTemplateBaseQueries

  public val categoryQueries: CategoryQueries

  public val categoryValueQueries: CategoryValueQueries

  public val pelnetixTemplateQuestionsQueries: PelnetixTemplateQuestionsQueries

  public val codedDomainValueQueries: CodedDomainValueQueries

  /**
   * From tables.bootstrap, alongside globalParameterQueries, identityProviderQueries,
   * licensedFeatureQueries and unity_SubscriptionsQueries.
   */
  public val config_SyncQueries: Config_SyncQueries

  public val crewQueries: CrewQueries

  public val domainItemClassificationQueries: DomainItemClassificationQueries

  public val domainItemClassification_ActionQueries: DomainItemClassification_ActionQueries

  /**
   * The domainItemStatus and domainItemType accessors and
   * formDefinitionDomainItemStatusTypeQueries come from tables.workflow.
   * domainItemTypeHierarchyQueries comes from tables.pelnetix instead, and
   * domainItemTypeMapLayerQueries comes from tables.domain.
   */
  public val domainItemStatusQueries: DomainItemStatusQueries

  public val domainItemStatus_GroupQueries: DomainItemStatus_GroupQueries

  public val domainItemTaskQueries: DomainItemTaskQueries

  public val domainItemTypeQueries: DomainItemTypeQueries

  public val domainItemTypeHierarchyQueries: DomainItemTypeHierarchyQueries

  public val domainItemTypeMapLayerQueries: DomainItemTypeMapLayerQueries

  public val domainItemType_ActionQueries: DomainItemType_ActionQueries

  public val domainItemType_DefaultActionQueries: DomainItemType_DefaultActionQueries

  /**
   * DomainValue is one of the three row types that take an adapter in invoke, so its columns pass
   * through the DomainValueAdapter supplied there.
   */
  public val domainValueQueries: DomainValueQueries

  public val domain_Item_Classification_RoleQueries: Domain_Item_Classification_RoleQueries

  /**
   * The map-related accessors here and below come from tables.map, with codedDomainValueQueries
   * from the same package listed earlier.
   */
  public val featureLayerDefinitionQueries: FeatureLayerDefinitionQueries

  public val fieldDefinitionQueries: FieldDefinitionQueries

  /**
   * FormDefinition is another row type that needs an adapter, so reading its rows depends on the
   * FormDefinitionAdapter given to invoke.
   */
  public val formDefinitionQueries: FormDefinitionQueries

  public val formDefinitionDomainItemStatusTypeQueries: FormDefinitionDomainItemStatusTypeQueries

  public val globalParameterQueries: GlobalParameterQueries

  public val identityProviderQueries: IdentityProviderQueries

  public val licensedFeatureQueries: LicensedFeatureQueries

  public val mapLayerQueries: MapLayerQueries

  public val mapLayerSelectionQueries: MapLayerSelectionQueries

  public val mapLayerSubTypeQueries: MapLayerSubTypeQueries

  public val mapServiceQueries: MapServiceQueries

  public val materialQueries: MaterialQueries

  public val moduleIconQueries: ModuleIconQueries

  public val module_DomainItemClassificationQueries: Module_DomainItemClassificationQueries

  public val offlineMapAreaQueries: OfflineMapAreaQueries

  public val onlineBaseMapDefinitionQueries: OnlineBaseMapDefinitionQueries

  public val organisationalUnitQueries: OrganisationalUnitQueries

  public val relationshipQueries: RelationshipQueries

  public val scriptQueries: ScriptQueries

  public val scriptChainQueries: ScriptChainQueries

  public val storeroomStockQueries: StoreroomStockQueries

  public val unity_SubscriptionsQueries: Unity_SubscriptionsQueries

  /**
   * The nine accessors from here to the end of the list all come from tables.user.
   */
  public val userAccountQueries: UserAccountQueries

  public val userAccount_ApplicationQueries: UserAccount_ApplicationQueries

  public val userAccount_LicensedFeatureQueries: UserAccount_LicensedFeatureQueries

  public val userAccount_OrganisationalUnitQueries: UserAccount_OrganisationalUnitQueries

  public val userAccount_UserGroupQueries: UserAccount_UserGroupQueries

  public val userGroupQueries: UserGroupQueries

  public val user_DomainItemTypeQueries: User_DomainItemTypeQueries

  public val user_PreferenceQueries: User_PreferenceQueries

  public val user_RoleQueries: User_RoleQueries

  /**
   * Both ConfigDatabase.Schema and ConfigDatabase(...) resolve to this companion. That keeps
   * callers off the internal kmpdata functions while still giving them a constructor-like entry
   * point.
   */
  public companion object {
    /**
     * The type QueryResult.Value<Unit> marks a synchronous schema: create and migrate return a
     * finished result instead of suspending. The getter reads ConfigDatabaseImpl.Schema through
     * the KClass extension on each access, so the schema version and migrations stay with the
     * implementation.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = ConfigDatabase::class.schema

    /**
     * This operator lets callers write ConfigDatabase(driver, ...) as if calling a constructor.
     * The Application, DomainValue and FormDefinition adapters are the only ones this call takes.
     * They convert column values between stored and Kotlin types, and they are forwarded to
     * newInstance unchanged and in the same order.
     */
    public operator fun invoke(
      driver: SqlDriver,
      ApplicationAdapter: Application.Adapter,
      DomainValueAdapter: DomainValue.Adapter,
      FormDefinitionAdapter: FormDefinition.Adapter,
    ): ConfigDatabase = ConfigDatabase::class.newInstance(
      driver,
      ApplicationAdapter,
      DomainValueAdapter,
      FormDefinitionAdapter,
    )
  }
}
